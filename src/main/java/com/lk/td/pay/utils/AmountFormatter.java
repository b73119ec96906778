/*
 * Converts between fen strings and yuan strings with BigDecimal, so no binary floating-point
 * rounding is added. The remaining methods are aliases of fenToYuan, formatSum or yuanToFen.
 */
package com.lk.td.pay.utils;

import java.math.BigDecimal;

/**
 * 金额转换：服务器和PosData里的金额以分为单位，界面上以元显示、输入
 */
public class AmountFormatter {

	/**
	 * 分转元，两位小数："12345" → "123.45"，"200.0" → "2.00"。空串按 0 算。
	 */
	public static String fenToYuan(String fen) {
		if (StringUtils.isBlank(fen)) {
			fen = "0";
		}
		// Moves the point two places left, then rounds half up: "1234.5" → 12.345 → "12.35". Text
		// that is not a number throws NumberFormatException.
		return new BigDecimal(fen.trim()).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	public static String format(String fen) {
		return fenToYuan(fen);
	}

	public static String formatAmount(String fen) {
		return fenToYuan(fen);
	}

	public static String formatForDisplay(String fen) {
		return fenToYuan(fen);
	}

	public static String fenLongToYuan(Long fen) {
		return fenToYuan(String.valueOf(fen));
	}

	/**
	 * An amount already in yuan (a sum of balances), to two decimals: 148.5 → "148.50".
	 */
	public static String formatSum(double yuan) {
		// valueOf goes through the double's decimal string, so 148.5 is taken exactly before
		// rounding.
		return BigDecimal.valueOf(yuan).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	public static String formatAmount(double yuan) {
		return formatSum(yuan);
	}

	/**
	 * 元转分，整数："150.00" → "15000"，"0.5" → "50"。空串按 0 算。
	 */
	public static String yuanToFen(String yuan) {
		if (StringUtils.isBlank(yuan)) {
			yuan = "0";
		}
		// E.g. "0.125" → 12.5 → "13".
		return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	public static String toServerAmount(String yuan) {
		return yuanToFen(yuan);
	}

	public static String toTradeAmount(String yuan) {
		return yuanToFen(yuan);
	}

	public static String formatForRequest(String yuan) {
		return yuanToFen(yuan);
	}

	public static String parseAmount(String yuan) {
		return yuanToFen(yuan);
	}
}
