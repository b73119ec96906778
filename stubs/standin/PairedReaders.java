package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * For the reader stand-ins reached through a driver in process: a reader is in reach at the address of a
 * paired device while Bluetooth is on.
 */
public final class PairedReaders {
	private PairedReaders() {
	}

	public static boolean inReach(String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled() || mac == null) {
			return false;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (mac.equalsIgnoreCase(device.getAddress())) {
				return true;
			}
		}
		return false;
	}
}
