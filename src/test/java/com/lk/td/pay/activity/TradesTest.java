/*
 * Runs card, QR and withdrawal flows through the real screens. ReaderJobs.payByCard drives each
 * card payment, and the test checks the screen it ends on first. The reader socket is replaced by
 * ReaderSocketShadow, and native graphics make slips, signatures and QR images real bitmaps that
 * can be decoded and measured. setUp logs a merchant in through LoggedIn. tearDown disconnects the
 * reader, forgets the Bluetooth peer and stops the app, in that order. accountTab reopens the main
 * tabs on the account tab whenever a freshly loaded balance or the records entry is needed, and
 * text reads a TextView from a screen or a row.
 */
package com.lk.td.pay.activity;

import static com.lk.td.pay.swing.ReaderJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.pay.Session;
import com.lk.td.pay.activity.pay.UnionAndQRInputMoneyActivity;
import com.lk.td.pay.adapter.TradeRecordAdapter;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.utils.AesCipherUtil;
import com.lk.td.pay.zxb.R;
import com.pax.ucswiper.api.PaxUCSwiper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothPeer;
import standin.ReaderSocketShadow;
import standin.StandInCard;
import standin.backend.CardPayments.Order;
import standin.backend.Merchants.Merchant;
import standin.backend.TradeActions;

