/*
 * Drives the settlement-card screens against the backend and checks the card list the backend
 * keeps for the merchant, not only what the screens show. setUp gives each test a fresh AppDriver
 * and a logged-in merchant, and tearDown stops the app. Both binding tests complete the bind form
 * through fillIn. It goes through the card-number lookup and then the province and branch dialogs,
 * which dialogList finds by fragment tag and indexOf searches by row text.
 */
package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.pay.Session.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.zxb.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Merchants.Merchant;

/** The merchant's settlement cards: bind one from the card list and put it in use, unbind the old one. */
@RunWith(RobolectricTestRunner.class)
public class SettlementCardTest {
	/**
	 * Built fresh in setUp and stopped in tearDown, so no screen or backend state carries over
	 * from one test to the next.
	 */
	private AppDriver app;
	/** Has one settlement card in use (ICBC 6222021001112223334). */
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		// The merchant is the backend's own record, so its cards can be read after the app's calls
		// without asking the app.
		merchant = app.backend.merchants.byMobile("13800138000");
		logIn(merchant);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void aNewCardIsBoundAndPutInUseThenTheOldOneIsUnbound() throws Exception {
		Activity list = app.start(new Intent(RuntimeEnvironment.getApplication(), AccountBankListActivity.class));
		// Before anything is bound, the list shows the one card the merchant starts with, by its
		// bank name.
		assertTrue(app.visibleTexts().contains("中国工商银行"));

		list.findViewById(R.id.add_card).performClick();
		Activity bind = app.settle();
		assertTrue(bind instanceof BindBankCardActivity);
		fillIn(bind);
		bind.findViewById(R.id.btn_bca_next).performClick();
		Activity after = app.settle();
		// Binding finishes on the main tabs, not back on the card list.
		assertTrue(after instanceof MainTabActivity);

		List<Map<String, Object>> cards = merchant.cards;
		// The new card is appended after the old one: index 1 is the new card, now in use (isuse
		// 1), and index 0 is the old card, now out of use (isuse 0).
		assertEquals(2, cards.size());
		assertEquals("6228480012345678", cards.get(1).get("cardNo"));
		assertEquals("中国农业银行深圳高新区支行", cards.get(1).get("subbankName"));
		assertEquals(1, cards.get(1).get("isuse"));
		assertEquals(0, cards.get(0).get("isuse"));

		// The list is opened again so it loads both cards.
		list = app.start(new Intent(RuntimeEnvironment.getApplication(), AccountBankListActivity.class));
		ListView rows = (ListView) list.findViewById(R.id.bank_listview);
		// Robolectric does not lay out a ListView by itself; populating it makes getChildAt(0) a
		// real row view.
		shadowOf(rows).populateItems();
		// Row 0 is the old card. Tapping it opens a popup menu for that card.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View unbind = menu.getContentView().findViewById(R.id.tv_bc_unbind);
		// The unbind entry must be visible for this card before it is tapped.
		assertEquals(View.VISIBLE, unbind.getVisibility());
		unbind.performClick();
		app.settle();
		// The backend drops the old card, so the refreshed list shows only the new card's bank.
		assertEquals(1, merchant.cards.size());
		assertEquals("6228480012345678", merchant.cards.get(0).get("cardNo"));
		assertFalse(app.visibleTexts().contains("中国工商银行"));
		assertTrue(app.visibleTexts().contains("中国农业银行"));
	}

	@Test
	public void aCardOfThe622700BinIsRefusedBeforeAnyLookup() throws Exception {
		Activity bind = app.start(new Intent(RuntimeEnvironment.getApplication(), BindBankCardActivity.class));
		((EditText) bind.findViewById(R.id.et_cradNo)).setText("6227001234567890");
		// Tapping the bank-name field is what starts the check on the typed number.
		bind.findViewById(R.id.tv_bank_name).performClick();
		app.settle();

		assertEquals("此卡不可以绑定!", ShadowToast.getTextOfLatestToast());
		// The bank name stays empty and no KB0001 request is logged, so the refusal happens on the
		// phone before any backend call.
		assertEquals("", ((TextView) bind.findViewById(R.id.tv_bank_name)).getText().toString());
		assertFalse(app.backend.log().toString().contains("KB0001"));
	}

	/** Types an ABC card, asks for its bank, picks Shenzhen and a branch there, types the mobile. */
	private void fillIn(Activity bind) {
		((EditText) bind.findViewById(R.id.et_cradNo)).setText("6228480012345678");
		// The lookup fills the bank name, which the next line checks.
		bind.findViewById(R.id.tv_bank_name).performClick();
		app.settle();
		assertEquals("中国农业银行", ((TextView) bind.findViewById(R.id.tv_bank_name)).getText().toString());

		// This opens the province dialog.
		bind.findViewById(R.id.recruitmentReLayout).performClick();
		app.settle();
		ListView provinces = dialogList(bind, "PROVINCE_DIALOG");
		// One dialog list serves both steps. After a province is picked, its adapter holds that
		// province's cities, so the second indexOf searches by cityName.
		provinces.performItemClick(null, indexOf(provinces, "provName", "广东省"), 0);
		provinces.performItemClick(null, indexOf(provinces, "cityName", "深圳市"), 0);
		app.settle();
		assertEquals("广东省", ((TextView) bind.findViewById(R.id.txt_province)).getText().toString());
		assertEquals("深圳市", ((TextView) bind.findViewById(R.id.txt_city)).getText().toString());

		bind.findViewById(R.id.tv_bank_kaihu).performClick();
		app.settle();
		// The branch dialog has its own tag but the same list id, which dialogList relies on.
		ListView branches = dialogList(bind, "MCC_DIALOG");
		branches.performItemClick(null, indexOf(branches, "merName", "中国农业银行深圳高新区支行"), 0);
		((EditText) bind.findViewById(R.id.et_mobileNo)).setText("13800138001");
	}

	@Test
	public void theCardThePlatformAskedToReplaceGoesOutOfUseWhenTheNewOneIsBound() throws Exception {
		// Marks the card in use as the one the platform asks to replace.
		merchant.oldCardNo = "6222021001112223334";
		// log-in's dialog about the old card opens the bind screen to replace it
		Activity bind = app.start(new Intent(RuntimeEnvironment.getApplication(), BindBankCardActivity.class)
				.putExtra("action", 2));
		fillIn(bind);
		((CheckBox) bind.findViewById(R.id.add_bankcard_cb)).setChecked(false);
		bind.findViewById(R.id.btn_bca_next).performClick();
		assertTrue(app.settle() instanceof MainTabActivity);

		// The replaced card is set to isuse -1, not the 0 that a plain bind gives the old card,
		// and the merchant's pending replacement number is cleared.
		assertEquals(-1, merchant.cards.get(0).get("isuse"));
		assertEquals(1, merchant.cards.get(1).get("isuse"));
		assertEquals("", merchant.oldCardNo);
	}

	/** The list of the dialog this screen shows under this tag. */
	private static ListView dialogList(Activity screen, String tag) {
		// Finds the dialog by its tag in the support fragment manager. Both dialogs used here list
		// their rows in provinceListView.
		DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentByTag(tag);
		return (ListView) dialog.getDialog().findViewById(R.id.provinceListView);
	}

	/** The row of the list whose key holds this text. */
	private static int indexOf(ListView list, String key, String text) {
		// Scans the adapter's rows in order and returns the first whose map holds text under key.
		// If no row matches, the test fails with the missing text in the message.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) {
				return i;
			}
		}
		throw new AssertionError(text + " not listed");
	}
}
