package com.cylalix.tymposlib.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.dalledor.wyzf.inf.Logger;

/**
 * Turns broadcasts into messages on a WYBTSwipeManager's messageHandler. A found device is sent as
 * what 1002 with the BluetoothDevice. A dropped link from terminalAddress is sent as what 1001
 * with status 100. Audio-becoming-noisy broadcasts and a "state" extra of 1 are only logged.
 */
class WyBtSwipeReceiver extends BroadcastReceiver {

    final WYBTSwipeManager manager;

    WyBtSwipeReceiver(WYBTSwipeManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.d("发现设备:" + device.getName());
            // 1002: 发现设备
            manager.messageHandler.obtainMessage(1002, device)
                    .sendToTarget();
        } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            Logger.d("收到蓝牙断开连接的广播");
            // 1001: 状态回调, only for the terminal SetBlueToothAddress connected to
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The match ignores case. A link drop from any other device sends no message.
            if (device.getAddress().equalsIgnoreCase(manager.terminalAddress)) {
                manager.messageHandler.obtainMessage(1001, 100)
                        .sendToTarget();
            }
        } else if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            //拔出音频设备
            Logger.d("收到音频孔拔出的广播");
        }
        // This check sits outside the action chain, so every broadcast carrying a "state" extra is
        // tested, Bluetooth ones included. Only the value 1 logs; 0, or any other value, logs
        // nothing.
        if (intent.hasExtra("state")) {//区分有没有连接
            if (intent.getIntExtra("state", 0) == 1) {
                //插入音频设备，如果是未插入，则为:0
                Logger.d("收到音频孔插入的广播");
            }
        }
    }

}
