package com.lk.td.pay.swing.qpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalledor.qpos.reader.api.CardReaderApi;
import com.lk.td.pay.AppDriver;
import com.lk.td.pay.swing.BindQPOSBluetoothDeviceActivity;
import com.lk.td.pay.swing.QPOS_BluetoothBalanceActivity;
import com.lk.td.pay.swing.QPOS_BluetoothSwingActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.zxb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothPeer;
import standin.QposReader;
import standin.ReaderSocketShadow;
import standin.backend.CardPayments;
import standin.backend.Merchants.Merchant;

/**
 * The QPOS02 reader (com.dalledor.qpos SDK) with the stand-in reader at the far end of the Bluetooth socket:
 * binding, the payment and the balance as far as the screens' placeholder transport keys let them run, and a
 * reader that never answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSocketShadow.class)
public class QposReaderTest {
	private static final String MAC = "00:11:22:51:50:02";
	/** The reader's serial: its digits are the PSAM number the bind screen takes. */
	private static final String SERIAL = "8800012345678901";
	/** What the placeholder transport keys give when read as hex. */
	private static final String NOT_HEX = "For input string: \"YO\" under radix 16";
	private AppDriver app;
	private Merchant merchant;
	private CardPayments cp;

	@Before
	public void setUp() throws Exception {
		System.setProperty("standin.reader.sn", SERIAL);
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		cp = app.backend.merchants.cardPayments;
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "QPOS-M");
	}

	@After
	public void tearDown() {
		CardReaderApi.getInstance(RuntimeEnvironment.getApplication()).close();
		BluetoothPeer.BY_ADDRESS.remove(MAC);
		System.clearProperty("standin.reader.sn");
		app.stop();
	}

	/** Nothing on the reader choice names this reader: its bind screen is the one BindDeviceManager gives its code. */
	@Test
	public void bindsTheReaderOnItsBindScreen() {
		BluetoothPeer.BY_ADDRESS.put(MAC, new QposReader());
		app.start(BindDeviceManager.createBindIntent(RuntimeEnvironment.getApplication(), 11));
		assertEquals(BindQPOSBluetoothDeviceActivity.class, app.current().getClass());

		ReaderJobs.connectRow(app, 0);
		ReaderJobs.confirmBinding(app, merchant, SERIAL, "QPOS02", "QPOS02 蓝牙刷卡器", MAC);
	}

	/**
	 * The payment takes the reader's PIN key from the sign-in (SG0002) and deciphers it under "YOUR_TRANSPORT_KEY",
	 * which is no key: the screen tells the failure and never opens the reader, so no order is made.
	 */
	@Test
	public void thePaymentStopsAtThePlaceholderTransportKey() {
		BluetoothPeer.BY_ADDRESS.put(MAC, new QposReader());
		ReaderJobs.bound(app, merchant, SERIAL, "QPOS02", MAC);
		assertEquals(QPOS_BluetoothSwingActivity.class, ReaderJobs.payFromCashIn(app, "300").getClass());
		assertTrue(app.backend.log().contains("SG0002.json 000000"));
		assertEquals(NOT_HEX, ShadowToast.getTextOfLatestToast());
		assertFalse(app.current().findViewById(R.id.btn_comfirm).isClickable());
		assertFalse(app.backend.log().toString().contains("OD0001"));
	}

	/** Nothing in the app opens the balance screen; started, it stops at its placeholder key as the payment does. */
	@Test
	public void theBalanceStopsAtThePlaceholderTransportKey() {
		BluetoothPeer.BY_ADDRESS.put(MAC, new QposReader());
		ReaderJobs.bound(app, merchant, SERIAL, "QPOS02", MAC);
		app.start(new Intent(RuntimeEnvironment.getApplication(), QPOS_BluetoothBalanceActivity.class));

		assertTrue(app.backend.log().contains("SG0002.json 000000"));
		assertEquals(NOT_HEX, ShadowToast.getTextOfLatestToast());
		assertFalse(app.backend.log().toString().contains("PY0003"));
	}

	/** A reader that never answers: the bind screen gives up after its 15 seconds. */
	@Test
	public void aReaderThatNeverAnswersIsToldAfterTheConnectTimeout() throws InterruptedException {
		app.start(BindDeviceManager.createBindIntent(RuntimeEnvironment.getApplication(), 11));
		ReaderJobs.connectRow(app, 0);
		Thread.sleep(15000);
		assertEquals(BindQPOSBluetoothDeviceActivity.class, app.settle().getClass());
		assertEquals("刷卡器连接失败，请重试", ShadowToast.getTextOfLatestToast());
		assertTrue(cp.terminals(merchant.custId).isEmpty());
	}
}
