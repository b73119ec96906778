package cn.com.fmsh.util;

import com.dalledor.qpos.sdk.util.HexUtils;

/**
 * Stand-in for the byte utility library imported under this name by the QPOS and audio-reader SDK code (not
 * served anywhere): the names they call, over the SDK's own codec {@link HexUtils}.
 */
public class FM_Bytes {

	public static String bytesToHexString(byte[] bytes) {
		return HexUtils.bytesToHex(bytes);
	}

	public static byte[] hexStringToBytes(String hex) {
		return HexUtils.hexToBytes(hex);
	}

	public static int bytesToInt(byte[] bytes) {
		return HexUtils.bytesToInt(bytes);
	}
}
