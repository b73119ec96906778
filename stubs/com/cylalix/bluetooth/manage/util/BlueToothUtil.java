package com.cylalix.bluetooth.manage.util;

/**
 * Stand-in for the link state of the reader's driver library (not in the tree): whether the Bluetooth
 * link (ACL) to the reader is up, set by the driver, com.cylalix.device.inter.AndroidDeviceApi.
 */
public class BlueToothUtil {
	public static boolean ACL_BT_CONN_STATE = false;
}
