/*
 * Drives the app through AppDriver with a PaxReader registered under MAC in
 * BluetoothPeer.BY_ADDRESS and ReaderSocketShadow installed as a Robolectric shadow. Each test
 * first logs the merchant in and pairs the reader name in setUp. It then either binds through the
 * reader choice screens or writes the binding straight into CardPayments with bindReader, and pays
 * or reads a balance from the main tabs. The outcome is checked in the backend's terminals,
 * orders, cards and request log. tearDown undoes the shared state (the swiper connection, the peer
 * entry and the card-kind property) so the next test starts clean.
 */
package com.lk.td.pay.swing.baifu;

import static com.lk.td.pay.swing.ReaderJobs.connectRow;
import static com.lk.td.pay.swing.ReaderJobs.keyIn;
import static com.lk.td.pay.swing.ReaderJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.DeviceSelectActivity;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.activity.MainTabActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.swing.baifu.mpos.BaiFuMPOSBalanceActivity;
import com.lk.td.pay.zxb.R;
import com.pax.ucswiper.api.PaxUCSwiper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BluetoothPeer;
import standin.PaxReader;
import standin.ReaderSocketShadow;
import standin.StandInCard;
import standin.backend.CardPayments;
import standin.backend.CardPayments.Order;
import standin.backend.CardPayments.Terminal;
import standin.backend.Merchants.Merchant;

