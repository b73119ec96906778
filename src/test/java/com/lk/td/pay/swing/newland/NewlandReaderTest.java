package com.lk.td.pay.swing.newland;

import static com.lk.td.pay.swing.ReaderJobs.enterPin;
import static com.lk.td.pay.swing.ReaderJobs.result;
import static com.lk.td.pay.swing.ReaderJobs.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.ReaderJobs;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.zxb.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCard;
import standin.backend.Merchants.Merchant;

/**
 * The XDL02 reader (com.newland SDK, stand-in driver ME3xDriver over standin.Me3xReader): binding, a chip card
 * payment from the cash-in amount with the working keys the platform signs the reader in with, a balance with
 * the PIN enciphered by the reader, and a reader out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class NewlandReaderTest {
	private static final String MAC = "00:11:22:DD:02:01";
	private AppDriver app;
	private Merchant merchant;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		merchant = app.backend.merchants.byMobile("13800138000");
		ReaderJobs.logIn(app, merchant);
		ReaderJobs.pair(MAC, "ME30-BT");
	}

	@After
	public void tearDown() {
		DeviceHolder.getDevice("com.newland.me.ME3xDriver").close();
		app.stop();
	}

	/** The bind screen as BindDeviceManager opens it for the XDL02 row (no reader choice names it). */
	@Test
	public void bindsTheReaderWithTheSerialItReports() {
		app.start(BindDeviceManager.createBindIntent(RuntimeEnvironment.getApplication(), 6));
		assertEquals(BindNewLandBluetoothActivity.class, app.current().getClass());
		ReaderJobs.connectRow(app, 0);
		ReaderJobs.confirmBinding(app, merchant, StandInCard.readerSerial(), "XDL02", "XDL02 蓝牙刷卡器", MAC);
	}

	/** The reader's link drops before it tells its serial: the bind screen says so, and the reader's queue goes on. */
	@Test
	public void aLinkLostBeforeTheSerialIsToldAndLeavesTheReaderQueueWorking() throws Exception {
		app.start(BindDeviceManager.createBindIntent(RuntimeEnvironment.getApplication(), 6));
		CountDownLatch held = new CountDownLatch(1);
		NewlandExecutor.getInstance().execute(() -> awaitQuietly(held));
		ReaderJobs.connectRow(app, 0);
		DeviceHolder.getDevice("com.newland.me.ME3xDriver").close();
		held.countDown();

		CountDownLatch next = new CountDownLatch(1);
		NewlandExecutor.getInstance().execute(next::countDown);
		assertTrue(next.await(5, TimeUnit.SECONDS));
		app.settle();
		assertEquals(app.current().getString(R.string.pos_connect_fail_try_again), ShadowToast.getTextOfLatestToast());
	}

	private static void awaitQuietly(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Test
	public void paysTheCashInAmountWithTheChipRead() {
		Activity swing = payFromCashIn();
		assertEquals(NL_SwingCardActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains("300.00元"));
		assertTrue(app.visibleTexts().contains("银行卡号：" + StandInCard.pan()));

		tap(swing.findViewById(R.id.btn_comfirm));
		assertEquals(SignaturePadActivity.class, app.settle().getClass());
		ReaderJobs.signPinAndAssertPaid(app, merchant, 30000, StandInCard.readerSerial());
	}

	/** The balance screen (no entry of the app opens it): the PIN typed on the phone goes to the reader's PIN key. */
	@Test
	public void showsTheCardsBalanceWithThePinEncipheredByTheReader() {
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "XDL02", MAC);
		app.start(new Intent(RuntimeEnvironment.getApplication(), NL_BluetoothBalanceActivity.class));
		assertEquals(CardBalanceConfirmActivity.class, app.current().getClass());

		assertEquals(ShowMsgActivity.class, enterPin(app, R.id.balance_confirm_btn).getClass());
		assertEquals("10000.00元", result(app));
		// the PIN key came with the reader's one sign-in, not with a second one for a PIN typed on the phone
		assertEquals(1, app.backend.log().stream().filter(a -> a.startsWith("SG0002")).count());
	}

	@Test
	public void aReaderOutOfReachIsToldAndNoCardIsRead() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Activity swing = payFromCashIn();

		assertEquals(NL_SwingCardActivity.class, swing.getClass());
		assertTrue(app.visibleTexts().toString(), app.visibleTexts().contains(swing.getString(R.string.connect_fail_non_mac)));
		assertFalse(swing.findViewById(R.id.btn_comfirm).isClickable());
	}

	private Activity payFromCashIn() {
		ReaderJobs.bound(app, merchant, StandInCard.readerSerial(), "XDL02", MAC);
		return ReaderJobs.payFromCashIn(app, "300");
	}
}
