/*
 * Reports scan and connection state changes with the device involved; SwiperController turns each
 * into a Handler message.
 */
package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

public abstract interface SwiperDeviceListener
{
	public abstract void onConnectionChanged(int paramInt, AFBleDevice paramAFBleDevice);

	public abstract void onScanStateChanged(int paramInt, AFBleDevice paramAFBleDevice);
}
