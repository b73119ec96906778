/*
 * Serializable value that holds a device name, address and type. Only the three-argument
 * constructor sets them, and only the name and address can be read back.
 */
package com.zaldalia.P84.lib.bluetooth4;

import java.io.Serializable;

public class DcBleDevice implements Serializable {

	private static final long serialVersionUID = -8395384722813322207L;

	/**
	 * Leaves name, address and type null.
	 */
	public DcBleDevice() {
		super();
	}

	public DcBleDevice(String name, String address, String type) {
		super();
		this.name = name;
		this.address = address;
		this.type = type;
	}

	private String name;
	private String address;
	private String type;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
