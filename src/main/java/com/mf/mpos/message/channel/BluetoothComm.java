package com.mf.mpos.message.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙串口（RFCOMM）通道
 */
public class BluetoothComm implements CommChannel {

	private static final String logTag = "BluetoothComm";

	// 串口服务（SPP）
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter adapter;
	private BluetoothSocket socket;
	private InputStream input;
	private OutputStream output;
	private String address;
	private volatile boolean connected = false;

	@Override
	public void init(Context context) {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public synchronized boolean connect(String address) {
		if (connected && address != null && address.equals(this.address)) {
			return true;
		}
		disconnect();
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(logTag, "connect: no adapter or bad address " + address);
			return false;
		}
		try {
			adapter.cancelDiscovery();
			BluetoothDevice device = adapter.getRemoteDevice(address);
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			input = socket.getInputStream();
			output = socket.getOutputStream();
			this.address = address;
			connected = true;
		} catch (IOException e) {
			Log.w(logTag, "connect " + address + " fail: " + e.getMessage());
			disconnect();
		} catch (SecurityException e) {
			Log.w(logTag, "connect " + address + " not permitted: " + e.getMessage());
			disconnect();
		}
		return connected;
	}

	@Override
	public synchronized void disconnect() {
		connected = false;
		address = null;
		// 先关闭流，再关闭 socket
		closeQuietly(input);
		closeQuietly(output);
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.w(logTag, "close: " + e.getMessage());
			}
		}
		input = null;
		output = null;
		socket = null;
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				Log.w(logTag, "close: " + e.getMessage());
			}
		}
	}

	@Override
	public void destroy() {
		disconnect();
		adapter = null;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public int available() throws IOException {
		InputStream in = input;
		return in == null ? 0 : in.available();
	}

	@Override
	public int read(byte[] buffer, int offset, int len) throws IOException {
		InputStream in = input;
		if (in == null) {
			return 0;
		}
		int n = Math.min(len, in.available());
		if (n <= 0) {
			return 0;
		}
		int r = in.read(buffer, offset, n);
		if (r < 0) {
			// 对端已关闭
			disconnect();
			return 0;
		}
		return r;
	}

	@Override
	public int send(byte[] buffer, int offset, int len) throws IOException {
		OutputStream out = output;
		if (out == null) {
			return 0;
		}
		try {
			out.write(buffer, offset, len);
			out.flush();
		} catch (IOException e) {
			// 写失败即链路已断
			disconnect();
			throw e;
		}
		return len;
	}

	@Override
	public void clearInput() throws IOException {
		InputStream in = input;
		if (in == null) {
			return;
		}
		int n;
		while ((n = in.available()) > 0) {
			in.skip(n);
		}
	}
}
