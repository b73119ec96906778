/*
 * Tests the DL02 flows through AppDriver and the shared ReaderJobs steps: binding from the reader
 * choice, payment and balance with the PIN typed on the phone, and a cancelled read that is
 * retried. setUp logs the merchant in and pairs the reader name. tearDown releases the controller
 * singleton and clears the reader-action property, which is JVM-wide.
 */
package com.lk.td.pay.swing.donglian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.DeviceSelectActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.zxb.R;
import com.zaldalia.P84.lib.cdc.SwipeControllerProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCard;
import standin.backend.Merchants.Merchant;

/**
 * The DL02 reader (com.zaldalia SDK over the stand-in BLE driver): binding, a card payment from the cash-in
 * amount, a balance, and a read cancelled on the reader, told and read again.
 */
@RunWith(RobolectricTestRunner.class)
public class DongLianReaderTest {
	private static final String MAC = "00:11:22:D1:02:01";
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "P84");
	}

	@After
	public void tearDown() {
		SwipeControllerProxy.getInstance(RuntimeEnvironment.getApplication()).release();
		System.clearProperty("standin.reader.action");
		app.stop();
	}

	@Test
	public void bindsTheReaderChosenOnTheReaderChoice() {
		app.start(new Intent(RuntimeEnvironment.getApplication(), DeviceSelectActivity.class));
		// Entry 5 of the reader choice must open the DL02 bind screen, and the model label is
		// taken from the pos_donglian string resource.
		assertEquals(BindDLBluetoothDeviceActivity.class, ReaderJobs.choosePage(app, 5).getClass());
		ReaderJobs.connectRow(app, 0);
		ReaderJobs.confirmBinding(app, merchant, StandInCard.readerSerial(), "DL02",
				app.current().getString(R.string.pos_donglian), MAC);
	}

	@Test
	public void paysTheCashInAmountWithTheCardReadAndThePinTypedOnThePhone() {
		assertEquals(SignaturePadActivity.class, payFromCashIn().getClass());
		ReaderJobs.signPinAndAssertPaid(app, merchant, 30000, StandInCard.readerSerial());
	}

	@Test
	public void showsTheCardsBalance() {
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "DL02", MAC);
		assertEquals("10000.00元", ReaderJobs.balanceWithThePinOnThePhone(app));
	}

	/** The controller reports the reader's 0002 as a failed reset; the screen says so and asks the reader again. */
	@Test
	public void aReadCancelledOnTheReaderIsToldAndTriedAgain() {
		// With action cancel, the first read is cancelled on the reader; the screen shows the
		// try-again text and sends no KB0002.
		System.setProperty("standin.reader.action", "cancel");
		Activity swing = payFromCashIn();
		assertEquals(DongLianSwingActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(),
				app.visibleTexts().contains(swing.getString(R.string.swing_timeout_tryagain)));
		assertFalse(app.backend.log().toString().contains("KB0002"));

		// The property must be cleared before settle, so that the retried read succeeds and
		// reaches the signature pad.
		System.clearProperty("standin.reader.action");
		assertEquals(SignaturePadActivity.class, app.settle().getClass());
	}

	private Activity payFromCashIn() {
		// The binding is written directly, then 300 is keyed in on the cash-in pad.
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "DL02", MAC);
		return ReaderJobs.payFromCashIn(app, "300");
	}
}
