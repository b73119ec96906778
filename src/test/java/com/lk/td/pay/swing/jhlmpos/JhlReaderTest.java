package com.lk.td.pay.swing.jhlmpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.utils.BindDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCard;
import standin.backend.CardPayments;
import standin.backend.Merchants.Merchant;

/**
 * The JHLMPOS reader (com.jhl SDK, the stand-in driver with the reader in process): binding, a card payment from
 * the cash-in amount with the PIN typed on the reader, the balance screen, and a reader out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class JhlReaderTest {
	private static final String MAC = "00:11:22:4A:48:4C";
	private AppDriver app;
	private Merchant merchant;
	private CardPayments cp;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		cp = app.backend.merchants.cardPayments;
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "JHL-M60");
	}

	@After
	public void tearDown() {
		app.stop();
	}

	/** Nothing on the reader choice names this reader: its bind screen is the one BindDeviceManager gives its code. */
	@Test
	public void bindsTheReaderOnItsBindScreen() {
		app.start(BindDeviceManager.createBindIntent(RuntimeEnvironment.getApplication(), 12));
		assertEquals(BindJHLMPOSDeviceActivity.class, app.current().getClass());
		assertTrue(app.visibleTexts().contains("JHL-M60"));

		ReaderJobs.connectRow(app, 0);
		ReaderJobs.confirmBinding(app, merchant, StandInCard.readerSerial(), "JHLMPOS", "JHLMPOS 蓝牙刷卡器", MAC);
	}

	/** The reader takes the working keys of the sign-in (SG0002) under its master key, then the card and its PIN. */
	@Test
	public void paysTheCashInAmountWithThePinTypedOnTheReader() {
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "JHLMPOS", MAC);
		assertEquals(SignaturePadActivity.class, ReaderJobs.payFromCashIn(app, "300").getClass());

		assertEquals(ShowMsgActivity.class, ReaderJobs.signAndSave(app).getClass());
		assertEquals("交易成功", ReaderJobs.result(app));
		assertTrue(app.backend.log().contains("SG0002.json 000000"));
		ReaderJobs.assertPaid(app, merchant, 30000, StandInCard.readerSerial());
	}

	/**
	 * Nothing in the app opens this family's balance screen; started, it looks for a bound QPOS02 reader (its
	 * reader calls are the QPOS SDK's) and finds none for a merchant with this reader.
	 */
	@Test
	public void theBalanceScreenLooksForAQposReader() {
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "JHLMPOS", MAC);
		app.start(new Intent(RuntimeEnvironment.getApplication(), JHLMPOS_BluetoothBalanceActivity.class));

		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("未找到已绑定的蓝牙刷卡器"));
		assertTrue(app.backend.log().contains("TE0002.json 000000"));
		assertFalse(app.backend.log().toString().contains("SG0002"));
	}

	/** With Bluetooth off the reader is out of reach: the bind screen gives up after its 15 seconds. */
	@Test
	public void aReaderOutOfReachIsToldAfterTheConnectTimeout() throws InterruptedException {
		app.start(BindDeviceManager.createBindIntent(RuntimeEnvironment.getApplication(), 12));
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ReaderJobs.connectRow(app, 0);
		Thread.sleep(15000);
		assertEquals(BindJHLMPOSDeviceActivity.class, app.settle().getClass());
		assertEquals("刷卡器连接失败，请重试", ShadowToast.getTextOfLatestToast());
		assertTrue(cp.terminals(merchant.custId).isEmpty());
	}
}
