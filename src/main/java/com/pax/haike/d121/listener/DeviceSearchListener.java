/*
 * Receives each discovered device's name and address, then one call when searching ends.
 */
package com.pax.haike.d121.listener;

public interface DeviceSearchListener {
    void onDiscoveredOneDevice(String btName, String btAddr);
    void onFinished();
}
