package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for a QPOS Bluetooth card reader with a PIN pad, at the far end of the RFCOMM socket. It answers the
 * frames of the SDK's PacketCodec (0x4D, length = total - 4, flag, command code, type, data length, data, XOR
 * of the bytes before it) for the reader's commands: device id (0200), sign-in with the PIN key (0D0F) and card
 * with PIN (0208). An answer carries the command code, a status in the type byte (0 = done) and the data. The
 * card is StandInCard's; its tracks and PIN block are enciphered under the key of the last sign-in.
 * A run puts it at the reader's address: BluetoothPeer.BY_ADDRESS.put(mac, new QposReader()).
 */
public class QposReader implements BluetoothPeer {
	/** Statuses this reader answers with. */
	public static final int DONE = 0x00, BAD_CHECKSUM = 0x01, UNKNOWN_COMMAND = 0x02, BAD_DATA = 0x03,
			NOT_SIGNED_IN = 0x04, CARD_NOT_ACCEPTED = 0x05;

	private static final int START = 0x4D;
	private static final int DEVICE_ID = 0x0200, SIGN_IN = 0x0D0F, CARD = 0x0208;

	private final SecureRandom random = new SecureRandom();
	private byte[] pinKey;

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		DataInputStream in = new DataInputStream(fromApp);
		while (true) {
			int first = in.read();
			if (first < 0) {
				return;
			}
			if (first != START) {
				continue;
			}
			int length = in.readUnsignedShort();
			byte[] frame = new byte[length + 4];
			frame[0] = (byte) START;
			frame[1] = (byte) (length >> 8);
			frame[2] = (byte) length;
			in.readFully(frame, 3, frame.length - 3);
			toApp.write(answer(frame));
			toApp.flush();
		}
	}

	private byte[] answer(byte[] frame) {
		int code = (frame[4] & 0xFF) << 8 | (frame[5] & 0xFF);
		if (frame.length < 10) {
			return reply(code, BAD_DATA, null);
		}
		byte xor = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			xor ^= frame[i];
		}
		if (xor != frame[frame.length - 1]) {
			return reply(code, BAD_CHECKSUM, null);
		}
		int dataLength = (frame[7] & 0xFF) << 8 | (frame[8] & 0xFF);
		if (frame.length != 9 + dataLength + 1) {
			return reply(code, BAD_DATA, null);
		}
		byte[] data = Arrays.copyOfRange(frame, 9, 9 + dataLength);
		switch (code) {
			case DEVICE_ID:
				return reply(code, DONE, deviceId());
			case SIGN_IN:
				if (data.length != 16) {
					return reply(code, BAD_DATA, null);
				}
				pinKey = data;
				return reply(code, DONE, null);
			case CARD:
				return card(code, data);
			default:
				return reply(code, UNKNOWN_COMMAND, null);
		}
	}

	/** 8 bytes PSAM number (the serial's digits in BCD), then 10 bytes device id (the serial in ASCII). */
	private byte[] deviceId() {
		String serial = StandInCard.readerSerial();
		String digits = "0000000000000000" + serial.replaceAll("[^0-9]", "");
		String id = "0000000000" + serial;
		return concat(StandInCard.hexToBytes(digits.substring(digits.length() - 16)),
				id.substring(id.length() - 10).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Request: 00, amount length, amount in ASCII, 06, date and time yyMMddhhmmss in BCD, 01, card kinds (0 stripe,
	 * 1 chip, 2 either). Answer: length-prefixed track 2, track 3, stripe data (expiry YYMMDD and service code),
	 * PAN; 8 bytes PIN block; length-prefixed field 55 and chip block (57, 5F24, 5F34); 8 bytes random.
	 */
	private byte[] card(int code, byte[] data) {
		long amountFen;
		int kinds;
		try {
			int n = data[1] & 0xFF;
			String amount = new String(data, 2, n, StandardCharsets.US_ASCII);
			if (data[0] != 0 || data[2 + n] != 6 || data[9 + n] != 1 || data.length != 11 + n) {
				return reply(code, BAD_DATA, null);
			}
			amountFen = amount.isEmpty() ? 0 : amount.indexOf('.') >= 0
					? new BigDecimal(amount).movePointRight(2).longValue() : Long.parseLong(amount);
			kinds = data[10 + n];
		} catch (RuntimeException e) {
			return reply(code, BAD_DATA, null);
		}
		if (kinds < 0 || kinds > 2) {
			return reply(code, BAD_DATA, null);
		}
		if (pinKey == null) {
			return reply(code, NOT_SIGNED_IN, null);
		}
		boolean chip = StandInCard.isIc() && kinds != 0;
		if (!StandInCard.isIc() && kinds == 1) {
			return reply(code, CARD_NOT_ACCEPTED, null);
		}
		byte[] rnd = new byte[8];
		random.nextBytes(rnd);
		byte[] track2 = StandInCard.encipher(pinKey, StandInCard.hexToBytes(StandInCard.track2Hex()));
		byte[] pan = StandInCard.pan().getBytes(StandardCharsets.US_ASCII);
		byte[] pin = StandInCard.pinBlock(pinKey);
		if (!chip) {
			String t3 = StandInCard.track3().replace('=', 'D');
			byte[] track3 = StandInCard.encipher(pinKey, StandInCard.hexToBytes(t3.length() % 2 == 0 ? t3 : t3 + "F"));
			byte[] stripe = (StandInCard.expiryDay() + StandInCard.serviceCode()).getBytes(StandardCharsets.US_ASCII);
			return reply(code, DONE, concat(field(track2), field(track3), field(stripe), field(pan), pin,
					field(new byte[0]), field(new byte[0]), rnd));
		}
		byte[] field55 = StandInCard.hexToBytes(StandInCard.icData(amountFen, StandInCard.hex(rnd)));
		String seq = "00" + StandInCard.seq();
		byte[] block = concat(new byte[] {0x57}, field(track2),
				new byte[] {0x5F, 0x24}, field(StandInCard.hexToBytes(StandInCard.expiryDay())),
				new byte[] {0x5F, 0x34}, field(StandInCard.hexToBytes(seq.substring(seq.length() - 2))));
		return reply(code, DONE, concat(field(new byte[0]), field(new byte[0]), field(new byte[0]), field(pan), pin,
				field(field55), field(block), rnd));
	}

	private static byte[] field(byte[] value) {
		return concat(new byte[] {(byte) value.length}, value);
	}

	private static byte[] reply(int code, int status, byte[] data) {
		int n = data == null ? 0 : data.length;
		byte[] frame = new byte[9 + n + 1];
		frame[0] = (byte) START;
		frame[1] = (byte) ((frame.length - 4) >> 8);
		frame[2] = (byte) (frame.length - 4);
		frame[4] = (byte) (code >> 8);
		frame[5] = (byte) code;
		frame[6] = (byte) status;
		frame[7] = (byte) (n >> 8);
		frame[8] = (byte) n;
		if (n > 0) {
			System.arraycopy(data, 0, frame, 9, n);
		}
		for (int i = 0; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		return frame;
	}

	private static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) {
			n += p.length;
		}
		byte[] all = new byte[n];
		int at = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, all, at, p.length);
			at += p.length;
		}
		return all;
	}
}
