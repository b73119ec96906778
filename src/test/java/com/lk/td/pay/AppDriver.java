package com.lk.td.pay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.TerminalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;
import standin.backend.Merchants.Merchant;

/**
 * Drives the app under Robolectric as a phone would: starts the backend stand-in, launches the manifest's
 * launcher activity, follows the activities the app starts and finishes, types and taps as the user does, and
 * reads what the user sees.
 */
public class AppDriver {
	public final Backend backend;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private Activity current;
	/** The app ignores a tap that comes within 2 s of the one before (DebouncedClickListener). */
	private static final long TAP_INTERVAL = 2100;
	private static long lastTap;

	public AppDriver() throws IOException {
		backend = Backend.start();
		// a new process: the app's process-wide state starts empty (the JVM keeps it from earlier tests)
		MApplication.preferences.clear();
		AppConfig.reset();
		SessionHolder.clear();
		// SystemUtils.isFastClick keeps its last click on the clock, which starts again in each test
		try {
			Field lastClick = SystemUtils.class.getDeclaredField("lastClickTime");
			lastClick.setAccessible(true);
			lastClick.setLong(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
	}

	/** Launches the launcher activity of the manifest and lets the app settle. */
	public Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	/** Starts the activity this intent names and lets the app settle. */
	public Activity start(Intent intent) {
		open(intent);
		return settle();
	}

	/**
	 * Runs the main looper and the app's background work until the app rests: each activity the app starts
	 * comes on top of the one that started it, and when the top one finishes, the one below it comes back.
	 * While a call of the app's HTTP client runs, the app is not at rest: the main looper then runs what is
	 * due without moving its clock, so the app's timers do not run ahead of the answer.
	 */
	public Activity settle() {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 1500) {
			if (httpCallRunning()) {
				shadowOf(Looper.getMainLooper()).idle();
				sleep(20);
				quietSince = System.currentTimeMillis();
				continue;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			for (int i = stack.size() - 1; next == null && i >= 0; i--) {
				next = shadowOf(stack.get(i).get()).getNextStartedActivity();
			}
			if (next != null && next.getComponent() != null) {
				open(next);
				quietSince = System.currentTimeMillis();
			} else if (current.isFinishing() && stack.size() > 1) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.restart().resume();
				current = below.get();
				quietSince = System.currentTimeMillis();
			} else {
				sleep(20);
			}
		}
		return current;
	}

	/** OkHttp names the thread of a call "OkHttp " and the call's URL for as long as the call runs. */
	private static boolean httpCallRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("OkHttp http")) {
				return true;
			}
		}
		return false;
	}

	private void open(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!stack.isEmpty()) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
			}
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			top.pause().stop();
			if (top.get().isFinishing()) {
				stack.remove(stack.size() - 1).destroy();
			}
		}
		ActivityController<? extends Activity> opened = Robolectric.buildActivity(cls, intent).setup();
		stack.add(opened);
		current = opened.get();
	}

	/** Pages to the last page of the first start's guide and taps it. */
	public Activity finishGuide() {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) current
				.findViewById(com.lk.td.pay.zxb.R.id.viewPager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				pager.getChildAt(i).performClick();
			}
		}
		return settle();
	}

	public Activity current() {
		return current;
	}

	/** Types this text into the field with this id, as the keyboard does (the field's filters apply). */
	public void type(int id, String text) {
		TextView field = (TextView) current.findViewById(id);
		field.setText("");
		for (char c : text.toCharArray()) {
			field.getEditableText().append(c);
		}
	}

	/** Taps the view with this id and lets the app settle. Taps come seconds apart, as a user's do. */
	public Activity tap(int id) {
		tap(current.findViewById(id));
		return settle();
	}

	/** Taps this view, seconds after the tap before (every test's taps keep this one clock). */
	public static void tap(View view) {
		sleep(lastTap + TAP_INTERVAL - System.currentTimeMillis());
		lastTap = System.currentTimeMillis();
		view.performClick();
	}

	/** Presses the back key and lets the app settle. */
	public Activity back() {
		current.onBackPressed();
		return settle();
	}

	/** The code a ValidationCode view shows, read off what it draws. */
	public String captcha(int id) {
		View view = current.findViewById(id);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			code.append(drawn.getDrawnTextEvent(i).text);
		}
		return code.toString();
	}

	/** The text of the last toast shown. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the visible TextViews (buttons and fields included) of the current screen. */
	public List<String> visibleTexts() {
		List<String> out = new ArrayList<String>();
		collect(current.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the current screen into a PNG file. */
	public void screenshot(File file) throws IOException {
		View root = current.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Opens the merchant's session on the platform for this phone, as a log-in on it does. */
	public void openSession(Merchant m) {
		// the platform takes a phone without a terminal number (Robolectric's has none) as ""
		String device = TerminalUtil.getTerminalNo(RuntimeEnvironment.getApplication());
		backend.merchants.openSession(m, device == null ? "" : device);
	}

	public void stop() {
		backend.stop();
	}

	static void sleep(long ms) {
		if (ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
