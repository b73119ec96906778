/*
 * Opens the bar scan screen with its camera running, then feeds the camera one CODE_128 frame. It
 * checks that the scanned serial number goes back to the caller as the screen's result.
 */
package com.lk.td.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarScanActivityTest {

	@Test
	public void scannedSerialGoesBackToTheCaller() throws Exception {
		// Builds and shows the screen, then raises its preview surface so the camera opens; show()
		// needs that camera.
		BarScanActivity activity = CameraFrames.open(BarScanActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BarScanActivity.class));

		CameraFrames.show("PX7A20170815", BarcodeFormat.CODE_128);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The decoded text comes back under the extra "resultString".
		assertEquals("PX7A20170815", shadowOf(activity).getResultIntent().getStringExtra("resultString"));
	}
}
