/*
 * Callbacks that setListener accepts, each receiving one value: a name, a duration, a Bluetooth
 * device, a command string, a status int or a plug flag.
 */
package com.cylalix.tymposlib.hkinter;

import android.bluetooth.BluetoothDevice;

public interface StatusListener {

	void LocalBTNameChanged(String name);

	void onCommTimeConsuming(long time);

	void onConnTimeConsuming(long time);

	void RemoteBTDevice(BluetoothDevice mBTDevice);

	void onReceiveData(String command);
	void onSendData(String command);
	void onStatus(int status);

	void onPlug(boolean in);
}
