package com.lk.td.pay.swing.mofang;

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
import com.mf.mpos.pub.Controller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothPeer;
import standin.MfReader;
import standin.ReaderSocketShadow;
import standin.StandInCard;
import standin.backend.Merchants.Merchant;

/**
 * The MF02 reader (com.mf.mpos SDK) with the stand-in reader at the far end of the Bluetooth socket: binding from
 * the reader choice, a chip card's payment from the cash-in amount, a swiped card's balance, and a card that never
 * comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSocketShadow.class)
public class MofangReaderTest {
	private static final String MAC = "00:11:22:4D:46:02";
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "MF-M60");
		BluetoothPeer.BY_ADDRESS.put(MAC, new MfReader());
	}

	@After
	public void tearDown() {
		Controller.disconnectPos();
		BluetoothPeer.BY_ADDRESS.remove(MAC);
		System.clearProperty("standin.card.kind");
		app.stop();
	}

	@Test
	public void bindsTheReaderChosenOnTheReaderChoice() {
		app.start(new Intent(RuntimeEnvironment.getApplication(), DeviceSelectActivity.class));
		assertEquals(BindMFBluetoothDeviceActivity.class, ReaderJobs.choosePage(app, 1).getClass());
		assertTrue(app.visibleTexts().contains("MF-M60"));

		ReaderJobs.connectRow(app, 0);
		ReaderJobs.confirmBinding(app, merchant, StandInCard.readerSerial(), "MF02", "MF02 蓝牙刷卡器", MAC);
	}

	/** The chip card is read through the EMV commands; the PIN is typed on the phone. */
	@Test
	public void paysTheCashInAmountWithTheChipRead() {
		assertEquals(SignaturePadActivity.class, payFromCashIn().getClass());
		ReaderJobs.signPinAndAssertPaid(app, merchant, 30000, StandInCard.readerSerial());
	}

	/** The swiped card's tracks are read; the PIN is typed on the phone. */
	@Test
	public void showsTheBalanceOfTheSwipedCard() {
		System.setProperty("standin.card.kind", "mag");
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "MF02", MAC);
		assertEquals("10000.00元", ReaderJobs.balanceWithThePinOnThePhone(app));
	}

	@Test
	public void noCardBeforeTheReadersTimeoutIsToldAndNothingIsPaid() {
		System.setProperty("standin.card.kind", "none");
		Activity swing = payFromCashIn();

		assertEquals(MF_BluetoothSwingActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("刷卡超时，请重试"));
		assertFalse(swing.findViewById(R.id.btn_comfirm).isClickable());
		assertFalse(app.backend.log().toString().contains("KB0002"));
	}

	private Activity payFromCashIn() {
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "MF02", MAC);
		return ReaderJobs.payFromCashIn(app, "300");
	}
}
