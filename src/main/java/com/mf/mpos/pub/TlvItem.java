/*
 * Pairs a raw tag with its value; callers match tags by content through hasTag and read the value
 * as upper-case hex.
 */
package com.mf.mpos.pub;

import com.mf.mpos.util.ByteUtils;

import java.util.Arrays;

/**
 * 一个 TLV 数据项
 */
public class TlvItem {
	private final byte[] tag;
	private final byte[] value;

	public TlvItem(byte[] tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	public boolean hasTag(byte[] t) {
		return Arrays.equals(tag, t);
	}

	/**
	 * 值的十六进制串
	 */
	public String getValue() {
		// Two nibbles per byte, so a 2-byte value gives 4 hex digits.
		return ByteUtils.bytesToHex(value, value.length * 2, 0);
	}
}