/**
 * The trade records and the balances and withdrawal jobs, with the backend stand-in and a stand-in card reader
 * up. A card payment made in the test gives its slip (kept on the phone and uploaded to the platform), then shows
 * in the account tab's trade records and opens its slip again, with the trade's amount, masked card, time and the
 * holder's signature. What it brought in shows on the account tab and the account screen, and withdrawing it
 * (after the login password check the user keeps on) lowers the balance the tab then shows; an amount under the
 * account's minimum is not withdrawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSocketShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradesTest {
	/**
	 * The Bluetooth address the reader is found under. tearDown removes it from
	 * BluetoothPeer.BY_ADDRESS so later tests do not see it.
	 */
	private static final String MAC = "00:11:22:BF:02:12";
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		LoggedIn.logIn(app, merchant);
	}

	@After
	public void tearDown() {
		// The reader is fetched through getInstance, so it outlives the activities; it is
		// disconnected here before the app stops.
		PaxUCSwiper.getInstance(RuntimeEnvironment.getApplication()).disConnect();
		BluetoothPeer.BY_ADDRESS.remove(MAC);
		app.stop();
	}

	@Test
	public void aCardPaymentShowsInTheRecordsAndOpensItsSlip() throws Exception {
		// payByCard returns the screen the payment ends on, and a successful payment ends on the
		// result screen.
		assertEquals(ShowMsgActivity.class, ReaderJobs.payByCard(app, merchant, MAC, "300").getClass());
		// The backend's first order for this merchant is the payment just made. Its order number,
		// pay time and signature feed the slip checks below.
		Order trade = app.backend.merchants.cardPayments.orders(merchant.custId).get(0);

		// the result's confirm shows the slip, which is kept on the phone and uploaded
		tap(app.current().findViewById(R.id.btn_show_msg_confirm));
		assertEquals(SalesSlipActivity.class, app.settle().getClass());
		// The receipt upload finishes asynchronously, so the loop waits up to 15 s. Each turn
		// idles the main looper for 100 ms of virtual time and sleeps 50 ms of real time.
		for (long end = System.currentTimeMillis() + 15000; app.backend.trades.receipt(trade.ordNo) == null
				&& System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		// decodeByteArray returns null for bytes that are not an image, so this checks that the
		// upload is a picture.
		assertNotNull(BitmapFactory.decodeByteArray(app.backend.trades.receipt(trade.ordNo), 0,
				app.backend.trades.receipt(trade.ordNo).length));

		// later the merchant opens its trade records from the account tab
		tap(accountTab().findViewById(R.id.merchant_ll_trade_recode));
		Activity records = app.settle();
		assertEquals(TradeListActivity.class, records.getClass());
		ListView list = (ListView) records.findViewById(R.id.listview_reade_records);
		// After header and footer views are left out, exactly one trade row remains.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// The row is taken at position 1 on the assumption that one header view sits at position 0
		// ahead of the rows.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("收款", text(row, R.id.tv_deal_record_name));
		assertEquals("300.00", text(row, R.id.tv_deal_record_amount));
		assertEquals("交易成功", text(row, R.id.tv_deal_record_status));

		list.performItemClick(row, 1, 1);
		Activity slip = app.settle();
		assertEquals(SalesSlipActivity.class, slip.getClass());
		String pan = StandInCard.pan();
		// The mask keeps the first 6 and last 4 digits and stars the middle. A 16-digit number
		// gets 6 stars and a 19-digit one gets 9, the most the star string holds.
		assertEquals(pan.substring(0, 6) + "*********".substring(0, pan.length() - 10) + pan.substring(pan.length() - 4),
				text(slip, R.id.slip_card_no));
		assertEquals("300.00元", text(slip, R.id.slip_ord_amt));
		// The voucher number is the last 6 characters of the order number.
		String seqNo = trade.ordNo.substring(trade.ordNo.length() - 6);
		assertEquals(seqNo, text(slip, R.id.slip_voucher_n));
		// The reference number is the pay time from index 8 on, which is its HHmmss part in the
		// yyyyMMddHHmmss form parsed below, followed by the 6-character voucher number.
		assertEquals(trade.payTime.substring(8) + seqNo, text(slip, R.id.slip_ref_n));
		// The shown date is the same pay time reformatted with separators.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss")
				.parse(trade.payTime)), text(slip, R.id.slip_ord_date));
		Bitmap signed = BitmapFactory.decodeByteArray(trade.signature, 0, trade.signature.length);
		Bitmap shown = ((BitmapDrawable) ((ImageView) slip.findViewById(R.id.sales_slip_image)).getDrawable())
				.getBitmap();
		// The shown bitmap may be scaled, so only its width-to-height ratio has to match the
		// signature's, within 0.05.
		assertEquals((double) signed.getWidth() / signed.getHeight(), (double) shown.getWidth() / shown.getHeight(),
				0.05);
		// A share above 0.1 % means strokes were drawn; a share under 30 % means the picture is
		// not mostly dark.
		assertTrue("the strokes show", darkShare(shown) > 0.001 && darkShare(shown) < 0.3);

		// the back key closes the slip and the records come back
		slip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both the down and the up event are sent, so the back press completes as a real key press
		// would.
		slip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(TradeListActivity.class, app.settle().getClass());
	}

	@Test
	public void aWechatTradeOpensItsSlipFromTheQrRecords() throws Exception {
		// The code drawn on the order screen is decoded, and payCode must accept it.
		Activity order = Session.enterAmount(app, UnionAndQRInputMoneyActivity.ACTION_WEIXIN_ORDER, "128.60");
		assertTrue(app.backend.merchants.qrOrders
				.payCode(CameraFrames.readCode((ImageView) order.findViewById(R.id.activity_qrcode_qr_iv))));
		// Settling lets the app see the payment before the order number is read back.
		app.settle();
		String ordNo = app.backend.merchants.qrOrders.of(merchant.custId).get(0).ordNo;

		tap(accountTab().findViewById(R.id.merchant_ll_trade_recode));
		Activity records = app.settle();
		// Switches the records to the QR tab.
		tap(records.findViewById(R.id.tradelist_tv_qr));
		app.settle();
		// the filter panel's query for today, all types, lists it on the QR tab too
		tap(records.findViewById(R.id.common_title_more));
		tap(records.findViewById(R.id.type_tv_all));
		tap(records.findViewById(R.id.trede_list_btn_query));
		app.settle();
		ListView list = (ListView) records.findViewById(R.id.listview_reade_records);
		// The query yields exactly one row, the payment just made.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// A QR trade opens its own slip screen, which shows the order number and the amount.
		assertEquals(SalesSlipWechatActivity.class, app.settle().getClass());
		assertTrue(app.visibleTexts().contains(ordNo));
		assertTrue(app.visibleTexts().contains("128.60元"));
	}

	@Test
	public void aRecycledRowOfATradeWithoutAnAmountShowsNone() {
		// One bean is a paid trade with an amount of 30000; the other has no amount set at all.
		TradeBean paid = new TradeBean();
		paid.setBusType("01");
		paid.setTranState("01");
		paid.setTranAmt("30000");
		TradeBean blank = new TradeBean();
		blank.setBusType("03");
		blank.setTranState("00");
		TradeRecordAdapter adapter = new TradeRecordAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<TradeBean>(Arrays.asList(paid, blank)));
		// Amounts are in hundredths, so 30000 is shown as 300.00.
		View row = adapter.getView(0, null, null);
		assertEquals("300.00", text(row, R.id.tv_deal_record_amount));
		// Passing the row back as convertView recycles it. The blank trade must clear the 300.00
		// left there instead of keeping it.
		assertEquals("", text(adapter.getView(1, row, null), R.id.tv_deal_record_amount));
	}

	@Test
	public void aWhiteCardTradeWhoseRecordIsNotFoundLeadsToTheMainTabs() {
		// The card is authenticated for this merchant before the payment.
		app.backend.merchants.cardPayments.authenticate(merchant.custId, StandInCard.pan());
		// The TR0001 answer is rewritten to an empty tranList, so the app finds no record of the
		// trade after paying.
		app.backend.on("TR0001", call -> call.put("tranList", new ArrayList<Object>()));
		assertEquals(MainTabActivity.class, ReaderJobs.payByCard(app, merchant, MAC, "300").getClass());
		// With no record found, the app shows this toast and goes to the main tabs instead of the
		// result screen.
		assertEquals("本笔交易可在交易记录中查看", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withdrawingTheCardAccountLowersTheBalanceShown() {
		ReaderJobs.payByCard(app, merchant, MAC, "300");
		// the login password as the password log-in keeps it, and the check before payments switched on
		MApplication.preferences.putString("loginPassWord", AesCipherUtil.encrypt("AES_KEY_PLACEHOLDER", "abc12345"));
		// With this switched on, the withdrawal asks for the stored password before going on.
		MApplication.preferences.putBoolean("lockcanusepwd", true);
		Activity main = accountTab();
		// 300.00 less the trade's fee of 1.80
		assertEquals("298.20", text(main, R.id.tv_uaccount_balance));

		// Tapping the balance opens the account screen, which shows the same amount.
		tap(main.findViewById(R.id.merchant_account_amount));
		Activity account = app.settle();
		assertEquals(AccountInfoActivity.class, account.getClass());
		assertEquals("298.20", text(account, R.id.account_info_tv_shou));
		// Withdraw lists the accounts in a dialog. Tapping the card account's entry then opens the
		// password dialog.
		tap(account.findViewById(R.id.account_info_withdraw));
		AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("298.20", ((TextView) accounts.findViewById(R.id.user_withdraw_tv_shou)).getText().toString());
		tap(accounts.findViewById(R.id.user_withdraw_ll_shou));
		AlertDialog pwd = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pwd.findViewById(R.id.dialog_edittext_et)).setText("abc12345");
		// The correct password leads on to the confirm dialog with the fee.
		pwd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();

		// the platform's fee: the agent's 2.00 a withdrawal and 0.05 % of the amount
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Worked numbers: 0.05 % of 298.20 is 0.1491, shown as 0.15. Adding 2.00 makes 2.15, and
		// 298.20 less 2.15 leaves 296.05.
		String asked = shadowOf(confirm).getMessage().toString();
		assertTrue(asked, asked.contains("可提现金额：298.20") && asked.contains("提现手续费：2.15")
				&& asked.contains("实际到账：296.05"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		// Confirming closes the account screen.
		assertTrue(account.isFinishing());
		List<TradeActions.Withdrawal> done = app.backend.trades.withdrawals(merchant.custId);
		assertEquals(1, done.size());
		// The backend keeps amounts in hundredths: 29820 is 298.20 and 215 is the 2.15 fee.
		assertEquals(29820, done.get(0).amount);
		assertEquals(215, done.get(0).fee);

		// The whole 298.20 was withdrawn, so a freshly opened account tab shows 0.00.
		assertEquals("0.00", text(accountTab(), R.id.tv_uaccount_balance));
	}

	@Test
	public void aRebateUnderOneHundredIsNotWithdrawn() {
		// 5000 hundredths is 50.00, below the 100 the rebate account needs before it can be
		// withdrawn.
		app.backend.trades.rebate(merchant.custId, 5000);
		Activity account = app.start(new Intent(RuntimeEnvironment.getApplication(), AccountInfoActivity.class));
		assertEquals("50.00", text(account, R.id.account_info_tv_rebate));

		tap(account.findViewById(R.id.account_info_withdraw));
		tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.account_info_rebate));
		app.settle();
		assertEquals("服务费账户满100元方可提现", ShadowToast.getTextOfLatestToast());
		// The refusal happens on the phone: no SVIP0002 request is logged and no withdrawal is
		// recorded.
		assertFalse(app.backend.log().toString().contains("SVIP0002"));
		assertTrue(app.backend.trades.withdrawals(merchant.custId).isEmpty());
	}

	/** The main tabs opened on the account tab. */
	private Activity accountTab() {
		// A new MainTabActivity is started on each call, so the balance shown is the one loaded on
		// this start.
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		tap(main.findViewById(R.id.main_tab_account));
		app.settle();
		return main;
	}

	/** The share of dark pixels of a picture. */
	private static double darkShare(Bitmap b) {
		// Counts pixels whose red channel is under 100 and divides by the pixel count, giving the
		// share taken by dark pixels such as signature strokes.
		int dark = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				dark += Color.red(b.getPixel(x, y)) < 100 ? 1 : 0;
			}
		}
		return (double) dark / (b.getWidth() * b.getHeight());
	}

	private static String text(Object in, int id) {
		// Accepts either a screen or a row view, so one helper serves activities and list rows
		// alike. The found view must be a TextView.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
