/*
 * Covers settings and account-safety screens through AppDriver. Each test starts on
 * SettingActivity, reached from the main tab as a user would. The backend merchant and the app's
 * preferences are then checked to see what each screen changed. Gesture tests first run
 * setPattern, which turns the lock on with PATTERN. draw turns a list of point indices into one
 * touch gesture on NinePointLockView, so the lock screens get real touch input.
 */
package com.lk.td.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.unlock.SettingLockActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.utils.AesCipherUtil;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.wedget.NinePointLockView;
import com.lk.td.pay.zxb.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.Merchants.Merchant;
import standin.backend.SettingActions.Feedback;

/**
 * Settings and account safety, logged in as the backend stand-in's merchant 13800138000: the settings
 * menu and log out, the login password changed, the gesture lock set, unlocked, locked by wrong patterns and
 * reset by SMS, and feedback sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * The seed merchant's login password on the backend. It is also stored, encrypted, on the
	 * phone in setUp and typed wherever a screen asks for it.
	 */
	private static final String MOBILE = "13800138000";
	private static final String PASSWORD = "abc12345";
	/** The gesture the user draws: top row, then down the right column (points 0 1 2 5 8). */
	private static final int[] PATTERN = { 0, 1, 2, 5, 8 };
	/** Another one: the left column and the bottom row (0 3 6 7 8). */
	private static final int[] OTHER = { 0, 3, 6, 7, 8 };

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		// Logging in comes before any screen starts, so the settings screens open with a session.
		LoggedIn.logIn(app, app.backend.merchants.byMobile(MOBILE));
		// the password a log-in with it leaves on the phone (LoginActivity), which the gesture lock asks for
		MApplication.preferences.putString("loginPassWord", AesCipherUtil.encrypt("AES_KEY_PLACEHOLDER", PASSWORD));
		// Each test starts from the settings screen, reached by the main tab, then the account
		// tab, then the settings icon.
		app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		app.tap(R.id.main_tab_account);
		app.tap(R.id.merchant_iv_setting);
		assertEquals(SettingActivity.class, app.current().getClass());
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void settingsOpenTheirScreensAndLogOutToTheLoginScreen() {
		assertEquals(AboutActivity.class, app.tap(R.id.setting_ll_about_us).getClass());
		assertTrue(app.visibleTexts().contains(getString(R.string.app_name) + " V1.0"));
		app.back();
		assertEquals(NoticeActivity.class, app.tap(R.id.setting_ll_notice).getClass());
		app.back();
		assertEquals(AccountSafeActivity.class, app.tap(R.id.setting_ll_account_safe).getClass());
		app.back();
		assertEquals(SettingActivity.class, app.current().getClass());

		app.tap(R.id.btn_logout);
		// Confirming logout posts work to the main looper; idling runs it, so the cleared
		// AppConfig and session key can be checked before settle returns the login screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(AppConfig.loaded);
		assertNull(AppConfig.custId);
		assertNull(SessionHolder.getInstance().getSessionKey());
		assertEquals(LoginActivity.class, app.settle().getClass());
	}

	@Test
	public void changesTheLoginPassword() {
		openPwdRevise();
		app.type(R.id.old_pwd_edit, PASSWORD);
		app.type(R.id.new_pwd_edit, "xyz98765");
		app.type(R.id.new_pwda_edit, "xyz98765");
		((CheckBox) app.current().findViewById(R.id.remember_checkbox_lock)).setChecked(true);
		app.tap(R.id.revise_pwd_btn);

		assertEquals(getString(R.string.pwd_fix_success), app.toast());
		assertEquals(AccountSafeActivity.class, app.current().getClass());
		// The backend keeps the new password in CryptoUtil's encrypted form.
		assertEquals(CryptoUtil.encrypt("xyz98765"), app.backend.merchants.byMobile(MOBILE).pwd);
		// the login screen fills in the password it keeps
		assertTrue(MApplication.preferences.getBoolean("lockcanusepwd", false));
		// With the remember box ticked, the new password also replaces the one on the phone,
		// encrypted with the same key setUp used.
		assertEquals("xyz98765", AesCipherUtil.decrypt("AES_KEY_PLACEHOLDER",
				MApplication.preferences.getString("loginPassWord")));
	}

	@Test
	public void aWrongOldPasswordIsRefused() {
		openPwdRevise();
		// This differs from PASSWORD, so the screen stays open and the backend password is
		// unchanged.
		app.type(R.id.old_pwd_edit, "abc99999");
		app.type(R.id.new_pwd_edit, "xyz98765");
		app.type(R.id.new_pwda_edit, "xyz98765");
		app.tap(R.id.revise_pwd_btn);

		assertEquals("原密码错误", app.toast());
		assertEquals(PwdReviseActivity.class, app.current().getClass());
		assertEquals(CryptoUtil.encrypt(PASSWORD), app.backend.merchants.byMobile(MOBILE).pwd);
	}

	@Test
	public void setsAGesturePatternAndUnlocksWithIt() {
		setPattern();
		assertEquals(GesSettingActivity.class, app.current().getClass());
		assertTrue(((CheckBox) app.current().findViewById(R.id.setting_checkbox_lock)).isChecked());
		// kept encrypted, as the lock screen reads it
		String stored = MApplication.sharedPrefs.getString("lockview", "");
		// PATTERN's points joined give "01258"; the stored value must not contain them in plain
		// form, but must decrypt to them.
		assertFalse(stored.contains("01258"));
		assertEquals("01258", AesCipherUtil.decrypt("YOUR_LOCK_VIEW_KEY", stored));

		// Changing the pattern first asks for the current one, and drawing PATTERN moves on to the
		// new one.
		app.tap(R.id.activity_ges_setting_fix);
		assertEquals("请输入原密码", text(R.id.activity_setting_lock_tv));
		draw(PATTERN);
		assertEquals("请输入新密码", text(R.id.activity_setting_lock_tv));
	}

	@Test
	public void wrongPatternsAreCountedAndTheFourthLocks() {
		setPattern();
		app.tap(R.id.activity_ges_setting_fix);
		// Each of three wrong patterns shows its running count in the prompt.
		for (int i = 1; i <= 3; i++) {
			draw(OTHER);
			assertEquals("密码错误" + i + "次", text(R.id.activity_setting_lock_tv));
		}
		// The fourth wrong pattern locks the gesture and sets lockcanuse to false; the read
		// defaults to true, so a missing key fails.
		draw(OTHER);
		assertEquals("密码错误超限,请找回密码", text(R.id.activity_setting_lock_tv));
		assertFalse(MApplication.sharedPrefs.getBoolean("lockcanuse", true));

		// locked: even the right pattern is refused, now and when the screen opens again
		draw(PATTERN);
		assertEquals("密码错误超限,请找回密码", text(R.id.activity_setting_lock_tv));
		// The lock outlives the screen: reopened, it still refuses the right pattern.
		app.back();
		app.tap(R.id.activity_ges_setting_fix);
		draw(PATTERN);
		assertEquals("密码错误超限,请找回密码", text(R.id.activity_setting_lock_tv));
	}

	@Test
	public void theGestureIsResetThroughAnSmsCode() {
		setPattern();
		app.tap(R.id.activity_ges_setting_forget);
		assertEquals(MoblieGESActivity.class, app.current().getClass());
		assertEquals(MOBILE, text(R.id.et_mobile_verify_phone));
		// The image captcha's text is entered before the SMS code is requested.
		app.type(R.id.verifycode, app.captcha(R.id.validationCode));
		app.tap(R.id.btn_mobile_verify_getverify);
		String sent = app.backend.merchants.lastSms(MOBILE, "06");

		// The typed code always differs from the one sent: 111111 if the sent code is 000000,
		// otherwise 000000.
		app.type(R.id.et_mobile_verify_phoneverify, sent.equals("000000") ? "111111" : "000000");
		app.tap(R.id.btn_mobile_verify_next_step);
		// A wrong code keeps the verify screen open and leaves the stored pattern as it was.
		assertEquals(MoblieGESActivity.class, app.current().getClass());
		assertEquals("01258", AesCipherUtil.decrypt("YOUR_LOCK_VIEW_KEY",
				MApplication.sharedPrefs.getString("lockview", "")));

		app.type(R.id.et_mobile_verify_phoneverify, sent);
		app.tap(R.id.btn_mobile_verify_next_step);
		assertEquals(GesSettingActivity.class, app.current().getClass());
		// The right code clears the stored pattern and sets lockstate to false, so the settings
		// screen shows the lock off.
		assertEquals("", MApplication.sharedPrefs.getString("lockview", ""));
		assertFalse(MApplication.sharedPrefs.getBoolean("lockstate", true));
		assertFalse(((CheckBox) app.current().findViewById(R.id.setting_checkbox_lock)).isChecked());
	}

	@Test
	public void feedbackIsSentAndKept() {
		assertEquals(FeedbackActivity.class, app.tap(R.id.setting_ll_feed).getClass());
		app.type(R.id.feedback_et, "结算到账能否再快一些");
		app.tap(R.id.feedback_btn_comfirm);

		assertEquals(SettingActivity.class, app.current().getClass());
		Merchant m = app.backend.merchants.byMobile(MOBILE);
		// The backend keeps exactly one feedback entry, tied to the merchant's custId.
		List<Feedback> kept = app.backend.settings.feedback();
		assertEquals(1, kept.size());
		assertEquals(m.custId, kept.get(0).custId);
		assertEquals("结算到账能否再快一些", kept.get(0).content);
		assertEquals("感谢您的反馈，我们会尽快处理", app.toast());
	}

	private String text(int id) {
		return ((TextView) app.current().findViewById(id)).getText().toString();
	}

	/**
	 * Resources are read through the application, because the test class is not a Context.
	 */
	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void openPwdRevise() {
		app.tap(R.id.setting_ll_account_safe);
		assertEquals(PwdReviseActivity.class, app.tap(R.id.account_safe_ll_pwd_set).getClass());
	}

	/** Turns the gesture lock on: the login password first, then the pattern drawn twice. */
	private void setPattern() {
		app.tap(R.id.setting_ll_account_safe);
		app.tap(R.id.account_safe_ll_ges_set);
		((CheckBox) app.current().findViewById(R.id.setting_checkbox_lock)).performClick();
		Activity verify = app.settle();
		assertEquals(VerifyLoginActivity.class, verify.getClass());
		app.type(R.id.et_login_verify_phone, PASSWORD);
		app.tap(R.id.btn_login_verify_next_step);
		assertEquals(SettingLockActivity.class, app.current().getClass());
		assertEquals("请设置密码", text(R.id.activity_setting_lock_tv));
		draw(PATTERN);
		assertEquals("请在输入一次", text(R.id.activity_setting_lock_tv));
		draw(PATTERN);
		assertEquals("手势密码设置完成", app.toast());
		// Runs what the success toast's screen started, which ends on the gesture settings screen.
		app.settle();
	}

	/** Draws these points on the lock view with one finger. */
	private void draw(int[] points) {
		NinePointLockView view = (NinePointLockView) app.current().findViewById(R.id.lock_item_lockview);
		// The view's padded area is split into a 3×3 grid.
		float cellWidth = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
		float cellHeight = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// Point p is in column p % 3 and row p / 3, and each touch lands at the centre of its
			// cell. For example, with a 300×300 view and no padding, point 5 is column 2, row 1,
			// so x = 100·2 + 50 = 250 and y = 100·1 + 50 = 150.
			float x = view.getPaddingLeft() + cellWidth * (points[i] % 3) + cellWidth / 2;
			float y = view.getPaddingTop() + cellHeight * (points[i] / 3) + cellHeight / 2;
			// The first point is a DOWN and the rest are MOVEs; the last point also sends the UP
			// that ends the gesture.
			touch(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
			if (i == points.length - 1) {
				touch(view, down, MotionEvent.ACTION_UP, x, y);
			}
		}
		app.settle();
	}

	private static void touch(NinePointLockView view, long down, int action, float x, float y) {
		// Every event shares the same downTime, so the view reads them as one gesture; recycle
		// returns the event to the pool after dispatch.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
