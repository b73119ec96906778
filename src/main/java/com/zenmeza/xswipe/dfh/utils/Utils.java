package com.zenmeza.xswipe.dfh.utils;

import cn.com.fmsh.util.FM_Bytes;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * 刷卡器 SDK 的数值、编码与随机数工具.
 */
public class Utils {

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 错误码转 2 字节 (高字节在前), 与刷卡器的应答 (至少 4 字节, 含 CRC) 区分开: 10100 得 {0x27, 0x74}.
	 */
	public static byte[] IntToHex(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/**
	 * 字节数组按高字节在前转整数, 是 {@link #IntToHex(int)} 的逆运算: {0x27, 0x74} 得 10100.
	 */
	public static int byteArrayToInt(byte[] bytes) {
		return FM_Bytes.bytesToInt(bytes);
	}

	/**
	 * 十六进制串按 ASCII 还原成字符: 刷卡器以 ASCII 送来的卡号 "36323232" 得 "6222".
	 */
	public static String ASCIItoHex(String hex) {
		return new String(FM_Bytes.hexStringToBytes(hex), StandardCharsets.US_ASCII);
	}

	/**
	 * 8 字节随机数的十六进制串 (16 位), 随磁道、IC 卡命令送给刷卡器.
	 */
	public static String getRandom() {
		return FM_Bytes.bytesToHexString(getRandomFactor());
	}

	/**
	 * 8 字节随机因子, 随刷卡请求送给刷卡器.
	 */
	public static byte[] getRandomFactor() {
		byte[] factor = new byte[8];
		RANDOM.nextBytes(factor);
		return factor;
	}
}
