package com.cylalix.tymposlib.utils;

/**
 * 十六进制字符串与字节数组互转
 */
public class HexUtil {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Two hex digits per byte, upper or lower case; an odd length or a non-hex digit throws
	 * IllegalArgumentException.
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex.length());
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	public static byte[] hexStringToBytes(String hex) {
		return hexToBytes(hex);
	}

	/**
	 * Lower-case digits; callers upper-case where they need it.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
			chars[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
		}
		return new String(chars);
	}
}
