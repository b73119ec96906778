package com.lk.td.pay.swing.zhongfu;

import static com.lk.td.pay.swing.ReaderJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.zxb.R;
import com.zenrebex.anf01.lib.manager.BlueManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCard;
import standin.backend.Merchants.Merchant;

/**
 * The ZF02 reader (com.zenrebex SDK over the stand-in BLE driver): binding, a card payment from the cash-in
 * amount, a balance, and a read cancelled on the reader, told and read again.
 */
@RunWith(RobolectricTestRunner.class)
public class ANFUReaderTest {
	private static final String MAC = "00:11:22:2F:02:01";
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "ANF01");
	}

	@After
	public void tearDown() {
		BlueManager.getInstance(RuntimeEnvironment.getApplication(), null).release();
		System.clearProperty("standin.reader.action");
		app.stop();
	}

	/** No reader choice names this model: its bind screen is the one BindDeviceManager gives its code. */
	@Test
	public void bindsTheReader() {
		app.start(BindDeviceManager.createBindIntent(RuntimeEnvironment.getApplication(), 0));
		assertEquals(BindANFUBluetoothAvtiivty.class, app.current().getClass());
		ReaderJobs.connectRow(app, 0);
		ReaderJobs.confirmBinding(app, merchant, StandInCard.readerSerial(), "ZF02", "ZF02 蓝牙刷卡器", MAC);
	}

	@Test
	public void paysTheCashInAmountWithTheCardReadAndThePinTypedOnThePhone() {
		Activity swing = payFromCashIn();
		assertEquals(ANFUSwingActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("300.00元"));
		assertTrue(app.visibleTexts().contains("银行卡号：622202*********5551"));

		tap(swing.findViewById(R.id.btn_comfirm));
		assertEquals(SignaturePadActivity.class, app.settle().getClass());
		ReaderJobs.signPinAndAssertPaid(app, merchant, 30000, StandInCard.readerSerial());
	}

	@Test
	public void showsTheCardsBalance() {
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "ZF02", MAC);
		assertEquals("10000.00元", ReaderJobs.balanceWithThePinOnThePhone(app));
	}

	/** The controller reports the reader's 0002 as cancelled; the screen says so and asks the reader again. */
	@Test
	public void aReadCancelledOnTheReaderIsToldAndTriedAgain() {
		System.setProperty("standin.reader.action", "cancel");
		Activity swing = payFromCashIn();
		assertTrue(app.visibleTexts().toString(),
				app.visibleTexts().contains(swing.getString(R.string.swing_timeout_tryagain)));
		assertFalse(swing.findViewById(R.id.btn_comfirm).isClickable());

		System.clearProperty("standin.reader.action");
		app.settle();
		assertTrue(app.visibleTexts().contains("银行卡号：622202*********5551"));
	}

	private Activity payFromCashIn() {
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "ZF02", MAC);
		return ReaderJobs.payFromCashIn(app, "300");
	}
}
