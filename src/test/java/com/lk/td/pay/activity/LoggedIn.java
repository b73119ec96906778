package com.lk.td.pay.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.activity.pay.Session;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.zxb.R;

import java.time.Duration;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import standin.backend.Merchants.Merchant;

/**
 * Test glue for the merchant's own screens: the app as a log-in on this phone leaves it (the session the
 * platform opened for the phone, the place the location found, the user info loaded), and picking a row of a
 * list dialog by what it shows.
 */
final class LoggedIn {
	private LoggedIn() {
	}

	/** Logs the merchant in on this phone, in Guangdong, Shenzhen, and loads its user info as log-in does. */
	static void logIn(AppDriver app, Merchant m) {
		Context ctx = RuntimeEnvironment.getApplication();
		Session.logIn(m);
		AppConfig.idcardNo = m.idNo;
		app.openSession(m);
		SessionHolder.getInstance().setSessionKey("广东省");
		SessionHolder.getInstance().setSessionExtra("深圳市");
		final boolean[] loaded = new boolean[1];
		MApplication.init(ctx, new MApplication.InitCallback() {
			@Override
			public void onInit() {
				loaded[0] = true;
			}
		});
		for (long end = System.currentTimeMillis() + 10000; !loaded[0] && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("user info loaded", loaded[0]);
	}

	/** Taps the row of the province and city dialog that names this place. */
	static void pick(Activity screen, String place) {
		DialogFragment dialog = (DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentByTag("PROVINCE_DIALOG");
		Dialog shown = dialog.getDialog();
		ListView list = (ListView) shown.findViewById(R.id.provinceListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			if (place.equals(row.get("provName")) || place.equals(row.get("cityName"))) {
				list.performItemClick(list, i, i);
				return;
			}
		}
		throw new AssertionError("no " + place + " in the list");
	}
}
