package com.zaldalia.P84.lib.util;

import android.util.Log;

/**
 * 蓝牙刷卡SDK日志
 */
public class BlueLog {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}
}
