/*
 * Process-wide singleton that runs Bluetooth device scans on an adapter and forwards each found
 * device to one listener. init must run before startDiscovery: it stores the adapter and registers
 * the receiver on the application context for found and finished broadcasts. startDiscovery tells
 * the listener the scan started and then starts it; results arrive later through the receiver,
 * which reports each device to whichever listener is currently set.
 */
package com.VelvaFen.bluetooth.discovery;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

@TargetApi(5)
@SuppressLint("NewApi")
public class BluetoothDiscovery {

	public interface DiscoveryListener {

		void onDeviceFound(BluetoothDevice device);

		void onDiscoveryStarted();
	}

	public static BluetoothDiscovery instance;

	/**
	 * 获得唯一实例
	 */
	public static BluetoothDiscovery getInstance() {
		if (instance == null) {
			instance = new BluetoothDiscovery();
		}
		return instance;
	}

	private BluetoothAdapter adapter;
	private Context context;
	private DiscoveryListener listener;

	Set<BluetoothDevice> bondedDevices;

	public void init(BluetoothAdapter adapter, Context context) {
		// A non-null context means init already ran, so the old registration is removed to avoid
		// delivering each broadcast twice.
		if (this.context != null) {
			this.context.unregisterReceiver(receiver);
		}
		this.adapter = adapter;
		// The application context is stored so the receiver does not keep the calling activity
		// alive.
		this.context = context.getApplicationContext();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.context.registerReceiver(receiver, filter);
		IntentFilter filter1 = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.context.registerReceiver(receiver, filter1);
	}

	public void setListener(DiscoveryListener listener) {
		this.listener = listener;
	}

	@SuppressLint("NewApi")
	public BluetoothAdapter getBluetoothAdapter() {
		// Returns the platform default adapter, which is null on hardware without Bluetooth; the
		// adapter stored by init is not consulted.
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 取消扫描
	 */
	public void cancelDiscovery() {
		adapter.cancelDiscovery();
	}

	/**
	 * 开始扫描
	 */
	@SuppressLint("NewApi")
	public void startDiscovery() {
		// A scan already in progress is cancelled before a new one is started.
		if (adapter.isDiscovering()) {
			cancelDiscovery();

		}
		// The listener is notified before startDiscovery, so its progress UI exists before any
		// ACTION_FOUND broadcast can arrive.
		listener.onDiscoveryStarted();
		adapter.startDiscovery();

		bondedDevices = adapter.getBondedDevices();

		processBondedDevices(bondedDevices);
	}

	/**
	 * 广播接收
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Devices are passed on as received, so one device may be reported several times.
			// A screen clears the listener when it is destroyed; devices found later go unreported.
			if (BluetoothDevice.ACTION_FOUND.equals(action) && listener != null) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				listener.onDeviceFound(device);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
			}
		}
	};

	private void processBondedDevices(Set<BluetoothDevice> bondedDevices) {
		if (bondedDevices.size() > 0) {
			for (BluetoothDevice device : bondedDevices) {
			}
		}

	}

}
