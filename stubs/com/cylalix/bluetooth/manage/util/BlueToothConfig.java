package com.cylalix.bluetooth.manage.util;

import android.bluetooth.BluetoothAdapter;

/**
 * Stand-in for the Bluetooth state of the reader's driver library (not in the tree): the adapter the
 * driver connects through, and whether its link to the reader is up (set by the driver,
 * com.cylalix.device.inter.AndroidDeviceApi).
 */
public class BlueToothConfig {
	public static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	public static boolean BT_CONN_STATE = false;
}
