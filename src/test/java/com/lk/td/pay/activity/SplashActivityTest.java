package com.lk.td.pay.activity;

import static org.junit.Assert.assertEquals;

import com.lk.td.pay.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start from the launcher: the guide on the first start, the login screen on later ones. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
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
	public void firstStartShowsTheGuideAndTheNextGoesToLogin() {
		assertEquals(GuidePageActivity.class, app.launch().getClass());
		assertEquals(LoginActivity.class, app.finishGuide().getClass());

		// started again from the launcher: straight to the login screen
		app.current().finish();
		assertEquals(LoginActivity.class, app.launch().getClass());
	}
}
