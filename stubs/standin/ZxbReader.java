package standin;

import com.dalledor.zxbbluetooth.sdk.util.PacketFramer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Stand-in for a ZXB Bluetooth card reader (BB02) at the far end of the RFCOMM socket, speaking the stand-in
 * frames of PacketFramer: it sends its ack frame when the link comes up, then answers each command frame with
 * one frame. Open (21) waits for StandInCard's card and answers 00 (stripe swiped), 05 (chip inserted),
 * 01 (a chip card where no chip is allowed), 02 (a stripe card where no stripe is allowed) or 03 (no card within
 * the timeout; for 0, the reader's own wait, standin.reader.timeout seconds, 60 by default); read stripe (22) and
 * chip transaction (23) answer the card's data, field 55 computed for the amount asked and a fresh random.
 * Tracks are sent in the clear, as no key is ever loaded into this reader.
 * A run puts it at the reader's address: BluetoothPeer.BY_ADDRESS.put(mac, new ZxbReader()); taken away from
 * there, it ends the link instead of answering.
 */
public class ZxbReader implements BluetoothPeer {
	/** Statuses this reader answers with besides 0 (done). */
	public static final int BAD_FRAME = 0x10, UNKNOWN_COMMAND = 0x11, BAD_DATA = 0x12, NOT_OPENED = 0x13;

	private static final int OPEN = 0x21, READ_STRIPE = 0x22, READ_CHIP = 0x23;
	private static final int DEFAULT_TIMEOUT_SECONDS = 60;

	private final SecureRandom random = new SecureRandom();
	/** What the last open found: "00" a stripe, "05" a chip, else nothing to read. */
	private String opened = "";

	@Override
	public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
		byte[] ack = new byte[PacketFramer.ACK_LENGTH];
		random.nextBytes(ack);
		ack[0] = PacketFramer.ACK;
		ack[1] = PacketFramer.ACK_LENGTH - 2;
		toApp.write(ack);
		toApp.flush();
		DataInputStream in = new DataInputStream(fromApp);
		while (true) {
			int first = in.read();
			if (first < 0) {
				return;
			}
			if (first == PacketFramer.ACK) {
				// the app's echo of the ack
				in.readFully(new byte[PacketFramer.ACK_LENGTH - 1]);
				continue;
			}
			if (first != PacketFramer.STX) {
				continue;
			}
			int length = in.readUnsignedShort();
			byte[] frame = new byte[length + 5];
			frame[0] = PacketFramer.STX;
			frame[1] = (byte) (length >> 8);
			frame[2] = (byte) length;
			in.readFully(frame, 3, frame.length - 3);
			byte[] answer = answer(frame);
			if (!BY_ADDRESS.containsValue(this)) {
				// taken out of reach while it waited: the link ends
				return;
			}
			toApp.write(answer);
			toApp.flush();
		}
	}

	private byte[] answer(byte[] frame) {
		if (!PacketFramer.isIntact(frame)) {
			return reply(frame, BAD_FRAME);
		}
		switch (frame[4]) {
			case OPEN:
				if (frame.length != 9) {
					return reply(frame, BAD_DATA);
				}
				return reply(frame, 0, open(frame[5] & 0xFF, frame[6]));
			case READ_STRIPE:
				if (!"00".equals(opened)) {
					return reply(frame, NOT_OPENED);
				}
				opened = "";
				return reply(frame, 0, StandInCard.pan(), StandInCard.expiry(), StandInCard.track2Hex(),
						track3Hex(), "", "00");
			case READ_CHIP:
				return chip(frame);
			default:
				return reply(frame, UNKNOWN_COMMAND);
		}
	}

	private String open(int timeoutSeconds, int kinds) {
		opened = "";
		if (!StandInCard.presented()) {
			try {
				Thread.sleep(1000L * (timeoutSeconds == 0
						? Integer.getInteger("standin.reader.timeout", DEFAULT_TIMEOUT_SECONDS) : timeoutSeconds));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "03";
		}
		if (StandInCard.isIc()) {
			opened = (kinds & 2) != 0 ? "05" : "01";
		} else {
			opened = (kinds & 1) != 0 ? "00" : "02";
		}
		return opened;
	}

	/** Data: amount and time (yyyyMMddHHmmss), each length-prefixed ASCII, then the timeout in seconds. */
	private byte[] chip(byte[] frame) {
		if (!"05".equals(opened)) {
			return reply(frame, NOT_OPENED);
		}
		long amountFen;
		try {
			int n = frame[5] & 0xFF;
			String amount = new String(frame, 6, n, StandardCharsets.US_ASCII);
			int t = frame[6 + n] & 0xFF;
			if (t != 14 || frame.length != 6 + n + 1 + t + 1 + 2) {
				return reply(frame, BAD_DATA);
			}
			amountFen = amount.indexOf('.') >= 0 ? new BigDecimal(amount).movePointRight(2).longValue()
					: Long.parseLong(amount);
		} catch (RuntimeException e) {
			return reply(frame, BAD_DATA);
		}
		opened = "";
		byte[] rnd = new byte[4];
		random.nextBytes(rnd);
		String seq = "00" + StandInCard.seq();
		return reply(frame, 0, StandInCard.hex(rnd), StandInCard.readerSerial(), StandInCard.expiry(),
				StandInCard.pan(), seq.substring(seq.length() - 3), StandInCard.icData(amountFen, StandInCard.hex(rnd)),
				StandInCard.track2Hex(), StandInCard.serviceCode());
	}

	private static String track3Hex() {
		String t = StandInCard.track3().replace('=', 'D');
		return t.length() % 2 == 0 ? t : t + "F";
	}

	/** Echoes the request's sequence number and command; data is the status and the length-prefixed fields. */
	private static byte[] reply(byte[] request, int status, String... fields) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(status);
		for (String f : fields) {
			byte[] b = f.getBytes(StandardCharsets.US_ASCII);
			data.write(b.length);
			data.write(b, 0, b.length);
		}
		byte[] d = data.toByteArray();
		byte[] frame = new byte[d.length + 7];
		frame[0] = PacketFramer.STX;
		frame[1] = (byte) ((d.length + 2) >> 8);
		frame[2] = (byte) (d.length + 2);
		frame[3] = request.length > 3 ? request[3] : 0;
		frame[4] = request.length > 4 ? request[4] : 0;
		System.arraycopy(d, 0, frame, 5, d.length);
		frame[frame.length - 2] = PacketFramer.ETX;
		for (int i = 1; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		return frame;
	}
}
