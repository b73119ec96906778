/*
 * Reads fields from a received frame in order. getCommRet turns the exchange result into a
 * COMMRET. Each read method moves position past the bytes it consumed, so fields must be read in
 * frame order.
 */
package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.util.ByteUtils;

public class MessageReader {
	byte[] buffer;
	int retCode;
	
	/**
	 * Field data starts after the two-character result code at offsets 8 and 9.
	 */
	int position = 10;
	
	public MessageReader(byte[] buffer, int retCode) {
		super();
		this.buffer = buffer;
		this.retCode = retCode;
	}
	
	public CommEnum.COMMRET getCommRet() {

		CommEnum.COMMRET ret;
		if (retCode < 0) {
			ret = MessageComm.toCommRet(retCode);
		} else {
			try {
				// Bytes 8 and 9 are two ASCII decimal digits used as a COMMRET ordinal, e.g. "00"
				// gives values()[0]; a bad digit or an out-of-range index gives OTHERERR.
				int recode = Integer.parseInt(new String(buffer, 10-1-1,  2));
				ret = CommEnum.COMMRET.values()[recode];
			}catch (Exception e) {
				ret = CommEnum.COMMRET.OTHERERR;
			}
		}
		return ret;
	}
	public String toHexString(boolean ascii) {
		byte[] data = readLengthPrefixed();
		String result;
		if (ascii) {
			int len = data.length * 2;
			byte[] asciiData = new byte[len];
			ByteUtils.toHexAscii(data, 0, len, 0, asciiData, 0);
			result = formatHex(asciiData, 0, asciiData.length);
		}else {
			result = formatHex(data, 0, data.length);
		}
		return result;
	}
	
	String formatHex(byte data[], int offset, int dataLen) {		
		return ByteUtils.hexString(data, offset, dataLen);
	}
	public byte[] readBytes(int length) {
		byte[] data = new byte[length];
		ByteUtils.copy(data, 0, buffer, position, length);
		position += length;
		return data;
	}

	public byte readByte() {
		byte result = buffer[position];
		position += 1;
		return result;
	}
	public String readString(int length) {
		String result = formatHex(buffer, position, length);
		
		position += length;
		return result;
	}
	
	public String readHexString(int length) {
		byte[] data = readBytes(length);
		String value = ByteUtils.toHexPadded(data, length * 2, 0);
		return value;
	}

	/**
	 * position moves by the two prefix bytes plus the length of the returned data.
	 */
	public byte[] readLengthPrefixed() {
		byte[] data = ByteUtils.readLengthPrefixed(buffer, position);

		position += 2;
		position += data.length;
		return data;
	}

	public short readShort() {
		int valueInt = -1;
		// Decodes two BCD bytes: 0x12 0x34 prints as "1234" and parses to 1234. A nibble above 9
		// returns -1, though position still moves 2.
		String valueStr = String.format("%02x%02x", buffer[position],
				buffer[position + 1]);

		try {
			valueInt = Integer.parseInt(valueStr);
		} catch (NumberFormatException ignored) {

		}

		position += 2;
		return (short) valueInt;
	}
}
