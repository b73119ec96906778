/*
 * Turns Bluetooth broadcasts into messages on a WYMPOSManager's handler rather than calling a
 * listener directly. Each found device is sent as what 1002 with the BluetoothDevice as obj. A
 * dropped link from terminalAddress is sent as what 1001 with obj 100. These pairs match the casts
 * WyMessageHandler makes when it unpacks them.
 */
package com.cylalix.tymposlib.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalledor.wyzf.inf.Logger;

class WyBluetoothReceiver extends BroadcastReceiver {

    final WYMPOSManager manager;

    WyBluetoothReceiver(WYMPOSManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.d("发现设备:" + device.getName());
            // 1002: 发现设备
            manager.handler.obtainMessage(1002, device)
                    .sendToTarget();
        } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            Logger.d("收到蓝牙断开连接的广播");
            // 1001: 状态回调, only for the terminal SetBlueToothAddress connected to
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The match ignores case. A link drop from any other device sends no message.
            if (device.getAddress().equalsIgnoreCase(manager.terminalAddress)) {
                // The literal 100 is boxed to an Integer, which the receiving side casts back with
                // (Integer) msg.obj.
                manager.handler.obtainMessage(1001, 100)
                        .sendToTarget();
            }
        }
    }
}
