/*
 * Checks that a place found by LocationHelper lands in the session holder and also reaches the
 * caller's callback. The province and city come from system properties read during the test. The
 * test lets the main looper run before asserting, and tearDown clears the properties and the
 * session so later tests start empty.
 */
package com.lk.td.pay.toast;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lk.td.pay.golbal.SessionHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The place located is kept in the session, where login and payments read province and city. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationHelperTest {

	@After
	public void tearDown() {
		System.clearProperty("standin.location.province");
		System.clearProperty("standin.location.city");
		SessionHolder.clear();
	}

	@Test
	public void locatedPlaceFillsTheSession() {
		System.setProperty("standin.location.province", "浙江省");
		System.setProperty("standin.location.city", "杭州市");
		// A final array lets the anonymous callback hand its three values back out of the inner
		// class.
		final String[] reported = new String[3];
		// Constructing the helper starts the lookup; no further call is made.
		new LocationHelper(RuntimeEnvironment.getApplication(), new LocationHelper.LocationCallback() {
			@Override
			public void onLocated(String province, String city, String district) {
				reported[0] = province;
				reported[1] = city;
				reported[2] = district;
			}
		});
		// Runs the work posted to the main looper, so the result is stored before the assertions.
		ShadowLooper.idleMainLooper();

		assertEquals("浙江省", SessionHolder.getInstance().getProvince());
		assertEquals("杭州市", SessionHolder.getInstance().getCity());
		assertEquals("南山区科技园路", SessionHolder.getInstance().getSessionToken());
		assertEquals("杭州市", reported[1]);
	}
}
