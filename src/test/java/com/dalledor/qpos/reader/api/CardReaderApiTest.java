/*
 * Connects CardReaderApi to a QposReader registered under a fixed address, with sockets handled by
 * ReaderSocketShadow, then signs in, swipes, and checks what reaches its QPosCallback. A Recorder
 * keeps the latest callback values in volatile fields. waitFor polls those fields while running
 * the main looper. Every test reads a chip card.
 */
package com.dalledor.qpos.reader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothPeer;
import standin.QposReader;
import standin.ReaderSocketShadow;
import standin.StandInCard;

/**
 * CardReaderApi over its BluetoothClient and an RFCOMM socket to the stand-in QPOS reader: the frames it builds
 * pass the reader's checksum and length checks, and the answers are parsed by status, length and field layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ReaderSocketShadow.class)
public class CardReaderApiTest {
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * The sign-in key as 32 hex characters (16 bytes); the chip test builds its expected PIN block
	 * from these same bytes.
	 */
	private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";

	private final Recorder recorder = new Recorder();
	private CardReaderApi api;

	@Before
	public void connect() {
		System.setProperty("standin.card.kind", "ic");
		BluetoothPeer.BY_ADDRESS.put(MAC, new QposReader());
		api = CardReaderApi.getInstance(RuntimeEnvironment.getApplication());
		api.setCallback(recorder);
		api.connectByAddress(MAC);
		// Tests start only after onConnectionState has reported state 2.
		waitFor(new Condition() {
			public boolean met() {
				return recorder.state == 2;
			}
		});
	}

	@After
	public void close() {
		api.close();
		BluetoothPeer.BY_ADDRESS.remove(MAC);
		System.clearProperty("standin.card.kind");
	}

	@Test
	public void chipCardAnswerIsSplitIntoItsFields() {
		api.signIn(KEY);
		waitFor(new Condition() {
			public boolean met() {
				return recorder.signedIn;
			}
		});
		api.swipeCard("1000", "250101120000", 2);
		waitFor(new Condition() {
			public boolean met() {
				return recorder.pan != null;
			}
		});

		assertEquals(StandInCard.pan(), recorder.pan);
		assertEquals(StandInCard.expiryDay(), recorder.expiry);
		// The expected PIN is the card's PIN block under the KEY bytes, in hex, so it depends on
		// the key given to signIn.
		assertEquals(StandInCard.hex(StandInCard.pinBlock(StandInCard.hexToBytes(KEY))), recorder.pin);
		assertEquals("01", recorder.panSeqNo);
		// 9F02 carries the swipe amount as twelve BCD digits: "1000" becomes 000000001000.
		assertTrue(recorder.field55, recorder.field55.contains("9F0206000000001000"));
		// 9F37 holds four bytes, eight hex characters, and they must be the first eight characters
		// of the random string.
		assertTrue(recorder.field55, recorder.field55.contains("9F3704" + recorder.random.substring(0, 8)));
	}

	@Test
	public void readerStatusArrivesAsError() {
		api.swipeCard("1000", "250101120000", 2);
		waitFor(new Condition() {
			public boolean met() {
				return recorder.error != 0;
			}
		});

		// Without signIn the reader refuses the swipe, and its status reaches onError unchanged.
		assertEquals(QposReader.NOT_SIGNED_IN, recorder.error);
	}

	private interface Condition {
		boolean met();
	}

	/**
	 * Polls every 10 ms for up to 5 s, idling the main looper each round so work posted to it
	 * runs; past the deadline the assertion fails the test.
	 */
	private static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.met()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static class Recorder implements QPosCallback {
		volatile int state;
		volatile int error;
		volatile boolean signedIn;
		volatile String pan, expiry, pin, field55, panSeqNo, random;

		public void onSignIn() {
			signedIn = true;
		}

		public void onDeviceInfo(String psamNo, String deviceId) {
		}

		public void onMagCardData(String secTrack, String trdTrack, String pan, String expDate, String seCode,
				String pin, String random) {
		}

		public void onIcCardData(String equiSecTrack, String pan, String expDate, String pin, String field55,
				String panSeqNo, String random) {
			this.expiry = expDate;
			this.pin = pin;
			this.field55 = field55;
			this.panSeqNo = panSeqNo;
			this.random = random;
			// pan is written last, and waitFor stops on a non-null pan, so with volatile writes
			// the fields set before it are visible by then.
			this.pan = pan;
		}

		public void onError(int errorCode) {
			error = errorCode;
		}

		public void onConnectionState(BluetoothDevice device, int state) {
			this.state = state;
		}

		public void onDeviceFound(BluetoothDevice device, short rssi) {
		}

		public void onDiscoveryStarted() {
		}

		public void onDiscoveryFinished() {
		}

		public void onBondStateChanged(BluetoothDevice device, int bond) {
		}

		public void onAdapterStateChanged(int state) {
		}
	}
}
