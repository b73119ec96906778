/*
 * Declares callbacks for a status code, connection and communication times, plug state, sent and
 * received data strings, a found Bluetooth device and a local name change.
 */
package com.cylalix.tymposlib.ahjinter;

import android.bluetooth.BluetoothDevice;

public interface StatusListener {
    void onStatus(int status);

    void onConnTimeConsuming(long time);

    void onCommTimeConsuming(long time);

    void onPlug(boolean flag);

    void onSendData(String data);

    void onReceiveData(String data);

    void RemoteBTDevice(BluetoothDevice device);

    void LocalBTNameChanged(String name);
}
