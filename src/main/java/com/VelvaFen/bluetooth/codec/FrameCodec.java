package com.VelvaFen.bluetooth.codec;

/**
 * 数据帧的组包与拆包.
 * <br/>帧格式: 包头 0x00, 数据长度 (2 字节, 高位在前), 数据, 包尾 0xFF. 发送时按 20 字节分批写出,
 * 接收端按包头、包尾拼接 (见 BluetoothChatService.ConnectedThread).
 */
public class FrameCodec {
	public static final byte HEAD = 0x00;
	public static final byte TAIL = (byte) 0xFF;

	/** 组包: 数据前加包头和长度, 后加包尾. */
	public static byte[] buildFrame(byte[] data) {
		byte[] frame = new byte[data.length + 4];
		frame[0] = HEAD;
		frame[1] = (byte) (data.length >> 8);
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		frame[frame.length - 1] = TAIL;
		return frame;
	}

	/**
	 * 拆包: 取出一帧中的数据. 包头、包尾或长度不符 (不是完整的一帧) 时返回空数组.
	 */
	public static byte[] unpackFrame(byte[] frame) {
		if (frame == null || frame.length < 4 || frame[0] != HEAD || frame[frame.length - 1] != TAIL) {
			return new byte[0];
		}
		int length = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
		if (length != frame.length - 4) {
			return new byte[0];
		}
		byte[] data = new byte[length];
		System.arraycopy(frame, 3, data, 0, length);
		return data;
	}

	/** 两段字节拼接: a 在前, b 在后. */
	public static byte[] join(byte[] a, byte[] b) {
		byte[] joined = new byte[a.length + b.length];
		System.arraycopy(a, 0, joined, 0, a.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}

	/** 十六进制字符转字节: "0116".toCharArray() 得 {0x01, 0x16}. */
	public static byte[] hexCharsToBytes(char[] hex) {
		return HexUtils.hexStringToBytes(new String(hex));
	}

	/** 调试输出: 每字节两位十六进制, 空格分隔, 如 "00 03 FF". */
	public static String formatBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		String hex = HexUtils.bytesToHexString(bytes);
		for (int i = 0; i < hex.length(); i += 2) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}
}
