package com.lk.td.pay.activity.pay;

import static com.lk.td.pay.activity.pay.Session.logIn;
import static com.lk.td.pay.activity.pay.Session.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.CameraFrames;
import com.lk.td.pay.activity.PayStateActivity;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.wedget.SecurityPasswordEditText;
import com.lk.td.pay.zxb.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.backend.Merchants.Merchant;
import standin.backend.QrOrders;
import standin.backend.QrOrders.Order;

/** Quick pay between two merchants: one shows a code, the other scans it on its phone and pays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickPayTest {
	private AppDriver app;
	/** Collects. */
	private Merchant shop;
	/** Pays, with a quick-pay debit card. */
	private Merchant customer;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		// The shop is looked up, so the backend must already hold a merchant with this mobile; the
		// customer is added fresh each time.
		shop = app.backend.merchants.byMobile("13800138000");
		customer = app.backend.merchants.add("13900139000", "");
		customer.name = "李四";
		// The customer's quick card; the first test expects the pay screen to show this map's bank
		// name and the paid order to carry its cardNo.
		Map<String, Object> card = new LinkedHashMap<String, Object>();
		card.put("cardNo", "6225880112345678");
		card.put("bankName", "招商银行");
		card.put("cardName", "李四");
		card.put("cardIdNo", "110101198002021234");
		card.put("cardPhoneNo", "13900139000");
		card.put("cardType", "01");
		card.put("cvn2", "");
		card.put("validate", "");
		card.put("singleLimit", "2000000");
		card.put("dayLimit", "5000000");
		card.put("isDefault", 1);
		card.put("issno", "0308");
		customer.quickCards.add(card);
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** The shop's phone shows a collection code for this amount; what it encodes. */
	private String collectionCode(String yuan) throws Exception {
		// Sets the shop's id and name in AppConfig, so the input screen asks for a code on the
		// shop's behalf.
		logIn(shop);
		Activity input = app.start(new Intent(RuntimeEnvironment.getApplication(), UnionAndQRInputMoneyActivity.class)
				.setAction(UnionAndQRInputMoneyActivity.ACTION_QUICK_ORDER_ALT));
		((EditText) input.findViewById(R.id.et_union_money)).setText(yuan);
		tap(input.findViewById(R.id.activity_qrcode_qr_btn));
		// Runs the app until it settles and returns the activity now on top, which must be the
		// code screen.
		Activity code = app.settle();
		assertTrue(code instanceof QRQuickOrderActivity);
		// Decodes the bitmap the screen actually shows, so the scan step gets exactly what was
		// rendered.
		return CameraFrames.readCode((ImageView) code.findViewById(R.id.activity_qrcode_qr_iv));
	}

	/** The customer's phone scans the code and opens the payment. */
	private Activity scanOnCustomersPhone(String shown) throws Exception {
		// From here AppConfig holds the customer, not the shop, for the rest of the test.
		logIn(customer);
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), QrQuickMainActivity.class)
				.setAction("MainFragment"));
		CameraFrames.knowBeep();
		tap(main.findViewById(R.id.activity_qrquick_scan));
		Activity scan = app.settle();
		// The scan screen needs its camera surface before a frame can be shown; the frame carrying
		// the code then leads to the payment screen.
		CameraFrames.createSurface(scan);
		CameraFrames.show(shown, BarcodeFormat.QR_CODE);
		Activity pay = app.settle();
		assertTrue(pay instanceof KuaiJiePayActivity);
		return pay;
	}

	@Test
	public void customerScansTheShopsCollectionCodeAndPaysWithItsQuickCard() throws Exception {
		// 120.00 is below the password-free amount of 500 that Session.logIn sets, so the confirm
		// button can be tapped without a password.
		String shown = collectionCode("120.00");

		Activity pay = scanOnCustomersPhone(shown);
		assertTrue(app.visibleTexts().contains("120.00"));
		assertTrue(app.visibleTexts().contains("招商银行"));

		tap(pay.findViewById(R.id.kuaijie_pay_btn_comfirm));
		Activity state = app.settle();
		assertTrue(state instanceof PayStateActivity);
		assertTrue(app.visibleTexts().contains("支付完成"));
		List<Order> orders = app.backend.merchants.qrOrders.of(shop.custId);
		assertEquals(1, orders.size());
		assertEquals(QrOrders.PAID, orders.get(0).status);
		// The order keeps the amount in fen: 120.00 yuan becomes 12000.
		assertEquals("12000", orders.get(0).amount);
		assertEquals(customer.custId, orders.get(0).payerId);
		assertEquals("6225880112345678", orders.get(0).bankCardNo);
	}

	@Test
	public void aboveThePasswordFreeAmountTheCustomerTypesItsPayPassword() throws Exception {
		// Set before collectionCode, because Session.logIn copies payPwd into AppConfig; 600.00 is
		// above the password-free amount of 500.
		customer.payPwd = CryptoUtil.encrypt("147258");
		String shown = collectionCode("600.00");

		Activity pay = scanOnCustomersPhone(shown);
		SecurityPasswordEditText password = (SecurityPasswordEditText) pay.findViewById(R.id.kuaijie_pay_security_tv);
		View confirm = pay.findViewById(R.id.kuaijie_pay_btn_comfirm);
		assertEquals(View.VISIBLE, password.getVisibility());
		// Above that amount the confirm button stays hidden until the password has been typed.
		assertEquals(View.GONE, confirm.getVisibility());

		password.getSecurityEdit().setText("147258");
		assertEquals(View.VISIBLE, confirm.getVisibility());
		tap(confirm);
		Activity state = app.settle();
		assertTrue(state instanceof PayStateActivity);
		assertTrue(app.visibleTexts().contains("支付完成"));
		Order order = app.backend.merchants.qrOrders.of(shop.custId).get(0);
		assertEquals(QrOrders.PAID, order.status);
		// 600.00 yuan becomes 60000 fen.
		assertEquals("60000", order.amount);
	}

	@Test
	public void aPayCodeIsPolledFiveTimesAfterEachRefresh() throws Exception {
		payCode();
		// the customer keeps its pay code on the screen for three minutes; a new code comes about every 60 s
		runFor(180);
		// the answered actions, cut at each new code (QUICKQR0001): the order queries (QUICKQR0002) on that code
		String[] codes = app.backend.log().toString().split("QUICKQR0001");
		// The log text begins with "[", so the split yields one leading piece plus one piece per
		// new code; a length above 3 therefore means at least three codes.
		assertTrue(codes.length > 3);
		for (String queries : codes) {
			// The -1 limit keeps a trailing empty piece, so pieces minus one counts every query,
			// even one that ends the segment.
			assertTrue(queries, queries.split("QUICKQR0002", -1).length - 1 <= 5);
		}
	}

	@Test
	public void aPayCodeIsPolledAgainWhenTheCustomerComesBackFromTheScanScreen() throws Exception {
		Activity code = payCode();
		CameraFrames.knowBeep();
		tap(code.findViewById(R.id.qrcode_ll_scan));
		assertTrue(app.settle() instanceof QRQuickScanActivity);
		assertTrue(app.back() instanceof QRQuickOrderActivity);

		// Only entries logged after returning from the scan screen count, so a query made earlier
		// cannot satisfy the check.
		int back = app.backend.log().size();
		runFor(30);
		List<String> log = app.backend.log();
		assertTrue(log.subList(back, log.size()).toString().contains("QUICKQR0002"));
	}

	@Test
	public void aPayCodeThatComesAfterTheCustomerLeftStartsNoPolling() throws Exception {
		logIn(customer);
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), QrQuickMainActivity.class)
				.setAction("MainFragment"));
		int before = app.backend.log().size();
		tap(main.findViewById(R.id.activity_qrquick_payment));
		// the customer leaves the code screen before its pay code comes
		ActivityController<QRQuickOrderActivity> code = Robolectric
				.buildActivity(QRQuickOrderActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		code.get().finish();
		code.pause().stop().destroy();

		runFor(70);
		List<String> log = app.backend.log();
		// In 70 s, more than one refresh period, the only answered action is the one pay-code
		// request, with no order query after it.
		assertEquals("[QUICKQR0001.json 000000]", log.subList(before, log.size()).toString());
	}

	/** The customer, logged in, opens its pay code. */
	private Activity payCode() throws Exception {
		logIn(customer);
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), QrQuickMainActivity.class)
				.setAction("MainFragment"));
		tap(main.findViewById(R.id.activity_qrquick_payment));
		Activity code = app.settle();
		assertTrue(code instanceof QRQuickOrderActivity);
		return code;
	}

	/** Lets the app run for this many seconds of its clock. */
	private void runFor(int seconds) throws Exception {
		// The end time is read once, and the loop ends when settle has moved the app's uptime
		// clock past it.
		for (long end = SystemClock.uptimeMillis() + seconds * 1000; SystemClock.uptimeMillis() < end;) {
			app.settle();
		}
	}
}
