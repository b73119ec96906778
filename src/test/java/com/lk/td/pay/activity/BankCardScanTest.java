/*
 * A bank card's number comes back from the camera's card recogniser into the bind-card screen's
 * number field, and tapping the bank name then looks up that card's bank. The number the scan
 * gives back is set as a system property before each test.
 */
package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.pay.Session.logIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.zxb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bank card's number read by the camera's card recogniser into the settlement card screen. */
@RunWith(RobolectricTestRunner.class)
public class BankCardScanTest {
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		// Set before the screen starts, so the scan triggered later returns this number.
		System.setProperty("standin.bankcard.number", "6228480012345678");
	}

	@After
	public void tearDown() {
		// Cleared so later tests in the same JVM do not get this number back from a scan.
		System.clearProperty("standin.bankcard.number");
		app.stop();
	}

	@Test
	public void scannedCardNumberLandsInTheFieldAndItsBankIsLookedUp() throws Exception {
		logIn(app.backend.merchants.byMobile("13800138000"));
		Activity bind = app.start(new Intent(RuntimeEnvironment.getApplication(), BindBankCardActivity.class));

		bind.findViewById(R.id.credit_scan).performClick();
		// Runs the main looper so the scan result posted back is written into the field before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6228480012345678", ((TextView) bind.findViewById(R.id.et_cradNo)).getText().toString());

		bind.findViewById(R.id.tv_bank_name).performClick();
		// The bank lookup answers asynchronously; settle waits until its name is shown.
		app.settle();
		assertEquals("中国农业银行", ((TextView) bind.findViewById(R.id.tv_bank_name)).getText().toString());
	}
}
