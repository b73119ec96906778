package com.lk.td.pay.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码键盘的PIN加密：ANSI X9.8 PIN块，工作密钥由初始密钥解密得到，3DES加密
 */
public class CryptoUtils {

	/**
	 * The PIN block of pin for cardNo, encrypted under the working key; the working key
	 * (encWorkKey, hex) is itself encrypted under initKey (hex). Result: 16 upper-case hex digits.
	 */
	public static String encryptPinBlock(String initKey, String encWorkKey, String cardNo, String pin) {
		byte[] workKey = des3(Cipher.DECRYPT_MODE, HexUtils.hexStringToBytes(initKey),
				HexUtils.hexStringToBytes(encWorkKey));
		return HexUtils.bytesToHex(des3(Cipher.ENCRYPT_MODE, workKey, pinBlock(cardNo, pin)));
	}

	/**
	 * 3DES/ECB decryption of hex data under a hex key, as hex.
	 */
	public static String decrypt(String key, String data) {
		return HexUtils.bytesToHex(des3(Cipher.DECRYPT_MODE, HexUtils.hexStringToBytes(key),
				HexUtils.hexStringToBytes(data)));
	}

	/**
	 * Format 0: 0, the PIN length and the PIN, padded with F to 16 digits, XOR 0000 and the 12 PAN
	 * digits left of the check digit.
	 */
	static byte[] pinBlock(String cardNo, String pin) {
		StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
		while (pinField.length() < 16) {
			pinField.append('F');
		}
		String pan = cardNo.substring(0, cardNo.length() - 1);
		while (pan.length() < 12) {
			pan = "0" + pan;
		}
		byte[] pinBytes = HexUtils.hexStringToBytes(pinField.toString());
		byte[] panBytes = HexUtils.hexStringToBytes("0000" + pan.substring(pan.length() - 12));
		byte[] block = new byte[8];
		for (int i = 0; i < 8; i++) {
			block[i] = (byte) (pinBytes[i] ^ panBytes[i]);
		}
		return block;
	}

	/**
	 * Single (8 bytes), double (16) or triple (24) length keys; the shorter ones as K1K1K1 and
	 * K1K2K1.
	 */
	private static byte[] des3(int mode, byte[] key, byte[] data) {
		byte[] fullKey = new byte[24];
		for (int i = 0; i < 24; i++) {
			fullKey[i] = key[i % key.length];
		}
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(fullKey, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
