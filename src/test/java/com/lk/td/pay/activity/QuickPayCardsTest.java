/*
 * Binds a credit card as a quick-pay card, makes it the default and unbinds the merchant's
 * existing debit card, all from the card list screen. setUp puts the debit card straight into the
 * backend merchant's quickCards before login, so the list shows it on first open. onRow opens a
 * row's long-press menu and taps one item. The test checks each step on quickCards, where the
 * card's index, its isDefault flag and its fields show what the app sent.
 */
package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.pay.Session.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.zxb.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Merchants.Merchant;

/** Quick-pay cards: bind a credit card, make it the default, unbind the old debit card. */
@RunWith(RobolectricTestRunner.class)
public class QuickPayCardsTest {
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		merchant.payPwd = CryptoUtil.encrypt("135790");
		// The debit card uses the field names the backend's card list keeps. isDefault is the
		// Integer 1, which the assertions later compare with int values.
		Map<String, Object> debit = new LinkedHashMap<String, Object>();
		debit.put("cardNo", "6228480012345678");
		debit.put("bankName", "中国农业银行");
		debit.put("cardName", merchant.name);
		debit.put("cardIdNo", merchant.idNo);
		debit.put("cardPhoneNo", merchant.mobile);
		debit.put("cardType", "01");
		debit.put("cvn2", "");
		debit.put("validate", "");
		debit.put("singleLimit", "500000");
		debit.put("dayLimit", "1000000");
		debit.put("isDefault", 1);
		debit.put("issno", "0103");
		// It sits at index 0, so a card bound later is appended at index 1.
		merchant.quickCards.add(debit);
		logIn(merchant);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** Long-presses this row of the card list and taps this item of the menu that opens. */
	private void onRow(Activity list, int row, int item) {
		ListView rows = (ListView) list.findViewById(R.id.bank_listview);
		// Builds the row views so that getChildAt(row) returns a view for the listener.
		shadowOf(rows).populateItems();
		// The long-click listener is called directly, with the row index passed as both position
		// and id.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(row), row, row);
		// The menu is the application's latest popup window: the one this long press just opened.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View button = menu.getContentView().findViewById(item);
		// If the screen hides this item for the row, the test fails here instead of clicking a
		// hidden button.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		app.settle();
	}

	@Test
	public void aCreditCardIsBoundMadeDefaultAndTheDebitCardUnbound() throws Exception {
		Activity list = app.start(new Intent(RuntimeEnvironment.getApplication(), KuaiJieBankListActivity.class));
		assertTrue(app.visibleTexts().contains("（储蓄卡）"));
		list.findViewById(R.id.add_card).performClick();
		Activity bind = app.settle();
		assertTrue(bind instanceof BindKuaiJieActivity);
		assertTrue(app.visibleTexts().contains("张三"));

		((EditText) bind.findViewById(R.id.kuaije_addcard_tv_bankcard)).setText("6225750012345678");
		// Tapping the type field resolves the typed card number to its bank. For this number the
		// field then shows the bank, and the credit-card section for CVN2 and expiry becomes
		// visible.
		bind.findViewById(R.id.kuaije_addcard_tv_type).performClick();
		app.settle();
		assertEquals("招商银行", ((TextView) bind.findViewById(R.id.kuaije_addcard_tv_type)).getText().toString());
		assertEquals(View.VISIBLE, bind.findViewById(R.id.bind_kj_ll_credit_card_info).getVisibility());
		((EditText) bind.findViewById(R.id.kuaije_addcard_tv_cvn2)).setText("123");
		((EditText) bind.findViewById(R.id.kuaije_addcard_tv_vailatedate)).setText("0830");
		((EditText) bind.findViewById(R.id.kuaije_addcard_tv_phone)).setText("13800138000");
		bind.findViewById(R.id.kuaije_addcard_btn_comfirm).performClick();
		app.settle();
		// Confirming finishes the bind screen and appends the new card after the debit one,
		// keeping its CVN2.
		assertTrue(bind.isFinishing());
		assertEquals(2, merchant.quickCards.size());
		assertEquals("123", merchant.quickCards.get(1).get("cvn2"));

		// The list is opened again so its rows include the new card.
		list = app.start(new Intent(RuntimeEnvironment.getApplication(), KuaiJieBankListActivity.class));
		assertTrue(app.visibleTexts().contains("（信用卡）"));
		// Row 1 is the credit card; making it default sets its isDefault to 1 and clears the debit
		// card's to 0.
		onRow(list, 1, R.id.tv_bc_default);
		assertEquals(1, merchant.quickCards.get(1).get("isDefault"));
		assertEquals(0, merchant.quickCards.get(0).get("isDefault"));

		// Row 0 is still the debit card. After it is unbound, the only card left is the credit
		// card, and the list shows only its bank.
		onRow(list, 0, R.id.tv_bc_unbind);
		assertEquals(1, merchant.quickCards.size());
		assertEquals("6225750012345678", merchant.quickCards.get(0).get("cardNo"));
		assertTrue(app.visibleTexts().contains("招商银行"));
		assertTrue(!app.visibleTexts().contains("中国农业银行"));
	}
}
