package com.imagpay.spp;

import android.content.Context;

import com.imagpay.ErrMsg;
import com.imagpay.enums.CardDetected;
import com.imagpay.enums.PayCompany;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PairedReaders;
import standin.StandInCard;
import standin.ZcReader;

/**
 * Stand-in for the ZC02 reader SDK's Bluetooth SPP handler (the SDK is not served). It reaches the stand-in
 * reader (standin.ZcReader) at the address of a paired device while Bluetooth is on, reports the link and the
 * card the holder presents (StandInCard's: swiped when a stripe card, inserted when a chip card; a chip card's
 * stripe swiped is reported as ICCHIP, the chip asked for), and keeps
 * what it read of the card: the stripe's tracks when swiped, the chip's data after emvProcess. Tracks and
 * field 55 are enciphered under the reader's session key for the random handed with them.
 */
public class SppHandler {
	/** How long after the link is up the holder presents his card (the app tells him the reader is open). */
	private static final long HOLDER_WAIT_MS = 500;

	private final List<SppListener> listeners = new CopyOnWriteArrayList<SppListener>();
	private boolean blueTooth;
	private boolean showApdu;
	private volatile ZcReader reader;

	private String magPan, magExpDate, track2, track3, trackRandom;
	private String icPan, icExpDate, icSeq, icRandom, icTrack2, field55;

	public SppHandler(Context context) {
	}

	/** The link runs over Bluetooth SPP only when this is set. */
	public void setBlueTooth(boolean blueTooth) {
		this.blueTooth = blueTooth;
	}

	/** Logs each command sent to the reader. */
	public void setShowAPDU(boolean showApdu) {
		this.showApdu = showApdu;
	}

	public void addSppListener(SppListener listener) {
		listeners.add(listener);
	}

	/** Connects to the reader at mac; true once the link is up, then onConnected follows. */
	public synchronized boolean connect(String mac) {
		if (reader != null) {
			return true;
		}
		if (!blueTooth || !PairedReaders.inReach(mac)) {
			for (SppListener l : listeners) {
				l.onErrMsg(new ErrMsg("connect failed: " + mac));
			}
			return false;
		}
		final ZcReader link = new ZcReader(showApdu);
		reader = link;
		Thread events = new Thread(new Runnable() {
			@Override
			public void run() {
				for (SppListener l : listeners) {
					l.onConnected();
				}
				if (!StandInCard.presented()) {
					return;
				}
				try {
					boolean chip = link.present(HOLDER_WAIT_MS);
					if (reader != link) {
						return;
					}
					// a chip card's stripe swiped: the reader asks for the chip and keeps no tracks
					boolean chipSwiped = !chip && StandInCard.isIc();
					if (!chip && !chipSwiped) {
						swiped(link);
					}
					for (SppListener l : listeners) {
						l.onCardDetected(chip ? CardDetected.INSERTED : chipSwiped ? CardDetected.ICCHIP : CardDetected.SWIPED);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}, "spp-events");
		events.setDaemon(true);
		events.start();
		return true;
	}

	private synchronized void swiped(ZcReader link) {
		byte[] random = link.random();
		magPan = StandInCard.pan();
		magExpDate = StandInCard.expiry();
		track2 = ZcReader.encipher(random, StandInCard.track2Hex());
		track3 = ZcReader.encipher(random, StandInCard.track3Hex());
		trackRandom = StandInCard.hex(random);
	}

	public boolean isConnected() {
		return reader != null;
	}

	/** Closes the link. */
	public void onDestroy() {
		boolean was;
		synchronized (this) {
			was = reader != null;
			reader = null;
		}
		if (was) {
			for (SppListener l : listeners) {
				l.onDisconnect();
			}
		}
	}

	/**
	 * Runs the EMV process with the powered chip for the configured amount (tag 9F02, fen): reads the
	 * chip's card data and computes field 55 for a fresh random.
	 */
	public synchronized void emvProcess(String emvConfig) {
		ZcReader link = reader;
		if (link == null || !link.chipPowered()) {
			return;
		}
		byte[] random = link.random();
		String data = link.emv(amount(emvConfig), random);
		if (data == null) {
			return;
		}
		icPan = StandInCard.pan();
		icExpDate = StandInCard.expiry();
		icSeq = StandInCard.seq();
		icRandom = StandInCard.hex(random);
		icTrack2 = ZcReader.encipher(random, StandInCard.track2Hex());
		field55 = ZcReader.encipher(random, data);
	}

	private static long amount(String tlv) {
		int i = 0;
		while (i + 4 <= tlv.length()) {
			boolean twoByteTag = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F;
			String tag = tlv.substring(i, i + (twoByteTag ? 4 : 2));
			i += tag.length();
			int len = Integer.parseInt(tlv.substring(i, i + 2), 16) * 2;
			i += 2;
			if ("9F02".equalsIgnoreCase(tag)) {
				return Long.parseLong(tlv.substring(i, i + len));
			}
			i += len;
		}
		return 0;
	}

	public void icOff() {
		ZcReader link = reader;
		if (link != null) {
			link.powerOff();
		}
	}

	public synchronized String getMagPan() {
		return magPan;
	}

	public synchronized String getMagExpDate() {
		return magExpDate;
	}

	public synchronized String getTrack2Data() {
		return track2;
	}

	public synchronized String getTrack3Data() {
		return track3;
	}

	public synchronized String getTrackRandom() {
		return trackRandom;
	}

	public synchronized String getIcPan() {
		return icPan;
	}

	public synchronized String getIcExpDate() {
		return icExpDate;
	}

	public synchronized String getIcSeq() {
		return icSeq;
	}

	public synchronized String getICRandom() {
		return icRandom;
	}

	/** Track 2 equivalent data of the chip, in the acquirer's format (enciphered). */
	public synchronized String getICEncryptedTrack2Data(PayCompany company) {
		return icTrack2;
	}

	/** Field 55, in the acquirer's format (enciphered). */
	public synchronized String getICEncryptedField55(PayCompany company) {
		return field55;
	}

	/** The reader at the other end of the link, null while it is down (for the stand-in's Settings). */
	public ZcReader getReader() {
		return reader;
	}
}
