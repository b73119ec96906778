/*
 * Keeps one process-wide handle on a private SharedPreferences file and reads and writes string
 * and boolean settings through it. Writes go through one shared editor and are committed at once,
 * and the getter and putter variants all end in the same few calls.
 */
package com.lk.td.pay.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 管理应用配置
 *
 */
public class PreferenceStore {
	/**
	 * The single instance is bound to whichever file name the first caller passes.
	 */
	private static PreferenceStore instance = null;
	/**
	 * 配置存储
	 */
	private SharedPreferences prefs = null;
	/**
	 * One editor is reused for every write, so each put or clear commits whatever that editor
	 * holds at that moment.
	 */
	private SharedPreferences.Editor editor = null;

	private PreferenceStore(String fileName, Context context) {
		prefs = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * After the first call this returns the existing instance and ignores both preFileName and
	 * context, even if a different file is named.
	 */
	public static synchronized PreferenceStore getInstance(String preFileName,
			Context context) {
		if (instance != null) {
			return instance;
		}
		instance = new PreferenceStore(preFileName, context);
		return instance;
	}

	/**
	 * 获取配置信息，没有时返回空字符串
	 * 
	 * @param key
	 * @return
	 */
	public String getString(String key) {
		return prefs.getString(key,"");
	}
	public String getStringWithDefaultValue(String key,String defValue) {
		return prefs.getString(key, defValue);
	}

	public String getString(String key, String defValue) {
		return getStringWithDefaultValue(key, defValue);
	}

	public String get(String key, String defValue) {
		return getStringWithDefaultValue(key, defValue);
	}

	public String getSharePrefString(String key) {
		return getString(key);
	}

	/**
	 * 删除所有
	 * 
	 * @return
	 */
	public boolean clearAll() {
		editor.clear();
		// commit writes synchronously and returns false if the write to storage failed.
		return editor.commit();
	}

	public boolean clear() {
		return clearAll();
	}

	/**
	 * 获取Boolean类型配置信息
	 * 
	 * @param key
	 * @param defValue
	 * @return
	 */
	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
	
	/**
	 * 存入配置信息
	 * 
	 * @param key
	 * @param value
	 */
	public boolean putString(String key, String value) {
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * 存入配置信息
	 * 
	 * @param key
	 * @param value
	 */
	public boolean putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		return editor.commit();
	}

	public boolean put(String key, String value) {
		return putString(key, value);
	}

	public boolean put(String key, boolean value) {
		return putBoolean(key, value);
	}
}
