package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.SdkScreens.photograph;
import static com.lk.td.pay.activity.SdkScreens.tap;
import static com.lk.td.pay.activity.SdkScreens.toast;
import static com.lk.td.pay.activity.pay.Session.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.pay.Session;
import com.lk.td.pay.zxb.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.Merchants.Merchant;

/**
 * Real-name authentication as a merchant goes through it: the ID card's two sides scanned, the liveness check,
 * the faces compared by the platform, and where the comparison is not conclusive, photos from the camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealNameAuthenticationTest {
	private static final String[] SETTINGS = { "standin.idcard.name", "standin.idcard.number", "standin.idcard.birth",
			"standin.idcard.address", "standin.idcard.validdate", "standin.idcard.face", "standin.liveness",
			"standin.liveness.face" };
	/** 王五's face, as his ID card and the register's photo show it. */
	private static final int WANG_FACE = 0xC89870;

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		// the SDK the manifest targets (the runtime reports 24 here, for which the platform would hand the camera
		// a media-store Uri in place of the app's file)
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 34;
	}

	@After
	public void tearDown() {
		for (String s : SETTINGS) {
			System.clearProperty(s);
		}
		app.stop();
	}

	/** The ID card in front of the phone: 王五's. */
	private void wangsCard() {
		System.setProperty("standin.idcard.name", "王五");
		System.setProperty("standin.idcard.number", "440306198808081230");
		System.setProperty("standin.idcard.birth", "1988-08-08");
		System.setProperty("standin.idcard.address", "广东省深圳市南山区科技园路1号");
		System.setProperty("standin.idcard.face", Integer.toHexString(WANG_FACE));
		app.backend.realName.citizen("440306198808081230", "王五", WANG_FACE);
	}

	/** A merchant logged in whose authentication was refused, re-certifying from the screen login opens. */
	private Activity recertification(Merchant m) {
		logIn(m);
		return app.start(new Intent(RuntimeEnvironment.getApplication(), RealNameAuthenticationMessageActivity.class)
				.putExtra("isRecertification", true).putExtra("id", 1).setAction("ACTION_IS_REGISTER"));
	}

	private Merchant refusedMerchant() {
		Merchant m = app.backend.merchants.add("13700137000", "");
		m.regDatetime = "20250301100000";
		m.custStatus = 3;
		m.realNameFailMsg = "照片不清晰";
		return m;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Scans both sides of the ID card and passes the liveness check, as the user does before going on. */
	private void scanCardAndFace(Activity screen) throws Exception {
		tap(screen, R.id.reg_pic_idcard_front);
		tap(screen, R.id.idcard_tv_comfirm);
		tap(screen, R.id.reg_pic_idcard_back);
		tap(screen, R.id.idcard_tv_comfirm);
		tap(screen, R.id.reg_pic_face);
	}

	@Test
	public void inconclusiveFaceComparisonGoesOnWithCameraPhotosAndTheMerchantIsAuthenticated() throws Exception {
		wangsCard();
		// the face before the liveness camera resembles the card's photo, not closely enough to decide
		System.setProperty("standin.liveness.face", Integer.toHexString(WANG_FACE - 0x202020));
		Merchant m = refusedMerchant();
		Activity screen = recertification(m);

		tap(screen, R.id.reg_pic_idcard_front);
		assertEquals("王五", text(screen, R.id.idcard_tv_name));
		assertEquals("440306198808081230", text(screen, R.id.idcard_tv_number));
		tap(screen, R.id.idcard_tv_comfirm);
		tap(screen, R.id.reg_pic_idcard_back);
		assertEquals("20200101-20400101", text(screen, R.id.idcard_tv_sex));
		tap(screen, R.id.idcard_tv_comfirm);
		tap(screen, R.id.reg_pic_face);
		assertEquals(screen.getString(R.string.jiance_finish), text(screen, R.id.realname_tv_versionText));

		Session.tap(screen.findViewById(R.id.btn_bca_next));
		Activity photos = app.settle();
		assertTrue(photos instanceof RealNameAuthenticationActivity);
		photograph(photos, R.id.btn_hold_bca_front, WANG_FACE);
		photograph(photos, R.id.btn_bca_front, WANG_FACE);
		photograph(photos, R.id.btn_bca_back, WANG_FACE);
		Session.tap(photos.findViewById(R.id.btn_bca_next));
		app.settle();

		assertTrue(photos.isFinishing());
		assertEquals(screen.getString(R.string.have_committed), toast());
		assertEquals(2, m.custStatus);
		assertEquals("王五", m.name);
		assertEquals("440306198808081230", m.idNo);
		assertEquals("", m.realNameFailMsg);
		assertTrue(app.backend.log().containsAll(Arrays.asList("SY0030.json 000000", "YDBS0002.json 000000",
				"YDBS0001.json 000000", "SY0007.json 000000")));
	}

	@Test
	public void idCardAnotherMerchantIsAuthenticatedWithIsRefusedWithTheReasonShown() throws Exception {
		// 张三's card (the seed merchant's, authenticated), presented by another merchant from the merchant tab
		Merchant m = app.backend.merchants.add("13700137001", "");
		m.regDatetime = "20250301100000";
		m.custStatus = 1;
		logIn(m);
		Activity screen = app.start(new Intent(RuntimeEnvironment.getApplication(),
				RealNameAuthenticationMessageActivity.class).putExtra("mobile", m.mobile).putExtra("id", 2)
				.setAction("ACTION_IS_REGISTER"));
		scanCardAndFace(screen);

		Session.tap(screen.findViewById(R.id.btn_bca_next));
		app.settle();

		assertEquals("该身份证已被其他商户认证", text(screen, R.id.realname_tv_versionText));
		assertFalse(screen.isFinishing());
		assertEquals(3, m.custStatus);
		assertEquals("该身份证已被其他商户认证", m.realNameFailMsg);
		assertEquals(2, app.backend.merchants.byMobile("13800138000").custStatus);
	}

	@Test
	public void underAgeIdCardIsRefusedBeforeAnyComparison() throws Exception {
		System.setProperty("standin.idcard.name", "赵六");
		System.setProperty("standin.idcard.number", "440306201206011234");
		System.setProperty("standin.idcard.birth", "2012-06-01");
		Activity screen = app.start(new Intent(RuntimeEnvironment.getApplication(),
				RealNameAuthenticationMessageActivity.class).putExtra("mobile", "13700137002").putExtra("id", 0)
				.putExtra("city", "深圳市").putExtra("province", "广东省").setAction("ACTION_NOT_REGISTER"));
		scanCardAndFace(screen);

		Session.tap(screen.findViewById(R.id.btn_bca_next));
		app.settle();

		assertEquals(screen.getString(R.string.limit_date), text(screen, R.id.realname_tv_versionText));
		assertFalse(app.backend.log().contains("SY0030.json 000000"));
	}

	@Test
	public void failedLivenessIsShownAndTheFaceStillMissing() throws Exception {
		System.setProperty("standin.liveness", "fail");
		Activity screen = app.start(new Intent(RuntimeEnvironment.getApplication(),
				RealNameAuthenticationMessageActivity.class).putExtra("mobile", "13700137002").putExtra("id", 0)
				.putExtra("city", "深圳市").putExtra("province", "广东省").setAction("ACTION_NOT_REGISTER"));
		scanCardAndFace(screen);

		assertEquals("人脸识别未通过：动作不符，请重试", text(screen, R.id.realname_tv_versionText));
		Session.tap(screen.findViewById(R.id.btn_bca_next));
		app.settle();
		assertEquals(screen.getString(R.string.first_3_next), toast());
		assertFalse(app.backend.log().contains("SY0030.json 000000"));
	}
}
