/*
 * Turns Bluetooth broadcasts into callbacks on a TYQiMPOSManager's statusListener. A found device
 * is handed to RemoteBTDevice. A dropped link yields onStatus(100) only when the device's address
 * matches terminalAddress. Any other action is ignored.
 */
package com.cylalix.tymposlib.api;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hkrt.ipaynow.Logger;

/**
 * 蓝牙广播接收
 */
class TyQiBluetoothReceiver extends BroadcastReceiver {
    /**
     * statusListener and terminalAddress are read from the manager on each broadcast, so later
     * changes apply to the next broadcast.
     */
    final TYQiMPOSManager manager;

    TyQiBluetoothReceiver(TYQiMPOSManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
            // Get the BluetoothDevice object from the Intent
            //当动作为ACTION_FOUND时获取到附近的蓝牙设备
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.d("发现设备:" + device.getName());
            //讲搜索到的设备返回给用户
            manager.statusListener.RemoteBTDevice(device);
        } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            //连接断开
            Logger.d("收到蓝牙断开连接的广播");
            // Only the terminal SetBlueToothAddress connected to reports status 100; another
            // device dropping its link is ignored.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The match ignores case, so a terminal address stored in lower-case hex still equals
            // the device's address.
            if (device.getAddress().equalsIgnoreCase(manager.terminalAddress)) {
                manager.statusListener.onStatus(100);
            }
        }
    }
}
