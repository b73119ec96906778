/*
 * Reports whether the device's Build brand or manufacturer equals "360" or "Xiaomi", ignoring
 * case.
 */
package com.lk.td.pay.utils;

import android.os.Build;

public class DeviceBrand {
	public static String versionV5 = "V5";
	public static String versionV6 = "V6";

	public static boolean isQihooDevice() {
		if ("360".equalsIgnoreCase(Build.BRAND)
				|| "360".equalsIgnoreCase(Build.MANUFACTURER)) {
			return true;
		}
		return false;
	}

	public static boolean isXiaomiDevice() {
		// The non-short-circuit | evaluates both comparisons; a match in either field returns
		// true.
		if (Build.BRAND.equalsIgnoreCase("Xiaomi")
				| Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			return true;
		}
		return false;
	}

}
