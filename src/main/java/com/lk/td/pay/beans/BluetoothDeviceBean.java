/*
 * Holds one discovered Bluetooth device with its name, its address and a selected flag. Name and
 * address are fixed at construction; only the flag can change.
 */
package com.lk.td.pay.beans;

/**
 * 搜索到的蓝牙设备：名称、地址、是否选中
 */
public class BluetoothDeviceBean {

	private String name;
	private String address;
	private boolean selected;

	public BluetoothDeviceBean(String name, String address, boolean selected) {
		this.name = name;
		this.address = address;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Returns the same value as getAddress.
	 */
	public String getMAC() {
		return address;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
