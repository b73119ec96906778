package com.lk.td.pay.swing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.activity.MainTabActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.pay.CashInConfirmActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.zxb.R;

import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import standin.BluetoothPeer;
import standin.PaxReader;
import standin.StandInCard;
import standin.backend.CardPayments;
import standin.backend.CardPayments.Order;
import standin.backend.CardPayments.Terminal;
import standin.backend.Merchants.Merchant;

/**
 * Test glue for the card readers' jobs: the phone as a log-in leaves it, a reader paired with the phone, and
 * the user's taps on the screens every reader family shares (the reader choice, the bind screen's device list,
 * the cash-in keypad, the signature pad).
 */
public final class ReaderJobs {
	private ReaderJobs() {
	}

	/**
	 * The app as log-in and the user info leave it for this merchant, located in Shenzhen, with the session the
	 * platform opened for this phone; no reader chosen yet.
	 */
	public static void logIn(AppDriver app, Merchant m) {
		app.openSession(m);
		PosData.getInstance().clear();
		MApplication.preferences.putString("merchent_type", "");
		AppConfig.loaded = true;
		AppConfig.custId = m.custId;
		AppConfig.custLogin = m.mobile;
		AppConfig.custName = m.name;
		SessionHolder.getInstance().setSessionKey("广东省");
		SessionHolder.getInstance().setSessionExtra("深圳市");
	}

	/** Bluetooth on, and the reader at this address paired with the phone under this name. */
	public static void pair(String mac, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
	}

	/**
	 * A card payment as the user makes it, through a BF02 reader at this address (paired with the phone, the
	 * stand-in reader at the far end of its socket, bound to the merchant and chosen): the amount keyed in on
	 * the cash-in keypad, the card read, signed for and its PIN typed on the phone. Returns the result screen.
	 * Needs {@code @Config(shadows = ReaderSocketShadow.class)}; the caller disconnects the reader and takes it
	 * out of {@link BluetoothPeer#BY_ADDRESS} afterwards.
	 */
	public static Activity payByCard(AppDriver app, Merchant m, String mac, String yuan) {
		pair(mac, "D180-BT");
		BluetoothPeer.BY_ADDRESS.put(mac, new PaxReader(mac));
		bound(app, m, StandInCard.readerSerial(), "BF02", mac);
		tap(payFromCashIn(app, yuan).findViewById(R.id.btn_comfirm));
		app.settle();
		signAndSave(app);
		return enterPin(app, R.id.cashin_confirm_btn);
	}

	/** Taps a view; the app's buttons take taps only two seconds apart (DebouncedClickListener). */
	public static void tap(View view) {
		AppDriver.tap(view);
	}

