package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pax.commonlib.log.AppDebug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth classic (RFCOMM, serial port profile) channel to the device with the given address. A
 * device not yet bonded is bonded first, waiting at most connectTimeout for the user to confirm the
 * pairing. While connected, a read thread moves every byte that arrives into a buffer, from which
 * recv takes them within transTimeout.
 */
public class CommBluetooth implements IComm {
	private static final String TAG = "CommBluetooth";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Context context;
	private String address;
	private int connectTimeout = 20000;
	private int transTimeout = 20000;

	private BluetoothSocket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private volatile boolean connected;
	private volatile boolean cancelled;

	/** Bytes received and not yet taken by recv, guarded by rxLock. */
	private final Object rxLock = new Object();
	private byte[] rxBuffer = new byte[1024];
	private int rxCount = 0;

	public CommBluetooth(Context context, String address) {
		this.context = context;
		this.address = address;
	}

	@Override
	public void connect() throws CommException {
		if (connected) {
			return;
		}
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null || !adapter.isEnabled()) {
				AppDebug.e(TAG, "bluetooth not enabled!");
				throw new IOException("Bluetooth not enabled");
			}
			BluetoothDevice device = adapter.getRemoteDevice(address);
			adapter.cancelDiscovery();
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				bond(device);
			}
			closeQuietly();
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			synchronized (rxLock) {
				rxCount = 0;
			}
			connected = true;
			new ReadThread(inputStream).start();
			AppDebug.i(TAG, "bluetooth connected to " + address);
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly();
			throw new CommException(-131073);
		}
	}

	/**
	 * Asks for the bond and waits for its result, which comes once the user has answered the
	 * pairing dialog. A bond still missing after that is cancelled; the connect then tells whether
	 * the device takes the link without one.
	 */
	private void bond(final BluetoothDevice device) throws Exception {
		final BondResultWaiter waiter = new BondResultWaiter();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				if (d != null && address.equals(d.getAddress()) && state != BluetoothDevice.BOND_BONDING) {
					waiter.setResultKnown();
				}
			}
		};
		context.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		try {
			waiter.setResultUnKnown();
			AppDebug.d(TAG, "bonding " + address);
			if (BluetoothBondHelper.createBond(device.getClass(), device)) {
				waiter.waitForResult(connectTimeout, device);
			}
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				AppDebug.w(TAG, "not bonded with " + address);
				BluetoothBondHelper.cancelBondProcess(device.getClass(), device);
			}
		} finally {
			context.unregisterReceiver(receiver);
		}
	}

	@Override
	public void disconnect() throws CommException {
		AppDebug.i(TAG, "closing...");
		connected = false;
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131076);
		} finally {
			socket = null;
			inputStream = null;
			outputStream = null;
			synchronized (rxLock) {
				rxCount = 0;
				rxLock.notifyAll();
			}
		}
	}

	private void closeQuietly() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
		inputStream = null;
		outputStream = null;
	}

	@Override
	public ConnectStatus getConnectStatus() {
		return connected ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
	}

	@Override
	public void send(byte[] sendBuf) throws CommException {
		try {
			outputStream.write(sendBuf);
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(-131074);
		}
	}

	/**
	 * Waits for recvLen bytes. Fails with the receive code when transTimeout passes first (0 waits
	 * without end) or the link is gone, and with the cancel code after cancelRecv.
	 */
	@Override
	public byte[] recv(int recvLen) throws CommException {
		if (recvLen == 0) {
			return new byte[0];
		}
		long deadline = System.currentTimeMillis() + transTimeout;
		cancelled = false;
		synchronized (rxLock) {
			while (rxCount < recvLen) {
				if (cancelled) {
					AppDebug.w(TAG, "recv cancelled! currently recved " + rxCount);
					throw new CommException(-131079);
				}
				if (!connected) {
					AppDebug.w(TAG, "recv on a closed link");
					throw new CommException(-131075);
				}
				long left = deadline - System.currentTimeMillis();
				if (transTimeout > 0 && left <= 0) {
					AppDebug.w(TAG, "bluetooth recv timed out! currently recved " + rxCount);
					throw new CommException(-131075);
				}
				try {
					// wakes at least every 100 ms to see a cancel
					rxLock.wait(transTimeout > 0 ? Math.min(left, 100) : 100);
				} catch (InterruptedException e) {
					throw new CommException(-131075);
				}
			}
			byte[] res = new byte[recvLen];
			System.arraycopy(rxBuffer, 0, res, 0, recvLen);
			System.arraycopy(rxBuffer, recvLen, rxBuffer, 0, rxCount - recvLen);
			rxCount -= recvLen;
			return res;
		}
	}

	@Override
	public void reset() {
		synchronized (rxLock) {
			rxCount = 0;
		}
	}

	@Override
	public void cancelRecv() {
		cancelled = true;
	}

	@Override
	public int getConnectTimeout() {
		return connectTimeout;
	}

	@Override
	public void setConnectTimeout(int timeout) {
		connectTimeout = timeout;
	}

	@Override
	public int getTransTimeout() {
		return transTimeout;
	}

	@Override
	public void setTransTimeout(int timeout) {
		transTimeout = timeout;
	}

	/**
	 * Reads the socket of one connection until it closes. Bluetooth streams have no read timeout,
	 * so recv waits on the buffer instead of on the stream.
	 */
	private class ReadThread extends Thread {
		private final InputStream in;

		ReadThread(InputStream in) {
			super("CommBluetooth read " + address);
			this.in = in;
		}

		@Override
		public void run() {
			byte[] buf = new byte[1024];
			try {
				while (true) {
					int n = in.read(buf);
					if (n < 0) {
						break;
					}
					synchronized (rxLock) {
						if (rxCount + n > rxBuffer.length) {
							byte[] bigger = new byte[Math.max(rxBuffer.length * 2, rxCount + n)];
							System.arraycopy(rxBuffer, 0, bigger, 0, rxCount);
							rxBuffer = bigger;
						}
						System.arraycopy(buf, 0, rxBuffer, rxCount, n);
						rxCount += n;
						rxLock.notifyAll();
					}
				}
			} catch (IOException e) {
				AppDebug.d(TAG, "read ended: " + e.getMessage());
			}
			if (in == inputStream) {
				// the link dropped while this connection was current
				connected = false;
				synchronized (rxLock) {
					rxLock.notifyAll();
				}
			}
		}
	}
}
