/*
 * Checks conversions between fen strings and yuan strings in both directions, and rounding of
 * double sums to two decimals.
 */
package com.lk.td.pay.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Amounts travel in fen and are shown and typed in yuan. */
public class AmountFormatterTest {

	@Test
	public void fenBecomesYuanWithTwoDecimals() {
		assertEquals("123.45", AmountFormatter.format("12345"));
		assertEquals("0.05", AmountFormatter.fenToYuan("5"));
		// A fen value with a trailing ".0" is still accepted, and an empty amount formats as
		// "0.00".
		assertEquals("2.00", AmountFormatter.fenToYuan("200.0"));
		assertEquals("148.00", AmountFormatter.fenLongToYuan(14800L));
		assertEquals("0.00", AmountFormatter.formatAmount(""));
	}

	@Test
	public void yuanBecomesWholeFen() {
		assertEquals("15000", AmountFormatter.yuanToFen("150.00"));
		assertEquals("50", AmountFormatter.parseAmount("0.5"));
		assertEquals("1999", AmountFormatter.toTradeAmount("19.99"));
		assertEquals("0", AmountFormatter.yuanToFen("0"));
	}

	@Test
	public void sumsInYuanAreRoundedToTheFen() {
		// 0.1 + 0.2 is 0.30000000000000004 as a double; rounding to the fen gives "0.30".
		assertEquals("0.30", AmountFormatter.formatSum(0.1 + 0.2));
		assertEquals("148.50", AmountFormatter.formatAmount(148.5));
	}
}
