/*
 * Powers on the wired audio device by playing an embedded sound clip, and checks whether a headset
 * with a microphone is plugged in. PowerOn writes the clip bytes to a temp file in the app cache,
 * hands that file's descriptor to a new MediaPlayer, and starts playback. The player is kept in an
 * instance field, so calls on the same instance replace each other's player. isAudioWireHeadsetOn
 * reads the last sticky headset-plug broadcast instead of waiting for a new one.
 */
package com.cylalix.ADIAdapter.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.util.Log;

import com.cylalix.ADIAdapter.resource.Sound;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AdapterMethods {
    private MediaPlayer mediaPlayer;
    private byte[] soundByte = Sound.SOUND;
    private Context context;
    private String tag = AdapterMethods.class.getName();

    public AdapterMethods(Context mContext) {
        this.context = mContext;
    }

    /**
     * audio开机实际操作
     */
    public void PowerOn() {
        try {
            // A unique temp name in the cache directory means concurrent calls never write into
            // the same file.
            File f = File.createTempFile("voice", "wav", this.context.getCacheDir());
            // The file is removed once the player holds its descriptor, or at the latest when the VM exits.
            f.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(this.soundByte);
            fos.close();

            // Any player left from an earlier call on this instance is released before it is
            // replaced.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            FileInputStream fis = new FileInputStream(f);
            try {
                // The finally closes the input stream even when setDataSource throws.
                mediaPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
                f.delete();
            }
            // Synchronous prepare blocks until the clip is ready, and it must succeed before start
            // can be called.
            mediaPlayer.prepare();
            Log.e(tag, "PowerOn");
            mediaPlayer.start();
            // Each call builds a new player, and it is released when playback completes or on the next call.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
        } catch (IOException e) {
            // On an I/O failure, a partly set-up player is released and nulled, so the next call
            // does not release it again.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            Log.d(String.class.getSimpleName(),
                    "string = " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 判断是否有audio设备存在
     */
    public boolean isAudioWireHeadsetOn() {
        boolean flag = false;
        Intent intent;
        int state;
        int microphone;
        if (context != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            // Registering a null receiver just returns the current sticky headset intent without
            // subscribing, so nothing needs unregistering.
            intent = context.registerReceiver(null, filter);
            if (intent == null) {
                flag = false;
                Log.d("isAudioWireHeadsetOn", "localObject is null");
            } else {
                if (intent.getExtras() == null) {
                    flag = false;
                    Log.d("isAudioWireHeadsetOn", "getExtras is null");
                } else {
                    //判断是否插好
                    state = intent.getExtras().getInt("state");
                    //判断是否有麦克风
                    microphone = intent.getExtras().getInt("microphone");
                    // Both values must be 1: headphones without a microphone give state=1 and
                    // microphone=0, which yields false.
                    if ((microphone == 1) && (state == 1)) {
                        flag = true;
                    } else {
                        flag = false;
                        Log.d("isAudioWireHeadsetOn", microphone + "");
                    }
                }
            }
        } else {
            flag = false;
            Log.d("isAudioWireHeadsetOn", "context is null");
        }
        Log.d("isAudioWireHeadsetOn", flag + "");
        return flag;
    }
}
