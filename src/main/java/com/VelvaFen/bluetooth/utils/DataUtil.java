/*
 * Gives the frame packing, unpacking, joining and hex helpers under the names BlueToothBleUtils
 * calls; each method passes its arguments straight to FrameCodec and returns its result unchanged.
 */
package com.VelvaFen.bluetooth.utils;

import com.VelvaFen.bluetooth.codec.FrameCodec;

/**
 * BlueToothBleUtils 所用的组包、拆包名字; 与 BluetoothChatService 的 {@link FrameCodec} 是同一套帧格式,
 * 都转到 FrameCodec.
 */
public class DataUtil {

	public static byte[] packageData(byte[] data) {
		return FrameCodec.buildFrame(data);
	}

	public static byte[] parseData(byte[] frame) {
		return FrameCodec.unpackFrame(frame);
	}

	public static byte[] plusBytes(byte[] a, byte[] b) {
		return FrameCodec.join(a, b);
	}

	public static byte[] decodeHex(char[] hex) {
		return FrameCodec.hexCharsToBytes(hex);
	}

	public static String printBytes(byte[] bytes) {
		return FrameCodec.formatBytes(bytes);
	}
}
