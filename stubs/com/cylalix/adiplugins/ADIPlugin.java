package com.cylalix.adiplugins;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.device.inter.AndroidDeviceApi;

/**
 * Stand-in for the reader driver's connect helper (not in the tree): stops discovery and connects the
 * driver to the device at the address.
 */
public class ADIPlugin {
	public static boolean connectBTDevice(AndroidDeviceApi deviceApi, String address, Context context) {
		BluetoothAdapter adapter = BlueToothConfig.mBluetoothAdapter;
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		adapter.cancelDiscovery();
		return deviceApi.connect(adapter.getRemoteDevice(address));
	}
}
