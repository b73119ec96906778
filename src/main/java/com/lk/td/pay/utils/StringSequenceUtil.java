/*
 * Checks whether a string is one repeated character, or a run of digits rising or falling by
 * exactly one per step, such as "1234" or "9876".
 */
package com.lk.td.pay.utils;

public class StringSequenceUtil {
	/**
	 * 判断字符串是否为全部相同的字符
	 */
	public static boolean isAllSameChars(String input) {
		// An empty string makes charAt(0) throw StringIndexOutOfBoundsException; a single
		// character returns true.
		char ch = input.charAt(0);

		for (int i = 0; i < input.length(); i++) {
			if (ch != input.charAt(i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 判断是否为纯正序数字
	 */
	public static boolean isAscendingDigits(String input) {
		boolean isAllNumber = true;
		for (int i = 0; i < input.length(); i++) {
			if (!Character.isDigit(input.charAt(i))) {
				isAllNumber = false;
				break;
			}
		}
		if (isAllNumber) {
			for (int i = 0; i < input.length(); i++) {
				if (i > 0) {
					// Each digit must equal the previous one plus one, so "0123" passes while
					// "8901" fails because 0 is not 9 + 1; an empty string returns true.
					if (Integer.parseInt(input.charAt(i) + "") != Integer
							.parseInt(input.charAt(i - 1) + "") + 1) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否为纯逆序数字
	 */
	public static boolean isDescendingDigits(String input) {
		boolean isAllNumber = true;
		for (int i = 0; i < input.length(); i++) {
			if (!Character.isDigit(input.charAt(i))) {
				isAllNumber = false;
				break;
			}
		}
		if (isAllNumber) {
			for (int i = 0; i < input.length(); i++) {
				if (i > 0) {
					if (Integer.parseInt(input.charAt(i) + "") != Integer
							.parseInt(input.charAt(i - 1) + "") - 1) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
