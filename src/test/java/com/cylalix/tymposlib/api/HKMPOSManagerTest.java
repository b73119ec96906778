/*
 * Reads cards through HKMPOSManager under Robolectric, with one bonded Bluetooth device at the
 * reader's address. Each test picks a card kind or a reader action through system properties and
 * reads with the read helper. It then checks the status returned, the map getCardInfo gives, or
 * the statuses a listener receives.
 */
package com.cylalix.tymposlib.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.lk.td.pay.swing.tianyu.TianYuStatusListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInCard;

/**
 * The TY manager reading a card from the stand-in reader: the card map it builds from the reader's
 * TLV answer, per card kind, and a status word the reader ends a read with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HKMPOSManagerTest {
	private HKMPOSManager manager;

	@Before
	public void connect() {
		// The shadow adapter is switched on with the reader's address as its only bonded device,
		// and SetBlueToothAddress must accept that address.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
		manager = HKMPOSManager.getHkmposManager(RuntimeEnvironment.getApplication());
		assertTrue(manager.SetBlueToothAddress("00:11:22:33:44:55"));
	}

	@After
	public void close() {
		manager.Close();
		// System properties are JVM-wide, so clearing both keeps one test's card kind or reader
		// action out of the next.
		System.clearProperty("standin.card.kind");
		System.clearProperty("standin.reader.action");
	}

	private int read(String amount) {
		return manager.doTrade(amount, 1, "420", "5960100007150911154303420", 60);
	}

	@Test
	public void chipCardGivesItsNumberSequenceAndField55ForTheAmount() {
		System.setProperty("standin.card.kind", "ic");
		assertEquals(0, read("12345"));
		Map info = manager.getCardInfo();
		assertEquals(StandInCard.pan(), info.get("cardNum"));
		assertEquals("001", info.get("cardSeqNum"));
		assertEquals(StandInCard.expiry(), info.get("expiryDate"));
		assertEquals(StandInCard.track2Hex(), info.get("encTrack2"));
		// A chip read leaves the service code out; only the stripe read fills it.
		assertNull(info.get("serviceCode"));
		String icData = (String) info.get("icData");
		// Tag 9F02 holds the amount as six bytes of BCD digits, so "12345" appears padded to
		// twelve digits: 000000012345.
		assertTrue(icData, icData.contains("9F0206000000012345"));
		// 9F37 with length 04 carries four bytes, which must equal the randomNum entry of the same
		// map.
		assertTrue(icData, icData.contains("9F3704" + info.get("randomNum")));
	}

	@Test
	public void stripeCardGivesTracksAndServiceCodeAndNoField55() {
		System.setProperty("standin.card.kind", "mag");
		assertEquals(0, read("100"));
		Map info = manager.getCardInfo();
		assertEquals(StandInCard.pan(), info.get("cardNum"));
		assertEquals("101", info.get("serviceCode"));
		assertEquals(StandInCard.track2Hex(), info.get("encTrack2"));
		// Track 3 is compared after its '=' separators become 'D', and only as a prefix, so
		// trailing characters in the map's value do not fail it.
		assertTrue(((String) info.get("encTrack3")).startsWith(StandInCard.track3().replace('=', 'D')));
		assertEquals("FFFFFFFFFFFFFFFFFFFFFFFF", info.get("icData"));
		assertEquals(8, ((String) info.get("randomNum")).length());
	}

	@Test
	public void cancelOnTheReaderEndsTheReadWithoutCard() {
		System.setProperty("standin.reader.action", "cancel");
		// A cancel on the reader ends doTrade with -45 and leaves no card map.
		assertEquals(-45, read("100"));
		assertNull(manager.getCardInfo());
	}

	/** A headset dropping its link is not the reader's disconnect (status 100); the reader's own drop is. */
	@Test
	public void anotherDeviceDroppingItsLinkIsNotTheReadersDisconnect() {
		final List<Integer> statuses = new ArrayList<Integer>();
		manager.setListener(RuntimeEnvironment.getApplication(), new TianYuStatusListener() {
			@Override
			public void onStatus(int status) {
				statuses.add(status);
			}
		});
		// A disconnect broadcast for an address other than the reader's must not yield status 100.
		dropLink("00:11:22:33:44:66");
		assertFalse(statuses.toString(), statuses.contains(100));
		assertEquals(0, read("100"));
		dropLink("00:11:22:33:44:55");
		// Exactly one status is recorded overall: 100 from the reader's own drop, and nothing from
		// the successful read.
		assertEquals(Collections.singletonList(100), statuses);
	}

	private void dropLink(String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// The broadcast names the dropped device in EXTRA_DEVICE; idling the main looper delivers
		// it to receivers before statuses are checked.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
