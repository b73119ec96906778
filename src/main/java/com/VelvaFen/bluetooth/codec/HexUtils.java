package com.VelvaFen.bluetooth.codec;

import java.nio.charset.StandardCharsets;

/**
 * 十六进制编解码 (蓝牙收发的数据以大写十六进制串处理: 包尾判断 endsWith("FF")).
 * <br/>codec.HexUtils 与 utils.HexUtils 是同一个编解码, 都在这里; 字节与十六进制互转用工程的
 * {@link com.dalledor.qpos.sdk.util.HexUtils}.
 */
public class HexUtils {

	/** 字节数组转大写十六进制串: {0x00, (byte) 0xFF} 得 "00FF". */
	public static String bytesToHexString(byte[] bytes) {
		return com.dalledor.qpos.sdk.util.HexUtils.bytesToHex(bytes);
	}

	/** 十六进制串转字节数组, 大小写均可; 奇数长度或非十六进制字符抛 IllegalArgumentException. */
	public static byte[] hexStringToBytes(String hex) {
		return com.dalledor.qpos.sdk.util.HexUtils.hexToBytes(hex);
	}

	/** 同 {@link #hexStringToBytes(String)}. */
	public static byte[] hexStringToByte(String hex) {
		return hexStringToBytes(hex);
	}

	/** 十六进制串按 ASCII 还原成文本: "3132" 得 "12". */
	public static String hexToString(String hex) {
		return new String(hexStringToBytes(hex), StandardCharsets.US_ASCII);
	}

	/** 同 {@link #hexToString(String)}. */
	public static String convertHexToString(String hex) {
		return hexToString(hex);
	}
}
