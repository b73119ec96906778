/*
 * Switches on face login from the safety settings for the seed merchant, who is already
 * authenticated. The checkbox tap goes through SdkScreens.tap, which runs the liveness screen the
 * tap opens and hands its result back. The test then checks the box, the toast, the face_login
 * preference and the backend's face-login flag. Switching off and then on again on the same day
 * must be refused.
 */
package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.SdkScreens.tap;
import static com.lk.td.pay.activity.SdkScreens.toast;
import static com.lk.td.pay.activity.pay.Session.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.zxb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.Merchants.Merchant;

/** Face login switched on in the account's safety settings: the liveness check, then the platform's face check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetFaceAuthenticationTest {
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void faceLoginIsSwitchedOnWithTheMerchantsFaceOnceADay() throws Exception {
		// 张三, authenticated; his face before the liveness camera
		Merchant m = app.backend.merchants.byMobile("13800138000");
		logIn(m);
		Activity screen = app.start(new Intent(RuntimeEnvironment.getApplication(), SetFaceAuthenticationActivity.class));
		CheckBox box = (CheckBox) screen.findViewById(R.id.face_setting_checkbox);
		assertFalse(box.isChecked());

		// SdkScreens.tap, not a plain click, so the liveness screen is run and its result
		// delivered before settle.
		tap(screen, box);
		app.settle();

		assertTrue(box.isChecked());
		assertEquals("人脸识别认证完成", toast());
		assertTrue(MApplication.sharedPrefs.getBoolean("face_login", false));
		assertTrue(app.backend.realName.faceLoginOn(m.custId));

		// switched off, it may be switched on again only tomorrow
		tap(screen, box);
		// Switching off clears face_login. The read defaults to true, so a missing key would fail
		// this check too.
		assertFalse(MApplication.sharedPrefs.getBoolean("face_login", true));
		tap(screen, box);
		// The second switch-on on the same day leaves the box unchecked and shows only the
		// once-a-day toast.
		assertFalse(box.isChecked());
		assertEquals("每天只可打开一次!!", toast());
	}
}
