/*
 * Each job of the login screen is driven as a user would do it, by typing into views and tapping
 * them through AppDriver. Every test starts on the login screen. Results are checked in the
 * activity on top, toasts and alert dialogs, AppConfig, the saved preferences, and the backend's
 * merchant records and request log. Picture codes are read from the screen's captcha view, and SMS
 * codes are fetched from the backend by mobile and code type. One helper drives the shared mobile
 * check screen. Another posts a login from a second phone straight over HTTP, so this phone's
 * session ends.
 */
package com.lk.td.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lk.td.pay.AppDriver;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.utils.AesCipherUtil;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.utils.JsonUtil;
import com.lk.td.pay.wedget.MyDialogActivity;
import com.lk.td.pay.zxb.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.Merchants.Merchant;

/**
 * The jobs of the login screen, against the backend stand-in (its merchant 13800138000, password abc12345): log
 * in, register, find a lost password, unlock a locked account.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * The backend's merchant and its password; most tests log in with these.
	 */
	private static final String MOBILE = "13800138000";
	private static final String PASSWORD = "abc12345";
	/**
	 * The mobile that registersAndLogsIn registers; the backend finds a merchant by it only after
	 * registration.
	 */
	private static final String NEW_MOBILE = "13900139000";

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		// The login screen is the starting point of every test.
		app.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** Types the mobile, the password and the picture code, and taps log in. */
	private void logIn(String mobile, String password) {
		app.type(R.id.et_login_username, mobile);
		app.type(R.id.et_login_pwd, password);
		// The picture code is read back from the captcha view, so the code typed always matches
		// the one shown.
		app.type(R.id.verifycode, app.captcha(R.id.validationCode));
		app.tap(R.id.btn_login);
	}

	@Test
	public void logsInWithThePasswordAndOpensTheMainTabs() {
		logIn(MOBILE, PASSWORD);

		assertEquals(MainTabActivity.class, app.current().getClass());
		Merchant m = app.backend.merchants.byMobile(MOBILE);
		assertEquals(m.custId, AppConfig.custId);
		assertEquals(MOBILE, AppConfig.custLogin);
		// AppConfig.loaded turns true only once the user info has loaded after a successful login.
		assertTrue(AppConfig.loaded);
		// Log entries pair the request file with its reply code; a password login makes these
		// three requests.
		List<String> log = app.backend.log();
		assertTrue(log.toString(), log.containsAll(List.of("SY0003.json 000000", "SY0015.json 000000",
				"GET_USER_INFO.json 000000")));
		// the next start logs in with what was kept
		assertEquals(PASSWORD, AesCipherUtil.decrypt("AES_KEY_PLACEHOLDER",
				MApplication.preferences.getString("loginPassWord")));
	}

	@Test
	public void countsWrongPasswordsAndLocksTheAccountAtTheFourth() {
		logIn(MOBILE, "wrong1");
		assertEquals(getString(R.string.pwdfirstwrong), dialogMessage());
		tapDialog(AlertDialog.BUTTON_POSITIVE); // 重新输入
		logIn(MOBILE, "wrong2");
		assertEquals(getString(R.string.pwdsecondwrong), dialogMessage());
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		logIn(MOBILE, "wrong3");
		assertEquals(getString(R.string.pwdfirstwrong), dialogMessage());
		// the third time the dialog offers to find the password
		tapDialog(AlertDialog.BUTTON_POSITIVE);
		// The third dialog's positive button opens the mobile check screen with action "1" instead
		// of retrying.
		assertEquals(MobileVerifyActivity.class, app.current().getClass());
		assertEquals("1", app.current().getIntent().getAction());
		// Back returns to the login screen, so the fourth attempt is typed there.
		app.back();

		logIn(MOBILE, "wrong4");
		assertEquals(getString(R.string.account_lock), dialogMessage());
		assertTrue(app.backend.merchants.byMobile(MOBILE).locked);
		// A locked account leaves nothing loaded.
		assertFalse(AppConfig.loaded);
		tapDialog(AlertDialog.BUTTON_POSITIVE); // 重置密码: the unlock screen
		assertEquals(ResetLoginPWDActivity.class, app.current().getClass());
	}

	@Test
	public void smsLoginRefusesAWrongCodeAndTakesTheOneSent() {
		app.tap(R.id.login_switch_tv_sms);
		app.type(R.id.et_login_username, MOBILE);
		app.type(R.id.verifycode_message, app.captcha(R.id.validationCode_message));
		app.tap(R.id.btn_mobile_verify_getverify);
		// SMS login asks for a code of type "07".
		assertEquals(getString(R.string.sended), app.toast());
		String sent = app.backend.merchants.lastSms(MOBILE, "07");

		// Chooses a six-digit code that is always different from the one sent.
		app.type(R.id.et_login_pwd_message, sent.equals("000000") ? "111111" : "000000");
		app.tap(R.id.btn_login);
		assertEquals("短信验证码错误", app.toast());
		// A wrong code keeps the login screen.
		assertEquals(LoginActivity.class, app.current().getClass());

		app.type(R.id.et_login_pwd_message, sent);
		app.tap(R.id.btn_login);
		assertEquals(MainTabActivity.class, app.current().getClass());
		assertTrue(AppConfig.isSmsLogin);
	}

	@Test
	public void aRequestAfterTheSessionEndedLogsInAgain() {
		logIn(MOBILE, PASSWORD);
		assertEquals(MainTabActivity.class, app.current().getClass());
		// The log size before the tap, so the sublist below holds only the requests made from the
		// tap on.
		int before = app.backend.log().size();

		// the platform ends the session while the app stays open; the user then opens the account tab
		app.backend.merchants.endSession(MOBILE);
		app.tap(R.id.main_tab_account);

		List<String> after = app.backend.log().subList(before, app.backend.log().size());
		// The first request after the session ended gets the reply " 888888". The app then logs in
		// again with the kept password, as the SY0003 entry shows.
		assertTrue(after.toString(), after.get(0).endsWith(" 888888"));
		assertTrue(after.toString(), after.contains("SY0003.json 000000"));
		assertTrue(AppConfig.loaded);
		assertEquals(app.backend.merchants.byMobile(MOBILE).custId, AppConfig.custId);
		// the password kept still opens the next login
		assertEquals(PASSWORD, AesCipherUtil.decrypt("AES_KEY_PLACEHOLDER",
				MApplication.preferences.getString("loginPassWord")));
	}

	@Test
	public void aLoginOnAnotherPhoneShowsTheNoticeOnThisOne() throws Exception {
		logIn(MOBILE, PASSWORD);
		assertEquals(MainTabActivity.class, app.current().getClass());

		// The other phone's login is what this phone's next request runs into.
		logInFromAnotherPhone(MOBILE, PASSWORD);
		app.tap(R.id.main_tab_account);

		assertEquals(MyDialogActivity.class, app.current().getClass());
		// The notice screen shows exactly these three texts, in this order.
		assertEquals(List.of(getString(R.string.account_safe_title), getString(R.string.login_other_device), "确定"),
				app.visibleTexts());
		// the notice leads back to the login screen, which logs this phone in again with what it kept
		int before = app.backend.log().size();
		app.tap(R.id.button1);
		assertTrue(app.backend.log().subList(before, app.backend.log().size()).contains("SY0003.json 000000"));
		// The login screen opened by the notice logs in by itself and lands on the main tabs
		// again.
		assertEquals(MainTabActivity.class, app.current().getClass());
	}

	@Test
	public void registersAndLogsIn() {
		app.tap(R.id.login_register);
		// Registration sends an SMS code of type "01".
		verifyMobile(NEW_MOBILE, "01");

		assertEquals(RealNameAuthenticationMessageActivity.class, app.current().getClass());
		app.tap(R.id.common_title_more); // 跳过
		assertEquals(SimpleRegistActivity.class, app.current().getClass());
		app.type(R.id.simple_reg_et_idcard, "440305199203045678");
		app.type(R.id.simple_reg_et_name, "李四");
		app.type(R.id.simple_reg_et_bankcard, "6217001234567890123");
		app.tap(R.id.simple_reg_tv_bankname);
		// The bank name fills in after its field is tapped, looked up from the card number.
		assertEquals("中国建设银行", text(R.id.simple_reg_tv_bankname));
		app.type(R.id.simple_reg_et_phone, NEW_MOBILE);
		app.tap(R.id.simple_reg_btn_comfrim);

		assertEquals(RegisterActivity.class, app.current().getClass());
		app.type(R.id.et_register_user_pwd, "lisi2025");
		app.type(R.id.et_register_user_pwd_again, "lisi2025");
		app.tap(R.id.btn_register_confirm);

		// registered, logged in, and the card given is the settlement card: the main tabs
		assertEquals(MainTabActivity.class, app.current().getClass());
		Merchant m = app.backend.merchants.byMobile(NEW_MOBILE);
		// The backend keeps the password as CryptoUtil.encrypt of it, so the encrypted forms are
		// compared.
		assertEquals(CryptoUtil.encrypt("lisi2025"), m.pwd);
		assertEquals("李四", m.name);
		// The card given at registration is the merchant's first card.
		assertEquals("6217001234567890123", m.cards.get(0).get("cardNo"));
		assertEquals(m.custId, AppConfig.custId);
		assertTrue(AppConfig.loaded);
	}

	@Test
	public void setsANewPasswordAfterTheSmsCheck() {
		app.tap(R.id.tv_forget_pwd);
		// Password finding sends an SMS code of type "02".
		verifyMobile(MOBILE, "02");

		assertEquals(FindPwdActivity.class, app.current().getClass());
		app.type(R.id.et_pw1, "newpass88");
		app.type(R.id.et_pw2, "newpass88");
		app.tap(R.id.btn_next);

		assertEquals(getString(R.string.pwd_fix_success), app.toast());
		assertEquals(LoginActivity.class, app.current().getClass());
		assertEquals(CryptoUtil.encrypt("newpass88"), app.backend.merchants.byMobile(MOBILE).pwd);
		logIn(MOBILE, "newpass88");
		assertEquals(MainTabActivity.class, app.current().getClass());
	}

	@Test
	public void unlocksTheAccountWithTheIdNumberAndAnSmsCode() {
		// wrong passwords locked the account earlier
		Merchant m = app.backend.merchants.byMobile(MOBILE);
		// Sets the state that four wrong passwords leave, so even the right password now meets the
		// lock dialog.
		m.wrongPwd = 4;
		m.locked = true;
		logIn(MOBILE, PASSWORD);
		assertEquals(getString(R.string.account_lock), dialogMessage());
		tapDialog(AlertDialog.BUTTON_POSITIVE);

		assertEquals(ResetLoginPWDActivity.class, app.current().getClass());
		app.type(R.id.reset_loginpwd_et_idcard, m.idNo);
		app.type(R.id.reset_loginpwd_et_moblile, MOBILE);
		app.type(R.id.reset_loginpwd_et_verifycode, app.captcha(R.id.reset_loginpwd_validationCode));
		// The unlock code is sent with SMS type "09" after the ID number, mobile and picture code
		// are typed.
		app.tap(R.id.reset_loginpwd_btn_getverify);
		app.type(R.id.reset_loginpwd_et_phoneverify, app.backend.merchants.lastSms(MOBILE, "09"));
		app.tap(R.id.reset_loginpwd_btn_comfirm);

		// unlocked: the screen closes, and the password logs in again
		assertFalse(m.locked);
		assertEquals(LoginActivity.class, app.current().getClass());
		logIn(MOBILE, PASSWORD);
		assertEquals(MainTabActivity.class, app.current().getClass());
	}

	/** Checks the mobile on the mobile check screen: the picture code, the SMS code sent, the agreement. */
	private void verifyMobile(String mobile, String codeType) {
		// Callers must already have tapped through to the mobile check screen.
		assertEquals(MobileVerifyActivity.class, app.current().getClass());
		app.type(R.id.et_mobile_verify_phone, mobile);
		app.type(R.id.verifycode, app.captcha(R.id.validationCode));
		app.tap(R.id.btn_mobile_verify_getverify);
		app.type(R.id.et_mobile_verify_phoneverify, app.backend.merchants.lastSms(mobile, codeType));
		// The agreement box must be ticked before the next step.
		app.tap(R.id.cb_my_bank_card_add_agree);
		app.tap(R.id.btn_mobile_verify_next_step);
	}

	/** Another phone posts a login for this merchant, as the app does (signed, through the proxy). */
	private static void logInFromAnotherPhone(String mobile, String password) throws Exception {
		// LinkedHashMap keeps insertion order, so the signed JSON and the posted message list the
		// fields in the same order.
		Map<String, String> body = new LinkedHashMap<String, String>();
		body.put("custMobile", mobile);
		body.put("custPwd", CryptoUtil.encrypt(password));
		body.put("province", "广东省");
		body.put("city", "深圳市");
		body.put("loginType", "LPWD");
		// A terminal id different from this phone's, so the backend treats the request as coming
		// from a second device.
		body.put("sysTerNo", "another-phone");
		body.put("custId", "");
		Map<String, Object> message = new LinkedHashMap<String, Object>();
		// The head carries a signature computed by CryptoUtil.sign over the body's JSON.
		message.put("REQ_HEAD", Map.of("SIGN", CryptoUtil.sign(JsonUtil.toJsonString(body))));
		message.put("REQ_BODY", body);
		HttpURLConnection http = (HttpURLConnection) new URL("http://203.0.113.1:8080/mpcctp/SY0003.json")
				.openConnection();
		http.setDoOutput(true);
		// The message goes as a form field REQ_MESSAGE, URL-encoded JSON.
		http.getOutputStream().write(("REQ_MESSAGE=" + URLEncoder.encode(new Gson().toJson(message), "UTF-8"))
				.getBytes(StandardCharsets.UTF_8));
		// The login counts as made only if the reply contains "000000".
		assertTrue(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"000000\""));
	}

	private static String dialogMessage() {
		// Reads the message of the most recent alert dialog.
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Settles after the click, so whatever the button opens is on top before the next check.
	 */
	private void tapDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		app.settle();
	}

	private String text(int id) {
		return ((TextView) app.current().findViewById(id)).getText().toString();
	}

	/**
	 * Resolves string resources through the application, since some checks run after the login
	 * screen has closed.
	 */
	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
