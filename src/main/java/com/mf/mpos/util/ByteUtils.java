/*
 * Converts between raw bytes, hex or BCD text, and BER-TLV records. Hex work counts nibbles rather
 * than bytes, and fmt picks which end an odd count is padded at. bytesToHex and stringToBcd share
 * one nibble walk, and bytesToText and hexToBytes are built on them. packTlv writes one record;
 * parseTlv reads a run of records into TlvItem objects.
 */
package com.mf.mpos.util;

import android.util.Log;

import com.mf.mpos.pub.TlvItem;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * 字节、十六进制、BCD 与 TLV 工具。
 *
 * 参数 fmt 为奇数位时的对齐方式：0 右对齐（前补一个半字节），1 左对齐（后补一个半字节）。
 */
public class ByteUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so callers can still see the interruption after the
			// early wake.
			Thread.currentThread().interrupt();
		}
	}

	public static void logHex(String tag, String title, byte[] data, int len) {
		Log.d(tag, title + bytesToHex(data, len * 2, 0));
	}

	public static void copy(byte[] dest, int destOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, dest, destOff, len);
	}

	/**
	 * 前 count 个字节的副本，bytes 为 null 时为空数组
	 */
	public static byte[] copyPrefix(byte[] bytes, int count) {
		byte[] result = new byte[count];
		if (count > 0) {
			System.arraycopy(bytes, 0, result, 0, count);
		}
		return result;
	}

	/**
	 * 2 字节长度（高位在前）加数据
	 */
	public static byte[] readLengthPrefixed(byte[] buffer, int pos) {
		// Big-endian length: bytes 0x01 0x02 give 258, copied from pos + 2.
		int len = ((buffer[pos] & 0xFF) << 8) | (buffer[pos + 1] & 0xFF);
		return copyPrefixAt(buffer, pos + 2, len);
	}

	private static byte[] copyPrefixAt(byte[] buffer, int pos, int len) {
		byte[] data = new byte[len];
		System.arraycopy(buffer, pos, data, 0, len);
		return data;
	}

	/**
	 * 字节原样作为字符（ASCII）
	 */
	public static String hexString(byte[] data, int offset, int len) {
		return new String(data, offset, len, Charset.forName("US-ASCII"));
	}

	/**
	 * 把 src 的 len 个半字节写成十六进制 ASCII 字符到 dest
	 */
	public static void toHexAscii(byte[] src, int srcOff, int len, int fmt, byte[] dest, int destOff) {
		// With fmt 0 and an odd count the walk starts at the second nibble, skipping the pad: 3
		// nibbles of 0x01 0x23 give "123".
		int nibble = (fmt == 0 && len % 2 != 0) ? 1 : 0;
		for (int i = 0; i < len; i++, nibble++) {
			int b = src[srcOff + nibble / 2] & 0xFF;
			dest[destOff + i] = (byte) HEX[nibble % 2 == 0 ? b >> 4 : b & 0x0F];
		}
	}

	/**
	 * len 个半字节的十六进制串
	 */
	public static String bytesToHex(byte[] data, int len, int fmt) {
		byte[] ascii = new byte[len];
		toHexAscii(data, 0, len, fmt, ascii, 0);
		return hexString(ascii, 0, len);
	}

	public static String toHexPadded(byte[] data, int len, int fmt) {
		return bytesToHex(data, len, fmt);
	}

	/**
	 * BCD 数字串，trimPad 时去掉末尾的填充 'F'
	 */
	public static String bytesToText(byte[] data, int len, int fmt, boolean trimPad) {
		String s = bytesToHex(data, len, fmt);
		if (trimPad) {
			int end = s.length();
			// Only trailing F digits are dropped: "1234FF" becomes "1234", while an F inside the
			// string stays.
			while (end > 0 && s.charAt(end - 1) == 'F') {
				end--;
			}
			s = s.substring(0, end);
		}
		return s;
	}

	/**
	 * 从 offset 起的 len 个字符压缩为 BCD（十六进制字符各占半字节）
	 */
	public static byte[] stringToBcd(String s, int offset, int len, int fmt) {
		byte[] result = new byte[(len + 1) / 2];
		// Same nibble placement as toHexAscii: "123" with fmt 0 packs to 0x01 0x23.
		int nibble = (fmt == 0 && len % 2 != 0) ? 1 : 0;
		for (int i = 0; i < len; i++, nibble++) {
			// Character.digit returns -1 for a non-hex character; the mask turns that into 0xF.
			int d = Character.digit(s.charAt(offset + i), 16) & 0x0F;
			result[nibble / 2] |= (byte) (nibble % 2 == 0 ? d << 4 : d);
		}
		return result;
	}

	public static byte[] hexToBytes(String s) {
		// An odd-length string gets its pad nibble at the front: "ABC" becomes 0x0A 0xBC.
		return stringToBcd(s, 0, s.length(), 0);
	}

	/**
	 * 用 pad 补足到 len 位，fmt 0 补在前，1 补在后
	 */
	public static String padString(String s, String pad, int len, int fmt) {
		StringBuilder sb = new StringBuilder(s);
		// Each pass adds the whole pad, so a pad of several characters can go past len.
		while (sb.length() < len) {
			if (fmt == 0) {
				sb.insert(0, pad);
			} else {
				sb.append(pad);
			}
		}
		return sb.toString();
	}

	/**
	 * 在 dest 的 offset 处写入 标签、长度、值，返回写入的字节数
	 */
	public static int packTlv(byte[] dest, int offset, byte[] tag, int tagLen, byte[] value, int valueLen) {
		int pos = offset;
		System.arraycopy(tag, 0, dest, pos, tagLen);
		pos += tagLen;
		// Over 255 the length is 0x82 plus two bytes, 128–255 is 0x81 plus one byte, below 128 a
		// single byte: 200 is written as 0x81 0xC8.
		if (valueLen > 0xFF) {
			dest[pos++] = (byte) 0x82;
			dest[pos++] = (byte) (valueLen >> 8);
		} else if (valueLen > 0x7F) {
			dest[pos++] = (byte) 0x81;
		}
		dest[pos++] = (byte) valueLen;
		System.arraycopy(value, 0, dest, pos, valueLen);
		pos += valueLen;
		return pos - offset;
	}

	/**
	 * 解析 data 前 length 个字节的 BER-TLV 数据
	 */
	public static void parseTlv(Vector<TlvItem> items, byte[] data, int length) {
		int pos = 0;
		while (pos < length) {
			int tagStart = pos;
			// If the first tag byte's low five bits are 0x1F, more tag bytes follow while bit 0x80
			// is set: 9F 26 stops after 26.
			if ((data[pos++] & 0x1F) == 0x1F) {
				while ((data[pos++] & 0x80) != 0) {
				}
			}
			byte[] tag = copyPrefixAt(data, tagStart, pos - tagStart);
			int len = data[pos++] & 0xFF;
			if (len > 0x80) {
				// The low bits give how many length bytes follow: 82 01 2C gives 300.
				int n = len & 0x7F;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (data[pos++] & 0xFF);
				}
			}
			items.add(new TlvItem(tag, copyPrefixAt(data, pos, len)));
			pos += len;
		}
	}
}
