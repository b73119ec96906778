/*
 * Reports whether a package is installed; PackageManager's NameNotFoundException for an unknown
 * name becomes false.
 */
package com.lk.td.pay.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
