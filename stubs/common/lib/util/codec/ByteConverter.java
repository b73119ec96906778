package common.lib.util.codec;

import com.dalledor.qpos.sdk.util.HexUtils;

/**
 * Stand-in for the hex codec library that the QPOS BluetoothClient imports under this name (not served
 * anywhere): the name it calls, over the SDK's own codec {@link HexUtils}.
 */
public class ByteConverter {

	public static String toHexString(byte[] bytes) {
		return HexUtils.bytesToHex(bytes);
	}
}
