package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Bluetooth card reader that the com.pax SDK drives (HaiKeD121PaxMpos, PaxUCSwiper,
 * BaiFuTong): the far end of the RFCOMM socket. Register it in {@link BluetoothPeer#BY_ADDRESS} under the
 * reader's address.
 * <p>
 * Link layer, as BaiFuTong writes it: frames STX 0x02, type 0x01, package (2), frame (2), length (2), payload,
 * LRC (XOR from STX to the payload's end), ETX 0x03 on a package's last frame and 0x17 before more. Package 1
 * is the sync (answered with this reader's package and frame size limits), package 0 the ACK/NAK confirm of one
 * frame, package 2 tells the app it is out of step. A frame whose LRC fails is NAKed; a NAKed frame is sent again.
 * The reply to a data package carries the request's package number.
 * <p>
 * Commands: APDUs with CLA 0x7E whose data are "key=value|..." texts, answered with such a text (GBK) and the
 * status word. The card is {@link StandInCard}'s. Keys are 3DES keys held by type (1 TLK, 2 TMK, 3 TPK, 4 TAK,
 * 5 TDK) and index, each derived from the reader's serial until a key writing command replaces it. A request
 * that names a key index uses that key; one that gives a random instead uses a session key, that key
 * encrypting the random and its complement, and a random "NUL" has the reader pick one; the random used comes
 * back in the reply.
 */
public class PaxReader implements BluetoothPeer {
	static final int MAX_PACKAGE = 4096;
	static final int MAX_FRAME = 200;

	private static final int STX = 0x02;
	private static final int TYPE_DATA = 0x01;
	private static final int ETX_END = 0x03;
	private static final int ETX_NEXT = 0x17;
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;
	private static final Charset GBK = Charset.forName("GBK");

	private static final int TPK = 3;
	private static final int TAK = 4;
	private static final int TDK = 5;

	private final String address;
	private final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private final SecureRandom rng = new SecureRandom();

	public PaxReader(String address) {
		this.address = address;
	}

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		Link link = new Link(fromApp, toApp);
		while (true) {
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			int pkg = link.receivePackage(request);
			if (pkg < 0) {
				return;
			}
			link.sendPackage(pkg, answer(request.toByteArray()));
		}
	}

	/** One connection's link layer. */
	private static class Link {
		private final InputStream in;
		private final OutputStream out;

		Link(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		/** The next data package into data; its number, or -1 at the end of the stream. */
		int receivePackage(ByteArrayOutputStream data) throws IOException {
			int pkg = -1;
			int expected = 1;
			while (true) {
				Frame f = readFrame();
				if (f == null) {
					return -1;
				}
				if (!f.intact) {
					sendFrame(0, f.no, new byte[] { NAK }, true);
				} else if (f.pkg == 1) {
					sendSync();
					data.reset();
					expected = 1;
				} else if (f.pkg != 0) {
					if (f.no == 1 && f.no != expected - 1) {
						data.reset();
						pkg = f.pkg;
						expected = 1;
					}
					if (f.pkg != pkg || (f.no != expected && f.no != expected - 1)) {
						sendFrame(2, f.no, new byte[0], true);
					} else {
						sendFrame(0, f.no, new byte[] { ACK }, true);
						// a frame seen before (its ACK was lost) is only confirmed again
						if (f.no == expected) {
							data.write(f.payload);
							expected++;
							if (f.last) {
								return pkg;
							}
						}
					}
				}
			}
		}

		/** Sends data as package pkg, each frame until it is ACKed (4 tries); stops when the app syncs. */
		void sendPackage(int pkg, byte[] data) throws IOException {
			int frames = (data.length + MAX_FRAME - 1) / MAX_FRAME;
			for (int i = 0; i < frames; i++) {
				byte[] part = Arrays.copyOfRange(data, i * MAX_FRAME, Math.min(data.length, (i + 1) * MAX_FRAME));
				int confirm = NAK;
				for (int tries = 0; tries < 4 && confirm == NAK; tries++) {
					sendFrame(pkg, i + 1, part, i == frames - 1);
					confirm = awaitConfirm(i + 1);
				}
				if (confirm != ACK) {
					return;
				}
			}
		}

		/** ACK or NAK of frame no, or -1 at the end of the stream or when the app syncs instead. */
		private int awaitConfirm(int no) throws IOException {
			while (true) {
				Frame f = readFrame();
				if (f == null) {
					return -1;
				}
				if (f.intact && f.pkg == 1) {
					sendSync();
					return -1;
				}
				if (f.intact && f.pkg == 0 && f.no == no && f.payload.length == 1) {
					return f.payload[0];
				}
			}
		}

		private void sendSync() throws IOException {
			byte[] sizes = new byte[8];
			for (int i = 0; i < 4; i++) {
				sizes[i] = (byte) (MAX_PACKAGE >> (24 - 8 * i));
				sizes[4 + i] = (byte) (MAX_FRAME >> (24 - 8 * i));
			}
			sendFrame(1, 1, sizes, true);
		}

		private void sendFrame(int pkg, int no, byte[] payload, boolean last) throws IOException {
			byte[] f = new byte[payload.length + 10];
			f[0] = STX;
			f[1] = TYPE_DATA;
			f[2] = (byte) (pkg >> 8);
			f[3] = (byte) pkg;
			f[4] = (byte) (no >> 8);
			f[5] = (byte) no;
			f[6] = (byte) (payload.length >> 8);
			f[7] = (byte) payload.length;
			System.arraycopy(payload, 0, f, 8, payload.length);
			f[8 + payload.length] = lrc(f, 8 + payload.length);
			f[9 + payload.length] = (byte) (last ? ETX_END : ETX_NEXT);
			out.write(f);
			out.flush();
		}

		/** The next frame, or null at the end of the stream. */
		private Frame readFrame() throws IOException {
			byte[] head = readFully(8);
			if (head == null) {
				return null;
			}
			if (head[0] != STX || head[1] != TYPE_DATA) {
				throw new IOException("not a frame start");
			}
			byte[] payload = readFully(((head[6] & 0xFF) << 8) | (head[7] & 0xFF));
			byte[] tail = payload == null ? null : readFully(2);
			if (tail == null) {
				return null;
			}
			Frame f = new Frame();
			f.pkg = (short) (((head[2] & 0xFF) << 8) | (head[3] & 0xFF));
			f.no = ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
			f.payload = payload;
			f.last = tail[1] == ETX_END;
			f.intact = (lrc(head, 8) ^ lrc(payload, payload.length) ^ tail[0]) == 0
					&& (tail[1] == ETX_END || tail[1] == ETX_NEXT);
			return f;
		}

		private byte[] readFully(int n) throws IOException {
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++) {
				int c = read();
				if (c < 0) {
					return null;
				}
				b[i] = (byte) c;
			}
			return b;
		}

		/**
		 * Robolectric's socket is a pair of pipes, and a pipe reports its writer dead once the thread that
		 * last wrote to it has ended; the SDK writes each command from a new thread, so the next one is
		 * waited for. The app closing its stream ends the connection.
		 */
		private int read() throws IOException {
			while (true) {
				try {
					return in.read();
				} catch (IOException e) {
					String m = String.valueOf(e.getMessage());
					if (!m.contains("dead") && !m.contains("broken")) {
						throw e;
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						throw e;
					}
				}
			}
		}

		private static byte lrc(byte[] b, int len) {
			byte lrc = 0;
			for (int i = 0; i < len; i++) {
				lrc ^= b[i];
			}
			return lrc;
		}
	}

	private static class Frame {
		int pkg;
		int no;
		byte[] payload;
		boolean last;
		boolean intact;
	}

	/** The response APDU (data and status word) to a command APDU. */
	byte[] answer(byte[] apdu) {
		int lc = apdu.length < 8 ? -1 : ((apdu[4] & 0xFF) << 8) | (apdu[5] & 0xFF);
		if (lc < 0 || apdu.length < 8 + lc) {
			return status(0x6700);
		}
		if ((apdu[0] & 0xFF) != 0x7E) {
			return status(0x6E00);
		}
		Map<String, String> req = new HashMap<String, String>();
		for (String field : new String(apdu, 6, lc, GBK).split("\\|")) {
			int eq = field.indexOf('=');
			if (eq > 0) {
				req.put(field.substring(0, eq), field.substring(eq + 1));
			}
		}
		switch (apdu[1] & 0xFF) {
		case 0x11:
			return reply("termType=SR-1|firmwareVer=1.0.0|sn=" + StandInCard.readerSerial() + "|ksn="
					+ StandInCard.readerSerial() + "|btMac=" + address);
		case 0x12:
			return status(0x9000);
		case 0x40:
			return waitCard(req.get("cardType"));
		case 0x41:
			return trackInfo(req);
		case 0x42:
			return reply("pinblock=" + StandInCard.hex(StandInCard.pinBlock(keyFor(TPK, "tpkIndex", req).key)));
		case 0x43:
			return startPboc(req);
		case 0x70:
			return writeKey(req);
		case 0x71:
			return mac(req);
		case 0x72:
			return reply("random=" + StandInCard.hex(randomBytes()));
		default:
			return status(0x6D00);
		}
	}

	/** No card: a timeout. An IC card to a swipe-only wait: "insert the card". */
	private byte[] waitCard(String cardTypes) {
		String types = cardTypes == null ? "" : cardTypes;
		if (StandInCard.presented() && StandInCard.isIc() && types.contains("I")) {
			return reply("cardType=I");
		}
		if (StandInCard.presented() && StandInCard.isIc() && types.contains("S")) {
			return status(0x6F06);
		}
		if (StandInCard.presented() && !StandInCard.isIc() && types.contains("S")) {
			return reply("cardType=S");
		}
		return status(0x6F03);
	}

	private byte[] trackInfo(Map<String, String> req) {
		int flag = flag(req);
		KeyUse tdk = keyFor(TDK, "tdkIndex", req);
		String track3 = StandInCard.track3().replace('=', 'D');
		if (track3.length() % 2 != 0) {
			track3 += "F";
		}
		return reply("pan=" + pan(flag) + "|expiryDate=" + StandInCard.expiry() + "|track2="
				+ track(StandInCard.track2Hex(), (flag & 0x01) != 0, tdk) + "|track2Length="
				+ StandInCard.track2().length() + "|track3=" + track(track3, (flag & 0x01) != 0, tdk)
				+ "|track3Length=" + StandInCard.track3().length() + "|cardHolderName=" + StandInCard.holder()
				+ tdk.randomField());
	}

	/** An online transaction: the card asks for an online PIN, which the user types on the keypad. */
	private byte[] startPboc(Map<String, String> req) {
		if (!StandInCard.isIc()) {
			return status(0x6F04);
		}
		int flag = flag(req);
		KeyUse tdk = keyFor(TDK, "tdkIndex", req);
		// the PIN key takes the same random as the data key
		Map<String, String> sameRandom = new HashMap<String, String>(req);
		sameRandom.put("random", tdk.random);
		String amount = req.get("authAmt") == null ? "0" : req.get("authAmt");
		long fen = amount.contains(".") ? new BigDecimal(amount).movePointRight(2).longValue() : Long.parseLong(amount);
		String field55 = StandInCard.icData(fen, tdk.random);
		if ((flag & 0x08) != 0) {
			field55 = StandInCard.hex(StandInCard.encipher(tdk.key, StandInCard.hexToBytes(field55)));
		}
		return reply("result=ONLINE|pan=" + pan(flag) + "|expiryDate=" + StandInCard.expiry() + "|cardSerial="
				+ StandInCard.seq() + "|track2=" + track(StandInCard.track2Hex(), (flag & 0x10) != 0, tdk)
				+ "|track2Length=" + StandInCard.track2().length() + "|pinblock="
				+ StandInCard.hex(StandInCard.pinBlock(keyFor(TPK, "tdkIndex", sameRandom).key)) + "|emvDataInfo="
				+ field55 + "|cardHolderName=" + StandInCard.holder() + tdk.randomField());
	}

	/** Stores the key sent under the source key; a check value that does not match refuses it. */
	private byte[] writeKey(Map<String, String> req) {
		try {
			byte[] src = key(Integer.parseInt(req.get("srcKeyType")), Integer.parseInt(req.get("srcKeyIndex")));
			byte[] value = decipher(src, StandInCard.hexToBytes(req.get("data")));
			String check = req.get("checkValue");
			if (check != null) {
				if (!"3".equals(req.get("checkMode"))) {
					check = check.substring(2);
				}
				String kcv = StandInCard.hex(StandInCard.encipher(value, new byte[8]));
				if (!kcv.startsWith(check.toUpperCase())) {
					return status(0x6A80);
				}
			}
			synchronized (keys) {
				keys.put(req.get("destKeyType") + ":" + req.get("destKeyIndex"), value);
			}
			return status(0x9000);
		} catch (RuntimeException e) {
			return status(0x6A80);
		}
	}

	/** A CBC MAC with the TAK over the data, zero-padded to whole blocks. */
	private byte[] mac(Map<String, String> req) {
		KeyUse tak = keyFor(TAK, "takIndex", req);
		byte[] data = pad(StandInCard.hexToBytes(req.get("data") == null ? "" : req.get("data")));
		byte[] mac = new byte[8];
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				mac[j] ^= data[i + j];
			}
			mac = StandInCard.encipher(tak.key, mac);
		}
		return reply("mac=" + StandInCard.hex(mac) + tak.randomField());
	}

	private static int flag(Map<String, String> req) {
		String flag = req.get("flag");
		return flag == null || flag.length() < 2 ? 0 : Integer.parseInt(flag.substring(0, 2), 16);
	}

	private static String pan(int flag) {
		String pan = StandInCard.pan();
		if ((flag & 0x04) == 0) {
			return pan;
		}
		StringBuilder masked = new StringBuilder(pan.substring(0, 6));
		for (int i = 10; i < pan.length(); i++) {
			masked.append('*');
		}
		return masked.append(pan.substring(pan.length() - 4)).toString();
	}

	private static String track(String hex, boolean encrypt, KeyUse key) {
		return encrypt ? StandInCard.hex(StandInCard.encipher(key.key, StandInCard.hexToBytes(hex))) : hex;
	}

	/** A key and the random it was derived with (null when the request named the key's index). */
	private static class KeyUse {
		byte[] key;
		String random;

		String randomField() {
			return random == null ? "" : "|random=" + random;
		}
	}

	private KeyUse keyFor(int type, String indexName, Map<String, String> req) {
		KeyUse use = new KeyUse();
		String index = req.get(indexName);
		byte[] base = key(type, index == null ? 0 : Integer.parseInt(index));
		if (index != null) {
			use.key = base;
			return use;
		}
		String r = req.get("random");
		byte[] random = r == null || "NUL".equals(r) ? randomBytes() : StandInCard.hexToBytes(r);
		use.random = StandInCard.hex(random);
		use.key = sessionKey(base, random);
		return use;
	}

	/** The session key of a random: the key enciphering the random's first 8 bytes and their complement. */
	public static byte[] sessionKey(byte[] base, byte[] random) {
		byte[] r8 = Arrays.copyOf(random, 8);
		byte[] complement = new byte[8];
		for (int i = 0; i < 8; i++) {
			complement[i] = (byte) ~r8[i];
		}
		byte[] key = new byte[16];
		System.arraycopy(StandInCard.encipher(base, r8), 0, key, 0, 8);
		System.arraycopy(StandInCard.encipher(base, complement), 0, key, 8, 8);
		return key;
	}

	private byte[] key(int type, int index) {
		synchronized (keys) {
			String name = type + ":" + index;
			if (!keys.containsKey(name)) {
				keys.put(name, StandInCard.factoryKey(name, StandInCard.readerSerial()));
			}
			return keys.get(name);
		}
	}

	private byte[] randomBytes() {
		byte[] b = new byte[8];
		rng.nextBytes(b);
		return b;
	}

	/** A key that a key writing command sends, deciphered by triple DES (ECB) under the source key. */
	private static byte[] decipher(byte[] key16, byte[] data) {
		try {
			byte[] k = new byte[24];
			System.arraycopy(key16, 0, k, 0, 16);
			System.arraycopy(key16, 0, k, 16, 8);
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] pad(byte[] data) {
		return Arrays.copyOf(data, (data.length + 7) / 8 * 8);
	}

	private static byte[] reply(String text) {
		byte[] data = text.getBytes(GBK);
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = (byte) 0x90;
		return r;
	}

	private static byte[] status(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
