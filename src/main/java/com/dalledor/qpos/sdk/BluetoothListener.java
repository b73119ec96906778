/*
 * Callbacks that BluetoothClient delivers: onError and onConnectionState are posted to the main
 * thread, and the rest come straight from its broadcast receiver.
 */
package com.dalledor.qpos.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙连接回调接口.
 */
public interface BluetoothListener
{
    /**
     * Codes BluetoothClient sends: -1 socket creation failed, -2 connect failed, -3 not connected,
     * -4 previous request still awaiting its reply.
     */
    public void onError(int errorCode);

    /**
     * 蓝牙连接状态回调.
     *
     * @param state 连接状态: 0 未连接, 1 正在连接, 2 已连接
     */
    public void onConnectionState(BluetoothDevice device, int state);

    void onDeviceFound(BluetoothDevice device, short rssi);

    void onDiscoveryStarted();

    void onDiscoveryFinished();

    void onBondStateChanged(BluetoothDevice device, int bond);

    void onAdapterStateChanged(int state);


}
