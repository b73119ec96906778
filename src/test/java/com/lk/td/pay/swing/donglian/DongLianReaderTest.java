package com.lk.td.pay.swing.donglian;

import static com.lk.td.pay.swing.ReaderJobs.connectRow;
import static com.lk.td.pay.swing.ReaderJobs.keyIn;
import static com.lk.td.pay.swing.ReaderJobs.sign;
import static com.lk.td.pay.swing.ReaderJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.DeviceSelectActivity;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.activity.MainTabActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.activity.pay.CashInConfirmActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.zxb.R;
import com.zaldalia.P84.lib.cdc.SwipeControllerProxy;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCard;
import standin.backend.CardPayments;
import standin.backend.CardPayments.Order;
import standin.backend.CardPayments.Terminal;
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
	private CardPayments cp;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		cp = app.backend.merchants.cardPayments;
		ReaderJobs.logIn(merchant);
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
		assertEquals(BindDLBluetoothDeviceActivity.class, ReaderJobs.choosePage(app, 5).getClass());

		Activity confirm = connectRow(app, 0);
		assertEquals(EquAddConfirmActivity.class, confirm.getClass());
		assertEquals("设备序列号：" + StandInCard.readerSerial() + "\n设备型号：" + confirm.getString(R.string.pos_donglian),
				((TextView) confirm.findViewById(R.id.equ_add_ksn_text)).getText().toString());
		tap(confirm.findViewById(R.id.btn_comfirm));
		app.settle();

		List<Terminal> bound = cp.terminals(merchant.custId);
		assertEquals(1, bound.size());
		assertEquals(StandInCard.readerSerial(), bound.get(0).sn);
		assertEquals("DL02", bound.get(0).com);
		assertEquals(MAC, bound.get(0).macAddress);
	}

	@Test
	public void paysTheCashInAmountWithTheCardReadAndThePinTypedOnThePhone() {
		assertEquals(SignaturePadActivity.class, chooseAndKeyIn("300").getClass());
		sign(app.current().findViewById(R.id.signature_pad));
		tap(app.current().findViewById(R.id.save_button));
		assertEquals(CashInConfirmActivity.class, app.settle().getClass());
		((TextView) app.current().findViewById(R.id.cash_bank_pwd_edit)).setText(StandInCard.pin());
		tap(app.current().findViewById(R.id.cashin_confirm_btn));

		assertEquals(ShowMsgActivity.class, app.settle().getClass());
		assertEquals("交易成功", ((TextView) app.current().findViewById(R.id.tv_show_msg_info)).getText().toString());
		Order trade = cp.orders(merchant.custId).get(0);
		assertEquals(CardPayments.PAID, trade.status);
		assertEquals(StandInCard.pan(), trade.cardNo);
		assertEquals(30000, trade.amount);
		assertEquals(StandInCard.readerSerial(), trade.termNo);
	}

	@Test
	public void showsTheCardsBalance() {
		bindReader();
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		tap(main.findViewById(R.id.main_tab_new));
		app.settle();
		tap(main.findViewById(R.id.main_item_ll_balance));
		assertEquals(CardBalanceConfirmActivity.class, app.settle().getClass());
		((TextView) app.current().findViewById(R.id.cash_bank_pwd_edit)).setText(StandInCard.pin());
		tap(app.current().findViewById(R.id.balance_confirm_btn));

		assertEquals(ShowMsgActivity.class, app.settle().getClass());
		assertEquals("10000.00元", ((TextView) app.current().findViewById(R.id.tv_show_msg_info)).getText().toString());
	}

	/** The controller reports the reader's 0002 as a failed reset; the screen says so and asks the reader again. */
	@Test
	public void aReadCancelledOnTheReaderIsToldAndTriedAgain() {
		System.setProperty("standin.reader.action", "cancel");
		Activity swing = chooseAndKeyIn("300");
		assertEquals(DongLianSwingActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(),
				app.visibleTexts().contains(swing.getString(R.string.swing_timeout_tryagain)));
		assertFalse(app.backend.log().toString().contains("KB0002"));

		System.clearProperty("standin.reader.action");
		assertEquals(SignaturePadActivity.class, app.settle().getClass());
	}

	private void bindReader() {
		cp.bind(merchant.custId, StandInCard.readerSerial(), CardPayments.READER, "DL02", MAC);
		MApplication.preferences.putString("merchent_type", "DL02");
	}

	private Activity chooseAndKeyIn(String yuan) {
		bindReader();
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		keyIn(main, yuan);
		tap(main.findViewById(R.id.btn_pay));
		return app.settle();
	}
}
