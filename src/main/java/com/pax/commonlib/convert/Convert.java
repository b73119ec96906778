package com.pax.commonlib.convert;

/**
 * Conversions between bytes, their hex (BCD) text and big-endian integers. Multi-byte values are
 * big-endian everywhere, as the frames and status words of the protocols carry them.
 */
public class Convert {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits a byte: {0x12, (byte) 0xAB} gives "12AB". Null gives null.
	 */
	public static String bcd2Str(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] str = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			str[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
			str[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
		}
		return new String(str);
	}

	/**
	 * Hex digits (either case) to bytes, two digits a byte: "12AB" gives {0x12, (byte) 0xAB}. An odd
	 * count is right-aligned, so "123" gives {0x01, 0x23}. Null gives null.
	 */
	public static byte[] str2Bcd(String str) {
		if (str == null) {
			return null;
		}
		if (str.length() % 2 != 0) {
			str = "0" + str;
		}
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(str.charAt(2 * i), 16);
			int low = Character.digit(str.charAt(2 * i + 1), 16);
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	public static short byteArray2Short(byte[] bytes, int offset) {
		return (short) (((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
	}

	public static int byteArray2Int(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
				| ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
	}

	public static void short2ByteArray(short value, byte[] bytes, int offset) {
		bytes[offset] = (byte) (value >> 8);
		bytes[offset + 1] = (byte) value;
	}

	public static void int2ByteArray(int value, byte[] bytes, int offset) {
		bytes[offset] = (byte) (value >> 24);
		bytes[offset + 1] = (byte) (value >> 16);
		bytes[offset + 2] = (byte) (value >> 8);
		bytes[offset + 3] = (byte) value;
	}
}
