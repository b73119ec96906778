package com.cylalix.ADIAdapter.resource;

/**
 * Stand-in for the audio-jack reader's power-on tone (the sound resource is not in the tree): one second
 * of a plain 1 kHz sine as a 16-bit mono 44.1 kHz WAV, built here. No stand-in reader listens on the
 * audio jack.
 */
public class Sound {
	public static final byte[] SOUND = tone(44100, 1000);

	private static byte[] tone(int rate, int hz) {
		int dataLen = rate * 2;
		byte[] wav = new byte[44 + dataLen];
		put(wav, 0, "RIFF");
		putInt(wav, 4, 36 + dataLen, 4);
		put(wav, 8, "WAVEfmt ");
		putInt(wav, 16, 16, 4);
		putInt(wav, 20, 1, 2);
		putInt(wav, 22, 1, 2);
		putInt(wav, 24, rate, 4);
		putInt(wav, 28, rate * 2, 4);
		putInt(wav, 32, 2, 2);
		putInt(wav, 34, 16, 2);
		put(wav, 36, "data");
		putInt(wav, 40, dataLen, 4);
		for (int i = 0; i < rate; i++) {
			putInt(wav, 44 + 2 * i, (int) (Math.sin(2 * Math.PI * hz * i / rate) * 0x7FFF), 2);
		}
		return wav;
	}

	private static void put(byte[] b, int off, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[off + i] = (byte) s.charAt(i);
		}
	}

	/** Little-endian. */
	private static void putInt(byte[] b, int off, int v, int n) {
		for (int i = 0; i < n; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}
}
