/*
 * Checks masking of card, phone and ID numbers, taking a card's last four digits, and cutting a
 * key check value to eight characters.
 */
package com.lk.td.pay.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Card, phone and ID numbers are shown masked. */
public class StringUtilsTest {

	@Test
	public void bankCardKeepsFirstSixAndLastFour() {
		// 19 digits become 6 kept, 9 stars and 4 kept.
		assertEquals("622202*********5551", StringUtils.maskBankCard("6222021001115555551"));
		assertEquals("411111******1111", StringUtils.maskCardNo("4111111111111111"));
		// A 10-digit number comes back unmasked, and null gives an empty string.
		assertEquals("1234567890", StringUtils.maskBankCard("1234567890"));
		assertEquals("", StringUtils.maskBankCard(null));
	}

	@Test
	public void lastFourDigitsOfACard() {
		assertEquals("5551", StringUtils.getLastFourDigits("6222021001115555551"));
		// A number shorter than four digits is returned whole.
		assertEquals("123", StringUtils.shortCardNo("123"));
	}

	@Test
	public void phoneAndIdNumbersKeepTheirEnds() {
		assertEquals("138****5678", StringUtils.maskPhoneNumber("13812345678"));
		// 18 digits with 4 kept at each end leave 10 stars.
		assertEquals("1101**********1234", StringUtils.maskMiddle("110101199001011234", 4, 4));
	}

	@Test
	public void keyCheckValueIsItsFirstEightDigits() {
		assertEquals("A1B2C3D4", StringUtils.truncate("A1B2C3D4E5F60718", 8));
		// A value shorter than the limit is returned as is.
		assertEquals("A1B2", StringUtils.truncate("A1B2", 8));
	}
}
