/*
 * Encrypts and decrypts with DES and triple DES through JCE, using the ECB transformation string
 * the caller passes in. Raw key bytes become a SecretKey through SecretKeyFactory. Triple-DES keys
 * are first widened to 24 bytes. The String overloads convert text to bytes and call the byte
 * overloads. The triple-DES methods throw failures to the caller, while the single-DES methods
 * print the stack trace and return null.
 */
package com.zenmeza.xswipe.dfh.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class Secure {

	private static final String AlogrithmKey3DES = "DESede";
	private static final String AlogrithmKeyDES = "DES";

	/**
	 * DES / 3DES 加密算法模式
	 */
	public final static String AlgorithmDESNo = "DES/ECB/NoPadding";
	/**
	 * The NoPadding transformations need input whose length is a multiple of 8 bytes, otherwise
	 * doFinal throws. The PKCS5 ones add padding themselves.
	 */
	public final static String AlgorithmDESPKCS5 = "DES/ECB/PKCS5Padding";
	public final static String Algorithm3DESNo = "DESede/ECB/NoPadding";
	public final static String Algorithm3DESPKCS5 = "DESede/ECB/PKCS5Padding";

	/**
	 * A 16-byte key K1K2 becomes K1K2K1, and an 8-byte key K becomes KKK, which works out the same
	 * as single DES. Other lengths pass through unchanged: DESedeKeySpec rejects fewer than 24
	 * bytes and uses only the first 24.
	 */
	private static Key toKey3DES(byte[] key, String algorithm) throws Exception {
		byte[] en_key = new byte[24];
		if (key.length == 16) { // 如果为2Key的3DES
			System.arraycopy(key, 0, en_key, 0, 16);
			System.arraycopy(key, 0, en_key, 16, 8);
		} else if (key.length == 8) { // 如果为DES
			System.arraycopy(key, 0, en_key, 0, 8);
			System.arraycopy(key, 0, en_key, 8, 8);
			System.arraycopy(key, 0, en_key, 16, 8);
		} else {
			en_key = key;
		}
		DESedeKeySpec dks = new DESedeKeySpec(en_key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
		SecretKey secretKey = keyFactory.generateSecret(dks);
		return secretKey;
	}

	private static Key toKeyDES(byte[] key, String algorithm) throws Exception {
		// DESKeySpec uses the first 8 key bytes and throws InvalidKeyException if there are fewer.
		DESKeySpec dks = new DESKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
		SecretKey secretKey = keyFactory.generateSecret(dks);
		return secretKey;
	}

	/**
	 * 3DES加密
	 * 
	 * @param key
	 * @param data
	 *            字节数据
	 * @param algorithm
	 *            see Secure.Algorithm3DES*
	 */
	public static byte[] encode3DES(byte[] key, byte[] data, String algorithm)
			throws Exception {
		Key k = toKey3DES(key, AlogrithmKey3DES);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, k);
		return cipher.doFinal(data);
	}

	/**
	 * 3DES 加密
	 * 
	 * @param key
	 * @param data
	 *            String数据
	 * @param algorithm
	 *            see Secure.Algorithm3DES*
	 * @return 加密结果按ISO-8859-1逐字节转换的字符串，decode3DES(String...)按同样方式还原
	 */
	public static String encode3DES(String key, String data, String algorithm)
			throws Exception {
		// The platform default charset is used here. For example, a 16-character ASCII key becomes
		// 16 bytes and is widened to K1K2K1.
		byte[] datas = data.getBytes();
		byte[] keys = key.getBytes();
		byte[] result = encode3DES(keys, datas, algorithm);
		// ISO-8859-1 maps each byte value 0-255 to one character, so the cipher bytes survive the
		// round trip through a String.
		return new String(result, "ISO-8859-1");
	}

	/**
	 * 3DES解密
	 * 
	 * @param key
	 * @param data
	 * @param algorithm
	 *            see Secure.Algorithm3DES*
	 * @throws Exception
	 */
	public static byte[] decode3DES(byte[] key, byte[] data, String algorithm)
			throws Exception {
		Key k = toKey3DES(key, AlogrithmKey3DES);
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, k);
		return cipher.doFinal(data);
	}

	/**
	 * 3DES 解密
	 * 
	 * @param data
	 *            String数据
	 * @param key
	 * @param algorithm
	 *            see Secure.Algorithm3DES*
	 * @throws Exception
	 */
	public static String decode3DES(String data, String key, String algorithm)
			throws Exception {
		// The parameter order here is data then key, the reverse of the String encode3DES.
		byte[] datas = data.getBytes("ISO-8859-1");
		byte[] keys = key.getBytes();
		byte[] result = decode3DES(keys, datas, algorithm);
		// The plaintext is decoded with the default charset, matching the getBytes call in
		// encode3DES.
		return new String(result);
	}

	public static byte[] encodeDES(byte[] key, byte[] data, String algorithm) {
		byte[] bs = null;
		try {
			Key k = toKeyDES(key, AlogrithmKeyDES);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, k);
			bs = cipher.doFinal(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bs;
	}

	public static byte[] decodeDES(byte[] key, byte[] data, String algorithm) {
		byte[] bs = null;
		try {
			Key k = toKeyDES(key, AlogrithmKeyDES);
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, k);
			bs = cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bs;
	}

}
