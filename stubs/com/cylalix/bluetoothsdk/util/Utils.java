package com.cylalix.bluetoothsdk.util;

import com.cylalix.tymposlib.utils.HexUtil;

import java.util.Arrays;

/**
 * Stand-in for the hex helpers of the reader's Bluetooth library (not in the tree): the same codec as
 * com.cylalix.tymposlib.utils.HexUtil, under the names the managers call.
 */
public class Utils {
	/**
	 * The first len bytes, two lower-case hex digits each.
	 */
	public static String bytesToHexString(byte[] bytes, int len) {
		return HexUtil.bytesToHex(Arrays.copyOf(bytes, len));
	}

	public static byte[] hexString2Bytes(String hex) {
		return HexUtil.hexToBytes(hex);
	}
}
