/*
 * Drives the QR order screens from the amount entry on, reading the backend's QR orders back to
 * see what the app created, paid or closed. After setUp logs a merchant in, each test starts from
 * enterAmount or from the amount screen itself. CameraFrames works in both directions: it decodes
 * the code the order screen draws, and it feeds a code to the scanner's camera surface. Amounts
 * reach the backend in hundredths, so 88.00 is stored as 8800.
 */
package com.lk.td.pay.activity.pay;

import static com.lk.td.pay.activity.pay.Session.enterAmount;
import static com.lk.td.pay.activity.pay.Session.logIn;
import static com.lk.td.pay.activity.pay.Session.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.CameraFrames;
import com.lk.td.pay.activity.SalesSlipWechatActivity;
import com.lk.td.pay.zxb.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Merchants.Merchant;
import standin.backend.QrOrders;
import standin.backend.QrOrders.Order;

/** WeChat / Alipay / UnionPay collection: the code shown for an amount, the payer's code scanned, the amount rule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCollectionTest {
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

	@Test
	public void wechatCodeShownIsPaidAndTheSlipFollows() throws Exception {
		Activity order = enterAmount(app, UnionAndQRInputMoneyActivity.ACTION_WEIXIN_ORDER, "88.00");
		// A valid amount moves on to the order screen. The backend then holds exactly one order
		// for the merchant, and the screen shows its number and amount.
		assertTrue(order instanceof QRcodeOrderActivity);
		List<Order> orders = app.backend.merchants.qrOrders.of(merchant.custId);
		assertEquals(1, orders.size());
		assertTrue(app.visibleTexts().contains(orders.get(0).ordNo));
		assertTrue(app.visibleTexts().contains("88.00 元"));

		// the payer's wallet scans the code on the screen and pays it
		String code = CameraFrames.readCode((ImageView) order.findViewById(R.id.activity_qrcode_qr_iv));
		// payCode must accept the decoded code, which pays the order.
		assertTrue(app.backend.merchants.qrOrders.payCode(code));

		// Payment moves the app on to the slip by itself, with no tap.
		Activity slip = app.settle();
		assertTrue(slip instanceof SalesSlipWechatActivity);
		List<String> texts = app.visibleTexts();
		assertTrue(texts.contains(orders.get(0).ordNo));
		assertTrue(texts.contains("微信"));
		// The slip writes the amount without the space the order screen uses.
		assertTrue(texts.contains("88.00元"));
		assertEquals(QrOrders.PAID, orders.get(0).status);
		// Stored in hundredths, 88.00 becomes 8800.
		assertEquals("8800", orders.get(0).amount);
	}

	@Test
	public void payersCodeScannedFromTheCameraIsPaidAndTheUnpaidCodeRevoked() throws Exception {
		// Entering the amount already creates an order of the chosen way, shown as a code.
		Activity order = enterAmount(app, UnionAndQRInputMoneyActivity.ACTION_ALIPAY_ORDER, "66.60");
		// The scanner is prepared here. createSurface runs once the scan screen is up and before
		// any frame is shown.
		CameraFrames.knowBeep();
		tap(order.findViewById(R.id.qrcode_ll_scan));
		Activity scan = app.settle();
		assertTrue(scan instanceof QRscanActivity);
		CameraFrames.createSurface(scan);

		// the payer holds up a WeChat payment code
		CameraFrames.show("134567890123456789", BarcodeFormat.QR_CODE);

		Activity slip = app.settle();
		assertTrue(slip instanceof SalesSlipWechatActivity);
		assertTrue(app.visibleTexts().contains("微信"));
		assertTrue(app.visibleTexts().contains("66.60元"));
		List<Order> orders = app.backend.merchants.qrOrders.of(merchant.custId);
		// There are two orders: the first from the amount entry, the second from the scanned code.
		assertEquals(2, orders.size());
		// the code order left for the scanner was revoked; the scanned code paid
		assertEquals("ALIPAY", orders.get(0).payWay);
		assertEquals(QrOrders.CLOSED, orders.get(0).status);
		assertEquals("WEIXIN", orders.get(1).payWay);
		assertEquals(QrOrders.PAID, orders.get(1).status);
		// 66.60 stored in hundredths.
		assertEquals("6660", orders.get(1).amount);
	}

	@Test
	public void digitsSelectedInTheAmountAreReplacedByTheOneTyped() throws Exception {
		Activity input = app.start(new Intent(RuntimeEnvironment.getApplication(), UnionAndQRInputMoneyActivity.class)
				.setAction(UnionAndQRInputMoneyActivity.ACTION_WEIXIN_ORDER));
		app.type(R.id.et_union_money, "12.34");
		// the user selects the "1" and types "3" over it
		EditText amount = (EditText) input.findViewById(R.id.et_union_money);
		// The selection covers index 0 to 1, the leading 1. Replacing it with 3 turns 12.34 into
		// 32.34, which the screen's input handling must allow.
		amount.setSelection(0, 1);
		amount.getEditableText().replace(amount.getSelectionStart(), amount.getSelectionEnd(), "3");
		assertEquals("32.34", amount.getText().toString());

		tap(input.findViewById(R.id.activity_qrcode_qr_btn));
		assertTrue(app.settle() instanceof QRcodeOrderActivity);
		// The order is made for 32.34 and sent as 3234.
		assertEquals("3234", app.backend.merchants.qrOrders.of(merchant.custId).get(0).amount);
	}

	@Test
	public void fifteenYuanIsRefused() throws Exception {
		// 15.00 itself is refused, so the amount must be strictly above 15, and the app stays on
		// the amount screen.
		Activity screen = enterAmount(app, UnionAndQRInputMoneyActivity.ACTION_UNION_ORDER, "15.00");
		assertTrue(screen instanceof UnionAndQRInputMoneyActivity);
		assertEquals("消费金额应大于15元", ShadowToast.getTextOfLatestToast());
		// No UNION0001 request is logged and no order exists, so the check happens on the phone.
		assertFalse(app.backend.log().toString().contains("UNION0001"));
		assertTrue(app.backend.merchants.qrOrders.of(merchant.custId).isEmpty());
	}
}
