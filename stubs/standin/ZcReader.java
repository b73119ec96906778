package standin;

import android.util.Log;

import java.security.SecureRandom;

/**
 * Stand-in for the ZC02 card reader (the com.imagpay SDK stand-in talks to it in process): one for each
 * link. It holds StandInCard's card: a chip card the holder inserts into the slot, a stripe card he swipes.
 * Its serial is the 14-character terminal number (StandInCard.readerSerial, padded with leading zeros).
 * Card data leave it enciphered under a session key drawn from its master key and a fresh random, which it
 * hands out with them (sessionKey tells the key for a random).
 */
public class ZcReader {
	/** Slot states and chip answers, as the SDK hands them on. */
	public static final String CARD_IN_SLOT = "003f", NO_CARD = "ff3f";

	private final SecureRandom secureRandom = new SecureRandom();
	private final boolean trace;
	private boolean chipInSlot;
	private boolean chipPowered;

	public ZcReader(boolean trace) {
		this.trace = trace;
	}

	public String serial() {
		log("serial");
		StringBuilder sn = new StringBuilder(StandInCard.readerSerial());
		while (sn.length() < 14) {
			sn.insert(0, '0');
		}
		return sn.toString();
	}

	/**
	 * The holder presents his card waitMillis after the link is up, once the app has told him the reader is
	 * open: true when he inserts a chip card, false when he swipes a stripe (standin.reader.action "swipe": the
	 * stripe of a chip card too).
	 */
	public synchronized boolean present(long waitMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + waitMillis;
		while (System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		chipInSlot = StandInCard.isIc() && !"swipe".equals(StandInCard.readerAction());
		return chipInSlot;
	}

	public synchronized String detect() {
		log("detect card");
		return chipInSlot ? CARD_IN_SLOT : NO_CARD;
	}

	/** Powers the chip: its answer to reset, or NO_CARD with no chip in the slot. */
	public synchronized String reset() {
		log("ic reset");
		if (!chipInSlot) {
			return NO_CARD;
		}
		chipPowered = true;
		return "3b6c0000" + StandInCard.pan().substring(0, 12);
	}

	public synchronized void powerOff() {
		log("ic off");
		chipPowered = false;
	}

	public synchronized boolean chipPowered() {
		return chipPowered;
	}

	public byte[] random() {
		byte[] r = new byte[8];
		secureRandom.nextBytes(r);
		return r;
	}

	/** Field 55 of the chip for the amount (fen) and the random. */
	public synchronized String emv(long amountFen, byte[] random) {
		log("emv amount " + amountFen);
		if (!chipPowered) {
			return null;
		}
		return StandInCard.icData(amountFen, StandInCard.hex(random));
	}

	/** hex data enciphered under the session key of random, as hex. */
	public static String encipher(byte[] random, String hex) {
		return StandInCard.hex(StandInCard.encipher(sessionKey(random), StandInCard.hexToBytes(hex)));
	}

	/** The master key's triple DES of the random, then of its complement. */
	public static byte[] sessionKey(byte[] random) {
		byte[] tmk = StandInCard.hexToBytes(StandInCard.readerMasterKey());
		byte[] inverse = new byte[8];
		for (int i = 0; i < 8; i++) {
			inverse[i] = (byte) ~random[i];
		}
		byte[] key = new byte[16];
		System.arraycopy(StandInCard.encipher(tmk, random), 0, key, 0, 8);
		System.arraycopy(StandInCard.encipher(tmk, inverse), 0, key, 8, 8);
		return key;
	}

	private void log(String apdu) {
		if (trace) {
			Log.d("ZcReader", apdu);
		}
	}
}
