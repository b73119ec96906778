package com.mf.audio.decode;

/**
 * Stand-in for the reader SDK's native (JNI) audio demodulator, which is not available here. Nothing is
 * decoded: no headset-jack reader is attached under Robolectric, so every chunk yields no bytes.
 */
public class NativeAudioDecode {

	private static final String VERSION = "stand-in";

	public static void decode_mode_init(int mode, int bpsBase) {
	}

	/**
	 * Returns 0 (decoder not ready) and writes no bytes.
	 */
	public static int decode_mode_proc(int mode, short[] samples, int sampleCount, byte[] bytes, int[] bytesLenRes) {
		bytesLenRes[0] = 0;
		return 0;
	}

	public static void lib_ver(byte[] out) {
		byte[] v = VERSION.getBytes();
		System.arraycopy(v, 0, out, 0, Math.min(v.length, out.length));
	}
}
