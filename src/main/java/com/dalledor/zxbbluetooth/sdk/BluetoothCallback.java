package com.dalledor.zxbbluetooth.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙操作回调接口
 */
public interface BluetoothCallback {

    /**
     * 错误异常通知
     */
    void onError(int code);

    /**
     * 蓝牙适配器连接状态通知（关闭、打开、开启中、关闭中）
     */
    void onAdapterState(int state);

    /**
     * 远程蓝牙设备连接状态通知
     */
    void onConnectionState(BluetoothDevice device, int state);

    /**
     * 枚举到远程蓝牙设备通知
     */
    void onDeviceFound(BluetoothDevice device, short rssi);

    /**
     * 开始枚举远程蓝牙设备通知
     */
    void onDiscoveryStarted();

    /**
     * 枚举远程蓝牙设备结束通知
     */
    void onDiscoveryFinished();

    /**
     * 远程蓝牙设备绑定状态
     */
    void onBondState(BluetoothDevice device, int state);

}
