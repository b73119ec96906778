/*
 * Reacts to the broadcasts that ADIAdapter registers for, driving the power-on sound and the
 * shared connectFlag. Plugging in a headset starts a timer that plays the power-on sound straight
 * away and then periodically, until connectFlag becomes true. Unplugging cancels that timer. An
 * ACL disconnect clears connectFlag, and a found Bluetooth device triggers one power-on if a
 * headset with a microphone is present.
 */
package com.cylalix.ADIAdapter.util;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cylalix.ADIAdapter.Lib.ADIAdapter;

import java.util.Timer;
import java.util.TimerTask;

public class AdapterBroadcastReceiver extends BroadcastReceiver {
    private String tag = AdapterBroadcastReceiver.class.getSimpleName();
    private Timer mTimer;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A fresh helper per broadcast, so each timer task plays through its own player.
        final AdapterMethods methods = new AdapterMethods(context);

        // Intents without a state extra are ignored, so getIntExtra's default of 0 is never
        // mistaken for an unplug.
        if ("android.intent.action.HEADSET_PLUG".equals(action) && intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                Log.e(tag, "No Device PowerOn Cancel");
                if (mTimer != null) {
                    mTimer.cancel();
                }
            } else {
                // Cancelling the earlier timer keeps repeated plug events from stacking several
                // pollers.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = new Timer();
                Log.d(tag, "audio is exist");
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Log.e(tag, "start to poweron");
                        // Checked on every tick: once a connect succeeds the timer stops itself,
                        // and only a new plug event starts polling again.
                        if (ADIAdapter.connectFlag) {
                            Log.e(tag, "Connected PowerOn Cancel");
                            mTimer.cancel();
                        } else {
                            methods.PowerOn();
                        }
                    }
                };
                //每15s，执行一次
                mTimer.schedule(timerTask, 0, 15*1000);
            }
        }
        if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
            // Clearing the flag lets the next headset-plug timer keep powering the device on.
            ADIAdapter.connectFlag=false;
            Log.e(tag, "disconnected need to do what");
        }
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            if (methods.isAudioWireHeadsetOn()) {
                Log.e(tag, "PowerOn");
                methods.PowerOn();
            }
        }
    }
}
