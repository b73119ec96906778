/*
 * Drives the membership screens against the merchant found by mobile number, after setUp gives
 * that merchant a pay password, vipFlag 1 and one default quick-pay card. VIP tests bind a card
 * reader first, then buy through a pay dialog fragment where the card is shown or picked and the
 * six-digit password is typed. Without a bound terminal the upgrade leads to the terminal
 * application, whose shipment state the upgrade screen shows on the next visit. The SVIP test
 * checks that no purchase happens while the membership still has days left. day() builds the
 * yyyyMMdd dates the backend stores.
 */
package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.LoggedIn.logIn;
import static com.lk.td.pay.activity.LoggedIn.pick;
import static com.lk.td.pay.activity.pay.Session.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.wedget.SecurityPasswordEditText;
import com.lk.td.pay.zxb.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.CardPayments;
import standin.backend.MerchantActions;
import standin.backend.Merchants.Merchant;

/** Memberships: VIP bought with the merchant's quick-pay card, a terminal applied for, and SVIP while it lasts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MembershipTest {
	private AppDriver app;
	private Merchant shop;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		shop = app.backend.merchants.byMobile("13800138000");
		// Stored encrypted; the tests type the same six digits in the pay dialog.
		shop.payPwd = CryptoUtil.encrypt("147258");
		shop.membership.vipFlag = 1;
		// The only card at first and the default, so the pay dialog shows its bank and last four
		// digits.
		Map<String, Object> card = new LinkedHashMap<String, Object>();
		card.put("cardNo", "6222021001112223334");
		card.put("bankName", "中国工商银行");
		card.put("cardName", "张三");
		card.put("cardIdNo", "110101199001011234");
		card.put("cardPhoneNo", "13800138000");
		card.put("cardType", "01");
		card.put("cvn2", "");
		card.put("validate", "");
		card.put("singleLimit", "5000000");
		card.put("dayLimit", "20000000");
		card.put("isDefault", 1);
		card.put("issno", "0102");
		shop.quickCards.add(card);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private Activity updateVip() {
		return app.start(new Intent(RuntimeEnvironment.getApplication(), UpdateVipActivity.class));
	}

	/**
	 * Today shifted by the given number of days, as yyyyMMdd; the expiry dates the tests set or
	 * expect use this form.
	 */
	private static String day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, fromToday);
		return new SimpleDateFormat("yyyyMMdd").format(c.getTime());
	}

	@Test
	public void vipBoughtWithTheQuickCardShowsItsDays() throws Exception {
		// With a reader bound the upgrade goes straight to payment; without one it asks for a
		// terminal first.
		app.backend.merchants.cardPayments.bind(shop.custId, "BB02000001", CardPayments.READER, "BB02",
				"00:11:22:33:44:55");
		logIn(app, shop);
		Activity vip = updateVip();
		assertTrue(app.visibleTexts().contains("你还不是会员请先升级"));

		tap(vip.findViewById(R.id.update_vip_buy198));
		app.settle();
		// The pay dialog belongs to a DialogFragment found by its tag in the support fragment
		// manager.
		Dialog pay = ((DialogFragment) ((FragmentActivity) vip).getSupportFragmentManager()
				.findFragmentByTag("CreditRepaymentDetailActivity")).getDialog();
		assertEquals("¥ 198", ((TextView) pay.findViewById(R.id.re_pay_amount)).getText().toString());
		assertEquals("中国工商银行(3334)", ((TextView) pay.findViewById(R.id.fragment_dialog_payway)).getText().toString());
		tap(pay.findViewById(R.id.btn_confirm_pay));
		// Confirming does not pay yet; it reveals the password panel.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.lin_pass).getVisibility());
		((SecurityPasswordEditText) pay.findViewById(R.id.pass_view)).getSecurityEdit().setText("147258");
		// Typing the six digits is the last user action; the settle lets the payment and upgrade
		// replies arrive.
		app.settle();

		assertEquals("升级成功", ShadowToast.getTextOfLatestToast());
		assertTrue(vip.isFinishing());
		assertEquals(day(180), shop.membership.vipUntil);
		// The payment is recorded in fen: ¥198 × 100 = 19800, charged to the default card.
		assertEquals("19800", shop.membership.payments.get(0).get("amount"));
		assertEquals("6222021001112223334", shop.membership.payments.get(0).get("cardNo"));

		updateVip();
		// A second visit counts down from the stored expiry, 180 days from today.
		assertTrue(app.visibleTexts().contains("距离到期还有180天"));
	}

	@Test
	public void vipIsPaidWithTheCardPickedInThePayWayList() throws Exception {
		// A copy of the first card with another number and bank, not default, so the default one
		// is preselected.
		Map<String, Object> second = new LinkedHashMap<String, Object>(shop.quickCards.get(0));
		second.put("cardNo", "6225880198765432");
		second.put("bankName", "招商银行");
		second.put("isDefault", 0);
		shop.quickCards.add(second);
		app.backend.merchants.cardPayments.bind(shop.custId, "BB02000001", CardPayments.READER, "BB02",
				"00:11:22:33:44:55");
		logIn(app, shop);
		Activity vip = updateVip();

		tap(vip.findViewById(R.id.update_vip_buy198));
		app.settle();
		Dialog pay = ((DialogFragment) ((FragmentActivity) vip).getSupportFragmentManager()
				.findFragmentByTag("CreditRepaymentDetailActivity")).getDialog();
		tap(pay.findViewById(R.id.re_pay_way));
		ListView cards = (ListView) pay.findViewById(R.id.lv_bank);
		// The row view is built from the adapter because the list may not be laid out; picking
		// position 1 switches the pay way to the second card.
		cards.performItemClick(cards.getAdapter().getView(1, null, cards), 1, 1);
		assertEquals("招商银行(5432)", ((TextView) pay.findViewById(R.id.fragment_dialog_payway)).getText().toString());
		tap(pay.findViewById(R.id.btn_confirm_pay));
		((SecurityPasswordEditText) pay.findViewById(R.id.pass_view)).getSecurityEdit().setText("147258");
		app.settle();

		assertEquals("升级成功", ShadowToast.getTextOfLatestToast());
		assertEquals("6225880198765432", shop.membership.payments.get(0).get("cardNo"));
	}

	@Test
	public void terminalAppliedForIsShippedAndReceived() throws Exception {
		logIn(app, shop);
		Activity vip = updateVip();
		// With no application the shipment block is hidden.
		assertEquals(View.GONE, vip.findViewById(R.id.ll_show_wuliu).getVisibility());

		// no terminal yet: the upgrade asks for one first
		tap(vip.findViewById(R.id.update_vip_buy198));
		app.settle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button of the ask dialog opens the terminal application screen.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Activity apply = app.settle();
		assertTrue(apply instanceof TerminalApplicationActivity);
		assertTrue(app.visibleTexts().contains("深圳市信联代理"));

		((EditText) apply.findViewById(R.id.terminal_application_et_username)).setText("张三");
		((EditText) apply.findViewById(R.id.terminal_application_et_mobile)).setText("13800138000");
		tap(apply.findViewById(R.id.terminal_application_tv_address));
		app.settle();
		pick(apply, "广东省");
		pick(apply, "深圳市");
		((EditText) apply.findViewById(R.id.terminal_application_et_input_in_detail_address)).setText("南山区科技园路1号");
		tap(apply.findViewById(R.id.terminal_application_btn_submit));
		app.settle();
		assertEquals("申请完成", ShadowToast.getTextOfLatestToast());
		assertTrue(apply.isFinishing());
		// The stored address joins province, city and the detail text with no separators.
		assertEquals("广东省深圳市南山区科技园路1号", shop.membership.application.get("buyAddress"));
		assertEquals(MerchantActions.SHIPPED, shop.membership.expressStatus);

		// later, the shipment shows on the upgrade screen until the merchant confirms its receipt
		logIn(app, shop);
		vip = updateVip();
		assertTrue(app.visibleTexts().contains("单号:" + shop.membership.expressId));
		tap(vip.findViewById(R.id.btn_confirm_sign));
		// Confirming receipt hides the shipment block and moves the status to received.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		assertEquals(View.GONE, vip.findViewById(R.id.ll_show_wuliu).getVisibility());
		assertEquals(MerchantActions.RECEIVED, shop.membership.expressStatus);
	}

	@Test
	public void svipIsNotRechargedWhileDaysAreLeft() throws Exception {
		// Days left on SVIP, so tapping the 98 option must only toast.
		shop.membership.directCustStatus = 1;
		shop.membership.svipUntil = day(30);
		logIn(app, shop);
		Activity svip = app.start(new Intent(RuntimeEnvironment.getApplication(), UpdateSVipActivity.class));
		assertTrue(app.visibleTexts().contains("距离到期还有30天"));

		tap(svip.findViewById(R.id.update_svip_98));
		app.settle();
		assertEquals("您已充值会员!", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Neither the purchase request nor a payment record may appear.
		assertFalse(app.backend.log().contains("ZVIP0001.json 000000"));
		assertTrue(shop.membership.payments.isEmpty());
	}
}
