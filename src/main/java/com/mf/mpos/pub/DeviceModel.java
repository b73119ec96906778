/*
 * Keeps static connection settings. resolveAddress splits an address string into the device
 * address and key=value parameters and stores the parameters under that address; parseConfig later
 * returns a copy of them. resolveAddress has to run first, or parseConfig finds nothing.
 */
package com.mf.mpos.pub;

import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 设备地址与连接参数
 */
public class DeviceModel {

	public static boolean initialized = false;

	/**
	 * 缺省连接参数：npacklen, nfudu, termtype, leadingnumber（引导位数，同 HeadsetAudioPlayer.preambleBits）
	 */
	public static int[] defaultConfig = { 0, 0, 0, 300 };

	// 按设备地址保存随地址给出的连接参数
	private static final Map<String, Map<String, String>> configs = new HashMap<String, Map<String, String>>();

	/**
	 * 地址可带连接参数，如 "AA:BB:CC:DD:EE:FF;leadingnumber=200;npacklen=64"。
	 * 返回设备地址（大写），参数留给 parseConfig。
	 */
	public static String resolveAddress(String address) {
		if (address == null) {
			return null;
		}
		String[] parts = address.split(";");
		// Trimmed and upper-cased, so parseConfig must be given this returned form, not the
		// caller's original string.
		String resolved = parts[0].trim().toUpperCase(Locale.US);
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			// eq > 0 skips pieces with no '=' or with an empty key; keys are lower-cased, values
			// only trimmed.
			if (eq > 0) {
				m.put(parts[i].substring(0, eq).trim().toLowerCase(Locale.US), parts[i].substring(eq + 1).trim());
			}
		}
		// A later call for the same address replaces its parameters, even with an empty map.
		configs.put(resolved, m);
		return resolved;
	}

	/**
	 * 该地址的连接参数，没有则为空表
	 */
	public static Map<String, String> parseConfig(String address) {
		Map<String, String> m = configs.get(address);
		// Returns a copy, so callers can change the map without touching the stored parameters.
		return m == null ? new HashMap<String, String>() : new HashMap<String, String>(m);
	}

	public static String getModelConnectInfo() {
		return Build.MODEL + " " + Arrays.toString(defaultConfig);
	}
}
