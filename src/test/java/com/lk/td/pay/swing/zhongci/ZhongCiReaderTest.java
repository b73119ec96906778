package com.lk.td.pay.swing.zhongci;

import static com.lk.td.pay.swing.ReaderJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.DeviceSelectActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.zxb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ZcReader;
import standin.backend.Merchants.Merchant;

/**
 * The ZC02 reader (com.imagpay SDK stand-in, reader standin.ZcReader): binding from the reader choice, a chip
 * card payment from the cash-in amount, a swiped card's balance, and a chip card's stripe swiped.
 */
@RunWith(RobolectricTestRunner.class)
public class ZhongCiReaderTest {
	private static final String MAC = "00:11:22:CC:02:01";
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "ZC-BT");
	}

	@After
	public void tearDown() {
		System.clearProperty("standin.card.kind");
		System.clearProperty("standin.reader.action");
		app.stop();
	}

	@Test
	public void bindsTheReaderChosenOnTheReaderChoice() {
		app.start(new Intent(RuntimeEnvironment.getApplication(), DeviceSelectActivity.class));
		assertEquals(BindZCBluetoothAvtiivty.class, ReaderJobs.choosePage(app, 2).getClass());
		assertTrue(app.visibleTexts().contains("ZC-BT"));
		ReaderJobs.connectRow(app, 0);
		ReaderJobs.confirmBinding(app, merchant, serial(), "ZC02", app.current().getString(R.string.pos_zhongci), MAC);
		assertEquals("ZC02", MApplication.prefs.getString("merchent_type", ""));
	}

	@Test
	public void paysTheCashInAmountWithTheChipReadAndThePinTypedOnThePhone() {
		Activity swing = payFromCashIn();
		assertEquals(ZCSwingActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("300.00元"));
		assertTrue(app.visibleTexts().contains("银行卡号：622202*********5551"));

		tap(swing.findViewById(R.id.btn_comfirm));
		assertEquals(SignaturePadActivity.class, app.settle().getClass());
		ReaderJobs.signPinAndAssertPaid(app, merchant, 30000, serial());
	}

	/** A stripe card swiped: its enciphered track is all the balance query carries of the card. */
	@Test
	public void showsTheSwipedCardsBalance() {
		System.setProperty("standin.card.kind", "mag");
		ReaderJobs.bound(app, merchant, serial(), "ZC02", MAC);
		assertEquals("10000.00元", ReaderJobs.balanceWithThePinOnThePhone(app));
	}

	/** The holder swipes the stripe of a chip card: the reader asks for the chip, and no card is taken. */
	@Test
	public void aChipCardSwipedIsToldToUseTheChip() {
		System.setProperty("standin.reader.action", "swipe");
		Activity swing = payFromCashIn();

		assertEquals(ZCSwingActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("请使用IC卡交易..."));
		assertFalse(swing.findViewById(R.id.btn_comfirm).isClickable());
	}

	private Activity payFromCashIn() {
		ReaderJobs.bound(app, merchant, serial(), "ZC02", MAC);
		return ReaderJobs.payFromCashIn(app, "300");
	}

	/** The serial the bind screen reads: the reader's first 14 characters. */
	private static String serial() {
		return new ZcReader(false).serial().substring(0, 14);
	}
}
