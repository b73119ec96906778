/*
 * Returns the terminal id held by the application object. When that id is null or empty, it falls
 * back to the system ANDROID_ID, which is not stored back.
 */
package com.lk.td.pay.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.lk.td.pay.golbal.MApplication;

/**
 * 终端号：启动页取得的设备号，取不到时用系统的 ANDROID_ID
 */
public class TerminalUtil {

	public static String getTerminalNo(Context context) {
		String deviceId = MApplication.getInstance().getTerminalId();
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}
}
