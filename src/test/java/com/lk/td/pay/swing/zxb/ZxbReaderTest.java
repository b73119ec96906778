package com.lk.td.pay.swing.zxb;

import static com.lk.td.pay.swing.ReaderJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.DeviceSelectActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.swing.BindPOSActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.swing.ZXBlueToothActivity;
import com.lk.td.pay.zxb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BluetoothPeer;
import standin.ReaderSocketShadow;
import standin.StandInCard;
import standin.ZxbReader;
import standin.backend.CardPayments;
import standin.backend.Merchants.Merchant;

/**
 * The BB02 reader (com.dalledor.zxbbluetooth SDK) with the stand-in reader at the far end of the Bluetooth
 * socket: binding by the serial number the platform issued it under, a chip card's payment from the cash-in amount,
 * a swiped card's balance, and a card that never comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSocketShadow.class)
public class ZxbReaderTest {
	private static final String MAC = "00:11:22:BB:02:01";
	private AppDriver app;
	private Merchant merchant;
	private CardPayments cp;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		cp = app.backend.merchants.cardPayments;
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "ZXB-BT");
		BluetoothPeer.BY_ADDRESS.put(MAC, new ZxbReader());
	}

	@After
	public void tearDown() {
		BluetoothPeer.BY_ADDRESS.remove(MAC);
		System.clearProperty("standin.card.kind");
		System.clearProperty("standin.reader.timeout");
		app.stop();
	}

	/** The reader choice opens the bind-by-serial-number screen for this reader, which the platform issued. */
	@Test
	public void bindsTheReaderByTheSerialNumberTyped() {
		cp.issue(StandInCard.readerSerial(), CardPayments.READER, "BB02", MAC, merchant.agentId);
		app.start(new Intent(RuntimeEnvironment.getApplication(), DeviceSelectActivity.class));
		Activity bind = ReaderJobs.choosePage(app, 3);
		assertEquals(BindPOSActivity.class, bind.getClass());
		((TextView) bind.findViewById(R.id.bind_pos_et_sn)).setText(StandInCard.readerSerial());
		tap(bind.findViewById(R.id.pos_list_add_btn));
		app.settle();

		assertTrue(bind.isFinishing());
		ReaderJobs.assertBound(app, merchant, StandInCard.readerSerial(), "BB02", MAC);
	}

	/** The chip card's transaction is run on the reader; the PIN is typed on the phone. */
	@Test
	public void paysTheCashInAmountWithTheChipRead() {
		assertEquals(SignaturePadActivity.class, payFromCashIn().getClass());
		ReaderJobs.signPinAndAssertPaid(app, merchant, 30000, StandInCard.readerSerial());
	}

	/** The swiped card's tracks reach the balance query as every screen joins them (track 2|track 3). */
	@Test
	public void showsTheBalanceOfTheSwipedCard() {
		System.setProperty("standin.card.kind", "mag");
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "BB02", MAC);
		assertEquals("10000.00元", ReaderJobs.balanceWithThePinOnThePhone(app));
	}

	/** No card within the reader's own wait (two seconds here): the screen tells it and opens the reader again. */
	@Test
	public void noCardBeforeTheReadersTimeoutIsToldAndNothingIsPaid() throws InterruptedException {
		System.setProperty("standin.card.kind", "none");
		System.setProperty("standin.reader.timeout", "2");
		Activity swing = payFromCashIn();
		Thread.sleep(2000);
		app.settle();

		assertEquals(ZXBlueToothActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("刷卡超时，请重试"));
		assertFalse(swing.findViewById(R.id.btn_comfirm).isClickable());
		assertFalse(app.backend.log().toString().contains("KB0002"));
	}

	private Activity payFromCashIn() {
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "BB02", MAC);
		return ReaderJobs.payFromCashIn(app, "300");
	}
}
