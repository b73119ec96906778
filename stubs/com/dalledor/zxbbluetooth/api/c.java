package com.dalledor.zxbbluetooth.api;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dalledor.zxbbluetooth.sdk.BluetoothCallback;
import com.dalledor.zxbbluetooth.sdk.BluetoothClient;
import com.dalledor.zxbbluetooth.sdk.DataListener;
import com.dalledor.zxbbluetooth.sdk.util.PacketFramer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ZXB Bluetooth reader's API (its command layer is missing from the SDK): the members the
 * screens call, over the SDK's own BluetoothClient. Commands go out in PacketFramer's frames: open the reader
 * (21: timeout in seconds, 0 for the reader's own; card kinds, 1 stripe, 2 chip, 3 either), read the stripe (22),
 * start the chip transaction (23: amount, time yyyyMMddHHmmss, timeout). The reader's answer is a status byte and
 * length-prefixed ASCII fields, handed to the {@link b_2} callback on the main thread; a frame that fails its
 * check is error -6, a status other than 0 is that status. Once closed ({@link #a()}) it hands nothing on.
 */
public class c extends BluetoothClient {
	private static final int OPEN = 0x21, READ_STRIPE = 0x22, READ_CHIP = 0x23;

	private static c instance;
	private b_2 callback;

	private final DataListener dataListener = new DataListener() {
		@Override
		public void onData(byte[] frame) {
			if (callback == null) {
				// closed: what the link still brings goes to no one
				return;
			} else if (!PacketFramer.isIntact(frame)) {
				callback.c(-6);
				return;
			}
			int status = frame[5] & 0xFF;
			if (status != 0) {
				callback.c(status);
				return;
			}
			List<String> f = fields(frame, 6, frame.length - 2);
			switch (frame[4]) {
				case OPEN:
					callback.b(f.get(0));
					break;
				case READ_STRIPE:
					callback.a(f.get(0), f.get(1), f.get(2), f.get(3), f.get(4), f.get(5));
					break;
				case READ_CHIP:
					callback.a(f.get(0), f.get(1), f.get(2), f.get(3), f.get(4), f.get(5), f.get(6), f.get(7));
					break;
			}
		}
	};

	private final BluetoothCallback bluetoothCallback = new BluetoothCallback() {
		public void onError(int code) {
			if (callback != null) {
				callback.c(code);
			}
		}

		public void onConnectionState(BluetoothDevice device, int state) {
			if (callback != null) {
				callback.b(device, state);
			}
		}

		public void onDeviceFound(BluetoothDevice device, short rssi) {
			if (callback != null) {
				callback.a(device, rssi);
			}
		}

		public void onBondState(BluetoothDevice device, int state) {
			if (callback != null) {
				callback.a(device, state);
			}
		}

		// the screens give the adapter and discovery events no meaning
		public void onAdapterState(int state) {
		}

		public void onDiscoveryStarted() {
		}

		public void onDiscoveryFinished() {
		}
	};

	private c(Context context) {
		super(context);
		setCallback(bluetoothCallback);
		setDataListener(dataListener);
	}

	public static c a(Context context) {
		if (instance == null) {
			instance = new c(context);
		}
		return instance;
	}

	public void a(boolean logEnabled) {
		setLogEnabled(logEnabled);
	}

	public void a(b_2 callback) {
		this.callback = callback;
	}

	public void a(String mac) {
		connectAddress(mac);
	}

	/** Opens the reader for a card: timeout in seconds (0: the reader's own), card kinds 1 stripe, 2 chip, 3 either. */
	public void a(int timeoutSeconds, int cardKinds) {
		write(PacketFramer.pack(OPEN, new byte[] {(byte) timeoutSeconds, (byte) cardKinds}));
	}

	/** Reads the stripe of the card the reader was opened for. */
	public void c() {
		write(PacketFramer.pack(READ_STRIPE, new byte[0]));
	}

	/** Runs the chip transaction for the amount, at time (yyyyMMddHHmmss), within timeoutSeconds. */
	public void a(String amount, String time, int timeoutSeconds) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		field(data, amount);
		field(data, time);
		data.write(timeoutSeconds);
		write(PacketFramer.pack(READ_CHIP, data.toByteArray()));
	}

	public void h() {
		disconnect();
	}

	public int i() {
		return getState();
	}

	public void a() {
		close();
		instance = null;
		callback = null;
	}

	private static void field(ByteArrayOutputStream out, String value) {
		byte[] b = value.getBytes(StandardCharsets.US_ASCII);
		out.write(b.length);
		out.write(b, 0, b.length);
	}

	private static List<String> fields(byte[] frame, int from, int to) {
		List<String> list = new ArrayList<String>();
		for (int at = from; at < to; ) {
			int n = frame[at] & 0xFF;
			list.add(new String(frame, at + 1, n, StandardCharsets.US_ASCII));
			at += 1 + n;
		}
		return list;
	}
}
