package com.zaldalia.P84.lib.cdc;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;

/**
 * 蓝牙设备状态回调，返回给CdcSwipeController
 * 
 *
 */
public interface DeviceStateListener {

	/**
	 * 扫描蓝牙设备状态变化
	 * 
	 * @param state
	 * @param dev
	 */
	void onScanStateChanged(int state, DcBleDevice dev);

	/**
	 * 蓝牙连接状态变化
	 * 
	 * @param state
	 * @param dev
	 */
	void onConnectionStateChanged(int state, DcBleDevice dev);

}
