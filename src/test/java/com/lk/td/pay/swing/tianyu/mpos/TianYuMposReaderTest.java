package com.lk.td.pay.swing.tianyu.mpos;

import static com.lk.td.pay.swing.ReaderJobs.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cylalix.tymposlib.api.HKMPOSManager;
import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.swing.acmpos.ACMposSwingActivity;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.zxb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Merchants.Merchant;

/**
 * The TYMPOS reader (com.cylalix SDK, the PIN typed on the reader under the PIN key the platform signs it in
 * with), the stand-in reader behind its driver: binding, a payment from the cash-in amount, the same through the
 * ACMpos screen, a balance, and no card before the reader's timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class TianYuMposReaderTest {
	private static final String MAC = "00:11:22:77:03:01";
	/** In hex digits, as the reader sends its serial packed. */
	private static final String SN = "58200000005678";
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		System.setProperty("standin.reader.sn", SN);
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "TY-MPOS");
	}

	@After
	public void tearDown() {
		HKMPOSManager.getHkmposManager(RuntimeEnvironment.getApplication()).Close();
		System.clearProperty("standin.reader.sn");
		System.clearProperty("standin.card.kind");
		app.stop();
	}

	/** No reader choice names this model: its bind screen is the one BindDeviceManager gives its code. */
	@Test
	public void bindsTheReader() {
		app.start(BindDeviceManager.createBindIntent(RuntimeEnvironment.getApplication(), 13));
		assertEquals(BindTianYuMposActivity.class, app.current().getClass());
		ReaderJobs.connectRow(app, 0);
		ReaderJobs.confirmBinding(app, merchant, SN, "TYMPOS", "TYMPOS 蓝牙刷卡器", MAC);
	}

	@Test
	public void paysWithThePinTypedOnTheReader() {
		ReaderJobs.bound(app, merchant, SN, "TYMPOS", MAC);
		assertEquals(SignaturePadActivity.class, ReaderJobs.payFromCashIn(app, "300").getClass());
		signedAndPaid();
	}

	/** The ACMpos screens drive the same reader; nothing in the app opens them. */
	@Test
	public void paysThroughTheACMposScreen() {
		ReaderJobs.bound(app, merchant, SN, "TYMPOS", MAC);
		PosData.getInstance().setAmount("30000");
		assertEquals(SignaturePadActivity.class,
				app.start(new Intent(RuntimeEnvironment.getApplication(), ACMposSwingActivity.class)).getClass());
		signedAndPaid();
	}

	/** Nothing in the app opens this reader's balance screen. */
	@Test
	public void showsTheCardsBalance() {
		ReaderJobs.bound(app, merchant, SN, "TYMPOS", MAC);
		assertEquals(CardBalanceConfirmActivity.class,
				app.start(new Intent(RuntimeEnvironment.getApplication(), TianYuMposBalanceActivity.class)).getClass());

		assertEquals(ShowMsgActivity.class, ReaderJobs.enterPin(app, R.id.balance_confirm_btn).getClass());
		assertEquals("10000.00元", result(app));
	}

	@Test
	public void noCardBeforeTheReadersTimeoutIsToldWithItsCode() {
		System.setProperty("standin.card.kind", "none");
		ReaderJobs.bound(app, merchant, SN, "TYMPOS", MAC);

		assertEquals(TianYuMposSwingActivity.class, ReaderJobs.payFromCashIn(app, "300").getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("刷卡操作失败\n错误码:-43"));
		assertFalse(app.backend.log().toString().contains("KB0002"));
	}

	@Test
	public void leavingTheSwipeScreenClosesTheReaderLink() {
		System.setProperty("standin.card.kind", "none");
		ReaderJobs.bound(app, merchant, SN, "TYMPOS", MAC);
		assertEquals(TianYuMposSwingActivity.class, ReaderJobs.payFromCashIn(app, "300").getClass());
		assertTrue(HKMPOSManager.getHkmposManager(RuntimeEnvironment.getApplication()).isConnected());

		app.back();
		assertFalse(HKMPOSManager.getHkmposManager(RuntimeEnvironment.getApplication()).isConnected());
	}

	private void signedAndPaid() {
		assertEquals(ShowMsgActivity.class, ReaderJobs.signAndSave(app).getClass());
		assertEquals("交易成功", result(app));
		ReaderJobs.assertPaid(app, merchant, 30000, SN);
	}
}
