/*
 * Tests SwiperController, built directly with a Recorder callback, against the BLE reader that
 * StandInBle pairs at MAC. Each test starts from a connected controller. Afterwards the controller
 * is released and standin.card.kind is cleared; that property picks the card the reader presents:
 * unset for chip, mag for stripe, none for no card within the timeout. The Recorder names each
 * SwiperCallback into a CopyOnWriteArrayList that the test thread polls through
 * StandInBle.awaitEvent, and keeps the last track-data map for the assertions.
 */
package com.zenrebex.anf01.lib.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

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

/** SwiperController reading the stand-in card through the stand-in BLE driver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwiperControllerTest {
	private static final String MAC = "20:17:0A:00:00:01";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private Map<String, String> trackData;
	private SwiperController controller;

	@Before
	public void setUp() {
		StandInBle.pairReader(MAC);
		controller = new SwiperController(RuntimeEnvironment.getApplication(), new Recorder());
		controller.connectDevice(MAC, 20L);
		await("onConnected");
	}

	@After
	public void tearDown() {
		controller.release();
		System.clearProperty("standin.card.kind");
	}

	@Test
	public void chipCardGivesItsNumberWithoutPaddingAndTheOnlinePinFlag() {
		controller.setSwiperParameter(1, 2);
		controller.startPos("12.34", 30L);
		await("onTrackDataReady");

		assertTrue(events.contains("onCardTypeDetected:IC_CARD"));
		assertEquals(StandInCard.pan(), trackData.get("CARDNUMBER"));
		// For a chip card ICCARDFLAG is the two-digit 01, while the stripe test expects the key to
		// be absent.
		assertEquals("01", trackData.get("ICCARDFLAG"));
		assertEquals("01", trackData.get("NEEDPIN"));
		assertEquals(StandInCard.track2Hex(), trackData.get("TRACK2"));
		assertEquals(StandInCard.seq(), trackData.get("CRDSQN"));
		// The amount "12.34" is expected in the IC data as 1234, padded with zeros to twelve
		// digits after the 9F0206 prefix.
		assertTrue(trackData.get("ICDATA").contains("9F0206000000001234"));
	}

	@Test
	public void magneticCardGivesItsTracksAndAlwaysAsksForAPin() {
		System.setProperty("standin.card.kind", "mag");
		controller.startPos("12.34", 30L);
		await("onTrackDataReady");

		assertTrue(events.contains("onCardTypeDetected:MAGNETIC_CARD"));
		assertEquals(StandInCard.pan(), trackData.get("CARDNUMBER"));
		assertEquals(StandInCard.expiry(), trackData.get("EXPIRED"));
		// Here TRACK2LENGTH is the decimal length of the returned TRACK2 string, so a 37-character
		// track gives 37.
		assertEquals(String.valueOf(trackData.get("TRACK2").length()), trackData.get("TRACK2LENGTH"));
		assertTrue(trackData.get("TRACK3").startsWith("99" + StandInCard.pan()));
		assertEquals("01", trackData.get("NEEDPIN"));
		assertNull(trackData.get("ICCARDFLAG"));
		assertEquals(16, trackData.get("RANDOM").length());
	}

	@Test
	public void noCardWithinTheTimeoutIsReportedAsCancelled() {
		System.setProperty("standin.card.kind", "none");
		// With no card and a 1-second timeout the read must end in onCancelled, and no track data
		// may be reported.
		controller.startPos("12.34", 1L);
		await("onCancelled");

		assertFalse(events.contains("onTrackDataReady"));
	}

	private void await(String event) {
		StandInBle.awaitEvent(events, event);
	}

	/**
	 * Records event names only. Of the maps and values passed in, just the onTrackDataReady map is
	 * kept, plus the card type and error code in the event text.
	 */
	private class Recorder implements SwiperCallback {
		public void onNotConnected() { events.add("onNotConnected"); }
		public void onDevicesFound(List<AFBleDevice> list) { events.add("onDevicesFound"); }
		public void onScanOver() { events.add("onScanOver"); }
		public void onConnected() { events.add("onConnected"); }
		public void onTrackDataReady(Map<String, String> map) { trackData = map; events.add("onTrackDataReady"); }
		public void onIcCardFlag(int flag) { events.add("onIcCardFlag:" + flag); }
		public void onSwipeSuccess() { events.add("onSwipeSuccess"); }
		public void onDeviceInfo(Map<String, String> map) { events.add("onDeviceInfo"); }
		public void onCancelled() { events.add("onCancelled"); }
		public void onCardTypeDetected(AFCardType type) { events.add("onCardTypeDetected:" + type); }
		public void onDisconnected() { events.add("onDisconnected"); }
		public void onAmountInput(String amount) { events.add("onAmountInput"); }
		public void onPinEntered() { events.add("onPinEntered"); }
		public void onPinBlockReady(Map<String, String> map) { events.add("onPinBlockReady"); }
		public void onDeviceError() { events.add("onDeviceError"); }
		public void onDeviceBusy() { events.add("onDeviceBusy"); }
		public void onTransactionStart() { events.add("onTransactionStart"); }
		public void onError(int code) { events.add("onError:" + code); }
	}
}
