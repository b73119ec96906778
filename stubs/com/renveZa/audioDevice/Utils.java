package com.renveZa.audioDevice;

/**
 * Stand-in for the audio modem driver's helpers (the driver is not served): the one PhonePrefer calls.
 */
public class Utils {

	/** The low byte of value as two hex digits: 'S' gives "53". */
	public static String int2HexString(int value) {
		return String.format("%02X", value & 0xFF);
	}
}
