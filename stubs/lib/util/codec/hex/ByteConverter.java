package lib.util.codec.hex;

import com.dalledor.qpos.sdk.util.HexUtils;

/**
 * Stand-in for the hex codec library that CardReaderApi imports under this name (not served anywhere):
 * the names it calls, over the SDK's own codec {@link HexUtils}.
 */
public class ByteConverter {

	public static String bytesToHex(byte[] bytes) {
		return HexUtils.bytesToHex(bytes);
	}

	public static byte[] hexToBytes(String hex) {
		return HexUtils.hexToBytes(hex);
	}

	public static int bytesToInt(byte[] bytes) {
		return HexUtils.bytesToInt(bytes);
	}
}
