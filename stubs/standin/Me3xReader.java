package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;

/**
 * Stand-in for the Newland ME3x card reader behind the stand-in driver com.newland.me.ME3xDriver: one for
 * each Bluetooth address, keeping its working keys between links as a reader keeps them in its key store.
 * Working keys arrive enciphered under the reader's master key (StandInCard.readerMasterKey) with their check
 * value, the first bytes of the clear key's triple DES of zeros. The card is StandInCard's: a chip card is
 * read through its chip when the chip readers are open (no service code then), else its stripe is swiped;
 * tracks 2 and 3 are enciphered under the last data key, the PIN the holder types under the last PIN key.
 */
public class Me3xReader {
	private static final Map<String, Me3xReader> BY_ADDRESS = new ConcurrentHashMap<String, Me3xReader>();

	private final Map<Integer, byte[]> pinKeys = new HashMap<Integer, byte[]>();
	private byte[] pinKey;
	private byte[] dataKey;

	/** What the reader hands back for one card read. */
	public static class Card {
		public String pan;
		public byte[] track2;
		public byte[] track3;
		public String serviceCode;
		public String sequence;
		public byte[] pinBlock;
	}

	public static Me3xReader at(String address) {
		Me3xReader reader = BY_ADDRESS.get(address.toUpperCase());
		if (reader == null) {
			BY_ADDRESS.putIfAbsent(address.toUpperCase(), new Me3xReader());
			reader = BY_ADDRESS.get(address.toUpperCase());
		}
		return reader;
	}

	public String serial() {
		return StandInCard.readerSerial();
	}

	/** False when the key is not 16 bytes or its check value (4 to 8 bytes) does not match. */
	public synchronized boolean loadKey(boolean pin, int index, byte[] enciphered, byte[] checkValue) {
		if (enciphered == null || enciphered.length != 16 || checkValue == null || checkValue.length < 4
				|| checkValue.length > 8) {
			return false;
		}
		byte[] clear = StandInCard.decipher(StandInCard.hexToBytes(StandInCard.readerMasterKey()), enciphered);
		byte[] check = Arrays.copyOf(StandInCard.encipher(clear, new byte[8]), checkValue.length);
		if (!Arrays.equals(check, checkValue)) {
			return false;
		}
		if (pin) {
			pinKeys.put(index, clear);
			pinKey = clear;
		} else {
			dataKey = clear;
		}
		return true;
	}

	/**
	 * Waits for the card; null when the holder cancels. allowStripeOfChip lets a chip card be swiped when the
	 * chip readers are not open.
	 */
	public Card readCard(boolean stripeOpen, boolean chipOpen, boolean allowStripeOfChip, long timeoutMillis) {
		if (!StandInCard.presented()) {
			try {
				Thread.sleep(timeoutMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			throw new ProcessTimeoutException("no card within " + timeoutMillis + " ms");
		}
		if ("cancel".equals(StandInCard.readerAction())) {
			return null;
		}
		byte[] pk;
		byte[] dk;
		synchronized (this) {
			pk = pinKey;
			dk = dataKey;
		}
		if (pk == null || dk == null) {
			throw new DeviceRTException(-5, "no working keys loaded");
		}
		boolean chip = StandInCard.isIc() && chipOpen;
		if (!chip && !(stripeOpen && (!StandInCard.isIc() || allowStripeOfChip))) {
			throw new DeviceRTException(-6, "card cannot be read by the open readers");
		}
		Card card = new Card();
		card.pan = StandInCard.pan();
		card.track2 = StandInCard.encipher(dk, StandInCard.hexToBytes(StandInCard.track2Hex()));
		card.track3 = chip ? null : StandInCard.encipher(dk, StandInCard.hexToBytes(StandInCard.track3Hex()));
		card.serviceCode = chip ? null : StandInCard.serviceCode();
		card.sequence = chip ? StandInCard.seq() : "";
		card.pinBlock = StandInCard.pinBlock(pk);
		return card;
	}

	/** The PIN block of a PIN (4 to 12 digits) under the PIN key at index; null when either is missing. */
	public synchronized byte[] encryptPin(int index, String pin, String accountNo) {
		byte[] key = pinKeys.get(index);
		if (key == null || pin == null || !pin.matches("[0-9]{4,12}") || accountNo == null) {
			return null;
		}
		return StandInCard.pinBlock(key, pin, accountNo);
	}
}
