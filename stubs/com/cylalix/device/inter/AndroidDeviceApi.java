package com.cylalix.device.inter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;

import java.util.Arrays;

import standin.TyReader;

/**
 * Stand-in for the card reader's driver (its Bluetooth transport and framing are not in the tree):
 * connecting to a paired device links this driver to the stand-in reader at that address, standin.TyReader,
 * and transCommand hands each APDU to that reader and returns its answer, status word last. The audio
 * jack (connect(null)) has no stand-in reader and never connects.
 */
public class AndroidDeviceApi<R, C, P> {
	private TyReader reader;

	/**
	 * params[0] is "BlueToothDevice" or "AudioDevice". Takes the adapter connections go through.
	 */
	public boolean init(Context context, Object[] params) {
		BlueToothConfig.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return params != null && params.length > 0
				&& ("BlueToothDevice".equals(params[0]) || "AudioDevice".equals(params[0]));
	}

	/**
	 * The stand-in reader is in reach at the address of a paired device while Bluetooth is on.
	 */
	public boolean connect(BluetoothDevice device) {
		BluetoothAdapter adapter = BlueToothConfig.mBluetoothAdapter;
		if (device == null || adapter == null || !adapter.isEnabled()) {
			return false;
		}
		for (BluetoothDevice paired : adapter.getBondedDevices()) {
			if (paired.getAddress().equalsIgnoreCase(device.getAddress())) {
				reader = TyReader.at(device.getAddress());
				BlueToothConfig.BT_CONN_STATE = true;
				BlueToothUtil.ACL_BT_CONN_STATE = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the answer's length, or -1 without a connection.
	 */
	public int transCommand(byte[] request, int length, byte[] response, long timeout) {
		TyReader r = reader;
		if (r == null) {
			return -1;
		}
		byte[] answer = r.transmit(Arrays.copyOf(request, length));
		int n = Math.min(answer.length, response.length);
		System.arraycopy(answer, 0, response, 0, n);
		return n;
	}

	/**
	 * The stand-in reader answers at once, so there is never a command to cancel.
	 */
	public boolean cancel() {
		return false;
	}

	public void disConnect() {
		reader = null;
		BlueToothConfig.BT_CONN_STATE = false;
		BlueToothUtil.ACL_BT_CONN_STATE = false;
	}
}
