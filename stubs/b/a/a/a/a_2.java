package b.a.a.a;

import com.dalledor.qpos.sdk.util.HexUtils;

/**
 * Stand-in for the obfuscated hex-dump helper that the ZXB BluetoothClient logs its frames with (not
 * served anywhere): over the SDK's own codec {@link HexUtils}.
 */
public class a_2 {

	public static String a(byte[] bytes) {
		return HexUtils.bytesToHex(bytes);
	}
}
