package com.lk.td.pay.swing.zhongfu;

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
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.activity.MainTabActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.activity.pay.CashInConfirmActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.zxb.R;
import com.zenrebex.anf01.lib.manager.BlueManager;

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
 * The ZF02 reader (com.zenrebex SDK over the stand-in BLE driver): binding, a card payment from the cash-in
 * amount, a balance, and a read cancelled on the reader, told and read again.
 */
@RunWith(RobolectricTestRunner.class)
public class ANFUReaderTest {
	private static final String MAC = "00:11:22:2F:02:01";
	private AppDriver app;
	private Merchant merchant;
	private CardPayments cp;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		cp = app.backend.merchants.cardPayments;
		ReaderJobs.logIn(merchant);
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

		Activity confirm = connectRow(app, 0);
		assertEquals(EquAddConfirmActivity.class, confirm.getClass());
		assertEquals("设备序列号：" + StandInCard.readerSerial() + "\n设备型号：ZF02 蓝牙刷卡器",
				((TextView) confirm.findViewById(R.id.equ_add_ksn_text)).getText().toString());
		tap(confirm.findViewById(R.id.btn_comfirm));
		app.settle();

		List<Terminal> bound = cp.terminals(merchant.custId);
		assertEquals(1, bound.size());
		assertEquals(StandInCard.readerSerial(), bound.get(0).sn);
		assertEquals("ZF02", bound.get(0).com);
		assertEquals(MAC, bound.get(0).macAddress);
	}

	@Test
	public void paysTheCashInAmountWithTheCardReadAndThePinTypedOnThePhone() {
		Activity swing = chooseAndKeyIn("300");
		assertEquals(ANFUSwingActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("300.00元"));
		assertTrue(app.visibleTexts().contains("银行卡号：622202*********5551"));

		tap(swing.findViewById(R.id.btn_comfirm));
		assertEquals(SignaturePadActivity.class, app.settle().getClass());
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

	/** The controller reports the reader's 0002 as cancelled; the screen says so and asks the reader again. */
	@Test
	public void aReadCancelledOnTheReaderIsToldAndTriedAgain() {
		System.setProperty("standin.reader.action", "cancel");
		Activity swing = chooseAndKeyIn("300");
		assertTrue(app.visibleTexts().toString(),
				app.visibleTexts().contains(swing.getString(R.string.swing_timeout_tryagain)));
		assertFalse(swing.findViewById(R.id.btn_comfirm).isClickable());

		System.clearProperty("standin.reader.action");
		app.settle();
		assertTrue(app.visibleTexts().contains("银行卡号：622202*********5551"));
	}

	private void bindReader() {
		cp.bind(merchant.custId, StandInCard.readerSerial(), CardPayments.READER, "ZF02", MAC);
		MApplication.preferences.putString("merchent_type", "ZF02");
	}

	private Activity chooseAndKeyIn(String yuan) {
		bindReader();
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		keyIn(main, yuan);
		tap(main.findViewById(R.id.btn_pay));
		return app.settle();
	}
}
