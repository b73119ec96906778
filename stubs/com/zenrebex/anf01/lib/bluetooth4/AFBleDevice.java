package com.zenrebex.anf01.lib.bluetooth4;

/**
 * Stand-in for the ZF02 reader SDK's BLE device record (part of its BLE driver, not available): the reader
 * a BlueManager stand-in reports a connection state for.
 */
public class AFBleDevice {
	private final String address;

	public AFBleDevice(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
