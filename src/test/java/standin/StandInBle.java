package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/** Test glue for the stand-in BLE readers ({@link StandInBleReader}), which answer on their own threads. */
public final class StandInBle {
	private StandInBle() {
	}

	/** Bluetooth on, and the reader at mac paired with the phone: the stand-in reader is then in reach there. */
	public static void pairReader(String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(mac)));
	}

	/** Runs the main looper until events holds event, for at most 10 s. */
	public static void awaitEvent(List<String> events, String event) {
		long end = System.currentTimeMillis() + 10000;
		while (!events.contains(event) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue("expected " + event + ", got " + events, events.contains(event));
	}
}
