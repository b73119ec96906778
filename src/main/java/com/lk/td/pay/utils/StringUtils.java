package com.lk.td.pay.utils;

import java.math.BigDecimal;

/**
 * 字符串工具：判空、卡号/手机号/证件号的遮掩、截取与十六进制
 */
public class StringUtils {

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	public static String object2String(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * Keeps the first six and the last four digits, e.g. 6222021234567890123 becomes
	 * 622202*********0123. Numbers of ten digits or fewer are shown as they are.
	 */
	public static String maskBankCard(String cardNo) {
		if (cardNo == null || cardNo.length() <= 10) {
			return nullToEmpty(cardNo);
		}
		return maskMiddle(cardNo, 6, 4);
	}

	public static String maskCardNo(String cardNo) {
		return maskBankCard(cardNo);
	}

	public static String formatCardNo(String cardNo) {
		return maskBankCard(cardNo);
	}

	public static String formatCardNumber(String cardNo) {
		return maskBankCard(cardNo);
	}

	/**
	 * The last four characters, or the whole string when it is shorter.
	 */
	public static String getLastFourDigits(String cardNo) {
		if (cardNo == null || cardNo.length() <= 4) {
			return nullToEmpty(cardNo);
		}
		return cardNo.substring(cardNo.length() - 4);
	}

	public static String shortCardNo(String cardNo) {
		return getLastFourDigits(cardNo);
	}

	/**
	 * 13812345678 becomes 138****5678.
	 */
	public static String maskPhoneNumber(String mobile) {
		if (mobile == null || mobile.length() < 11) {
			return nullToEmpty(mobile);
		}
		return maskMiddle(mobile, 3, 4);
	}

	/**
	 * Keeps head characters at the start and tail at the end, one '*' for each character between.
	 */
	public static String maskMiddle(String str, int head, int tail) {
		if (str == null || str.length() <= head + tail) {
			return nullToEmpty(str);
		}
		StringBuilder sb = new StringBuilder(str.substring(0, head));
		for (int i = head; i < str.length() - tail; i++) {
			sb.append('*');
		}
		return sb.append(str.substring(str.length() - tail)).toString();
	}

	/**
	 * The first length characters, e.g. the 8-character check value of a key.
	 */
	public static String truncate(String str, int length) {
		if (str == null || str.length() <= length) {
			return str;
		}
		return str.substring(0, length);
	}

	public static String bytesToHex(byte[] bytes) {
		return HexUtils.bytesToHex(bytes);
	}

	public static boolean isMobileNumber(String mobile) {
		return PatternChecker.isMobileNumber(mobile);
	}

	/**
	 * 6 to 20 letters or digits.
	 */
	public static boolean isValidPassword(String password) {
		return password != null && password.matches("[0-9A-Za-z]{6,20}");
	}

	public static double roundToTwoDecimals(String number) {
		return new BigDecimal(number.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
