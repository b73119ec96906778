package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the found-device record of the reader's driver library (not in the tree).
 */
public class BluetoothStruct {
	private final String name;
	private final String mac;
	private final BluetoothDevice device;

	public BluetoothStruct(String name, String mac, BluetoothDevice device) {
		this.name = name;
		this.mac = mac;
		this.device = device;
	}

	public String getMac() {
		return mac;
	}
}
