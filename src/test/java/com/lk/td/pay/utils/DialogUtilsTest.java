/*
 * Checks that the login password check accepts both stored forms of the password: the
 * AES-encrypted text and the MD5 digest.
 */
package com.lk.td.pay.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lk.td.pay.golbal.MApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login password check that guards card and withdrawal operations. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	@Test
	public void passwordKeptEncryptedAtLogin() {
		// The AES-encrypted form must match the plain password and refuse a neighbour.
		MApplication.preferences.putString("loginPassWord", AesCipherUtil.encrypt("AES_KEY_PLACEHOLDER", "abc123"));
		assertTrue(DialogUtils.isLoginPassword("abc123"));
		assertFalse(DialogUtils.isLoginPassword("abc124"));
	}

	@Test
	public void passwordKeptAsTheServersDigestAfterAnSmsLogin() {
		MApplication.preferences.putString("loginPassWord", CryptoUtil.encrypt("abc123"));
		assertTrue(DialogUtils.isLoginPassword("abc123"));
		// Against the digest form, an empty entry is refused.
		assertFalse(DialogUtils.isLoginPassword(""));
	}
}
