/*
 * Looks up a swipe-card device by address through DeviceHolder and starts a transaction on it with
 * the activity given at construction, then hands that device back.
 */
package com.lk.td.pay.swing.newland;

import android.app.Activity;

/**
 * 新大陆刷卡器连接类
 */
public class NewlandDeviceConnector {
    private Activity activity;
    private SwingCardDevice device;

    public NewlandDeviceConnector(Activity activity) {
        this.activity = activity;
    }

    public SwingCardDevice connect(String address, com.newland.mtype.conn.DeviceParams listener) {
        // The device is also kept in a field, so the connector holds the last device it started.
        device = DeviceHolder.getDevice(address);
        // 启动设备交互
        device.startTransaction(activity, address, listener, new com.newland.mtype.event.DeviceEventListener<Object>() {
        });
        return device;
    }
}
