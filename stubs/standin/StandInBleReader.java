package standin;

import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Bluetooth LE card reader as its vendor driver sees it: the reader's firmware answers each
 * command with a map of tag to value. Used by the stand-in BLE drivers of stubs/ (the ZF02 and DL02 readers),
 * which hand these maps to their SDK controllers.
 * The reader is in reach at the address of any device paired with the phone while Bluetooth is on. Its card
 * is {@link StandInCard}; what it answers is computed from that card, the amount asked and a fresh random.
 * Tags: "0000" response code (0000 done, 0001 refused, 0002 no card within the timeout, or cancelled by the app
 * or on the reader);
 * open: "01" card kind as a raw byte (1 magnetic stripe, 2 contact chip, 3 contactless), "02" PIN-key mode;
 * tracks: "01" read status, "05" PAN, "06" expiry YYMM, "08"/"09" track 2/3 lengths, "0A"/"0B" tracks 2/3;
 * chip: EMV tags 57, 5A, 5F24, 5F34, 55 (field 55) and DF75 (03 no PIN, 09 online PIN);
 * device information: "01" serial number, "06" KSN.
 * Connection states reach the driver's {@link StateSink} on the main thread: 1 connected, 0 connect failed,
 * 2 disconnected.
 */
public class StandInBleReader {
	/** No PIN pad on this reader: the PIN is typed on the phone. */
	private static final String PIN_KEY_MODE_PHONE = "00";
	/** Contactless payments up to this amount (fen) need no PIN. */
	private static final long NO_CVM_LIMIT_FEN = 100000L;

	private final SecureRandom secureRandom = new SecureRandom();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Object waitLock = new Object();
	private volatile String address;
	private volatile boolean waiting;
	private volatile int kind;
	private volatile String random = "";

	/** Where a driver takes the connection states to its listener. */
	public interface StateSink {
		void onState(int state, String address);
	}

	/** Connects on a worker thread, as a BLE link does. */
	public void connect(final String address, final StateSink sink) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				post(sink, connect(address) ? 1 : 0, address);
			}
		}).start();
	}

	public void disconnect(StateSink sink) {
		String was = address;
		if (disconnect())
			post(sink, 2, was);
	}

	private void post(final StateSink sink, final int state, final String address) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				sink.onState(state, address);
			}
		});
	}

	/** True when the reader is in reach at the address ({@link PairedReaders}). */
	boolean connect(String address) {
		if (!PairedReaders.inReach(address)) {
			return false;
		}
		this.address = address;
		return true;
	}

	/** True when a connection was dropped. */
	public boolean disconnect() {
		boolean was = address != null;
		address = null;
		kind = 0;
		cancel();
		return was;
	}

	public boolean isConnected() {
		return address != null;
	}

	public String getAddress() {
		return address;
	}

	/** Ends a wait for a card: the open command answers 0002. */
	public void cancel() {
		synchronized (waitLock) {
			waiting = false;
			waitLock.notifyAll();
		}
	}

	/** The random of the current card session (16 hex digits). */
	public String getRandom() {
		return random;
	}

	/**
	 * Opens the card reader for the amount (yuan, "12.34") and waits up to timeoutSeconds for the card.
	 */
	public Map<String, String> open(String amount, int timeoutSeconds) {
		Map<String, String> map = new HashMap<String, String>();
		kind = 0;
		if (!isConnected() || fen(amount) < 0) {
			map.put("0000", "0001");
			return map;
		}
		if ("cancel".equals(StandInCard.readerAction())) {
			map.put("0000", "0002");
			return map;
		}
		if (!StandInCard.presented()) {
			long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
			synchronized (waitLock) {
				waiting = true;
				long left;
				while (waiting && (left = end - System.currentTimeMillis()) > 0) {
					try {
						waitLock.wait(left);
					} catch (InterruptedException e) {
						break;
					}
				}
				waiting = false;
			}
			map.put("0000", "0002");
			return map;
		}
		kind = StandInCard.isContactless() ? 3 : StandInCard.isIc() ? 2 : 1;
		byte[] rnd = new byte[8];
		secureRandom.nextBytes(rnd);
		random = StandInCard.hex(rnd);
		map.put("0000", "0000");
		map.put("01", String.valueOf((char) kind));
		map.put("02", PIN_KEY_MODE_PHONE);
		return map;
	}

	/** Reads the tracks of the magnetic stripe card the last open found. */
	public Map<String, String> readTracks() {
		Map<String, String> map = new HashMap<String, String>();
		if (!isConnected() || kind != 1) {
			map.put("0000", "0001");
			return map;
		}
		String track2 = StandInCard.track2();
		String track3 = StandInCard.track3();
		map.put("0000", "0000");
		map.put("01", "00");
		map.put("05", padF(StandInCard.pan()));
		map.put("06", StandInCard.expiry());
		map.put("08", String.format("%02X", track2.length()));
		map.put("09", String.format("%02X", track3.length()));
		map.put("0A", StandInCard.track2Hex());
		map.put("0B", padF(track3.replace('=', 'D')));
		return map;
	}

	/** Runs the chip transaction for the amount on the contact (or contactless) card the last open found. */
	public Map<String, String> readChip(boolean contactless, String amount) {
		Map<String, String> map = new HashMap<String, String>();
		long fen = fen(amount);
		if (!isConnected() || kind != (contactless ? 3 : 2) || fen < 0) {
			map.put("0000", "0001");
			return map;
		}
		map.put("0000", "0000");
		map.put("57", StandInCard.track2Hex());
		map.put("5A", padF(StandInCard.pan()));
		map.put("5F24", StandInCard.expiryDay());
		map.put("5F34", StandInCard.seq());
		map.put("55", StandInCard.icData(fen, random));
		map.put("DF75", contactless && fen <= NO_CVM_LIMIT_FEN ? "03" : "09");
		return map;
	}

	public Map<String, String> deviceInfo() {
		Map<String, String> map = new HashMap<String, String>();
		if (!isConnected()) {
			map.put("0000", "0001");
			return map;
		}
		map.put("0000", "0000");
		map.put("01", StandInCard.readerSerial());
		map.put("06", StandInCard.readerSerial());
		return map;
	}

	/** The amount in fen, or -1 when it is no amount. */
	static long fen(String amount) {
		try {
			return new BigDecimal(amount.replace(",", "").trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP)
					.longValueExact();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static String padF(String digits) {
		return digits.length() % 2 == 0 ? digits : digits + "F";
	}
}
