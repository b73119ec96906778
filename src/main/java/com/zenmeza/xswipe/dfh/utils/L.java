/*
 * Wraps Android logging so each level method writes under one fixed tag, and only while a shared
 * static flag, set by isOpenLog, is true.
 */
package com.zenmeza.xswipe.dfh.utils;

import android.util.Log;

public class L {

	private static final String TAG = "Zxb_DFH";
	/**
	 * Starts true, so messages print until isOpenLog(false) is called.
	 */
	private static boolean DEBUG = true;

	public static void v(String msg) {
		if(DEBUG) {
			Log.v(TAG, msg);
		}
	}

	public static void d(String msg) {
		if(DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void i(String msg) {
		if(DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void w(String msg) {
		if(DEBUG) {
			Log.w(TAG, msg);
		}
	}

	public static void e(String msg) {
		if(DEBUG) {
			Log.e(TAG, msg);
		}
	}

	/**
	 * 是否打印日志
	 */
	public static void isOpenLog(boolean open) {
		DEBUG = open;
	}

}
