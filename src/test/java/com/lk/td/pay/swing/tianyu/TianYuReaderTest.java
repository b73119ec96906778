package com.lk.td.pay.swing.tianyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cylalix.tymposlib.api.HKMPOSManager;
import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.DeviceSelectActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.zxb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Merchants.Merchant;

/**
 * The TY02 reader (com.cylalix SDK) with the stand-in reader behind its driver: binding, a card payment from the
 * cash-in amount, a balance, and a trade cancelled on the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class TianYuReaderTest {
	/**
	 * The same address is paired in setUp and expected in every binding record.
	 */
	private static final String MAC = "00:11:22:77:02:01";
	/** In hex digits, as the reader sends its serial packed. */
	private static final String SN = "58100000001234";
	private AppDriver app;
	private Merchant merchant;

	/**
	 * The serial property is set before the driver is built, and login comes before pairing, so
	 * every test starts signed in with the reader visible.
	 */
	@Before
	public void setUp() throws Exception {
		System.setProperty("standin.reader.sn", SN);
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "TY-MPOS");
	}

	/**
	 * Closes the manager for this application so an open reader link does not carry into the next
	 * test.
	 */
	@After
	public void tearDown() {
		HKMPOSManager.getHkmposManager(RuntimeEnvironment.getApplication()).Close();
		System.clearProperty("standin.reader.sn");
		System.clearProperty("standin.reader.action");
		app.stop();
	}

	@Test
	public void bindsTheReaderChosenOnTheReaderChoice() {
		// Index 0 on the reader choice must open the TY02 Bluetooth bind screen; row 0 is the only
		// paired device.
		app.start(new Intent(RuntimeEnvironment.getApplication(), DeviceSelectActivity.class));
		assertEquals(BindTianYuBluetoothActivity.class, ReaderJobs.choosePage(app, 0).getClass());
		ReaderJobs.connectRow(app, 0);
		ReaderJobs.confirmBinding(app, merchant, SN, "TY02", app.current().getString(R.string.pos_tianyu_bluetooth), MAC);
	}

	@Test
	public void paysTheCashInAmountWithTheCardReadAndThePinTypedOnThePhone() {
		// The 300 yuan typed at cash-in must reach the backend as 30000 fen.
		assertEquals(SignaturePadActivity.class, payFromCashIn().getClass());
		ReaderJobs.signPinAndAssertPaid(app, merchant, 30000, SN);
	}

	@Test
	public void showsTheCardsBalance() {
		ReaderJobs.bound(app, merchant, SN, "TY02", MAC);
		assertEquals("10000.00元", ReaderJobs.balanceWithThePinOnThePhone(app));
	}

	@Test
	public void aTradeCancelledOnTheReaderIsToldWithItsCode() {
		// With the cancel action the screen stays on the swipe activity and shows the reader's
		// code -45. The confirm button stays unclickable, and the backend log holds no KB0002.
		System.setProperty("standin.reader.action", "cancel");
		Activity swing = payFromCashIn();

		assertEquals(TianYuSwingActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("刷卡操作失败\n错误码:-45"));
		assertFalse(swing.findViewById(R.id.btn_comfirm).isClickable());
		assertFalse(app.backend.log().toString().contains("KB0002"));
	}

	private Activity payFromCashIn() {
		ReaderJobs.bound(app, merchant, SN, "TY02", MAC);
		return ReaderJobs.payFromCashIn(app, "300");
	}
}
