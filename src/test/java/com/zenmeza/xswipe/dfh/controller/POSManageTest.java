/*
 * Tests POSManage reading cards from the audio-jack reader. setUp fixes the card number and reader
 * serial through system properties, registers a Recorder, sends ACTION_HEADSET_PLUG with state 1
 * and idles the main looper so the plug-in is handled. tearDown closes the manager and clears the
 * properties. The Recorder turns each StatusListener callback into a space-separated string, and
 * awaitEvent runs the main looper while polling that list for a prefix.
 */
package com.zenmeza.xswipe.dfh.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInCard;

/**
 * The audio-jack SDK reading cards from the stand-in reader behind the stand-in modem driver: commands framed
 * with their CRC, the reader's answers checked and taken apart by POSManage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class POSManageTest {
	private final List<String> events = new ArrayList<String>();
	private POSManage manage;

	@Before
	public void setUp() {
		System.setProperty("standin.card.pan", "6222021001115555");
		System.setProperty("standin.reader.sn", "12345678901234");
		Application app = RuntimeEnvironment.getApplication();
		manage = POSManage.getInstance(app);
		manage.setListener(app, new Recorder());
		// A state extra of 1 marks the headset jack as plugged in. Idling the looper delivers the
		// broadcast before any test starts.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		manage.close();
		System.clearProperty("standin.card.pan");
		System.clearProperty("standin.reader.sn");
		System.clearProperty("standin.card.kind");
	}

	@Test
	public void readsAChipCardThroughItsFieldsAfterTheDeviceId() throws Exception {
		String[] info = new String[3];
		// getDeviceInfo fills the array and returns 0. Slot 0 must hold the serial set through
		// standin.reader.sn.
		assertEquals(0, manage.getDeviceInfo(info));
		assertEquals("12345678901234", info[0]);

		assertEquals(0, manage.requestSwipeCard("1"));
		String no55 = awaitEvent("no55 ");
		// The random value is not known in advance. It is taken from the last space-separated word
		// of the event and then used to build the expected strings, including the expected field
		// 55.
		String random = no55.substring(no55.lastIndexOf(' ') + 1);
		assertEquals("no55 " + StandInCard.pan() + " " + StandInCard.track2Hex() + " " + StandInCard.seq() + " "
				+ StandInCard.expiryDay() + " " + random, no55);
		// The ic event must come right after detect, and below the 55 event right before no55,
		// which fixes the order of these callbacks.
		assertEquals("ic " + StandInCard.pan(), events.get(events.indexOf("detect") + 1));
		// field 55 as the reader computed it for the amount and random the SDK sent, status and CRC cut off
		assertEquals("55 " + StandInCard.icData(1, random), events.get(events.indexOf(no55) - 1));
	}

	@Test
	public void readsAStripeCardsNumberThenItsTracks() throws Exception {
		System.setProperty("standin.card.kind", "mag");
		assertEquals(0, manage.requestSwipeCard("1"));
		String tracks = awaitEvent("tracks ");
		String random = tracks.substring(tracks.lastIndexOf(' ') + 1);
		// The last two events must be the card number with service code 101, then the tracks, in
		// that order.
		assertArrayEquals(new String[] { "num " + StandInCard.pan() + " 101",
				"tracks " + StandInCard.track2Hex() + " " + StandInCard.track3Hex() + " " + random },
				events.subList(events.size() - 2, events.size()).toArray());
	}

	/** Runs the main looper, where POSManage hands its events on, until an event starting with prefix came. */
	private String awaitEvent(String prefix) throws InterruptedException {
		// 200 rounds of 50 ms give about 10 seconds before the AssertionError lists what did
		// arrive.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String event : events) {
				if (event.startsWith(prefix)) {
					return event;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + prefix + "event: " + events);
	}

	private class Recorder implements StatusListener {
		@Override
		public void onPlugIn() {
			events.add("plugin");
		}

		@Override
		public void onPlugOut() {
			events.add("plugout");
		}

		@Override
		public void onError(int code) {
			events.add("error " + code);
		}

		@Override
		public void onCardNum(String cardNum, String serviceCode) {
			events.add("num " + cardNum + " " + serviceCode);
		}

		@Override
		public void onCardData(String track2, String track3, String random) {
			events.add("tracks " + track2 + " " + track3 + " " + random);
		}

		@Override
		public void onDetectICCard() {
			events.add("detect");
		}

		@Override
		public void onICCard(String cardNum) {
			events.add("ic " + cardNum);
		}

		@Override
		public void onGetICData55(String data55) {
			events.add("55 " + data55);
		}

		@Override
		public void onGetICDataNo55(String cardNum, String track, String serial, String expiry, String random) {
			events.add("no55 " + cardNum + " " + track + " " + serial + " " + expiry + " " + random);
		}

		@Override
		public void onStartAdapte() {
		}

		@Override
		public void onFinishAdapte(boolean success) {
		}
	}
}
