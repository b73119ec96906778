/*
 * Bluetooth RFCOMM byte channel to a terminal over the serial port profile. connect opens the
 * socket and starts a daemon receiver thread that appends every byte read to a growing buffer.
 * read, available and clearInput take from that buffer without blocking, while send writes
 * straight to the socket's stream. The instance lock guards the buffer and socket fields, so the
 * receiver, connect and disconnect do not interleave. End of stream, a read failure or a failed
 * send disconnects the channel.
 */
package com.mf.mpos.message.channel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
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
	// 接收线程读到、尚未取走的数据
	private byte[] received = new byte[1024];
	private int receivedLen = 0;

	@Override
	public void init(Context context) {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public synchronized boolean connect(String address) {
		// Connecting again to the current address is a no-op; any other address first tears down
		// the old link.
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
			// Blocks until the link is up or fails, while holding the instance lock, so reads and
			// disconnects wait meanwhile.
			socket.connect();
			input = socket.getInputStream();
			output = socket.getOutputStream();
			this.address = address;
			connected = true;
			// Started last, once input is set, because the receiver compares its stream with input
			// when it ends.
			startReceiver(input);
		} catch (IOException e) {
			Log.w(logTag, "connect " + address + " fail: " + e.getMessage());
			disconnect();
		} catch (SecurityException e) {
			Log.w(logTag, "connect " + address + " not permitted: " + e.getMessage());
			disconnect();
		}
		// After a caught failure, disconnect has cleared connected, so false is returned.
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

	/**
	 * 接收线程：连接期间一直读取 socket，数据放入缓冲区供 read 取走；对端关闭或读失败即断开
	 */
	private void startReceiver(final InputStream in) {
		synchronized (this) {
			receivedLen = 0;
		}
		Thread receiver = new Thread(logTag) {
			@Override
			public void run() {
				byte[] buf = new byte[512];
				try {
					int n;
					while ((n = in.read(buf)) > 0) {
						append(buf, n);
					}
				} catch (IOException e) {
					Log.w(logTag, "receive: " + e.getMessage());
				}
				synchronized (BluetoothComm.this) {
					// Only the receiver of the current connection disconnects; one left from an
					// earlier socket sees a different input and leaves the newer link alone.
					if (input == in) {
						disconnect();
					}
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	private synchronized void append(byte[] buf, int n) {
		if (receivedLen + n > received.length) {
			// Capacity doubles, or grows to exactly what is needed if that is larger: holding 900
			// of 1024 bytes plus 512 new grows it to 2048.
			received = Arrays.copyOf(received, Math.max(received.length * 2, receivedLen + n));
		}
		System.arraycopy(buf, 0, received, receivedLen, n);
		receivedLen += n;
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
	public synchronized int available() throws IOException {
		return receivedLen;
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int len) throws IOException {
		int n = Math.min(len, receivedLen);
		if (n <= 0) {
			return 0;
		}
		System.arraycopy(received, 0, buffer, offset, n);
		// The unread tail moves to the front: with 10 held and 4 read, the remaining 6 shift to
		// index 0.
		System.arraycopy(received, n, received, 0, receivedLen - n);
		receivedLen -= n;
		return n;
	}

	@Override
	public int send(byte[] buffer, int offset, int len) throws IOException {
		// Read once into a local so the null check and the write use the same stream even if
		// disconnect runs meanwhile; with no stream nothing is sent and 0 is returned.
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
	public synchronized void clearInput() throws IOException {
		receivedLen = 0;
	}
}
