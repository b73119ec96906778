package com.dalledor.zxbbluetooth.sdk.util;

/**
 * Stand-in for the ZXB Bluetooth reader's frame format (the SDK's framer is missing, and its format with it):
 * the format the stand-in driver {@code api.c} and the stand-in reader {@code standin.ZxbReader} share.
 * Data frame: STX 02, length (2 bytes, big-endian) of what follows up to ETX, sequence number, command, data,
 * ETX 03, LRC (XOR of the bytes from the length to ETX). The reader's answer echoes sequence and command and
 * starts its data with a status byte (0 done). Ack frame: 06, 0A, a 10-byte link id; the reader sends it when
 * the link comes up and the client echoes it after every data frame it takes.
 */
public class PacketFramer {
	public static final byte STX = 0x02, ETX = 0x03, ACK = 0x06;
	public static final int ACK_LENGTH = 12;

	private static int sequence;

	/** Starts the sequence numbers again, for a new link. */
	public static synchronized void reset() {
		sequence = 0;
	}

	public static synchronized byte[] pack(int command, byte[] data) {
		byte[] frame = new byte[data.length + 7];
		int length = data.length + 2;
		frame[0] = STX;
		frame[1] = (byte) (length >> 8);
		frame[2] = (byte) length;
		frame[3] = (byte) sequence;
		sequence = (sequence + 1) & 0xFF;
		frame[4] = (byte) command;
		System.arraycopy(data, 0, frame, 5, data.length);
		frame[frame.length - 2] = ETX;
		frame[frame.length - 1] = lrc(frame);
		return frame;
	}

	public static boolean isAckFrame(byte[] data) {
		return data.length == ACK_LENGTH && data[0] == ACK && data[1] == ACK_LENGTH - 2;
	}

	/** A data frame whose length field matches the bytes received. */
	public static boolean isCompleteFrame(byte[] data) {
		return data.length >= 3 && data[0] == STX && data.length == ((data[1] & 0xFF) << 8 | (data[2] & 0xFF)) + 5;
	}

	/** A complete frame that ends in ETX and its LRC. */
	public static boolean isIntact(byte[] frame) {
		return isCompleteFrame(frame) && frame.length >= 7 && frame[frame.length - 2] == ETX
				&& frame[frame.length - 1] == lrc(frame);
	}

	private static byte lrc(byte[] frame) {
		byte lrc = 0;
		for (int i = 1; i < frame.length - 1; i++) {
			lrc ^= frame[i];
		}
		return lrc;
	}
}
