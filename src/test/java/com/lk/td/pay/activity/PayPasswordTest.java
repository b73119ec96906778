package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.pay.Session.logIn;
import static com.lk.td.pay.activity.pay.Session.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.zxb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Merchants.Merchant;

/** The pay password, set after the holder proves who they are, and the amount quick pay takes without it. */
@RunWith(RobolectricTestRunner.class)
public class PayPasswordTest {
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		// The backend's own record for the seed merchant, so payPwd and payPwdMoney read at the
		// end show what the app sent.
		merchant = app.backend.merchants.byMobile("13800138000");
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** Types a six-digit password into the screen's password box, one key at a time. */
	private static void type(Activity screen, String digits) {
		EditText keys = (EditText) screen.findViewById(R.id.keyboard_sex_et);
		// Each setText replaces the whole box with one digit, so the screen gets one text change
		// per key rather than the full password at once.
		for (char c : digits.toCharArray()) {
			keys.setText(String.valueOf(c));
		}
	}

	private String prompt(Activity screen) {
		return ((TextView) screen.findViewById(R.id.set_pay_pwd_tv_title)).getText().toString();
	}

	@Test
	public void thePayPasswordIsSetAfterTheIdentityCheckAndTheFreeAmountChosen() throws Exception {
		logIn(merchant);
		Activity verify = app.start(new Intent(RuntimeEnvironment.getApplication(), IdcardCustPwdVerifyActivity.class));
		((EditText) verify.findViewById(R.id.et_login_idcard_verify_custpwd)).setText("abc12345");
		((EditText) verify.findViewById(R.id.et_login_idcard_verify_idcard)).setText("110101199001011234");
		verify.findViewById(R.id.btn_login_idcard_verify_next_step).performClick();
		// The click starts the next screen; settle runs it and returns the activity now in front.
		Activity set = app.settle();
		assertTrue(set instanceof SetPayPwdActivity);
		assertEquals("请设置6位数字支付密码", prompt(set));

		// The first six digits switch the prompt to a request for them again; the matching second
		// entry finishes the screen.
		type(set, "135790");
		assertEquals("请再次输入密码", prompt(set));
		type(set, "135790");
		app.settle();
		assertTrue(set.isFinishing());
		// Compared with CryptoUtil.encrypt of the same digits, so the check holds whatever form
		// that encryption gives.
		assertEquals(CryptoUtil.encrypt("135790"), merchant.payPwd);

		Activity free = app.start(new Intent(RuntimeEnvironment.getApplication(), SmallFreePwdActivity.class));
		assertTrue(app.visibleTexts().contains("500.0元/笔"));
		tap(free.findViewById(R.id.ll_small_free_pwd_amount));
		Activity amounts = app.settle();
		assertTrue(amounts instanceof SmallFreePwdListActivity);
		ListView list = (ListView) amounts.findViewById(R.id.small_free_pwd_lv);
		// populateItems lays out the row views; without it getChildAt(1) has no view to pass to
		// the click.
		shadowOf(list).populateItems();
		assertEquals(5, list.getAdapter().getCount());
		// Row 1 of the five amounts is chosen, and the merchant's stored amount becomes 20000.
		list.performItemClick(list.getChildAt(1), 1, 1);
		app.settle();
		assertEquals(20000, merchant.payPwdMoney);
	}

	@Test
	public void aWrongOldPayPasswordIsRefusedAndNothingIsSent() throws Exception {
		// The password is stored before login, and firstSetting false opens the change flow, which
		// first asks for this old password.
		merchant.payPwd = CryptoUtil.encrypt("135790");
		logIn(merchant);
		Activity change = app.start(new Intent(RuntimeEnvironment.getApplication(), SetPayPwdActivity.class)
				.putExtra("firstSetting", false));
		assertEquals("请输入原密码", prompt(change));

		type(change, "246801");
		assertEquals("密码错误", prompt(change));
		type(change, "135790");
		assertEquals("请输入新密码", prompt(change));
		// The old password is judged without any setPayPwd call reaching the backend, and the
		// stored value stays as set above.
		assertFalse(app.backend.log().toString().contains("setPayPwd"));
		assertEquals(CryptoUtil.encrypt("135790"), merchant.payPwd);
	}
}
