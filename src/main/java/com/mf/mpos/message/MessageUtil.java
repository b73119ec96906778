/*
 * Frame helpers: toBcd packs 0..99 into two decimal nibbles, e.g. 45 gives 0x45; xorChecksum XORs
 * the first datalen bytes.
 */
package com.mf.mpos.message;

public class MessageUtil {
	/**
	 * 二进制转BCD
	 */
	public static byte toBcd(int data) {
		int a = data / 10;
		int b = data - (a * 10);
		b += (a << 4);
		return (byte) (b & 0xFF);
	}

	/**
	 * 求异或校验码
	 */
	public static byte xorChecksum(byte[] data, int datalen) {
		byte result = 0;
		for (int i = 0; i < datalen; i++) {
			result ^= data[i];
		}
		return result;
	}

}
