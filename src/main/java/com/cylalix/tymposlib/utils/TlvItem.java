/*
 * Holds the value bytes of one item parsed by TlvParser; getValue and getData return that same
 * array.
 */
package com.cylalix.tymposlib.utils;

/**
 * TlvParser解析出的一项
 */
public class TlvItem {
	private final byte[] value;

	TlvItem(byte[] value) {
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	public byte[] getData() {
		return value;
	}

	/**
	 * 值的字节数
	 */
	public int getLength() {
		return value.length;
	}
}
