package com.lk.td.pay.swing.newland;

import com.newland.me.DeviceManager;
import com.newland.me.impl.DeviceManagerImpl;

/**
 * 新大陆刷卡器的持有者: the one device manager (instance and deviceManager name the same one) and
 * the one card-reader device that works through it.
 */
public class DeviceHolder {

	public static final DeviceManager instance = DeviceManagerImpl.getInstance();

	public static final DeviceManager deviceManager = instance;

	private static SwingCardDevice device;

	/**
	 * There is one reader link at a time (the device manager is a singleton), so every caller gets
	 * the same device; which driver and reader it reaches is set by its startTransaction.
	 */
	public static synchronized SwingCardDevice getDevice(String driverClass) {
		if (device == null) {
			device = new NewlandSwingCardDevice(deviceManager);
		}
		return device;
	}
}
