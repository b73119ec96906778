/*
 * Turns Bluetooth broadcasts into callbacks on a YYMPOSManager's listener. A found device goes
 * straight to RemoteBTDevice. A dropped link is reported as onStatus(100) only when its address
 * matches the manager's terminalAddress. While the manager has no listener, every broadcast is
 * logged as an error and dropped.
 */
package com.cylalix.tymposlib.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylalix.tymposlib.utils.Logger;

class YyBluetoothReceiver extends BroadcastReceiver {
    /**
     * The manager's fields are read on every broadcast, so a later change to listener or
     * terminalAddress applies to the next broadcast.
     */
    final YYMPOSManager manager;

    YyBluetoothReceiver(YYMPOSManager manager) {
        this.manager = manager;
    }

    /**
     * 收到发现设备和蓝牙断开的广播后回调监听
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (manager.listener == null) {
            Logger.e("未设置监听");
            return;
        }
        if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.d("发现设备:" + device.getName());
            manager.listener.RemoteBTDevice(device);
        } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            Logger.d("收到蓝牙断开连接的广播");
            // Only the terminal SetBlueToothAddress connected to reports status 100; another
            // device dropping its link is ignored.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The match ignores case, so a terminal address stored in lower-case hex still equals
            // the device's address.
            if (device.getAddress().equalsIgnoreCase(manager.terminalAddress)) {
                manager.listener.onStatus(100);
            }
        }
    }
}
