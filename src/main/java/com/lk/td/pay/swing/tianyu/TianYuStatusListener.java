/*
 * Collects the Bluetooth devices that the TianYu card reader SDK reports during discovery into a
 * public list, keeping one entry per MAC address. All other SDK callbacks are accepted and
 * ignored.
 */
package com.lk.td.pay.swing.tianyu;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.cylalix.bluetooth.manage.util.BluetoothStruct;
import com.cylalix.tymposlib.hkinter.StatusListener;

import java.util.ArrayList;

/**
* 说明：天喻刷卡设备状态回调
* 
*/
public  class TianYuStatusListener implements StatusListener {
	
	private String tag = TianYuStatusListener.class.getSimpleName();
	/**
	 * Filled by RemoteBTDevice in the order devices are first reported; the MAC check there keeps
	 * it free of duplicates.
	 */
	public ArrayList<BluetoothStruct> devices = new ArrayList<BluetoothStruct>();


	/**
	 * 查找mac地址是否存在
	 */
	private int indexOfMac(String mac, ArrayList<BluetoothStruct> devices) {
		// Linear scan comparing each stored MAC with equals. It returns the first matching index,
		// or -1 when the list is empty or nothing matches.
		for (int i = 0; i < devices.size(); i++) {
			BluetoothStruct bs = devices.get(i);
			if (bs.getMac().equals(mac)) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void onStatus(int status) {
	}

	/**
	 * 蓝牙名称变化
	 */
	@Override
	public void LocalBTNameChanged(String name) {
	}

	@Override
	public void onCommTimeConsuming(long time) {

	}

	@Override
	public void onConnTimeConsuming(long time) {

	}

	@Override
	public void onSendData(String data) {

	}

	@Override
	public void onPlug(boolean plugged) {
	}

	/**
	 * 扫描到相关的设备
	 */
	@Override
	public void RemoteBTDevice(BluetoothDevice device) {
		Log.d(tag, "发现设备:" + device.getName());

		BluetoothStruct bd = new BluetoothStruct(device.getName(),
				device.getAddress(), device);
		// A device reported again keeps its first entry, so a later name change is not recorded.
		int i = indexOfMac(bd.getMac(), devices);
		if (i < 0) {
			devices.add(bd);
		}
	}

	@Override
	public void onReceiveData(String data) {
	}
	
	
}
