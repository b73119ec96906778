package com.lk.td.pay.swing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.zxb.R;

import java.util.Collections;

import standin.backend.Merchants.Merchant;

/**
 * Test glue for the card readers' jobs: the phone as a log-in leaves it, a reader paired with the phone, and
 * the user's taps on the screens every reader family shares (the reader choice, the bind screen's device list,
 * the cash-in keypad, the signature pad).
 */
public final class ReaderJobs {
	private static long lastTap;

	private ReaderJobs() {
	}

	/** The app as log-in and the user info leave it for this merchant, located in Shenzhen; no reader chosen yet. */
	public static void logIn(Merchant m) {
		PosData.getInstance().clear();
		MApplication.preferences.putString("merchent_type", "");
		AppConfig.loaded = true;
		AppConfig.orderNo = m.custId;
		AppConfig.merchantName = m.mobile;
		AppConfig.payUrl = m.name;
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

	/** Taps a view; the app's buttons take taps only two seconds apart (DebouncedClickListener). */
	public static void tap(View view) {
		long wait = lastTap + 2100 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		lastTap = System.currentTimeMillis();
		view.performClick();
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
}
