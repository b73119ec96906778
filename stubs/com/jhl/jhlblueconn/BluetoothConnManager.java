package com.jhl.jhlblueconn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.StandInCard;

/**
 * Stand-in for the JHL card reader's Bluetooth driver (its SDK is not served): the reader itself, in process.
 * It is in reach at the address of a paired device while Bluetooth is on. It keeps the working keys it is
 * loaded with (PIN key, MAC key, track key; each 16 bytes under its master key, standin.reader.tmk, and a 4-byte
 * check value, the first 4 bytes of the clear key's triple DES of zeros) and reads the card StandInCard names:
 * tracks are enciphered under the track key, the PIN block under the PIN key, field 55 is computed for the
 * amount and a fresh random. With no card presented the wait for one times out. Listener calls arrive on the
 * main thread.
 */
public class BluetoothConnManager {
	/** onError codes. */
	public static final int NOT_CONNECTED = 1, NO_WORK_KEY = 2, CARD_NOT_ACCEPTED = 3;

	private static BluetoothConnManager instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final SecureRandom secureRandom = new SecureRandom();
	private volatile BluetoothStateListener listener;
	private volatile String address;
	private volatile byte[] pinKey;
	private volatile byte[] trackKey;

	private BluetoothConnManager() {
	}

	public static synchronized BluetoothConnManager getInstance(Context context, BluetoothStateListener listener) {
		if (instance == null) {
			instance = new BluetoothConnManager();
		}
		instance.listener = listener;
		return instance;
	}

	public void connect(String mac) {
		final BluetoothStateListener l = listener;
		post(new Runnable() {
			public void run() {
				l.onBluetoothConnecting();
			}
		});
		if (inReach(mac)) {
			address = mac;
			post(new Runnable() {
				public void run() {
					l.onBluetoothConnected();
				}
			});
		} else {
			post(new Runnable() {
				public void run() {
					l.onBluetoothConnectFailed();
				}
			});
		}
	}

	public void close() {
		boolean was = address != null;
		address = null;
		pinKey = null;
		trackKey = null;
		if (was) {
			final BluetoothStateListener l = listener;
			post(new Runnable() {
				public void run() {
					l.onBluetoothDisconnected();
				}
			});
		}
	}

	public void getDeviceInfo() {
		if (!connected()) {
			return;
		}
		final Map<String, String> info = new HashMap<String, String>();
		info.put("SN", StandInCard.readerSerial());
		final BluetoothStateListener l = listener;
		post(new Runnable() {
			public void run() {
				l.onDeviceInfo(info);
			}
		});
	}

	/**
	 * PIN key, MAC key and track key in turn, each as 16 key bytes enciphered under the reader's master key
	 * (StandInCard.readerMasterKey()) followed by 4 check-value bytes of the key in the clear.
	 */
	public void loadWorkKey(byte[] keys) {
		if (!connected()) {
			return;
		}
		byte[] tmk = StandInCard.hexToBytes(StandInCard.readerMasterKey());
		byte[][] clear = new byte[3][];
		boolean ok = keys != null && keys.length == 60;
		for (int i = 0; ok && i < 3; i++) {
			clear[i] = StandInCard.decipher(tmk, Arrays.copyOfRange(keys, 20 * i, 20 * i + 16));
			byte[] check = Arrays.copyOf(StandInCard.encipher(clear[i], new byte[8]), 4);
			ok = Arrays.equals(check, Arrays.copyOfRange(keys, 20 * i + 16, 20 * i + 20));
		}
		if (ok) {
			pinKey = clear[0];
			trackKey = clear[2];
		}
		final boolean result = ok;
		final BluetoothStateListener l = listener;
		post(new Runnable() {
			public void run() {
				l.onLoadWorkKeySuccess(result);
			}
		});
	}

	/**
	 * Waits up to timeoutMs for the card; amount in fen; cardModes 1 stripe, 2 chip, 3 either.
	 */
	public void startSwipeCard(final long timeoutMs, final long amount, final int cardModes) {
		if (!connected()) {
			return;
		}
		if (pinKey == null) {
			error(NO_WORK_KEY, "no working key loaded");
			return;
		}
		final BluetoothStateListener l = listener;
		post(new Runnable() {
			public void run() {
				l.onWaitingForCard();
			}
		});
		new Thread(new Runnable() {
			public void run() {
				read(l, timeoutMs, amount, cardModes);
			}
		}).start();
	}

	private void read(final BluetoothStateListener l, long timeoutMs, long amount, int cardModes) {
		if (!StandInCard.presented()) {
			try {
				Thread.sleep(timeoutMs);
			} catch (InterruptedException e) {
				return;
			}
			post(new Runnable() {
				public void run() {
					l.onTimeout();
				}
			});
			return;
		}
		boolean chip = StandInCard.isIc() && (cardModes & 2) != 0;
		if (!chip && (cardModes & 1) == 0) {
			error(CARD_NOT_ACCEPTED, "card kind not accepted");
			return;
		}
		byte[] random = new byte[8];
		secureRandom.nextBytes(random);
		final Map<String, String> card = new HashMap<String, String>();
		card.put("CardType", chip ? "1" : "0");
		card.put("PAN", StandInCard.pan());
		card.put("ExpireDate", StandInCard.expiry());
		card.put("Encrytrack2", StandInCard.hex(StandInCard.encipher(trackKey,
				StandInCard.hexToBytes(StandInCard.track2Hex()))));
		String track3 = StandInCard.track3().replace('=', 'D');
		card.put("Encrytrack3", chip ? "" : StandInCard.hex(StandInCard.encipher(trackKey,
				StandInCard.hexToBytes(track3.length() % 2 == 0 ? track3 : track3 + "F"))));
		card.put("randrom", StandInCard.hex(random));
		card.put("Pinblock", StandInCard.hex(StandInCard.pinBlock(pinKey)));
		if (chip) {
			card.put("PanSeqNo", StandInCard.seq());
			card.put("Track55", StandInCard.icData(amount, StandInCard.hex(random)));
			post(new Runnable() {
				public void run() {
					l.onIcCardInserted();
				}
			});
		}
		post(new Runnable() {
			public void run() {
				l.onReadCardData(card);
			}
		});
	}

	private boolean connected() {
		if (address == null) {
			error(NOT_CONNECTED, "not connected");
			return false;
		}
		return true;
	}

	private static boolean inReach(String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled() || mac == null) {
			return false;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (mac.equalsIgnoreCase(device.getAddress())) {
				return true;
			}
		}
		return false;
	}

	private void error(final int code, final String message) {
		final BluetoothStateListener l = listener;
		post(new Runnable() {
			public void run() {
				l.onError(code, message);
			}
		});
	}

	private void post(Runnable r) {
		mainHandler.post(r);
	}
}
