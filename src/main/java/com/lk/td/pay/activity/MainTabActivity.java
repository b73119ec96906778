/*
 * Runs the main screen's bottom tab bar, swapping three fragments inside R.id.frame_content and
 * requiring a double Back press to leave the app. initViews adds the cash-in fragment at launch
 * under key "app". The main and merchant fragments are created on their first tab click, added to
 * the same container and stored in fragmentMap under "new" and "account". Each switch in onClick
 * hides fragmentMap.get(currentTab), shows or adds the target and commits, then updates currentTab
 * and calls updateTabIcons. dispatchKeyEvent routes Back key-downs to handleBackKey, whose
 * exitArmed flag exitHandler clears after two seconds.
 */
package com.lk.td.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.fragment.CashInFragment;
import com.lk.td.pay.fragment.MainFragment;
import com.lk.td.pay.fragment.MerchantFragment;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.toast.AppManager;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

public class MainTabActivity extends FragmentActivity implements
		View.OnClickListener {

	private Context context;
	/**
	 * Four tab containers in the bottom bar; initViews wires all four to onClick, whose switch
	 * handles the function, new and account ids.
	 */
	private LinearLayout accountTab, newTab, moreTab, functionTab;

	private FragmentManager fragmentManager;

	/**
	 * Shared by all tab switches in onClick; each switch begins a fresh transaction here and
	 * commits it before returning.
	 */
	private FragmentTransaction transaction;

	private CashInFragment cashInFragment;

	private MerchantFragment merchantFragment;

	private MainFragment mainFragment;

	private long lastBackPressTime = System.currentTimeMillis();
	/**
	 * True between a first Back press and either the second press or the exitHandler message two
	 * seconds later.
	 */
	private boolean exitArmed = false;

	/**
	 * Any message clears the exit flag; handleBackKey posts an empty message with a 2000 ms delay,
	 * so a second Back must come within that window.
	 */
	Handler exitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			exitArmed = false;
		}
	};

	// fragment存储器
	private HashMap<String, Fragment> fragmentMap;

	// 记录当前fragment显示
	private String currentTab;

	/**
	 * Restyles the bottom bar for the selected tab. The chosen index gets the pressed (_p) icon
	 * and tab_text_color text, and the other three get the normal icon and gray. Index 1 is the
	 * function tab, 2 new, 3 account and 4 more; any other value leaves the bar unchanged. For
	 * example, updateTabIcons(3) shows main_tab_icon_user_p and colours main_tab_tv3.
	 */
	private void updateTabIcons(int index) {
		if (index == 1) {
			((ImageView) findViewById(R.id.main_tab_iv1))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_icon_pay_p));
			((ImageView) findViewById(R.id.main_tab_iv2))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_application_icon));
			((ImageView) findViewById(R.id.main_tab_iv3))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_icon_user));
			((ImageView) findViewById(R.id.main_tab_iv4))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_icon_more));

			((TextView) findViewById(R.id.main_tab_tv1)).setTextColor(getResources().getColor(R.color.tab_text_color));
			((TextView) findViewById(R.id.main_tab_tv2)).setTextColor(getResources().getColor(R.color.gray));
			((TextView) findViewById(R.id.main_tab_tv3)).setTextColor(getResources().getColor(R.color.gray));
			((TextView) findViewById(R.id.main_tab_tv4)).setTextColor(getResources().getColor(R.color.gray));
		} else if (index == 2) {
			((ImageView) findViewById(R.id.main_tab_iv1))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_icon_pay));
			((ImageView) findViewById(R.id.main_tab_iv2))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_application_icon_p));
			((ImageView) findViewById(R.id.main_tab_iv3))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_icon_user));
			((ImageView) findViewById(R.id.main_tab_iv4))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_icon_more));

			((TextView) findViewById(R.id.main_tab_tv1)).setTextColor(getResources().getColor(R.color.gray));
			((TextView) findViewById(R.id.main_tab_tv2)).setTextColor(getResources().getColor(R.color.tab_text_color));
			((TextView) findViewById(R.id.main_tab_tv3)).setTextColor(getResources().getColor(R.color.gray));
			((TextView) findViewById(R.id.main_tab_tv4)).setTextColor(getResources().getColor(R.color.gray));
		} else if (index == 3) {
			((ImageView) findViewById(R.id.main_tab_iv1))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_icon_pay));
			((ImageView) findViewById(R.id.main_tab_iv2))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_application_icon));
			((ImageView) findViewById(R.id.main_tab_iv3))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_icon_user_p));
			((ImageView) findViewById(R.id.main_tab_iv4))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_icon_more));
			
			((TextView) findViewById(R.id.main_tab_tv1)).setTextColor(getResources().getColor(R.color.gray));
			((TextView) findViewById(R.id.main_tab_tv2)).setTextColor(getResources().getColor(R.color.gray));
			((TextView) findViewById(R.id.main_tab_tv3)).setTextColor(getResources().getColor(R.color.tab_text_color));
			((TextView) findViewById(R.id.main_tab_tv4)).setTextColor(getResources().getColor(R.color.gray));
		} else if (index == 4) {
			((ImageView) findViewById(R.id.main_tab_iv1))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_icon_pay));
			((ImageView) findViewById(R.id.main_tab_iv2))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_application_icon));
			((ImageView) findViewById(R.id.main_tab_iv3))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.main_tab_icon_user));
			((ImageView) findViewById(R.id.main_tab_iv4))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.tab_icon_more_p));

			((TextView) findViewById(R.id.main_tab_tv1)).setTextColor(getResources().getColor(R.color.gray));
			((TextView) findViewById(R.id.main_tab_tv2)).setTextColor(getResources().getColor(R.color.gray));
			((TextView) findViewById(R.id.main_tab_tv3)).setTextColor(getResources().getColor(R.color.gray));
			((TextView) findViewById(R.id.main_tab_tv4)).setTextColor(getResources().getColor(R.color.tab_text_color));
		}
	}

	/**
	 * Must run after setContentView, since it looks up the tab views; it also adds the first
	 * fragment so the container is not empty on launch.
	 */
	private void initViews() {
		accountTab = (LinearLayout) findViewById(R.id.main_tab_account);
		accountTab.setOnClickListener(this);

		functionTab = (LinearLayout) findViewById(R.id.main_tab_function);
		functionTab.setOnClickListener(this);

		moreTab = (LinearLayout) findViewById(R.id.main_tab_more);
		moreTab.setOnClickListener(this);

		newTab = (LinearLayout) findViewById(R.id.main_tab_new);
		newTab.setOnClickListener(this);

		fragmentManager = getSupportFragmentManager();

		fragmentMap = new HashMap<String, Fragment>();

		cashInFragment = new CashInFragment();

		// Keys in fragmentMap are the values currentTab takes: "app", "new" and "account".
		fragmentMap.put("app", cashInFragment);

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.frame_content, cashInFragment);
		fragmentTransaction.commit();
		// From here on currentTab always names a fragment already in fragmentMap and added to
		// frame_content, which the hide calls in onClick rely on.
		currentTab = "app";
	}

	/**
	 * Two-step exit. The first press only shows the quit_app toast and arms the flag; a second
	 * press while armed runs onBackPressed and then asks AppManager to exit the app.
	 */
	private void handleBackKey() {
		if (exitArmed == false) {
			exitArmed = true;
			Toast.makeText(MainTabActivity.this, R.string.quit_app,
					Toast.LENGTH_SHORT).show();
			exitHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			onBackPressed();
			AppManager.getInstance().exitApp(context);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the Back key-down is handled here and reported as unconsumed with false,
			// without reaching the default dispatch; every other event goes to the superclass.
			handleBackKey();
			flag = false;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.main_tab_function:
			// Clicking the already selected function tab does nothing; otherwise the current
			// fragment is hidden and the cash-in fragment, added in initViews, is shown.
			if (!currentTab.equals("app")) {
				transaction = fragmentManager.beginTransaction();
				transaction.hide(fragmentMap.get(currentTab));
				transaction.show(cashInFragment);
				transaction.commit();
				currentTab = "app";
				updateTabIcons(1);
			}
			break;
		// Unlike the other tabs there is no current-tab check, so a repeat click re-runs hide and
		// show on the same fragment and calls refreshPerfectBill again.
		case R.id.main_tab_new:
			transaction = fragmentManager.beginTransaction();
			// The first visit creates and adds MainFragment and registers it under "new"; later
			// visits show the existing instance and refresh it.
			if (mainFragment == null) {
				transaction.hide(fragmentMap.get(currentTab));
				mainFragment = new MainFragment();
				transaction.add(R.id.frame_content, mainFragment);
				fragmentMap.put("new", mainFragment);

				transaction.commit();
			} else {
				transaction.hide(fragmentMap.get(currentTab));
				transaction.show(mainFragment);
				transaction.commit();
				mainFragment.refreshPerfectBill();
			}
			currentTab = "new";
			updateTabIcons(2);
			break;
		case R.id.main_tab_account:
			if (!currentTab.equals("account")) {
				transaction = fragmentManager.beginTransaction();
				// MerchantFragment is built lazily the same way, stored under "account", and
				// refreshed on every return to the tab after the first.
				if (merchantFragment == null) {
					transaction.hide(fragmentMap.get(currentTab));
					merchantFragment = new MerchantFragment();
					transaction.add(R.id.frame_content, merchantFragment);
					fragmentMap.put("account", merchantFragment);
					transaction.commit();
				} else {
					transaction.hide(fragmentMap.get(currentTab));
					transaction.show(merchantFragment);
					transaction.commit();
					merchantFragment.refresh();
				}
				currentTab = "account";
				updateTabIcons(3);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main_bottom);
		context = MainTabActivity.this;
		initViews();
		// Registered with both the AppManager and MApplication activity lists after the views are
		// set up.
		AppManager.getInstance().addActivity(this);
		MApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only makes the account tab clickable again; the new Intent is neither stored with setIntent
	 * nor read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		accountTab.setClickable(true);
	}
}