/**
 * The BF02 and BFM02 readers (com.pax SDK) with the stand-in reader at the far end of the Bluetooth socket:
 * binding, a card payment from the cash-in amount, a balance, and a card that never comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSocketShadow.class)
public class BaiFuReaderTest {
	/**
	 * The same address is paired, registered as the peer and expected as the bound terminal's
	 * macAddress, so all three must stay equal.
	 */
	private static final String MAC = "00:11:22:BF:02:01";
	private AppDriver app;
	private Merchant merchant;
	private CardPayments cp;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		cp = app.backend.merchants.cardPayments;
		ReaderJobs.logIn(app, merchant);
		// The paired name is what the bind screen lists, which the first test checks.
		ReaderJobs.pair(MAC, "D180-BT");
		BluetoothPeer.BY_ADDRESS.put(MAC, new PaxReader(MAC));
	}

	@After
	public void tearDown() {
		// The swiper comes from getInstance, so its connection is dropped here rather than left
		// for the next test.
		PaxUCSwiper.getInstance(RuntimeEnvironment.getApplication()).disConnect();
		BluetoothPeer.BY_ADDRESS.remove(MAC);
		// System properties are shared by the whole JVM, so a card kind set by one test would
		// otherwise reach the next.
		System.clearProperty("standin.card.kind");
		app.stop();
	}

	@Test
	public void bindsTheReaderChosenOnTheReaderChoice() {
		app.start(new Intent(RuntimeEnvironment.getApplication(), DeviceSelectActivity.class));
		// Entry 4 of the reader choice must open the BF02 bind screen; D180-BT is the only paired
		// device, so it is row 0 below.
		assertEquals(BindBaiFuBluetoothDeviceActivity.class, ReaderJobs.choosePage(app, 4).getClass());
		assertTrue(app.visibleTexts().contains("D180-BT"));

		Activity confirm = connectRow(app, 0);
		assertEquals(EquAddConfirmActivity.class, confirm.getClass());
		// The confirm screen shows the serial the reader reported and the model label, on two
		// lines joined by a newline.
		assertEquals("设备序列号：" + StandInCard.readerSerial() + "\n设备型号：BF02 蓝牙刷卡器",
				((TextView) confirm.findViewById(R.id.equ_add_ksn_text)).getText().toString());
		tap(confirm.findViewById(R.id.btn_comfirm));
		app.settle();

		// Binding must leave exactly one terminal holding the reported serial, model BF02 and the
		// paired address, and must also store the model under merchent_type.
		List<Terminal> bound = cp.terminals(merchant.custId);
		assertEquals(1, bound.size());
		assertEquals(StandInCard.readerSerial(), bound.get(0).sn);
		assertEquals("BF02", bound.get(0).com);
		assertEquals(MAC, bound.get(0).macAddress);
		assertEquals("BF02", MApplication.prefs.getString("merchent_type", ""));
	}

	@Test
	public void paysTheCashInAmountWithTheCardReadAndThePinTypedOnThePhone() {
		// The keyed 300 shows as 300.00元 and reaches signPinAndAssertPaid as 30000, a hundred
		// times the keyed figure.
		Activity swing = chooseAndKeyIn("BF02", "300");
		assertEquals(BF_SwingCardActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("300.00元"));
		// The card number keeps its first six and last four digits, with nine asterisks between
		// them.
		assertTrue(app.visibleTexts().contains("银行卡号：622202*********5551"));

		tap(swing.findViewById(R.id.btn_comfirm));
		assertEquals(SignaturePadActivity.class, app.settle().getClass());
		ReaderJobs.signPinAndAssertPaid(app, merchant, 30000, StandInCard.readerSerial());
	}

	/** Paying through the BFM02 reader, where the holder types the PIN on the reader's keypad. */
	@Test
	public void paysWithThePinTypedOnTheReader() {
		// Unlike BF02, the BFM02 flow lands on the signature pad straight from the cash-in tap,
		// with no confirm screen and no PIN typed on the phone.
		assertEquals(SignaturePadActivity.class, chooseAndKeyIn("BFM02", "300").getClass());

		assertEquals(ShowMsgActivity.class, ReaderJobs.signAndSave(app).getClass());
		assertEquals("交易成功", ((TextView) app.current().findViewById(R.id.tv_show_msg_info)).getText().toString());
		// The request log must hold ROUTE0001 answered with 000000, and the first order must end
		// PAID with the card's number.
		assertTrue(app.backend.log().contains("ROUTE0001.json 000000"));
		Order trade = cp.orders(merchant.custId).get(0);
		assertEquals(CardPayments.PAID, trade.status);
		assertEquals(StandInCard.pan(), trade.cardNo);
	}

	/** The BFM02 reader never signs in; the platform deciphers its PIN block under the key its maker put into it. */
	@Test
	public void aWrongPinTypedOnTheReaderIsRefused() {
		// The card is registered with PIN 111111 and a balance of 1000000, so the PIN block the
		// reader sends is checked against it; the test expects a mismatch.
		cp.addCard(StandInCard.pan(), "111111", 1000000);
		chooseAndKeyIn("BFM02", "70");
		ReaderJobs.signAndSave(app);

		assertEquals("密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused PIN leaves the order WAITING and counts one wrong attempt on the card.
		assertEquals(CardPayments.WAITING, cp.orders(merchant.custId).get(0).status);
		assertEquals(1, cp.card(StandInCard.pan()).wrongPins);
	}

	@Test
	public void showsTheCardsBalance() {
		bindReader("BF02");
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		tap(main.findViewById(R.id.main_tab_new));
		// Lets the work from the tab tap run before the balance item on that tab is tapped.
		app.settle();
		tap(main.findViewById(R.id.main_item_ll_balance));
		assertEquals(CardBalanceConfirmActivity.class, app.settle().getClass());
		((TextView) app.current().findViewById(R.id.cash_bank_pwd_edit)).setText(StandInCard.pin());
		tap(app.current().findViewById(R.id.balance_confirm_btn));

		assertEquals(ShowMsgActivity.class, app.settle().getClass());
		assertEquals("10000.00元", ((TextView) app.current().findViewById(R.id.tv_show_msg_info)).getText().toString());
	}

	@Test
	public void noCardBeforeTheReadersTimeoutIsToldAndNothingIsPaid() {
		// With card kind none no card arrives, so the read ends in the reader's timeout message
		// and the confirm button stays unclickable.
		System.setProperty("standin.card.kind", "none");
		Activity swing = chooseAndKeyIn("BF02", "300");

		assertEquals(BF_SwingCardActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("读卡失败：28419  操作超时"));
		assertFalse(swing.findViewById(R.id.btn_comfirm).isClickable());
		// No KB0002 request in the log shows that nothing was sent to the backend for payment.
		assertFalse(app.backend.log().toString().contains("KB0002"));
	}

	/** The BFM02 balance screen (nothing in the app opens it): a card read that fails offers reset. */
	@Test
	public void aFailedBalanceReadOffersReset() {
		// The screen is started directly with no card, and the failed read must leave the title's
		// more button visible and clickable as the reset.
		System.setProperty("standin.card.kind", "none");
		bindReader("BFM02");
		Activity balance = app.start(new Intent(RuntimeEnvironment.getApplication(), BaiFuMPOSBalanceActivity.class));
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("读卡失败，请重试28419  操作超时"));
		View reset = balance.findViewById(R.id.common_title_more);
		assertTrue(reset.isShown() && reset.isClickable());
	}

	/** The reader of this model bound to the merchant and chosen on the phone. */
	private void bindReader(String model) {
		// Writes the binding straight into the backend and sets the model preference, skipping the
		// bind screens that the first test covers.
		cp.bind(merchant.custId, StandInCard.readerSerial(), CardPayments.READER, model, MAC);
		MApplication.preferences.putString("merchent_type", model);
	}

	/** Binds the reader, keys the amount in on the main tabs' cash-in keypad and taps card payment. */
	private Activity chooseAndKeyIn(String model, String yuan) {
		bindReader(model);
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		keyIn(main, yuan);
		tap(main.findViewById(R.id.btn_pay));
		// Returns whichever screen is current once settle has run the pay tap's work.
		return app.settle();
	}
}