	/** Pages the reader choice (DeviceSelectActivity) to this page, taps its picture, and lets the app settle. */
	public static Activity choosePage(AppDriver app, int page) {
		ViewPager pager = (ViewPager) app.current().findViewById(R.id.viewpager);
		pager.setCurrentItem(page, false);
		app.settle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				pager.getChildAt(i).performClick();
			}
		}
		return app.settle();
	}

	/** On a bind screen: picks the paired device in this row and taps connect. */
	public static Activity connectRow(AppDriver app, int row) {
		ListView list = (ListView) app.current().findViewById(R.id.bind_device_listview);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		tap(app.current().findViewById(R.id.bind_device_connectBtn));
		return app.settle();
	}

	/** Types these keys (digits, "00", ".") on the cash-in keypad of the main tabs. */
	public static void keyIn(Activity main, String keys) {
		for (String key : keys.split("")) {
			int id = key.equals(".") ? R.id.btn_point
					: main.getResources().getIdentifier("btn" + key, "id", main.getPackageName());
			main.findViewById(id).performClick();
		}
	}

	/** A stroke across the signature pad, as a finger draws it. */
	public static void sign(View pad) {
		long down = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 100, 0));
		for (int i = 1; i <= 20; i++) {
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 15, MotionEvent.ACTION_MOVE, 20 + i * 12,
					100 + (float) (40 * Math.sin(i / 3.0)), 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, 260, 100, 0));
	}

	/** The reader of this model, serial and address bound to the merchant on the platform, and chosen on the phone. */
	public static void bound(AppDriver app, Merchant m, String sn, String model, String mac) {
		app.backend.merchants.cardPayments.bind(m.custId, sn, CardPayments.READER, model, mac);
		MApplication.preferences.putString("merchent_type", model);
	}

	/** Opens the main tabs, keys the amount (yuan) in on the cash-in keypad and taps card payment. */
	public static Activity payFromCashIn(AppDriver app, String yuan) {
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		keyIn(main, yuan);
		tap(main.findViewById(R.id.btn_pay));
		return app.settle();
	}

	/** Opens the main tabs and taps the balance entry of the main tab. */
	public static Activity balanceFromMainTab(AppDriver app) {
		Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
		tap(main.findViewById(R.id.main_tab_new));
		app.settle();
		tap(main.findViewById(R.id.main_item_ll_balance));
		return app.settle();
	}

	/** On the signature pad: signs and saves. */
	public static Activity signAndSave(AppDriver app) {
		sign(app.current().findViewById(R.id.signature_pad));
		tap(app.current().findViewById(R.id.save_button));
		return app.settle();
	}

	/** Types the card's PIN into the phone's PIN field (payment or balance) and taps this button. */
	public static Activity enterPin(AppDriver app, int button) {
		((TextView) app.current().findViewById(R.id.cash_bank_pwd_edit)).setText(StandInCard.pin());
		tap(app.current().findViewById(button));
		return app.settle();
	}

	/** The message of the result screen (ShowMsgActivity). */
	public static String result(AppDriver app) {
		return ((TextView) app.current().findViewById(R.id.tv_show_msg_info)).getText().toString();
	}

	/** The merchant's last trade is paid, with the stand-in card, for this amount (fen), through this reader. */
	public static void assertPaid(AppDriver app, Merchant m, long fen, String sn) {
		Order trade = app.backend.merchants.cardPayments.orders(m.custId).get(0);
		assertEquals(CardPayments.PAID, trade.status);
		assertEquals(StandInCard.pan(), trade.cardNo);
		assertEquals(fen, trade.amount);
		assertEquals(sn, trade.termNo);
	}

	/**
	 * The balance asked from the main tab through the reader bound and chosen, the card's PIN typed on the phone;
	 * returns what the result screen shows.
	 */
	public static String balanceWithThePinOnThePhone(AppDriver app) {
		assertEquals(CardBalanceConfirmActivity.class, balanceFromMainTab(app).getClass());
		assertEquals(ShowMsgActivity.class, enterPin(app, R.id.balance_confirm_btn).getClass());
		return result(app);
	}

	/**
	 * From the signature pad of a card payment: signed and saved, the card's PIN typed on the phone; the result
	 * screen tells the trade done, and the merchant's last trade is paid for this amount (fen) through this reader.
	 */
	public static void signPinAndAssertPaid(AppDriver app, Merchant m, long fen, String sn) {
		assertEquals(CashInConfirmActivity.class, signAndSave(app).getClass());
		assertEquals(ShowMsgActivity.class, enterPin(app, R.id.cashin_confirm_btn).getClass());
		assertEquals("交易成功", result(app));
		assertPaid(app, m, fen, sn);
	}

	/**
	 * On the confirmation a bind screen opens: the reader's serial and model name shown, then confirmed; the
	 * platform lists the reader, of this model at this address, as the merchant's only one.
	 */
	public static void confirmBinding(AppDriver app, Merchant m, String sn, String model, String modelName, String mac) {
		Activity confirm = app.current();
		assertEquals(EquAddConfirmActivity.class, confirm.getClass());
		assertEquals("设备序列号：" + sn + "\n设备型号：" + modelName,
				((TextView) confirm.findViewById(R.id.equ_add_ksn_text)).getText().toString());
		tap(confirm.findViewById(R.id.btn_comfirm));
		app.settle();
		assertBound(app, m, sn, model, mac);
	}

	/** The platform lists the reader, of this model at this address, as the merchant's only one. */
	public static void assertBound(AppDriver app, Merchant m, String sn, String model, String mac) {
		List<Terminal> bound = app.backend.merchants.cardPayments.terminals(m.custId);
		assertEquals(1, bound.size());
		assertEquals(sn, bound.get(0).sn);
		assertEquals(model, bound.get(0).com);
		assertEquals(mac, bound.get(0).macAddress);
	}
}
