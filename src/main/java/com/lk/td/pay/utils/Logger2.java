/*
 * Debug logging helpers gated by one static enabled flag, which is false until setEnabled(true);
 * while it is off, every method does nothing. Messages go to standard output with a "Dev:" prefix,
 * and logError writes to Android's error log. logToFile also prints the JSON and appends the tag
 * and JSON to logs.txt in external storage on a new thread.
 */
package com.lk.td.pay.utils;

import android.os.Environment;
import android.util.Log;

import org.json.JSONObject;

/**
 * 日志工具
 * 
 */
public final class Logger2 {

	private static boolean enabled = false;

	private static String separator = "Dev:===============================================";

	public static void print(Object message) {
		if (enabled) {
			System.out.println("Dev:" + message);
		}
	}

	public static void logError(String head, Object message) {
		if (enabled) {
			Log.e("Dev", head
					+ ">>>>>>" + message);
		}
	}

	public static void logToFile(final String tag, final JSONObject json) {
		if (enabled) {
			System.out.println("Dev:========================" + tag
					+ "=======================\nDev:" + json.toString());
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Locking on the class makes appends from concurrent logging threads run one
					// at a time.
					synchronized (Logger2.class) {
					try {
						FileUtils.appendToFile(Environment.getExternalStorageDirectory()
										.getAbsolutePath() + "/logs.txt",
								tag + ">>>"
								+ json.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					}
				}
			}).start();
		}
	}

	public static void setEnabled(boolean enabled) {
		Logger2.enabled = enabled;
	}

	public static void printWithTag(String tag, Object message) {
		if (enabled) {
			System.out.println("Dev:" + tag + ">>>>>>"
							+ message);
		}
	}

	public static void log(String tag, Object message) {
		printWithTag(tag, message);
	}

}
