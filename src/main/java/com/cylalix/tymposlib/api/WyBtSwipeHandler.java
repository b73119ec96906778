/*
 * Handler that turns messages into statusListener callbacks on a WYBTSwipeManager: what 1001
 * carries an Integer status for onStatus, and what 1002 carries a BluetoothDevice for
 * RemoteBTDevice.
 */
package com.cylalix.tymposlib.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class WyBtSwipeHandler extends Handler {

    final WYBTSwipeManager manager;

    WyBtSwipeHandler(WYBTSwipeManager manager) {
        this.manager = manager;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Normal dispatch runs first. Because the routing below sits in dispatchMessage, posted
        // Runnables also reach the switch, where their what of 0 falls to default.
        super.dispatchMessage(msg);
        if (manager.statusListener == null) {
            return;
        }
        switch (msg.what) {
            case 1001: // 状态回调
                manager.statusListener.onStatus((Integer) msg.obj);
                break;
            case 1002: // 发现设备
                manager.statusListener.RemoteBTDevice((BluetoothDevice) msg.obj);
                break;
            default:
        }
    }
}
