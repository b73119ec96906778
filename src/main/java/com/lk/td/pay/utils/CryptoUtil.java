/*
 * MD5 digest of UTF-8 text, as lower-case hex; sign and generatePassword return the same digest.
 * Both checked exceptions are wrapped in IllegalStateException, because every Java platform must
 * provide MD5 and UTF-8.
 */
package com.lk.td.pay.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码与报文签名的摘要：MD5，32位小写十六进制
 */
public class CryptoUtil {

	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return HexUtils.bytesToHex(digest).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * REQ_HEAD.SIGN: the digest of the REQ_BODY json.
	 */
	public static String sign(String json) {
		return encrypt(json);
	}

	public static String generatePassword(String password) {
		return encrypt(password);
	}
}
