/*
 * Splash screen that, on creation, stores the device id, the first non-loopback IPv4 address and
 * the screen pixel size on the application object, and creates the storage directory if absent. It
 * then runs a short sequence on one Handler. The logo slides in, the end of its animation posts
 * the button fade-in, and that step schedules navigation 1200 ms later: to the guide page on first
 * start, or to login otherwise. Every key press is swallowed while the splash shows, and pending
 * messages are dropped on destroy.
 */
package com.lk.td.pay.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.utils.FileUtils;
import com.lk.td.pay.zxb.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 启动页
 */
public class SplashActivity extends BaseActivity {
	private MApplication app;
	private DisplayMetrics metrics;
	/**
	 * The three codes run in order SHOW_LOGO, SHOW_BUTTON, GO_NEXT, and each step is started by
	 * the one before it.
	 */
	private final int MSG_SHOW_LOGO = 10;
	private final int MSG_GO_NEXT = 11;
	private final int MSG_SHOW_BUTTON = 12;
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOGO:
				startLogoAnimation();
				break;
			case MSG_SHOW_BUTTON:
				// Navigation is queued before the fade starts, so it still happens 1200 ms after
				// the logo stops even when the button container is missing.
				handler.sendEmptyMessageDelayed(MSG_GO_NEXT, 1200);
				View buttonContainer = findViewById(R.id.splash_rl_buttom);
				if (buttonContainer != null) {
					AlphaAnimation a;
					a = new AlphaAnimation(0, 1);
					a.setDuration(200);
					buttonContainer.startAnimation(a);
					buttonContainer.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_GO_NEXT:
				navigateNext();
				break;
			}
			return false;
		}
	});

	private void navigateNext() {
		// The flag defaults to true when never stored, and it is cleared before leaving so the
		// guide page opens only on the first launch.
		if (MApplication.preferences.getBoolean("isFirstStart", true)) {
			MApplication.preferences.putBoolean("isFirstStart", false);
			startActivity(new Intent(this, GuidePageActivity.class));
			finish();
		} else {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	private void initScreenSize() {
		metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		app.setScreenWidth(metrics.widthPixels);
		app.setScreenHeight(metrics.heightPixels);
	}
	private void initDeviceId() {
		// getDeviceId needs the phone-state permission and can return null where no id is
		// available; the value is stored unchanged.
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String DEVICE_ID = mTelephonyMgr.getDeviceId();
		app.setDeviceId(DEVICE_ID);
	}

	private void startLogoAnimation() {
		View splashLogo = this.findViewById(R.id.splash_logo);
		if (splashLogo != null) {
			TranslateAnimation a;
			// Offsets are multiples of the view's own size, so the logo starts 5 widths left and 5
			// heights up and decelerates into place; a 100 px square starts at (-500, -500).
			a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					-5.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -5.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			a.setDuration(1000);
			a.setFillAfter(true);
			a.setFillEnabled(true);
			a.setInterpolator(SplashActivity.this,
					android.R.anim.decelerate_interpolator);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Only this listener advances the sequence, so the button step and navigation
					// depend on the logo view being found above.
					handler.sendEmptyMessage(MSG_SHOW_BUTTON);
				}
			});
			splashLogo.startAnimation(a);
			splashLogo.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so it applies to this exit: the next screen gets no enter
		// animation and the splash fades out.
		overridePendingTransition(0, R.anim.fade_out);
	}

	/**
	 * 获取本地Ip地址
	 */
	public String getLocalIp() {
		// Takes the first non-loopback IPv4 address in interface order and skips IPv6; returns an
		// empty string when none is found or the lookup fails.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& (inetAddress instanceof Inet4Address)) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("feige", getString(R.string.get_ip_failure));
			ex.printStackTrace();
		}
		return "";
	}

  @SuppressLint("NewApi")
@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// Must be assigned before the init calls below, which all write to the application object.
		app = (MApplication) this.getApplication();

		// 获得设备号
		initDeviceId();
		app.setLocalIp(getLocalIp());
		initScreenSize();
		File file = new File(FileUtils.storagePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The short delay lets the logo step run after onCreate has returned and the layout is
		// set.
		handler.sendEmptyMessageDelayed(MSG_SHOW_LOGO, 10);
	}

	@Override
	protected void onDestroy() {
		// Drops queued messages, including a pending GO_NEXT, so no screen is started after
		// destroy.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 拦截所有按键，一律不做处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is included, so the user cannot leave the splash by key.
		return true;
	}

	 
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
