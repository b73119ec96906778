/*
 * Wraps Android's Log for debug and info output and converts between byte arrays and uppercase hex
 * text; null input gives an empty string or an empty array instead of an exception.
 */
package com.zenrebex.anf01.lib.util;

import android.util.Log;

/**
 * SDK 的日志与十六进制转换工具
 */
public class CommonUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	/**
	 * 字节数组转大写十六进制字符串
	 */
	public static String bytesToHex(byte[] data) {
		if (data == null)
			return "";
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask drops the sign bits the shift copies in for bytes of 0x80 and above, so
			// 0xA5 gives "A5".
			out[i * 2] = HEX[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = HEX[data[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * 十六进制字符串转字节数组，奇数长度时末位按高半字节处理
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null)
			return new byte[0];
		byte[] out = new byte[(hex.length() + 1) / 2];
		for (int i = 0; i < hex.length(); i++) {
			int v = Character.digit(hex.charAt(i), 16);
			if (v < 0)
				throw new IllegalArgumentException("not a hex digit: " + hex.charAt(i));
			out[i / 2] |= (i % 2 == 0) ? (v << 4) : v;
		}
		return out;
	}
}
