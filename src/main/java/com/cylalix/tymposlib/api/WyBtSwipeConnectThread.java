/*
 * Background thread that connects a WYBTSwipeManager to one Bluetooth device through the manager's
 * adiAdapter. It initialises the adapter with the given name, then connects using the device's
 * address. A failed connect sets connectPending to false; success only logs.
 */
package com.cylalix.tymposlib.api;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dalledor.wyzf.inf.Logger;

class WyBtSwipeConnectThread extends Thread {

    final WYBTSwipeManager manager;
    final BluetoothDevice device;
    final String name;

    WyBtSwipeConnectThread(WYBTSwipeManager manager, String name, BluetoothDevice device) {
        this.manager = manager;
        this.name = name;
        this.device = device;
    }

    /**
     * 连接蓝牙标准化连接设备
     */
    @Override
    public void run() {
        // Gives this worker a Looper, which Android needs before a Handler can be created on the
        // thread; loop() is never called here.
        Looper.prepare();
        manager.adiAdapter.initDevice("BlueToothDevice", this.name);
        boolean isConnect = manager.adiAdapter.connectDevice(device.getAddress());
        if (isConnect) {
            Logger.d("设备连接成功(蓝牙)");
        } else {
            Logger.d("设备连接失败(蓝牙)");
            manager.connectPending = false;
        }
    }
}
