/*
 * Exercises SwingCardDevice as obtained from NewlandDeviceConnector, below the screens: connecting
 * by driver name and address, loading working keys and opening the card reader. pair bonds only
 * MAC on an enabled adapter and sets the card kind to ic. close shuts any device a test left open
 * and clears that property. Tests connect, open, optionally load keys and read, then check the
 * captured SwipeResult, the device state after close, or the manager state after a failed connect.
 */
package com.lk.td.pay.swing.newland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.newland.conn.bluetooth.DeviceAddress;
import com.newland.me.DeviceManager;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.module.common.base.DeviceError;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipeResult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInCard;

/**
 * The Newland reader as the swipe screens drive it: the device manager loading the driver by name and
 * connecting, keys loaded, a card read; a closed device that needs a new connection, and a failed connection
 * that leaves the manager ready for the next attempt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NewlandSwingCardDeviceTest {
	private static final String DRIVER = "com.newland.me.ME3xDriver";
	private static final String MAC = "00:11:22:33:44:66";
	/**
	 * Two 16-byte working keys given as 32 hex digits; loadKeys sends them enciphered, and the
	 * reads are checked against them in clear.
	 */
	private static final byte[] TRACK_KEY = StandInCard.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] PIN_KEY = StandInCard.hexToBytes("00112233445566778899AABBCCDDEEFF");

	private SwingCardDevice device;
	/**
	 * Set only by onAmountEntered; the assertions right after readCard rely on it having been
	 * filled by then.
	 */
	private SwipeResult read;

	@Before
	public void pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice reader = adapter.getRemoteDevice(MAC);
		shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
		System.setProperty("standin.card.kind", "ic");
	}

	@After
	public void close() {
		// Stays null when every connect in a test threw, as in the failed-connection test before
		// its second attempt.
		if (device != null) {
			device.close();
		}
		System.clearProperty("standin.card.kind");
	}

	private SwingCardDevice connect(String mac) {
		return new NewlandDeviceConnector(null).connect(DRIVER, new DeviceAddress(mac));
	}

	private void loadKeys() {
		// Each working key travels enciphered under the reader's master key with its check value,
		// data key first and then the PIN key.
		byte[] tmk = StandInCard.hexToBytes(StandInCard.readerMasterKey());
		device.loadWorkingKey(WorkingKeyType.DATAENCRYPT, StandInCard.encipher(tmk, TRACK_KEY), checkValue(TRACK_KEY));
		device.loadWorkingKey(WorkingKeyType.PININPUT, StandInCard.encipher(tmk, PIN_KEY), checkValue(PIN_KEY));
	}

	private static byte[] checkValue(byte[] key) {
		// The check value is the key enciphering an 8-byte block of zeros, cut to its first 4
		// bytes.
		return Arrays.copyOf(StandInCard.encipher(key, new byte[8]), 4);
	}

	private void readCard() {
		// Opens swipe, chip and contactless reading for an amount of 12.50, with a 5-second
		// timeout and CardRule.ALLOW_LOWER.
		device.openCardReader(null, new OpenCardType[]{OpenCardType.SWIPER, OpenCardType.ICCARD, OpenCardType.NCCARD},
				"Amount：", new BigDecimal("12.50"), 5L, TimeUnit.SECONDS, CardRule.ALLOW_LOWER,
				new NewlandPaymentListener() {
					@Override
					public void onCardRead(DeviceError result) {
					}

					@Override
					public void onAmountEntered(SwipeResult swipeResult, BigDecimal amount) {
						read = swipeResult;
					}

					@Override
					public void onCancel() {
					}
				});
	}

	@Test
	public void connectedReaderReadsTheCardWithItsPinUnderTheLoadedKey() {
		device = connect(MAC);
		device.open();
		assertEquals(DeviceManager.DeviceConnState.CONNECTED, device.getConnState());
		loadKeys();
		readCard();
		assertEquals(StandInCard.pan(), read.getTrackData().getCardNumber());
		// The card number comes from the track data, the service code is null, the PIN block must
		// match the PIN key, and track 2 must be enciphered under the data key.
		assertNull(read.getServiceCode());
		assertArrayEquals(StandInCard.pinBlock(PIN_KEY), read.getPinBlock());
		assertArrayEquals(StandInCard.encipher(TRACK_KEY, StandInCard.hexToBytes(StandInCard.track2Hex())),
				read.getTrack2());
	}

	@Test
	public void closedDeviceMustConnectAgainBeforeItReads() {
		device = connect(MAC);
		device.open();
		loadKeys();
		device.close();
		try {
			// Any read after close must throw DeviceRTException; a fresh connect and open make
			// reads work again.
			readCard();
			fail("read after close");
		} catch (DeviceRTException expected) {
		}
		device = connect(MAC);
		device.open();
		// The keys are not loaded again here, so only the card number is checked.
		readCard();
		assertEquals(StandInCard.pan(), read.getTrackData().getCardNumber());
	}

	@Test
	public void failedConnectionLeavesTheManagerReadyForTheNextAttempt() {
		try {
			// This address was never bonded in pair, so connect must throw.
			device = connect("00:11:22:33:44:99");
			fail("connected to an unpaired reader");
		} catch (DeviceRTException expected) {
		}
		// The failed attempt must not leave the shared manager CONNECTED, and the next connect to
		// the bonded address must open and report the reader's serial.
		assertNotEquals(DeviceManager.DeviceConnState.CONNECTED, DeviceHolder.deviceManager.getDeviceConnState());
		device = connect(MAC);
		device.open();
		assertEquals(StandInCard.readerSerial(), device.getDeviceInfo().a());
	}
}
