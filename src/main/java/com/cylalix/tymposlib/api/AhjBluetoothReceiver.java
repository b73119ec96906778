/*
 * Turns Bluetooth broadcasts into callbacks on an AHJMPOSManager's listener. A found device goes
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

class AhjBluetoothReceiver extends BroadcastReceiver {

    /**
     * The manager's fields are read on every broadcast, so a later change to listener or
     * terminalAddress applies to the next broadcast.
     */
    final AHJMPOSManager manager;

    AhjBluetoothReceiver(AHJMPOSManager manager) {
        this.manager = manager;
    }

    /**
     * onReceive方法接收到广播后进行处理，
     * 搜索到的设备返回连接服务的RemoteBTDevice方法，蓝牙断开后返回onStatus方法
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
