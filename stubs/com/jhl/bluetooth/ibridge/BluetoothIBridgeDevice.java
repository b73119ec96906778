package com.jhl.bluetooth.ibridge;

/**
 * Stand-in for the JHL driver's found-device type (its SDK is not served): the screens only name it in the
 * listener's onDevicesFound, which the stand-in driver never calls, since the screens start no scan.
 */
public class BluetoothIBridgeDevice {
}
