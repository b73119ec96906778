package com.lk.td.pay.swing.audio;

import static com.lk.td.pay.swing.ReaderJobs.enterPin;
import static com.lk.td.pay.swing.ReaderJobs.result;
import static com.lk.td.pay.swing.ReaderJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.swing.BindDeviceActivity;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.swing.ZXBSwingCardActivity;
import com.lk.td.pay.zxb.R;
import com.zenmeza.xswipe.dfh.controller.POSManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Merchants.Merchant;

/**
 * The audio-jack reader (com.zenmeza SDK over the stand-in modem driver and standin.AudioJackReader), plugged in
 * by the headset broadcast: binding by the id it reports, a chip card payment from the cash-in amount, a swiped
 * card's balance, and the reset with no reader in the jack. Only the payment is reached from the app (the "BB"
 * reader's swipe screen); its bind screen and the swipe screen's balance mode are started directly.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJackReaderTest {
	/** The reader's id: 14 hex digits, as the reader reports its serial. */
	private static final String SERIAL = "20190601000001";
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		System.setProperty("standin.reader.sn", SERIAL);
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		ReaderJobs.logIn(app, merchant);
	}

	@After
	public void tearDown() {
		POSManage.getInstance(RuntimeEnvironment.getApplication()).close();
		System.clearProperty("standin.reader.sn");
		System.clearProperty("standin.card.kind");
		app.stop();
	}

	@Test
	public void bindsTheReaderByTheIdItReports() {
		app.start(new Intent(RuntimeEnvironment.getApplication(), BindDeviceActivity.class));
		plugIn(EquAddConfirmActivity.class);
		ReaderJobs.confirmBinding(app, merchant, SERIAL, "BB", "BB 音频刷卡器", "");
		assertEquals("BB", MApplication.prefs.getString("merchent_type", ""));
	}

	@Test
	public void paysTheCashInAmountWithTheChipRead() {
		assertEquals(ZXBSwingCardActivity.class, payFromCashIn().getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("300.00元"));

		plugIn(SignaturePadActivity.class);
		ReaderJobs.signPinAndAssertPaid(app, merchant, 30000, SERIAL);
	}

	@Test
	public void showsTheSwipedCardsBalance() {
		System.setProperty("standin.card.kind", "mag");
		ReaderJobs.bound(app, merchant, SERIAL, "BB", "");
		app.start(new Intent(RuntimeEnvironment.getApplication(), ZXBSwingCardActivity.class)
				.putExtra("action", ZXBSwingCardActivity.ACTION_QUERY_BALANCE));
		plugIn(CardBalanceConfirmActivity.class);

		assertEquals(ShowMsgActivity.class, enterPin(app, R.id.balance_confirm_btn).getClass());
		assertEquals("10000.00元", result(app));
	}

	@Test
	public void theResetWithNoReaderInTheJackAsksToPlugItIn() {
		Activity swing = payFromCashIn();
		tap(swing.findViewById(R.id.common_title_more));
		app.settle();

		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("请重新插入刷卡器."));
		assertTrue(app.backend.merchants.cardPayments.orders(merchant.custId).isEmpty());
	}

	private Activity payFromCashIn() {
		ReaderJobs.bound(app, merchant, SERIAL, "BB", "");
		return ReaderJobs.payFromCashIn(app, "300");
	}

	/** Plugs the reader into the jack and lets the app work until it opens a screen of this class. */
	private void plugIn(Class<? extends Activity> next) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		for (int i = 0; i < 10 && app.current().getClass() != next; i++) {
			app.settle();
		}
		assertEquals(app.backend.log().toString(), next, app.current().getClass());
	}
}
