package com.renveZa.audioDevice;

import android.content.Context;
import android.media.AudioManager;

/**
 * Stand-in for the audio modem driver's volume control (the driver is not served), on Android's
 * AudioManager: the reader is driven at the media stream's full volume, and the volume the user had is put
 * back afterwards.
 */
public class AudioVolumeModifier {
	/** setRandomVolume's answers besides 0. */
	public static final int NO_AUDIO_SERVICE = 1, VOLUME_TOO_LOW = 2;

	private final AudioManager audioManager;
	private int previousVolume = -1;

	public AudioVolumeModifier(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Sets the media volume to the stream's maximum, remembering the volume before the first change; 0 when
	 * done, VOLUME_TOO_LOW when the stream's maximum is below minVolume.
	 */
	public int setRandomVolume(int minVolume) {
		if (audioManager == null) {
			return NO_AUDIO_SERVICE;
		}
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (max < minVolume) {
			return VOLUME_TOO_LOW;
		}
		if (previousVolume < 0) {
			previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		return 0;
	}

	public void recoverToPreviousVolume() {
		if (audioManager != null && previousVolume >= 0) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
			previousVolume = -1;
		}
	}
}
