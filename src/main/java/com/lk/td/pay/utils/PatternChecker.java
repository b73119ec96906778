/*
 * Regex checks on input strings. Each check compiles its pattern again into the static fields and
 * tests it with find. The mobile-number methods only forward to matchesInput, and the ID-card
 * methods only forward to matchesSuffix.
 */
package com.lk.td.pay.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternChecker {
	private static Pattern compiledPattern = null;
	private static Matcher currentMatcher = null;

	public static boolean matchesSuffix(String checkString) {

		compiledPattern = Pattern.compile("");
		currentMatcher = compiledPattern.matcher(checkString);

		// After a first match, the second test runs on the 8 characters that end 4 before the end
		// of the string. For an 18-character input these are indices 6 through 13. A matching
		// input shorter than 12 characters makes substring throw StringIndexOutOfBoundsException.
		if (currentMatcher.find()) {
			checkString = checkString.substring(checkString.length() - 12,
					checkString.length() - 4);
			compiledPattern = Pattern.compile("");
			currentMatcher = compiledPattern.matcher(checkString);
		}
		return currentMatcher.find();
	}


	public static boolean matchesInput(String checkString) {
		compiledPattern = Pattern.compile("");
		currentMatcher = compiledPattern.matcher(checkString);
		return currentMatcher.find();
	}

	public static boolean matchesAny(String checkString) {
		compiledPattern = Pattern.compile("");
		currentMatcher = compiledPattern.matcher(checkString);
		return currentMatcher.find();
	}

	// 手机号：matchesInput 的规则
	public static boolean isMobile(String mobile) {
		return matchesInput(mobile);
	}

	public static boolean isMobileNo(String mobile) {
		return matchesInput(mobile);
	}

	public static boolean isValidMobile(String mobile) {
		return matchesInput(mobile);
	}

	public static boolean isMobileNumber(String mobile) {
		return matchesInput(mobile);
	}

	// 身份证号：matchesSuffix 先查号码，再查其中的出生日期
	public static boolean isIdCard(String idCardNo) {
		return matchesSuffix(idCardNo);
	}

	public static boolean isIdCardNo(String idCardNo) {
		return matchesSuffix(idCardNo);
	}
}
