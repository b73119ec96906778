package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a TY card reader, the device at the far end of the com.cylalix driver stand-in
 * (com.cylalix.device.inter.AndroidDeviceApi): it answers the APDUs of the tymposlib managers from the
 * card in StandInCard and what it is asked. One reader stands at each Bluetooth address and keeps the
 * working key loaded into it. Every answer ends in a status word: 9000 done, 8005 the holder cancelled,
 * 8027 no card came in time.
 * <ul>
 * <li>F0 E7 00 00 0E, amount (6 bytes BCD), date and time (6), mode, timeout: waits for the card (see
 * StandInCard.readerAction and presented; a contactless card reads as chip) and answers its kind (00 stripe, 01 chip) and one-byte-tag TLVs: stripe
 * 01 PAN, 02 track 2, 03 track 3, 04 expiry, 05 service code, 06 random; chip 01 sequence number,
 * 02 PAN, 03 field 55 for the amount and random, 04 track 2, 05 expiry, 06 random. Digit strings are
 * packed two to a byte, an odd one padded with F.</li>
 * <li>F0 E8 mode 00 00: the holder types StandInCard.pin(); answers the ISO 9564 format 0 PIN block
 * for the card just read, 3DES-encrypted under the loaded working key.</li>
 * <li>F0 EB 00 00 14, key (16 bytes, 3DES under StandInCard.readerMasterKey()), check value (4 bytes,
 * the key's 3DES encryption of eight zero bytes): loads the working key the PIN is encrypted under.</li>
 * <li>F0 D4: ends the trade. FE 01 01 06 00: TLV 06, the serial number StandInCard.readerSerial()
 * (packed when it is hex digits, else its ASCII bytes). F0 B0: the PSAM number, 8 bytes from the serial.</li>
 * </ul>
 */
public final class TyReader {
	private static final Map<String, TyReader> BY_ADDRESS = new ConcurrentHashMap<String, TyReader>();

	private byte[] workingKey;
	private String pan;

	private TyReader() {
	}

	public static TyReader at(String address) {
		TyReader reader = BY_ADDRESS.get(address);
		if (reader == null) {
			BY_ADDRESS.putIfAbsent(address, new TyReader());
			reader = BY_ADDRESS.get(address);
		}
		return reader;
	}

	public synchronized byte[] transmit(byte[] apdu) {
		if (apdu.length < 5) {
			return answer(new byte[0], 0x6700);
		}
		int cla = apdu[0] & 0xFF;
		int ins = apdu[1] & 0xFF;
		if (cla == 0xF0 && ins == 0xE7 && apdu.length == 19) {
			return checkCard(apdu);
		} else if (cla == 0xF0 && ins == 0xE8) {
			return pinBlock();
		} else if (cla == 0xF0 && ins == 0xEB && apdu.length == 25) {
			return loadKey(Arrays.copyOfRange(apdu, 5, 21), Arrays.copyOfRange(apdu, 21, 25));
		} else if (cla == 0xF0 && ins == 0xD4) {
			pan = null;
			return answer(new byte[0], 0x9000);
		} else if (cla == 0xFE && ins == 0x01 && apdu[3] == 0x06) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			tlv(out, 0x06, serial());
			return answer(out.toByteArray(), 0x9000);
		} else if (cla == 0xF0 && ins == 0xB0) {
			return answer(Arrays.copyOf(StandInCard.sha("psam" + StandInCard.readerSerial()), 8), 0x9000);
		}
		return answer(new byte[0], 0x6D00);
	}

	private byte[] checkCard(byte[] apdu) {
		if ("cancel".equals(StandInCard.readerAction())) {
			return answer(new byte[0], 0x8005);
		} else if (!StandInCard.presented()) {
			return answer(new byte[0], 0x8027);
		}
		long amount = Long.parseLong(StandInCard.hex(Arrays.copyOfRange(apdu, 5, 11)));
		byte[] random = new byte[4];
		new SecureRandom().nextBytes(random);
		pan = StandInCard.pan();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (StandInCard.isIc()) {
			String seq = "00" + StandInCard.seq();
			out.write(0x01);
			tlv(out, 0x01, packed(seq.substring(seq.length() - 2)));
			tlv(out, 0x02, packed(pan));
			tlv(out, 0x03, packed(StandInCard.icData(amount, StandInCard.hex(random))));
			tlv(out, 0x04, packed(StandInCard.track2Hex()));
			tlv(out, 0x05, packed(StandInCard.expiry()));
		} else {
			out.write(0x00);
			tlv(out, 0x01, packed(pan));
			tlv(out, 0x02, packed(StandInCard.track2Hex()));
			tlv(out, 0x03, packed(StandInCard.track3().replace('=', 'D')));
			tlv(out, 0x04, packed(StandInCard.expiry()));
			tlv(out, 0x05, packed(StandInCard.serviceCode()));
		}
		tlv(out, 0x06, random);
		return answer(out.toByteArray(), 0x9000);
	}

	private byte[] pinBlock() {
		if (pan == null || workingKey == null) {
			return answer(new byte[0], 0x6985);
		}
		return answer(StandInCard.pinBlock(workingKey), 0x9000);
	}

	private byte[] loadKey(byte[] enciphered, byte[] checkValue) {
		byte[] key = decipher(packed(StandInCard.readerMasterKey()), enciphered);
		byte[] check = Arrays.copyOf(StandInCard.encipher(key, new byte[8]), 4);
		if (!Arrays.equals(check, checkValue)) {
			return answer(new byte[0], 0x6A80);
		}
		workingKey = key;
		return answer(new byte[0], 0x9000);
	}

	private static byte[] serial() {
		String sn = StandInCard.readerSerial();
		if (sn.matches("([0-9A-Fa-f]{2})+")) {
			return packed(sn);
		}
		return sn.getBytes(StandardCharsets.US_ASCII);
	}

	/** Two digits to a byte, an odd count padded with F. */
	static byte[] packed(String digits) {
		return StandInCard.hexToBytes(digits.length() % 2 == 0 ? digits : digits + "F");
	}

	/** Double-length triple DES, ECB, the inverse of StandInCard.encipher on whole blocks. */
	private static byte[] decipher(byte[] key16, byte[] data) {
		try {
			byte[] key24 = Arrays.copyOf(key16, 24);
			System.arraycopy(key16, 0, key24, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		if (value.length > 0x7F) {
			out.write(0x81);
		}
		out.write(value.length);
		out.write(value, 0, value.length);
	}

	/** The data followed by the status word. */
	private static byte[] answer(byte[] data, int sw) {
		byte[] a = Arrays.copyOf(data, data.length + 2);
		a[data.length] = (byte) (sw >> 8);
		a[data.length + 1] = (byte) sw;
		return a;
	}
}
