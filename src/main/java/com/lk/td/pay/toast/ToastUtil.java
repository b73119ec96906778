/*
 * Shows Android toasts in several forms: plain toasts through a cached application context, toasts
 * posted to an activity's UI thread, centered toasts, and toasts with inflated custom layouts. The
 * shared state is appContext, which getAppContext fills lazily from MApplication and which
 * showToastOnUi overwrites. Short alias methods at the end route the screens' calls to
 * showShortToastOnUi or showShortToast.
 */
package com.lk.td.pay.toast;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.zxb.R;

/**
 * 运用封装好的视图显示吐司，让提示框显示的效果更美观、统一
 *
 *
 */
public class ToastUtil {

	/**
	 * This is read by showShortToast, showLongToast and showResToast, which never receive a
	 * context of their own.
	 */
	private static Context appContext;
	private static final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

	private static Context getAppContext() {
		if (appContext == null)
			appContext = MApplication.getInstance().getApplicationContext();
		return appContext;
	}

	public static Toast createToast(final Context context,
			final CharSequence message, final int duration) {
		final Toast toast = Toast.makeText(context, message, duration);
		// The toast is centered with no offset. makeText alone would use the platform's default
		// position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		return toast;
	}

	public static void showResToast(final int resId) {
		// getAppContext is called only to fill the field; its return value is discarded and the
		// field is read directly.
		if (appContext == null) {
			getAppContext();
		}
		Toast.makeText(appContext, appContext.getResources().getString(resId),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posting to the activity's UI thread lets background threads call this. A null activity
	 * throws here, unlike showToastOnUi, which returns early.
	 */
	public static void showShortToastOnUi(final Activity activity,
			final CharSequence message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showToastOnUi(final Activity activity,
			final CharSequence message, final int duration) {
		// This activity's application context becomes the context for later showShortToast,
		// showLongToast and showResToast calls. A null is cached too, and getAppContext then
		// refills it from MApplication.
		appContext = activity == null ? null : activity.getApplicationContext();

		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createToast(activity, message, duration).show();
			}
		});
	}

	public static void showCenteredToastOnUi(final Activity activity,
			final String message) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Errors while building or showing the toast are printed and dropped, so a failed
				// toast never reaches the caller.
				try {
					Toast toast = Toast.makeText(activity,
							nullToEmpty(message), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 在屏幕底部显示一个提示
	 * 
	 * @param ctx
	 * @param msg
	 */
	public static void showCustomToast(Context ctx, String msg) {
		if (ctx != null) {

			// No gravity is set, so the toast appears at the platform's default position. A null
			// ctx shows nothing.
			View view = LayoutInflater.from(ctx).inflate(R.layout.toast, null);
			// An alpha of 180 out of 255 leaves the background about 71 percent opaque.
			view.getBackground().setAlpha(180);

			Toast toast = new Toast(ctx);
			toast.setView(view);
			TextView tv = (TextView) view.findViewById(R.id.toast_txt);
			tv.setText(msg);
			toast.setDuration(Toast.LENGTH_SHORT);

			toast.show();
		}

	}

	/**
	 * Unlike showCustomToast, this has no null check on ctx and does not post to the UI thread
	 * itself.
	 */
	public static void showSuccessToastWithDuration(Context ctx, String msg,
			int duration) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.toast_success,
				null);
		view.getBackground().setAlpha(180);

		Toast toast = new Toast(ctx);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		TextView tv = (TextView) view.findViewById(R.id.toast_txt);
		tv.setText(nullToEmpty(msg));
		toast.setDuration(duration);
		toast.show();
	}

	/**
	 * This uses the cached application context on the caller's thread. A null message is shown as
	 * empty text.
	 */
	public static void showLongToast(String message) {
		if (appContext == null) {
			getAppContext();
		}
		Toast.makeText(appContext, nullToEmpty(message), Toast.LENGTH_LONG)
				.show();
	}

	public static void showLongToastOnUi(final Activity activity,
			final CharSequence message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showLongCenteredToastOnUi(final Activity activity,
			final String message) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast toast = Toast.makeText(activity,
							nullToEmpty(message), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void showShortSuccessToast(Context ctx, String msg) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.toast_success,
				null);
		view.getBackground().setAlpha(180);

		Toast toast = new Toast(ctx);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		TextView tv = (TextView) view.findViewById(R.id.toast_txt);
		tv.setText(nullToEmpty(msg));
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void showShortToast(String message) {
		if (appContext == null) {
			getAppContext();
		}
		Toast.makeText(appContext, nullToEmpty(message), Toast.LENGTH_SHORT)
				.show();
	}

	private static String nullToEmpty(String str) {
		if (str == null)
			return "";
		return str;
	}

	/* Names the screens call for the toasts above */

	public static void show(Activity activity, CharSequence message) {
		// Each Activity-taking alias shows a short toast through showShortToastOnUi on that
		// activity's UI thread.
		showShortToastOnUi(activity, message);
	}

	public static void showTip(Activity activity, CharSequence message) {
		showShortToastOnUi(activity, message);
	}

	public static void showToast(Activity activity, CharSequence message) {
		showShortToastOnUi(activity, message);
	}

	public static void showActivityToast(Activity activity, CharSequence message) {
		showShortToastOnUi(activity, message);
	}

	public static void showShortToast(Activity activity, CharSequence message) {
		showShortToastOnUi(activity, message);
	}

	/**
	 * The String-only aliases go through showShortToast, which uses the cached application
	 * context.
	 */
	public static void showToast(String message) {
		showShortToast(message);
	}

	public static void showHint(String message) {
		showShortToast(message);
	}

	public static void showText(String message) {
		showShortToast(message);
	}

}
