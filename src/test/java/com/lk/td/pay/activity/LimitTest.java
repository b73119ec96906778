/*
 * The daily limit is raised by authenticating a credit card, along two paths. One goes from the
 * limit screen through the card check screen. The other is the SMS check screen, started as after
 * a swipe. Both tests end by reading the backend's limits for the merchant, where the daily value
 * becomes 25000000. The limit screen shows that value as 250000.00元, so amounts are kept in
 * hundredths of a yuan. Each test starts from a fresh AppDriver with the merchant already logged
 * in.
 */
package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.pay.Session.logIn;
import static com.lk.td.pay.activity.pay.Session.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.zxb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.Merchants.Merchant;

/** Raising the daily limit by authenticating a credit card of the holder's. */
@RunWith(RobolectricTestRunner.class)
public class LimitTest {
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		logIn(merchant);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private Activity limitScreen() {
		// Starts a new screen on each call, so the second call in the first test reads the limits
		// again after they were raised.
		return app.start(new Intent(RuntimeEnvironment.getApplication(), AddLimitActivity.class).setAction("0"));
	}

	@Test
	public void authenticatingACreditCardRaisesTheDailyLimit() throws Exception {
		Activity limit = limitScreen();
		// Before any card is authenticated, today's limit and the amount left both show
		// 200000.00元.
		assertEquals("200000.00元", ((TextView) limit.findViewById(R.id.addmoney_tv_today)).getText().toString());
		assertEquals("200000.00元", ((TextView) limit.findViewById(R.id.addmoney_tv_leave)).getText().toString());

		tap(limit.findViewById(R.id.btn_addmoney));
		// Settle returns the screen now on top; the raise button opens the card check screen.
		Activity card = app.settle();
		assertTrue(card instanceof AddMoneyActivity);
		// The card check screen shows the holder's name before any card number is typed.
		assertTrue(app.visibleTexts().contains("张三"));
		((EditText) card.findViewById(R.id.et_cno)).setText("6259650012345678");
		// Tapping the bank name looks up the bank for the typed number; settle waits for the
		// reply.
		tap(card.findViewById(R.id.tv_bank_name));
		app.settle();
		assertEquals("中国工商银行", ((TextView) card.findViewById(R.id.tv_bank_name)).getText().toString());
		((EditText) card.findViewById(R.id.et_phone)).setText("13800138000");
		tap(card.findViewById(R.id.btn_creditcheck_next));
		app.settle();

		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		// 25000000 hundredths is the 250000.00元 the limit screen shows afterwards.
		assertEquals(25000000, app.backend.merchants.cardPayments.limits(merchant.custId).daily);
		// the card may now be bound for quick pay; there is no pay password yet, so the identity check comes first
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(app.settle() instanceof IdcardCustPwdVerifyActivity);

		// A new limit screen fetches the raised limit.
		limit = limitScreen();
		assertEquals("250000.00元", ((TextView) limit.findViewById(R.id.addmoney_tv_today)).getText().toString());
	}

	@Test
	public void aCreditCardFromASwipeIsAuthenticatedWithTheCodeSentToItsMobile() throws Exception {
		// the card check before a payment of 3,000 yuan asked for the card to be authenticated first
		Activity sms = app.start(new Intent(RuntimeEnvironment.getApplication(), CreditCheckSMSActivity.class)
				.putExtra("FROMSWING", true).putExtra("USER_LEVEL", "0").putExtra("cardNo", "6225750012345678")
				.putExtra("amount", "300000"));
		// The amount extra "300000" is shown as 3000.00元, again in hundredths.
		assertTrue(app.visibleTexts().contains("3000.00元"));
		((EditText) sms.findViewById(R.id.credit_sms_et_phone)).setText("13800138009");
		((EditText) sms.findViewById(R.id.credit_sms_et_idcardNo)).setText("110101199001011234");
		tap(sms.findViewById(R.id.credit_sms_btn_next));
		app.settle();
		// The verification part appears only after the mobile and ID number are accepted.
		assertTrue(sms.findViewById(R.id.credit_sms_verify_ll).isShown());

		tap(sms.findViewById(R.id.credit_sms_verify_btn_getverify));
		app.settle();
		// Reads the code the backend sent to this mobile for SMS type "04".
		String code = app.backend.merchants.lastSms("13800138009", "04");
		((EditText) sms.findViewById(R.id.credit_sms_verify_et_phoneverify)).setText(code);
		tap(sms.findViewById(R.id.credit_sms_btn_confirm));
		app.settle();
		// A successful confirmation closes the screen and raises the limit, as with the other
		// path.
		assertTrue(sms.isFinishing());
		assertEquals(25000000, app.backend.merchants.cardPayments.limits(merchant.custId).daily);
	}
}
