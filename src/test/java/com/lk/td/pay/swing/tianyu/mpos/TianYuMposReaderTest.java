package com.lk.td.pay.swing.tianyu.mpos;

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

import com.cylalix.tymposlib.api.HKMPOSManager;
import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.activity.MainTabActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.swing.acmpos.ACMposSwingActivity;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.zxb.R;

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
 * The TYMPOS reader (com.cylalix SDK, PIN on the reader's keypad under the PIN key the platform signs it in with),
 * the stand-in reader behind its driver: binding, a payment from the cash-in amount, the same through the
 * ACMpos screen, a balance, and no card before the reader's timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class TianYuMposReaderTest {
	private static final String MAC = "00:11:22:77:03:01";
	private static final String SN = "58200000005678";
	private AppDriver app;
	private Merchant merchant;
	private CardPayments cp;

	@Before
	public void setUp() throws Exception {
		System.setProperty("standin.reader.sn", SN);
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		cp = app.backend.merchants.cardPayments;
		ReaderJobs.logIn(merchant);
		ReaderJobs.pair(MAC, "TY-MPOS");
	}

	@After
	public void tearDown() {
		HKMPOSManager.getHkmposManager(RuntimeEnvironment.getApplication()).Close();
		System.clearProperty("standin.reader.sn");
		System.clearProperty("standin.card.kind");
		app.stop();
	}

	/** No reader choice names this model: its bind screen is the one BindDeviceManager gives its code. */
	@Test
	public void bindsTheReader() {
		app.start(BindDeviceManager.createBindIntent(RuntimeEnvironment.getApplication(), 13));
		assertEquals(BindTianYuMposActivity.class, app.current().getClass());

		Activity confirm = connectRow(app, 0);
		assertEquals(EquAddConfirmActivity.class, confirm.getClass());
		assertEquals("设备序列号：" + SN + "\n设备型号：TYMPOS 蓝牙刷卡器",
				((TextView) confirm.findViewById(R.id.equ_add_ksn_text)).getText().toString());
		tap(confirm.findViewById(R.id.btn_comfirm));
		app.settle();

		List<Terminal> bound = cp.terminals(merchant.custId);
		assertEquals(1, bound.size());
		assertEquals(SN, bound.get(0).sn);
		assertEquals("TYMPOS", bound.get(0).com);
		assertEquals(MAC, bound.get(0).macAddress);
	}

	@Test
	public void paysWithThePinTypedOnTheReader() {
		assertEquals(SignaturePadActivity.class, chooseAndKeyIn("300").getClass());
		signAndPay();
	}

	/** The ACMpos screens drive the same reader; nothing in the app opens them. */
	@Test
	public void paysThroughTheACMposScreen() {
		bindReader();
		com.lk.td.pay.beans.PosData.getInstance().setAmount("30000");
		app.start(new Intent(RuntimeEnvironment.getApplication(), ACMposSwingActivity.class));
		assertEquals(SignaturePadActivity.class, app.current().getClass());
		signAndPay();
	}

	/** Nothing in the app opens this reader's balance screen. */
	@Test
	public void showsTheCardsBalance() {
		bindReader();
		app.start(new Intent(RuntimeEnvironment.getApplication(), TianYuMposBalanceActivity.class));
		assertEquals(CardBalanceConfirmActivity.class, app.current().getClass());
		((TextView) app.current().findViewById(R.id.cash_bank_pwd_edit)).setText(StandInCard.pin());
		tap(app.current().findViewById(R.id.balance_confirm_btn));

		assertEquals(ShowMsgActivity.class, app.settle().getClass());
		assertEquals("10000.00元", ((TextView) app.current().findViewById(R.id.tv_show_msg_info)).getText().toString());
	}

	@Test
	public void noCardBeforeTheReadersTimeoutIsToldWithItsCode() {
		System.setProperty("standin.card.kind", "none");
		Activity swing = chooseAndKeyIn("300");

		assertEquals(TianYuMposSwingActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("刷卡操作失败\n错误码:-43"));
		assertFalse(app.backend.log().toString().contains("KB0002"));
	}

	private void signAndPay() {
		sign(app.current().findViewById(R.id.signature_pad));
		tap(app.current().findViewById(R.id.save_button));

		assertEquals(ShowMsgActivity.class, app.settle().getClass());
		assertEquals("交易成功", ((TextView) app.current().findViewById(R.id.tv_show_msg_info)).getText().toString());
		Order trade = cp.orders(merchant.custId).get(0);
		assertEquals(CardPayments.PAID, trade.status);
		assertEquals(StandInCard.pan(), trade.cardNo);
		assertEquals(30000, trade.amount);
		assertEquals(SN, trade.termNo);
	}

	private void bindReader() {
		cp.bind(merchant.custId, SN, CardPayments.READER, "TYMPOS", MAC);
		MApplication.preferences.putString("merchent_type", "TYMPOS");
	}

	private Activity chooseAndKeyIn(String yuan) {
		bindReader();
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		keyIn(main, yuan);
		tap(main.findViewById(R.id.btn_pay));
		return app.settle();
	}
}
