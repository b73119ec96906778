/*
 * Declares a listener interface with no methods to implement.
 */
package com.zaldalia.P84.lib.bluetooth4;

public interface BleDeviceListener {

}
