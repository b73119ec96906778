package com.renveZa.config;

import android.os.Build;

/**
 * Stand-in for the audio modem driver's table of phone audio profiles (the driver is not served). A profile
 * is asked for by the analysis method's id (1 square wave, 2 sine wave: Config.analysisMethodMap); the
 * stand-in modem decodes both on every phone, so each is supported with the default wave parameters.
 */
public class PhonePreferManager {

	public static PhonePrefer getPhonePrefer(int analysisAlgorithmId) {
		PhonePrefer prefer = PhonePrefer.getInstanceOfdefaultParams();
		prefer.phoneName = Build.MODEL;
		prefer.analysisAlgorithmId = analysisAlgorithmId;
		return prefer;
	}

	public static boolean isSupport(int analysisAlgorithmId) {
		return Config.analysisMethodMap.containsValue(analysisAlgorithmId);
	}
}
