package com.cylalix.tymposlib.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TLV解析：只取构造时给出的标签，按在数据中出现的先后返回
 */
public class TlvParser {
	private final byte[][] tags;

	/**
	 * 单字节标签
	 */
	public TlvParser(byte[] tags) {
		this.tags = new byte[tags.length][];
		for (int i = 0; i < tags.length; i++) {
			this.tags[i] = new byte[] { tags[i] };
		}
	}

	/**
	 * 十六进制标签，如"06"、"9F26"
	 */
	public TlvParser(String[] tags) {
		this.tags = new byte[tags.length][];
		for (int i = 0; i < tags.length; i++) {
			this.tags[i] = HexUtil.hexToBytes(tags[i]);
		}
	}

	/**
	 * Items come back in the order the data holds them, so a tag the reader leaves out shifts the
	 * later items down one place. A tag outside the set is read as one byte and skipped with its
	 * value. The length is one byte, or 0x81/0x82 followed by one or two length bytes. Data that
	 * ends inside an item gives null.
	 */
	public TlvItem[] parse(byte[] data) {
		if (data == null) {
			return null;
		}
		List<TlvItem> items = new ArrayList<TlvItem>();
		int pos = 0;
		while (pos < data.length) {
			byte[] tag = matchTag(data, pos);
			pos += tag != null ? tag.length : 1;
			if (pos >= data.length) {
				return null;
			}
			int len = data[pos++] & 0xFF;
			if (len == 0x81 || len == 0x82) {
				int count = len - 0x80;
				if (pos + count > data.length) {
					return null;
				}
				len = 0;
				for (int i = 0; i < count; i++) {
					len = (len << 8) | (data[pos++] & 0xFF);
				}
			} else if (len > 0x7F) {
				return null;
			}
			if (pos + len > data.length) {
				return null;
			}
			if (tag != null) {
				items.add(new TlvItem(Arrays.copyOfRange(data, pos, pos + len)));
			}
			pos += len;
		}
		return items.toArray(new TlvItem[items.size()]);
	}

	private byte[] matchTag(byte[] data, int pos) {
		for (byte[] tag : tags) {
			if (pos + tag.length <= data.length
					&& Arrays.equals(tag, Arrays.copyOfRange(data, pos, pos + tag.length))) {
				return tag;
			}
		}
		return null;
	}
}
