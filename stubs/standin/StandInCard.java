package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the bank card inside the stand-in card readers: every reader stand-in of stubs/ reads its card
 * here, so a run chooses its card through settings (JVM system properties):
 * standin.card.pan, standin.card.expiry (YYMM), standin.card.kind (ic, mag, rf for a contactless chip, which readers
 * without a contactless field read as ic, or none for no card presented), standin.card.seq,
 * standin.card.holder, standin.card.pin (the PIN typed on readers with a keypad), and standin.reader.sn,
 * standin.reader.tmk, standin.reader.action for the reader (its serial number, master key, and what the holder
 * does at it).
 * Tracks and IC data are computed from the card and what the reader is asked (amount, random).
 */
public final class StandInCard {
	private StandInCard() {
	}

	public static String pan() {
		return System.getProperty("standin.card.pan", "6222021001115555551");
	}

	/** YYMM */
	public static String expiry() {
		return System.getProperty("standin.card.expiry", "2812");
	}

	/** YYMMDD: the expiry's last day, as the chip holds it (tag 5F24). */
	public static String expiryDay() {
		String e = expiry();
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2000 + Integer.parseInt(e.substring(0, 2)), Integer.parseInt(e.substring(2, 4)) - 1, 1);
		return e + String.format("%02d", c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public static boolean isIc() {
		return !"mag".equalsIgnoreCase(System.getProperty("standin.card.kind", "ic"));
	}

	public static boolean isContactless() {
		return "rf".equalsIgnoreCase(System.getProperty("standin.card.kind", "ic"));
	}

	/** False when the setting presents no card: a reader waiting for one times out. */
	public static boolean presented() {
		return !"none".equalsIgnoreCase(System.getProperty("standin.card.kind", "ic"));
	}

	public static String seq() {
		return System.getProperty("standin.card.seq", "001");
	}

	public static String holder() {
		return System.getProperty("standin.card.holder", "ZHANG/SAN");
	}

	public static String serviceCode() {
		return isIc() ? "201" : "101";
	}

	public static String readerSerial() {
		return System.getProperty("standin.reader.sn", "SR" + Math.abs(pan().hashCode() % 100000000));
	}

	/**
	 * A key the maker put into the reader with this serial number, named by its type and index ("5:0"); the
	 * platform that issued the reader holds it too.
	 */
	public static byte[] factoryKey(String name, String serial) {
		return Arrays.copyOf(sha("key" + name + serial), 16);
	}

	/** The PIN the cardholder types on a reader with a keypad. */
	public static String pin() {
		return System.getProperty("standin.card.pin", "123456");
	}

	/**
	 * What the holder does when a reader asks for the card, standin.reader.action: "card" (the default),
	 * "cancel" (presses cancel on the reader) or "swipe" (swipes a chip card's stripe, where a reader tells).
	 */
	public static String readerAction() {
		return System.getProperty("standin.reader.action", "card");
	}

	/**
	 * The reader's master key (32 hex digits), standin.reader.tmk: working keys reach a reader enciphered
	 * under it (triple DES), followed by their check value. The default is the master key the app itself
	 * deciphers zpinkey with.
	 */
	public static String readerMasterKey() {
		return System.getProperty("standin.reader.tmk", "11111111111111110123456789ABCDEF");
	}

	/**
	 * The PIN block a keypad reader sends: ISO 9564 format 0 of pin() and pan(), enciphered by triple DES under
	 * the 16-byte PIN key the reader was given.
	 */
	public static byte[] pinBlock(byte[] pinKey) {
		return pinBlock(pinKey, pin(), pan());
	}

	/** The same for a given PIN and account number (the PIN typed on the phone, handed to the reader). */
	public static byte[] pinBlock(byte[] pinKey, String p, String pan) {
		StringBuilder field = new StringBuilder("0").append(Integer.toHexString(p.length()).toUpperCase()).append(p);
		while (field.length() < 16) {
			field.append('F');
		}
		String account = "000000000000" + pan.substring(0, pan.length() - 1);
		account = "0000" + account.substring(account.length() - 12);
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			block[i] = (byte) (Integer.parseInt(field.substring(2 * i, 2 * i + 2), 16)
					^ Integer.parseInt(account.substring(2 * i, 2 * i + 2), 16));
		}
		return encipher(pinKey, block);
	}

	/**
	 * Triple DES (ECB) of data under a 16-byte key, as readers encipher PIN blocks and tracks; data is padded
	 * with 0xFF to a multiple of 8 bytes.
	 */
	public static byte[] encipher(byte[] key16, byte[] data) {
		byte[] padded = new byte[(data.length + 7) / 8 * 8];
		Arrays.fill(padded, (byte) 0xFF);
		System.arraycopy(data, 0, padded, 0, data.length);
		return des3(Cipher.ENCRYPT_MODE, key16, padded);
	}

	/** Triple DES (ECB) deciphering of whole 8-byte blocks under a 16-byte key, as readers take keys under their master key. */
	public static byte[] decipher(byte[] key16, byte[] data) {
		return des3(Cipher.DECRYPT_MODE, key16, data);
	}

	private static byte[] des3(int mode, byte[] key16, byte[] data) {
		byte[] key24 = new byte[24];
		System.arraycopy(key16, 0, key24, 0, 16);
		System.arraycopy(key16, 0, key24, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key24, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Track 2 in its printed form: PAN=YYMM service code, discretionary data. */
	public static String track2() {
		return pan() + "=" + expiry() + serviceCode() + digits("t2" + pan(), 13);
	}

	/** Track 2 in BCD form, 'D' as the separator. */
	public static String track2Hex() {
		String t = track2().replace('=', 'D');
		return t.length() % 2 == 0 ? t : t + "F";
	}

	/** Track 3 in BCD form, 'D' as the separator. */
	public static String track3Hex() {
		String t = track3().replace('=', 'D');
		return t.length() % 2 == 0 ? t : t + "F";
	}

	public static String track3() {
		return "99" + pan() + "=" + "1561560000000000000" + digits("t3" + pan(), 20);
	}

	/** Field 55 (ICC system related data) as hex TLV, its cryptogram computed from the card, amount and random. */
	public static String icData(long amountFen, String randomHex) {
		String date = new SimpleDateFormat("yyMMdd").format(new Date());
		String amount = String.format("%012d", amountFen);
		String rnd = randomHex == null || randomHex.length() < 8 ? hex(sha("rnd" + amountFen + pan())).substring(0, 8)
				: randomHex.substring(0, 8);
		String arqc = hex(sha(pan() + amount + rnd + date)).substring(0, 16);
		return tlv("9F26", arqc) + tlv("9F27", "80") + tlv("9F10", "07010103A0A000010A010000000000" + arqc.substring(0, 4))
				+ tlv("9F37", rnd) + tlv("9F36", "0001") + tlv("95", "0000000000") + tlv("9A", date)
				+ tlv("9C", "00") + tlv("9F02", amount) + tlv("5F2A", "0156") + tlv("82", "7C00")
				+ tlv("9F1A", "0156") + tlv("9F03", "000000000000") + tlv("9F33", "E0E1C8")
				+ tlv("9F34", "420300") + tlv("9F35", "22") + tlv("84", "A000000333010101");
	}

	public static String tlv(String tag, String valueHex) {
		return tag + String.format("%02X", valueHex.length() / 2) + valueHex;
	}

	static String digits(String seed, int n) {
		StringBuilder sb = new StringBuilder();
		for (byte b : sha(seed)) {
			sb.append((b & 0xff) % 10);
		}
		return sb.substring(0, n);
	}

	static byte[] sha(String s) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] hexToBytes(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
