/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding. Both directions use a
 * 16-character key built by buildAesKey and the same fixed IV string. encrypt hex-encodes the
 * ciphertext through bytesToHex, and decrypt reverses this with hexToBytes, so decrypt only
 * accepts encrypt's output made with the same key word. Both public methods catch every exception
 * and return an empty string on failure, which lets callers detect a failed decryption.
 */
package com.lk.td.pay.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密算法工具
 */
public class AesCipherUtil {

	/**
	 * AES加密算法，结果为大写十六进制字符串，失败时返回空串
	 */
	public static String encrypt(String keyWord, String content) {
		byte[] byteRes = null;
		String strRes = "";
		try {
			SecretKeySpec secretKeySpec = buildAesKey(keyWord);
			IvParameterSpec iv = new IvParameterSpec("0123456789ABCDEF".getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
			byteRes = cipher.doFinal(content.getBytes("UTF-8"));
			strRes = bytesToHex(byteRes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strRes;
	}
	
	private static String bytesToHex(byte[] buf) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < buf.length; i++) {
			// Masking with 0x00FF turns a negative byte into 0..255, e.g. byte -1 becomes "ff";
			// values below 16 give one digit, so a leading "0" keeps two characters per byte.
			String hexRes = Integer.toHexString(buf[i] & 0x00FF);
			if (hexRes.length() == 1) {
				sb.append("0");
			}
			sb.append(hexRes);
		}
		return sb.toString().toUpperCase();
	}

	// 密钥补"0"或截断到16个字符
	private static SecretKeySpec buildAesKey(String keyWord) {
		byte[] key = null;
		if (keyWord == null) {
			keyWord = "";
		}
		StringBuffer sb = new StringBuffer(16);
		sb.append(keyWord);
		while (sb.length() < 16) {
			sb.append("0");
		}
		if (sb.length() > 16) {
			sb.setLength(16);
		}
		try {
			// A key word of ASCII characters gives a 16-byte AES-128 key, e.g. "abc" becomes
			// "abc0000000000000"; multibyte UTF-8 characters give a longer array and a key size
			// the cipher rejects.
			key = sb.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * AES解密算法，输入为十六进制密文，失败时返回空串
	 */
	public static String decrypt(String keyWord, String content) {
		String strRes = "";
		try {
			byte[] byteTarget = hexToBytes(content); // 将十六进制密文转换成byte
			IvParameterSpec iv = new IvParameterSpec("0123456789ABCDEF".getBytes());
			SecretKeySpec key = buildAesKey(keyWord);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			strRes = new String(cipher.doFinal(byteTarget), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strRes;
	}

	private static byte[] hexToBytes(String hex) {
		byte[] result = null;
		if (hex != null && hex.length() != 0) {
			// Two hex characters make one byte, so an odd trailing character is dropped; null or
			// empty input returns null, which makes doFinal throw and decrypt return "".
			result = new byte[hex.length() / 2];
			for (int i = 0; i < result.length; i++) {
				result[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) & 0xff);
			}
		}
		return result;
	}
}
