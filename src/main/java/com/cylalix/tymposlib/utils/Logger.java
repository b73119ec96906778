/*
 * Wraps android.util.Log so d, e, i, v and w write under the tag TYMPos only after setDebug(true);
 * sDebug starts false, so logging stays off until then.
 */
package com.cylalix.tymposlib.utils;

import android.util.Log;

public class Logger {
	private static boolean sDebug = false;
	/**
	 * Each method passes this same literal to Log directly.
	 */
	public static final String TAG = "TYMPos";

	public Logger() {
	}

	public static void d(String msg) {
		if (sDebug)
			Log.d("TYMPos", msg);
	}

	public static void e(String msg) {
		if (sDebug)
			Log.e("TYMPos", msg);
	}

	public static void i(String msg) {
		if (sDebug)
			Log.i("TYMPos", msg);
	}

	public static void setDebug(boolean debug) {
		sDebug = debug;
	}

	public static void v(String msg) {
		if (sDebug)
			Log.v("TYMPos", msg);
	}

	public static void w(String msg) {
		if (sDebug)
			Log.w("TYMPos", msg);
	}
}
