/*
 * Pretty-prints JSON messages with an indent of two and hands them to Logger2 under a tag; text
 * that is not a JSON object is printed as given. init sets the tag that json(byte[]) uses, and
 * hideThreadInfo stops the thread name being appended.
 */
package com.lk.td.pay.tool;

import com.lk.td.pay.utils.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络报文日志：JSON 缩进后经 Logger2 输出（Logger2 关闭时不输出）
 */
public class Logger {

	private static String tag = "Logger";
	private static boolean showThreadInfo = true;

	public static Settings init(String logTag) {
		tag = logTag;
		return new Settings();
	}

	public static class Settings {
		public Settings hideThreadInfo() {
			showThreadInfo = false;
			return this;
		}
	}

	public static void json(byte[] json) {
		json(tag, new String(json));
	}

	public static void json(String logTag, String json) {
		String text;
		try {
			text = new JSONObject(json).toString(2);
		} catch (JSONException e) {
			text = json;
		}
		Logger2.printWithTag(showThreadInfo ? logTag + " [" + Thread.currentThread().getName() + "]" : logTag, text);
	}
}
