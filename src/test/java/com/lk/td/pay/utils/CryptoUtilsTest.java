/*
 * Checks the PIN block built from a card number and PIN, the working key unwrapped by an init key,
 * and the PIN block encrypted under that working key. A local two-key triple-DES helper gives the
 * expected values.
 */
package com.lk.td.pay.utils;

import static org.junit.Assert.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The PIN block sent with a card payment and the key work behind it. */
public class CryptoUtilsTest {
	private static final String INIT_KEY = "11111111111111110123456789ABCDEF";
	private static final String WORK_KEY = "0123456789ABCDEFFEDCBA9876543210";

	@Test
	public void pinBlockIsPinFieldXorPanField() {
		// 041234FFFFFFFFFF xor 0000111111111111
		assertEquals("041225EEEEEEEEEE", HexUtils.bytesToHex(CryptoUtils.pinBlock("4111111111111111", "1234")));
		// the check digit is left out: 12 digits of 6222021001115555551 before the last one
		assertEquals("06122457EEAAAAAA", HexUtils.bytesToHex(CryptoUtils.pinBlock("6222021001115555551", "123456")));
	}

	@Test
	public void pinBlockIsEncryptedUnderTheWorkingKeyThatTheInitKeyUnwraps() throws Exception {
		// The working key is wrapped under the init key here, so unwrapping must give WORK_KEY
		// back.
		String encWorkKey = des3(Cipher.ENCRYPT_MODE, INIT_KEY, WORK_KEY);
		assertEquals(WORK_KEY, CryptoUtils.decrypt(INIT_KEY, encWorkKey));

		String encrypted = CryptoUtils.encryptPinBlock(INIT_KEY, encWorkKey, "4111111111111111", "1234");
		// 16 hex digits is one 8-byte DES block.
		assertEquals(16, encrypted.length());
		assertEquals("041225EEEEEEEEEE", des3(Cipher.DECRYPT_MODE, WORK_KEY, encrypted));
	}

	/**
	 * Extends a 32-digit key with its own first 16 digits into a 24-byte K1K2K1 key. NoPadding
	 * requires the data to be a whole number of 8-byte blocks.
	 */
	private static String des3(int mode, String key, String data) throws Exception {
		byte[] k = HexUtils.hexStringToBytes(key + key.substring(0, 16));
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(k, "DESede"));
		return HexUtils.bytesToHex(cipher.doFinal(HexUtils.hexStringToBytes(data)));
	}
}
