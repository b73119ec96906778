/*
 * Tracks the wired headset jack: the constructor seeds plugged from the AudioManager, and each
 * HEADSET_PLUG broadcast then updates plugged and whether the plugged device has a microphone.
 */
package com.mf.mpos.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

/**
 * 耳机插拔广播：plugged 为耳机口已插入，audioTrack 为插入的设备带麦克风（音频终端经麦克风应答）
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

	public boolean plugged;
	public boolean audioTrack;

	@SuppressWarnings("deprecation")
	public HeadsetPlugReceiver(AudioManager audioManager) {
		// A null AudioManager leaves plugged false until the first broadcast arrives.
		plugged = audioManager != null && audioManager.isWiredHeadsetOn();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
			return;
		}
		plugged = intent.getIntExtra("state", 0) == 1;
		// audioTrack can be true only while plugged, so an unplug broadcast clears both flags.
		audioTrack = plugged && intent.getIntExtra("microphone", 0) == 1;
		Log.w("mf.audio.headset", "plugged " + plugged + " microphone " + audioTrack);
	}
}
