package com.lk.td.pay.toast;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import com.lk.td.pay.golbal.MApplication;

import java.util.Stack;

/**
 * 界面栈管理：退出登录、退出应用时关闭登记过的界面
 */
public class AppManager {

	private static AppManager instance;

	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * Finishes every registered activity, and context too when it is one.
	 */
	public void finishAllActivities(Context context) {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/**
	 * Leaves the account: no automatic login next time, and the screens behind are closed. The
	 * caller opens the login screen.
	 */
	public void logout(Context context) {
		MApplication.preferences.putBoolean("auto_login", false);
		finishAllActivities(context);
	}

	public void exitApp(Context context) {
		finishAllActivities(context);
		Process.killProcess(Process.myPid());
	}
}
