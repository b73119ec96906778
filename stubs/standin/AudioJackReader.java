package standin;

import com.zenmeza.xswipe.dfh.utils.CRC16;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the audio-jack card reader that the stand-in audio modem driver com.renveZa.audioDevice.AudioDevice
 * talks to. A request is a command and its CRC (the SDK's CRC16); the answer is the reply and its CRC. The card
 * is StandInCard's. Commands (hex):
 * <ul>
 * <li>01 device information: 90 00 18, battery level, model name (15 bytes), id (8 bytes: 00 and the reader serial's
 * hex digits as 14 digits, or the id written by 20);</li>
 * <li>03 and a random factor: waits for a card: 90 00;</li>
 * <li>04 asks what came: 77 07 while no card is presented, 77 09 for a chip card (inserted), for a stripe card
 * 90, length, card number and service code (ASCII);</li>
 * <li>05 and a random: the swiped stripe's tracks 2 and 3 (BCD, D as the separator): 90, length, track 2, length,
 * track 3;</li>
 * <li>7D 08 07 00 00: the chip's card number as tag 5A holds it (F-padded), in ASCII: 91 00, length, number;</li>
 * <li>7D 08 00, key index, 14, then amount (6), date (3), time (3) and random (8): field 55 computed for that amount
 * and random: 90 00 and field 55;</li>
 * <li>7D 08 04 02 08 and a random: 90 00, then TLVs 5A (card number), 5F34 (sequence), 5F24 (expiry YYMMDD) and 57
 * (track 2 equivalent);</li>
 * <li>20, id (8), master key (16) and its check value (4): the reader's new id and master key; 25 and a track key
 * (16) enciphered under the master key (standin.reader.tmk until 20 writes one): 90 00.</li>
 * </ul>
 * Tracks and the track 2 equivalent are enciphered (triple DES) under the track key once 25 has loaded one, else
 * sent in the clear. Errors are 6F and a code: 01 CRC mismatch, 02 unknown command, 03 check value mismatch,
 * 04 wrong length, 07 no card for the command.
 */
public class AudioJackReader {
	public static final int CRC_MISMATCH = 0x01, UNKNOWN_COMMAND = 0x02, CHECK_VALUE_MISMATCH = 0x03,
			WRONG_LENGTH = 0x04, NO_CARD = 0x07;

	private static final byte[] OK = { (byte) 0x90, 0x00 };
	private static final int IDLE = 0, WAITING = 1, STRIPE = 2, CHIP = 3;
	private static final int BATTERY_LEVEL = 4;
	private static final String MODEL = "STANDIN AUDIO";

	private int state = IDLE;
	private byte[] id;
	private byte[] masterKey;
	private byte[] trackKey;

	/** The answer, with its CRC, to one request. */
	public synchronized byte[] answer(byte[] request) {
		if (request.length < 3) {
			return withCrc(error(WRONG_LENGTH));
		}
		byte[] command = Arrays.copyOf(request, request.length - 2);
		byte[] crc = CRC16.calcCrc(command);
		if (crc[0] != request[request.length - 2] || crc[1] != request[request.length - 1]) {
			return withCrc(error(CRC_MISMATCH));
		}
		return withCrc(reply(command));
	}

	private byte[] reply(byte[] command) {
		byte[] data = Arrays.copyOfRange(command, 1, command.length);
		switch (command[0] & 0xFF) {
			case 0x01:
				return deviceInfo();
			case 0x03:
				state = WAITING;
				return OK;
			case 0x04:
				return poll();
			case 0x05:
				return state == STRIPE ? tracks() : error(NO_CARD);
			case 0x7D:
				if (data.length < 4 || data[0] != 0x08 || (data[3] & 0xFF) != data.length - 4) {
					return error(WRONG_LENGTH);
				}
				return state == CHIP ? chip(data[1], Arrays.copyOfRange(data, 4, data.length)) : error(NO_CARD);
			case 0x20:
				return writeIdKey(data);
			case 0x25:
				return writeTrackKey(data);
			default:
				return error(UNKNOWN_COMMAND);
		}
	}

	private byte[] deviceInfo() {
		byte[] model = Arrays.copyOf(MODEL.getBytes(StandardCharsets.US_ASCII), 15);
		Arrays.fill(model, MODEL.length(), model.length, (byte) ' ');
		return join(OK, new byte[] { 24, BATTERY_LEVEL }, model, id());
	}

	private byte[] id() {
		if (id != null) {
			return id;
		}
		String digits = "00000000000000" + StandInCard.readerSerial().replaceAll("[^0-9A-Fa-f]", "");
		return StandInCard.hexToBytes("00" + digits.substring(digits.length() - 14));
	}

	private byte[] poll() {
		if (state == WAITING && StandInCard.presented()) {
			state = StandInCard.isIc() ? CHIP : STRIPE;
		}
		if (state == CHIP) {
			return new byte[] { 0x77, 0x09 };
		}
		if (state == STRIPE) {
			byte[] pan = StandInCard.pan().getBytes(StandardCharsets.US_ASCII);
			return join(new byte[] { (byte) 0x90, (byte) pan.length }, pan,
					StandInCard.serviceCode().getBytes(StandardCharsets.US_ASCII));
		}
		return state == WAITING ? new byte[] { 0x77, 0x07 } : error(NO_CARD);
	}

	private byte[] tracks() {
		byte[] track2 = track(StandInCard.track2Hex());
		byte[] track3 = track(StandInCard.track3Hex());
		return join(new byte[] { (byte) 0x90, (byte) track2.length }, track2, new byte[] { (byte) track3.length },
				track3);
	}

	private byte[] track(String bcd) {
		byte[] clear = StandInCard.hexToBytes(bcd);
		return trackKey == null ? clear : StandInCard.encipher(trackKey, clear);
	}

	private byte[] chip(byte function, byte[] data) {
		String pan5a = StandInCard.pan().length() % 2 == 0 ? StandInCard.pan() : StandInCard.pan() + "F";
		switch (function) {
			case 0x07:
				byte[] number = pan5a.getBytes(StandardCharsets.US_ASCII);
				return join(new byte[] { (byte) 0x91, 0x00, (byte) number.length }, number);
			case 0x00:
				if (data.length != 20) {
					return error(WRONG_LENGTH);
				}
				String fields = StandInCard.hex(data);
				long amount = Long.parseLong(fields.substring(0, 12));
				return join(OK, StandInCard.hexToBytes(StandInCard.icData(amount, fields.substring(24))));
			case 0x04:
				String seq = StandInCard.seq();
				return join(OK, StandInCard.hexToBytes(StandInCard.tlv("5A", pan5a)
						+ StandInCard.tlv("5F34", seq.substring(seq.length() - 2))
						+ StandInCard.tlv("5F24", StandInCard.expiryDay())
						+ StandInCard.tlv("57", StandInCard.hex(track(StandInCard.track2Hex())))));
			default:
				return error(UNKNOWN_COMMAND);
		}
	}

	private byte[] writeIdKey(byte[] data) {
		if (data.length != 28) {
			return error(WRONG_LENGTH);
		}
		byte[] key = Arrays.copyOfRange(data, 8, 24);
		if (!Arrays.equals(Arrays.copyOf(StandInCard.encipher(key, new byte[8]), 4), Arrays.copyOfRange(data, 24, 28))) {
			return error(CHECK_VALUE_MISMATCH);
		}
		id = Arrays.copyOf(data, 8);
		masterKey = key;
		return OK;
	}

	private byte[] writeTrackKey(byte[] data) {
		if (data.length != 16) {
			return error(WRONG_LENGTH);
		}
		byte[] master = masterKey != null ? masterKey : StandInCard.hexToBytes(StandInCard.readerMasterKey());
		trackKey = StandInCard.decipher(master, data);
		return OK;
	}

	private static byte[] error(int code) {
		return new byte[] { 0x6F, (byte) code };
	}

	private static byte[] withCrc(byte[] reply) {
		return join(reply, CRC16.calcCrc(reply));
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
