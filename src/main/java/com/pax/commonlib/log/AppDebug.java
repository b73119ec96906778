package com.pax.commonlib.log;

import android.util.Log;

/**
 * Log switches of the library: a message goes to the Android log only while the flag of its level
 * is on. Warnings and errors are on until a caller turns them off.
 */
public class AppDebug {
	public static boolean DEBUG_V = false;
	public static boolean DEBUG_D = false;
	public static boolean DEBUG_I = false;
	public static boolean DEBUG_W = true;
	public static boolean DEBUG_E = true;

	public static void d(String tag, String msg) {
		if (DEBUG_D) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG_I) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG_W) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG_E) {
			Log.e(tag, msg);
		}
	}
}
