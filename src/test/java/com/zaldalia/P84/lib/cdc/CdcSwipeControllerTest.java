/*
 * Tests the DL02 SwipeController from SwipeControllerProxy against the reader that StandInBle
 * pairs at MAC. Before each test the controller connects and waits for onConnected. Afterwards it
 * is released and standin.card.kind is cleared. That property selects the card the reader
 * presents: unset for a chip card, mag for a stripe card, none for no card. The Recorder turns
 * each SwipeListener callback into a named event in a CopyOnWriteArrayList, written from callbacks
 * while the test thread polls it, and keeps the last card map.
 */
package com.zaldalia.P84.lib.cdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInBle;
import standin.StandInCard;

/** The DL02 swipe controller reading the stand-in card through the stand-in BLE driver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CdcSwipeControllerTest {
	private static final String MAC = "20:17:0B:00:00:02";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private Map<String, String> cardInfo;
	private SwipeController controller;

	@Before
	public void setUp() {
		StandInBle.pairReader(MAC);
		controller = SwipeControllerProxy.getInstance(RuntimeEnvironment.getApplication());
		controller.setListener(new Recorder());
		controller.connectDevice(MAC, 20L);
		await("onConnected");
	}

	@After
	public void tearDown() {
		controller.release();
		System.clearProperty("standin.card.kind");
	}

	@Test
	public void chipCardGivesTheCardWithItsExpiryCutToYearAndMonth() {
		controller.setSwiperParameter(1, 2);
		controller.startSwiper("12.34", 30L);
		await("onCardInfo");

		assertEquals("2", cardInfo.get("ICCARDFLAG"));
		assertEquals("0", cardInfo.get("CRADTYPE"));
		assertEquals(StandInCard.pan(), cardInfo.get("CARDNUMBER"));
		// EXPIRED must equal StandInCard.expiry(), the year-and-month form the test name refers
		// to.
		assertEquals(StandInCard.expiry(), cardInfo.get("EXPIRED"));
		assertEquals("01", cardInfo.get("NEEDPIN"));
		assertTrue(cardInfo.get("ICDATA").contains("9F0206000000001234"));
		// Only the length of RANDOM is fixed, so it is checked to be 16 characters rather than
		// compared to a value.
		assertEquals(16, cardInfo.get("RANDOM").length());
	}

	@Test
	public void magneticCardGivesTheTrackLengthsTheReaderReports() {
		System.setProperty("standin.card.kind", "mag");
		controller.startSwiper("12.34", 30L);
		await("onCardInfo");

		assertEquals("1", cardInfo.get("ICCARDFLAG"));
		assertEquals(StandInCard.pan(), cardInfo.get("CARDNUMBER"));
		// Each track length comes back as two uppercase hex digits of the track's character count;
		// a 37-character track, for instance, gives 25.
		assertEquals(String.format("%02X", StandInCard.track2().length()), cardInfo.get("TRACK2LENGTH"));
		assertEquals(String.format("%02X", StandInCard.track3().length()), cardInfo.get("TRACK3LENGTH"));
		assertEquals(StandInCard.track2Hex(), cardInfo.get("TRACK2"));
		// A stripe card has no TAG59 content, yet the map must still hold the key, with an empty
		// string.
		assertEquals("", cardInfo.get("TAG59"));
	}

	@Test
	public void noCardWithinTheTimeoutGivesResponseCode0002() {
		System.setProperty("standin.card.kind", "none");
		// With no card and a 1-second timeout the read must end in onResetFailed, the outcome this
		// test takes as response code 0002. Neither card event may be recorded.
		controller.startSwiper("12.34", 1L);
		await("onResetFailed");

		assertFalse(events.contains("onCardInfo"));
		assertFalse(events.contains("onCardDetected"));
	}

	private void await(String event) {
		StandInBle.awaitEvent(events, event);
	}

	private class Recorder implements SwipeListener {
		public void onConnected() { events.add("onConnected"); }
		public void onDisconnected() { events.add("onDisconnected"); }
		public void onDeviceNotConnected() { events.add("onDeviceNotConnected"); }
		public void onConnectionInterrupted() { events.add("onConnectionInterrupted"); }
		public void onDevicesFound(List<DcBleDevice> devices) { events.add("onDevicesFound"); }
		public void onScanFinished() { events.add("onScanFinished"); }
		public void onWaitingForCard() { events.add("onWaitingForCard"); }
		public void onCardDetected() { events.add("onCardDetected"); }
		public void onCardInfo(Map<String, String> map) { cardInfo = map; events.add("onCardInfo"); }
		public void onExtraInfo(Map<String, String> map) { events.add("onExtraInfo"); }
		public void onResetFailed() { events.add("onResetFailed"); }
		public void onInputPin() { events.add("onInputPin"); }
		public void onPbocLog() { events.add("onPbocLog"); }
		public void onPinBlock(String pinBlock) { events.add("onPinBlock"); }
		public void onError(int code) { events.add("onError:" + code); }
	}
}
