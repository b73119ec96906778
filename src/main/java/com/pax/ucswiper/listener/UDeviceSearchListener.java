/*
 * Device search callbacks: a found device's name and MAC, then completion; there is no error
 * callback.
 */
package com.pax.ucswiper.listener;

public interface UDeviceSearchListener {
	public void onDiscoveredOneDevice(String Name, String Mac);
	
	public void onDiscoverComplete();
}
