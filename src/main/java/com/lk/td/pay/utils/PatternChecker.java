package com.lk.td.pay.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternChecker {
	private static Pattern compiledPattern = null;
	private static Matcher currentMatcher = null;

	public static boolean matchesSuffix(String checkString) {

		compiledPattern = Pattern.compile("");
		currentMatcher = compiledPattern.matcher(checkString);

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
}
