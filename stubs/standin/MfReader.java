package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the MF02 card reader (the com.mf.mpos SDK's device) at the far end of the Bluetooth socket.
 * It speaks the frame the SDK's MessageBuilder writes and MessageComm/MessageReader read:
 * 'M' 'F', length (2 bytes BCD, command to 0x02), 0x2F, command (2), sequence id, data, 0x02, XOR of the
 * bytes from the length on. A request whose frame check fails is dropped unanswered. Each answer carries
 * the request's id + 1 (127 is answered with 0) and a two-digit result code ("00" success) before its data.
 * It answers the commands Controller sends (ready, time, device info with its serial, status/end of EMV,
 * card key info, open card, tracks, EMV start and tags) from {@link StandInCard} and the request
 * (standin.card.kind=none presents no card, standin.reader.action=cancel cancels on the reader).
 * A test selects it with {@code BluetoothPeer.BY_ADDRESS.put(mac, new MfReader())}.
 */
public class MfReader implements BluetoothPeer {

	// result codes: the SDK reads them as the index of CommEnum.COMMRET
	static final String OK = "00";
	static final String CANCEL = "02";
	static final String OTHER_ERROR = "05";

	// card types answered to open card: the index of CommEnum.SWIPECARDTYPE
	static final int MAGCARD = 0;
	static final int ICCARD = 1;
	static final int FORCEIC = 3;
	static final int TIMEOVER = 4;

	private final SecureRandom random = new SecureRandom();

	private String clock;
	private int counter;
	private boolean cardOpen;
	private boolean emvStarted;
	private long amountFen;
	private String unpredictable;

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		while (true) {
			byte[] frame = readFrame(fromApp);
			if (frame == null) {
				return;
			}
			if (!checked(frame)) {
				continue;
			}
			int command = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
			byte[] data = new byte[frame.length - 10];
			System.arraycopy(frame, 8, data, 0, data.length);
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			String code = answer(command, data, reply);
			toApp.write(buildFrame(command, (frame[7] + 1) & 0x7F, code, reply.toByteArray()));
			toApp.flush();
		}
	}

	/** Null when the app has closed its side. */
	private static byte[] readFrame(InputStream in) throws IOException {
		int b = next(in);
		while (b >= 0) {
			if (b == 'M') {
				b = next(in);
				if (b == 'F') {
					break;
				}
				continue;
			}
			b = next(in);
		}
		if (b < 0) {
			return null;
		}
		int l1 = next(in);
		int l2 = next(in);
		if (l2 < 0) {
			return null;
		}
		int len = fromBcd(l1) * 100 + fromBcd(l2);
		byte[] frame = new byte[len + 6];
		frame[0] = 'M';
		frame[1] = 'F';
		frame[2] = (byte) l1;
		frame[3] = (byte) l2;
		for (int i = 4; i < frame.length; i++) {
			int c = next(in);
			if (c < 0) {
				return null;
			}
			frame[i] = (byte) c;
		}
		return frame;
	}

	/**
	 * The next byte; -1 once the app closed the stream. The app writes from short-lived worker threads, and
	 * a pipe whose last writer has ended reports that as an error: wait for the next writer.
	 */
	private static int next(InputStream in) throws IOException {
		while (true) {
			try {
				return in.read();
			} catch (IOException e) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	private static boolean checked(byte[] frame) {
		int n = frame.length;
		if (n < 10 || frame[4] != 0x2F || frame[n - 2] != 0x02) {
			return false;
		}
		byte x = 0;
		for (int i = 2; i < n - 1; i++) {
			x ^= frame[i];
		}
		return x == frame[n - 1];
	}

	static byte[] buildFrame(int command, int id, String code, byte[] payload) {
		int len = payload.length + 6;
		byte[] f = new byte[len + 6];
		int p = 0;
		f[p++] = 'M';
		f[p++] = 'F';
		f[p++] = toBcd(len / 100);
		f[p++] = toBcd(len % 100);
		f[p++] = 0x2F;
		f[p++] = (byte) (command >> 8);
		f[p++] = (byte) command;
		f[p++] = (byte) id;
		f[p++] = (byte) code.charAt(0);
		f[p++] = (byte) code.charAt(1);
		System.arraycopy(payload, 0, f, p, payload.length);
		p += payload.length;
		f[p++] = 0x02;
		byte x = 0;
		for (int i = 2; i < p; i++) {
			x ^= f[i];
		}
		f[p] = x;
		return f;
	}

	private String answer(int command, byte[] data, ByteArrayOutputStream out) throws IOException {
		switch (command) {
		case 0x1D08: // ready: status 0
			out.write(0);
			return OK;
		case 0x1D04: // string command: the time yyyyMMddHHmmss, then the manufacturer id
			return data.length < 1 ? OTHER_ERROR : setClock(new String(data, 0, data.length - 1, StandardCharsets.US_ASCII));
		case 0x1D9A: // audio link settings: nothing to set on Bluetooth
			return OK;
		case 0xF101:
			deviceInfo(out);
			return OK;
		case 0x1C07: // status; ends the EMV transaction
			emvStarted = false;
			return OK;
		case 0xD121:
			return openCard(data, out);
		case 0xD122:
			return readTracks(data, out);
		case 0x1C05:
			return startEmv(data, out);
		case 0x1C04:
			return readTags(data, out);
		case 0x8004:
			return cardKeyInfo(out);
		default:
			return OTHER_ERROR;
		}
	}

	private String setClock(String time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setLenient(false);
		try {
			if (time.length() != 14) {
				return OTHER_ERROR;
			}
			f.parse(time);
			clock = time;
			return OK;
		} catch (ParseException e) {
			return OTHER_ERROR;
		}
	}

	private void deviceInfo(ByteArrayOutputStream out) throws IOException {
		String sn = StandInCard.readerSerial();
		sn = sn.length() > 15 ? sn.substring(0, 15) : String.format("%-15s", sn);
		out.write(sn.getBytes(StandardCharsets.US_ASCII));
		out.write(0); // status: normal
		out.write(0); // flags
		lengthPrefixed(out, "MFM60".getBytes(StandardCharsets.US_ASCII));
		lengthPrefixed(out, ("stand-in " + (clock == null ? "" : clock)).getBytes(StandardCharsets.US_ASCII));
		lengthPrefixed(out, "stand-in".getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * data: card interfaces to open (bit 0x01 stripe, 0x02 chip), timeout in seconds, then the prompt and amount.
	 * No card presented: the wait runs out (TIMEOVER); the holder pressing cancel: result code CANCEL.
	 */
	private String openCard(byte[] data, ByteArrayOutputStream out) {
		if (data.length < 2) {
			return OTHER_ERROR;
		}
		if ("cancel".equals(StandInCard.readerAction())) {
			cardOpen = false;
			return CANCEL;
		}
		int open = data[0];
		int type;
		if (!StandInCard.presented()) {
			type = TIMEOVER;
		} else if (StandInCard.isIc()) {
			// a chip card is inserted when the chip reader is open; swiped, its service code asks for the chip
			type = (open & 0x02) != 0 ? ICCARD : (open & 0x01) != 0 ? FORCEIC : TIMEOVER;
		} else {
			type = (open & 0x01) != 0 ? MAGCARD : TIMEOVER;
		}
		cardOpen = type == ICCARD || type == MAGCARD;
		emvStarted = false;
		if (cardOpen) {
			counter++;
		}
		out.write(type);
		return OK;
	}

	/** data: tracks wanted (bit 0x02 track 2, 0x04 track 3), PAN mask. */
	private String readTracks(byte[] data, ByteArrayOutputStream out) throws IOException {
		if (!cardOpen || data.length < 2) {
			return OTHER_ERROR;
		}
		String t2 = (data[0] & 0x02) != 0 ? StandInCard.track2().replace('=', 'D') : "";
		String t3 = (data[0] & 0x04) != 0 ? StandInCard.track3().replace('=', 'D') : "";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0); // tracks follow
		lengthPrefixed(body, StandInCard.pan().getBytes(StandardCharsets.US_ASCII));
		body.write(bcd(StandInCard.expiry()));
		body.write(new byte[] { (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter });
		body.write(t2.length());
		body.write(t3.length());
		lengthPrefixed(body, bcd(t2));
		lengthPrefixed(body, bcd(t3));
		byte[] b = body.toByteArray();
		out.write(b);
		out.write(check(b));
		return OK;
	}

	/** data: TLV of amount (9F02), other amount (9F03), type (9C); then e-cash, flow and force-online flags. */
	private String startEmv(byte[] data, ByteArrayOutputStream out) {
		if (!cardOpen || !StandInCard.isIc() || data.length < 3) {
			return OTHER_ERROR;
		}
		Map<String, String> tags = parseTlv(data, data.length - 3);
		String amount = tags.get("9F02");
		amountFen = amount == null ? 0 : Long.parseLong(amount);
		byte[] r = new byte[4];
		random.nextBytes(r);
		unpredictable = StandInCard.hex(r);
		emvStarted = true;
		out.write(0x03); // the card asks to go online (ARQC)
		out.write(1);
		return OK;
	}

	/** data: the tags wanted, one after another. */
	private String readTags(byte[] data, ByteArrayOutputStream out) throws IOException {
		if (!cardOpen) {
			return OTHER_ERROR;
		}
		Map<String, String> known = new LinkedHashMap<String, String>();
		known.put("5A", padF(StandInCard.pan()));
		known.put("5F34", StandInCard.seq().substring(StandInCard.seq().length() - 2));
		known.put("57", StandInCard.track2Hex());
		known.put("5F24", StandInCard.expiryDay());
		if (emvStarted) {
			known.putAll(parseTlv(StandInCard.hexToBytes(StandInCard.icData(amountFen, unpredictable)), -1));
			known.put("9F1E", StandInCard.hex(serial8()));
			known.put("9F41", String.format("%08d", counter));
		}
		StringBuilder tlv = new StringBuilder();
		int p = 0;
		while (p < data.length) {
			int start = p;
			if ((data[p++] & 0x1F) == 0x1F) {
				while (p < data.length && (data[p++] & 0x80) != 0) {
				}
			}
			String tag = StandInCard.hex(java.util.Arrays.copyOfRange(data, start, p));
			String value = known.get(tag);
			if (value != null) {
				tlv.append(StandInCard.tlv(tag, value));
			}
		}
		byte[] b = StandInCard.hexToBytes(tlv.toString());
		lengthPrefixed(out, b);
		out.write(bcd(String.format("%04d", b.length)));
		out.write(check(b));
		return OK;
	}

	/** Four blocks: PAN sequence number, PAN, track 2, expiry (each BCD, 'F' padded). */
	private String cardKeyInfo(ByteArrayOutputStream out) throws IOException {
		if (!cardOpen) {
			return OTHER_ERROR;
		}
		lengthPrefixed(out, bcd(StandInCard.seq()));
		lengthPrefixed(out, bcd(StandInCard.pan()));
		lengthPrefixed(out, bcd(StandInCard.track2Hex()));
		lengthPrefixed(out, bcd(StandInCard.expiry()));
		return OK;
	}

	private static byte[] serial8() {
		String sn = String.format("%8s", StandInCard.readerSerial());
		return sn.substring(sn.length() - 8).getBytes(StandardCharsets.US_ASCII);
	}

	/** The reader's 8-byte check value over the card data it returns. */
	private static byte[] check(byte[] b) {
		byte[] sha = StandInCard.sha(StandInCard.readerSerial() + StandInCard.hex(b));
		return java.util.Arrays.copyOf(sha, 8);
	}

	/** Tag (hex) to value (hex); length -1 reads all of b. */
	private static Map<String, String> parseTlv(byte[] b, int length) {
		int end = length < 0 ? b.length : length;
		Map<String, String> m = new LinkedHashMap<String, String>();
		int p = 0;
		while (p < end) {
			int start = p;
			if ((b[p++] & 0x1F) == 0x1F) {
				while ((b[p++] & 0x80) != 0) {
				}
			}
			String tag = StandInCard.hex(java.util.Arrays.copyOfRange(b, start, p));
			int len = b[p++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (b[p++] & 0xFF);
				}
			}
			m.put(tag, StandInCard.hex(java.util.Arrays.copyOfRange(b, p, p + len)));
			p += len;
		}
		return m;
	}

	private static void lengthPrefixed(ByteArrayOutputStream out, byte[] b) throws IOException {
		out.write(b.length >> 8);
		out.write(b.length);
		out.write(b);
	}

	private static String padF(String s) {
		return s.length() % 2 == 0 ? s : s + "F";
	}

	/** Hex digits packed two to a byte, an odd count padded with a trailing 'F'. */
	static byte[] bcd(String digits) {
		return StandInCard.hexToBytes(padF(digits));
	}

	private static byte toBcd(int v) {
		return (byte) (((v / 10) << 4) | (v % 10));
	}

	private static int fromBcd(int b) {
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}
}
