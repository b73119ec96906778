package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a card reader at the far end of a Bluetooth RFCOMM socket: it reads what the app writes and
 * answers as the reader's protocol needs. Each reader family's stand-in registers under the reader's
 * Bluetooth address; the Robolectric glue of the tests and the start command hands each socket the app
 * opens to the peer registered for that address.
 */
public interface BluetoothPeer {
	/** Serves one connection until fromApp ends. */
	void serve(InputStream fromApp, OutputStream toApp) throws IOException;

	/** The peers by Bluetooth address. */
	Map<String, BluetoothPeer> BY_ADDRESS = new ConcurrentHashMap<>();
}
