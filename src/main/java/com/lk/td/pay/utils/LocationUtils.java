/*
 * Reports whether location is switched on: true when either the GPS provider or the network
 * provider is enabled. isLocationAvailable runs the same check. An enabled provider does not mean
 * a position fix exists yet.
 */
package com.lk.td.pay.utils;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {
	// 判断GPS是否开启，GPS或者AGPS开启一个就认为是开启的
	public static final boolean isLocationEnabled(Context c) {
		LocationManager locationManager = (LocationManager) c
				.getSystemService(Context.LOCATION_SERVICE);
		// 通过GPS卫星定位
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// 通过WLAN或移动网络确定的位置
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gps || network;
	}

	public static final boolean isLocationAvailable(Context c) {
		return isLocationEnabled(c);
	}

}
