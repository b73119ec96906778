package com.lk.td.pay.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Passwords and the request sign are sent as 32-digit MD5 digests. */
public class CryptoUtilTest {

	@Test
	public void signIsTheLowerCaseMd5OfTheBody() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtil.sign("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", CryptoUtil.encrypt(""));
	}

	@Test
	public void passwordDigestIsUtf8Based() {
		assertEquals(CryptoUtil.generatePassword("密码123"), CryptoUtil.encrypt("密码123"));
		assertEquals(32, CryptoUtil.encrypt("密码123").length());
	}
}
