package com.lk.td.pay.activity;

import static com.lk.td.pay.swing.ReaderJobs.choosePage;
import static com.lk.td.pay.swing.ReaderJobs.keyIn;
import static com.lk.td.pay.swing.ReaderJobs.sign;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.swing.BindPOSActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.swing.mofang.MF_BluetoothSwingActivity;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.zxb.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInCard;
import standin.backend.CardPayments;
import standin.backend.CardPayments.Order;
import standin.backend.Merchants.Merchant;

/**
 * Choosing and binding a reader, the card payment entry of the cash-in tab, and the steps after a reader's
 * card-swipe screen that the reader families' tests do not take: a card the platform refuses before the
 * signature, and a wrong PIN that locks the card.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
	/** A reader bound to the merchant: its serial number is the terminal number its swipe screen reads. */
	private static final String TERM_NO = "MF0012345";

	private AppDriver app;
	private Merchant merchant;
	private CardPayments cp;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		cp = app.backend.merchants.cardPayments;
		ReaderJobs.logIn(app, merchant);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void bindsAReaderBySerialNumberAndListsIt() {
		cp.issue("ZX2001000001", CardPayments.READER, "BB02", "00:11:22:33:44:55", "A0001");
		app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		app.tap(R.id.main_tab_new);
		app.tap(R.id.merchant_ll_bindpos);
		openTab(R.id.tab_icon_doufu);
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.equlist_null).getVisibility());

		app.tap(R.id.equ_list_add_btn);
		assertEquals(BindPOSActivity.class, choosePage(app, 3).getClass());
		// a serial number the platform never issued
		app.type(R.id.bind_pos_et_sn, "ZX2001009999");
		app.tap(R.id.pos_list_add_btn);
		assertEquals("终端序列号不存在", app.toast());
		app.type(R.id.bind_pos_et_sn, "ZX2001000001");

		assertEquals(EquListActivity.class, app.tap(R.id.pos_list_add_btn).getClass());
		assertEquals(1, ((ListView) app.current().findViewById(R.id.equ_list_lv)).getAdapter().getCount());
		assertTrue(app.visibleTexts().containsAll(List.of("ZX2001000001", "BB02 蓝牙刷卡器")));
		assertEquals(merchant.custId, cp.terminal("ZX2001000001").custId);
	}

	@Test
	public void theAmountKeyedInIsPaidThroughTheReaderChosen() {
		cp.bind(merchant.custId, TERM_NO, CardPayments.READER, "MF02", "00:11:22:AA:BB:CC");
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		keyIn(main, "300");
		app.tap(R.id.btn_pay);
		assertEquals(main.getString(R.string.please_choose_pos), app.toast());

		app.tap(R.id.merchant_select);
		// the MF02 reader is bound already: choosing it is all
		assertEquals(MainTabActivity.class, choosePage(app, 1).getClass());
		assertEquals(main.getString(R.string.setting_success), app.toast());

		assertEquals(MF_BluetoothSwingActivity.class, app.tap(R.id.btn_pay).getClass());
		assertEquals("30000", PosData.getInstance().getPayAmt());
	}

	@Test
	public void aLockedCardIsRefusedBeforeTheSignature() {
		cp.bind(merchant.custId, TERM_NO, CardPayments.READER, "MF02", "00:11:22:AA:BB:CC");
		cp.addCard(StandInCard.pan(), StandInCard.pin(), 1000000).locked = true;
		Activity swing = readCard("30000");

		AuthDialogUtil.checkWhiteCard(swing, StandInCard.pan(), "30000", "02", false);

		assertEquals(swing, app.settle());
		assertEquals("该银行卡已被锁定，请先解锁", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.dialog_generic_htv_message)).getText().toString());
		assertTrue(cp.orders(merchant.custId).isEmpty());
	}

	@Test
	public void aWrongPinThatLocksTheCardOffersToUnlockIt() throws IOException {
		cp.bind(merchant.custId, TERM_NO, CardPayments.READER, "MF02", "00:11:22:AA:BB:CC");
		cp.card(StandInCard.pan()).wrongPins = CardPayments.MAX_WRONG_PINS - 1;
		AuthDialogUtil.checkWhiteCard(readCard("30000"), StandInCard.pan(), "30000", "02", false);
		sign(app.settle().findViewById(R.id.signature_pad));
		app.tap(R.id.save_button);
		app.type(R.id.cash_bank_pwd_edit, "000000");
		app.tap(R.id.cashin_confirm_btn);

		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否解锁银行卡", shadowOf(unlock).getMessage().toString());
		assertTrue(cp.card(StandInCard.pan()).locked);
		assertEquals(1000000, cp.card(StandInCard.pan()).balance);
		// the order keeps the holder's signature, served for the slip
		Order o = cp.orders(merchant.custId).get(0);
		assertEquals(CardPayments.WAITING, o.status);
		assertArrayEquals(o.signature, get("http://203.0.113.10:8080/mpcctp/" + o.signaturePath));
		// "no": the payment screen closes (the swipe screen closed when the signature pad opened)
		unlock.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(MainTabActivity.class, app.settle().getClass());
	}

	/**
	 * Stands for a reader's card-swipe screen over the main tabs: it leaves PosData as the MF02 screen does after
	 * reading the stand-in card (tracks 2 and 3 in the clear, field 55 for the amount) and is the screen the next
	 * steps start from.
	 */
	private Activity readCard(String amount) {
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		Activity swing = app.start(new Intent(main, Activity.class));
		PosData.getInstance().setAmount(amount);
		PosData.getInstance().setCardNo(StandInCard.pan());
		PosData.getInstance().setPayType("02");
		PosData.getInstance().setTermNo(TERM_NO);
		PosData.getInstance().setReaderType("02");
		PosData.getInstance().setTrackData(StandInCard.track2Hex() + "|" + StandInCard.track3Hex());
		PosData.getInstance().setSwipeType("05");
		PosData.getInstance().setExpiryDate(StandInCard.expiry());
		PosData.getInstance().setIcData(StandInCard.icData(Long.parseLong(amount), null));
		PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
		return swing;
	}

	/** Taps the tab and opens what it holds (Robolectric's TabActivity starts no activity inside its tabs). */
	private void openTab(int tabId) {
		TabActivity tabs = (TabActivity) app.tap(tabId);
		app.start(shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	private static byte[] get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}
}
