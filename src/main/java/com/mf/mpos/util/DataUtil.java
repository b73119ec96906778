/*
 * Builds byte arrays. concat sizes the result in a first pass, then copies each part in list
 * order; toBytes encodes text as GBK.
 */
package com.mf.mpos.util;

import java.nio.charset.Charset;
import java.util.List;

public class DataUtil {

	/**
	 * 依次拼接各段
	 */
	public static byte[] concat(List<byte[]> parts) {
		int len = 0;
		for (byte[] part : parts) {
			len += part.length;
		}
		byte[] result = new byte[len];
		int pos = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, result, pos, part.length);
			pos += part.length;
		}
		return result;
	}

	/**
	 * 字符串转字节（GBK）
	 */
	public static byte[] toBytes(String s) {
		return s.getBytes(Charset.forName("GBK"));
	}
}
