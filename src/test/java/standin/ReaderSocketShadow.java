package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Robolectric glue: each RFCOMM socket the app opens to a device is served by the stand-in reader registered
 * for the device's address in {@link BluetoothPeer#BY_ADDRESS}. Use with {@code @Config(shadows = ReaderSocketShadow.class)}.
 */
@Implements(BluetoothDevice.class)
public class ReaderSocketShadow extends ShadowBluetoothDevice {
	// the device the socket is for (the shadow socket of SDK 35 leaves its remote device null)
	@RealObject
	private BluetoothDevice device;

	@Override
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return attach(uuid);
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return attach(uuid);
	}

	/** A fresh socket for each connection to a stand-in reader (the plain shadow hands out one shared socket). */
	private BluetoothSocket attach(UUID uuid) throws IOException {
		final BluetoothPeer peer = BluetoothPeer.BY_ADDRESS.get(device == null ? "" : device.getAddress());
		if (peer == null) {
			return super.createRfcommSocketToServiceRecord(uuid);
		}
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		final ShadowBluetoothSocket s = Shadow.extract(socket);
		// A socket hands each write on at once; Robolectric's pipe wakes its reader only on flush, so the app
		// writes through a pipe that flushes every write.
		final PipedInputStream fromApp = new PipedInputStream();
		s.setOutputStream(new PipedOutputStream(fromApp) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				flush();
			}

			@Override
			public void write(int b) throws IOException {
				super.write(b);
				flush();
			}
		});
		Thread t = new Thread(() -> {
			try {
				peer.serve(fromApp, s.getInputStreamFeeder());
			} catch (IOException e) {
				// the app closed the socket
			}
		}, "stand-in reader " + device.getAddress());
		t.setDaemon(true);
		t.start();
		return socket;
	}
}
