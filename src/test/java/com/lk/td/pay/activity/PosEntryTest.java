package com.lk.td.pay.activity;

import static com.lk.td.pay.activity.LoggedIn.logIn;
import static com.lk.td.pay.activity.LoggedIn.pick;
import static com.lk.td.pay.activity.pay.Session.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.lk.td.pay.AppDriver;
import com.lk.td.pay.zxb.R;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.CardPayments;
import standin.backend.MerchantActions;
import standin.backend.Merchants.Merchant;

/** The merchant's POS entry: submitted from its phone and then under the platform's audit; a POS setting changed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosEntryTest {
	/** A POS terminal the merchant's agent sold it, by its serial number on the barcode label. */
	private static final String SERIAL = "LD8801234567";
	private AppDriver app;
	private Merchant shop;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		shop = app.backend.merchants.byMobile("13800138000");
		app.backend.merchants.cardPayments.issue(SERIAL, CardPayments.POS, "LANDI", "", shop.agentId);
		logIn(app, shop);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void posEntrySubmittedIsShownUnderAudit() throws Exception {
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), POSInfoMainActivity.class));
		assertTrue(app.visibleTexts().contains("未入网"));

		tap(main.findViewById(R.id.merchant_user_pos_in));
		Activity form = app.settle();
		assertTrue(form instanceof POSInfoMsgActivity);
		assertEquals("张三", ((EditText) form.findViewById(R.id.et_input_legal_name)).getText().toString());
		assertEquals("13800138000", ((EditText) form.findViewById(R.id.et_input_legal_phone)).getText().toString());

		// the region, from the platform's list
		tap(form.findViewById(R.id.et_input_proxy_city));
		app.settle();
		pick(form, "广东省");
		pick(form, "深圳市");
		assertEquals("广东省  深圳市", ((TextView) form.findViewById(R.id.et_input_proxy_city)).getText().toString());

		// the business licence, photographed with the camera
		// the app targets SDK 34 (its manifest), so the camera is handed the file's own path; Robolectric reads
		// no target from the resource package and would convert the path through a media provider it lacks
		form.getApplicationInfo().targetSdkVersion = 34;
		tap(form.findViewById(R.id.tv_yingyezhizhao));
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
			// the screens opened before it
			camera = shadowOf(form).getNextStartedActivityForResult().intent;
		}
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 180, 120));
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(((CheckBox) form.findViewById(R.id.cb_yingyezhizhao)).isChecked());

		// the terminal's serial number, scanned from its label; its maker comes with it
		CameraFrames.knowBeep();
		tap(form.findViewById(R.id.pos_info_iv_noscan));
		Activity scan = app.settle();
		assertTrue(scan instanceof BarScanActivity);
		CameraFrames.createSurface(scan);
		CameraFrames.show(SERIAL, BarcodeFormat.CODE_128);
		shadowOf(form).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		app.settle();
		assertEquals(SERIAL, ((EditText) form.findViewById(R.id.et_pos_term_no)).getText().toString());
		assertEquals("联迪", ((TextView) form.findViewById(R.id.pos_in_et_term_factory)).getText().toString());

		tap(form.findViewById(R.id.btn_creditcheck_next));
		app.settle();
		// the picture telling the entry was submitted; a tap on it goes back to the POS screen
		ShadowDialog.getLatestDialog().findViewById(R.id.img_dialog_icon).performClick();
		Activity shown = app.settle();

		assertTrue(shown instanceof POSInfoMainActivity);
		assertTrue(app.visibleTexts().contains("审核中"));
		assertEquals(MerchantActions.AUDITING, shop.pos.auditStatus);
		assertEquals(SERIAL, shop.pos.fields.get("terminalNo"));
		assertEquals("LANDI", shop.pos.fields.get("terminalCom"));
		assertEquals("深圳市", shop.pos.fields.get("cityName"));
		assertEquals("110101199001011234", shop.pos.fields.get("legalIdentityNo"));
		assertFalse(shop.pos.fields.get("businessLicensePicId").isEmpty());

		// under audit the entry is not open again
		tap(shown.findViewById(R.id.merchant_user_pos_in));
		assertEquals("您已提交进件资料，请耐心等待", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payTypeChangedOnceTheEntryPassed() throws Exception {
		shop.pos.pass();
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), POSInfoMainActivity.class));
		assertEquals("标准类", ((TextView) main.findViewById(R.id.merchant_paytype_text)).getText().toString());
		assertFalse(app.visibleTexts().contains("审核通过"));

		tap(main.findViewById(R.id.merchant_paytype));
		Activity type = app.settle();
		assertTrue(type instanceof PosPayTypeActivity);
		((CheckBox) type.findViewById(R.id.payment_cb_2)).performClick();
		tap(type.findViewById(R.id.payment_comfirm_btn));
		app.settle();
		assertTrue(type.isFinishing());
		assertEquals("002", shop.pos.countryFlag);

		main = app.start(new Intent(RuntimeEnvironment.getApplication(), POSInfoMainActivity.class));
		assertEquals("优惠类", ((TextView) main.findViewById(R.id.merchant_paytype_text)).getText().toString());
	}
}
