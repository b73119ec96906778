/*
 * Application object that, when the process starts, publishes itself, its context and one
 * preference store through several static aliases. It also holds screen size, device id, local IP
 * and a list of open activities, all set by other code. setUserInfo, reached from any of the
 * static entry points, sends the user-info request, copies a successful body field by field into
 * AppConfig, then runs the optional InitCallback. Every static member is null until onCreate has
 * run.
 */
package com.lk.td.pay.golbal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.prefs.PreferenceStore;
import com.lk.td.pay.utils.AmountFormatter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用入口：配置存储、屏幕与设备信息、用户信息的加载
 */
public class MApplication extends Application {
	/**
	 * Set in onCreate; each static entry point below goes through it.
	 */
	public static MApplication instance;
	/** 应用上下文 */
	public static Context context;
	/**
	 * Same object as context, assigned in one chained statement.
	 */
	public static Context appContext;
	public static Context mApplicationContext;
	/** 配置存储，各处以不同的名字使用同一个存储 */
	public static PreferenceStore preferences;
	/**
	 * The same store as preferences, under another name.
	 */
	public static PreferenceStore sharedPrefs;
	public static PreferenceStore prefs;
	public static PreferenceStore mSharedPref;

	private int screenWidth;
	private int screenHeight;
	private String deviceId;
	private String localIp;
	/**
	 * Insertion order is kept, and addActivity skips an activity that is already in the list.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * 用户信息加载完成的回调，各处以不同的名字实现
	 */
	public static abstract class InitCallback {
		public void onInit() {
		}

		public void onInitialized() {
		}

		public void onComplete() {
		}

		public void onInitFinished() {
		}

		/**
		 * Calls all four hooks in this fixed order, so a subclass can override whichever one it
		 * uses and be called exactly once.
		 */
		final void done() {
			onInit();
			onInitialized();
			onComplete();
			onInitFinished();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Chained assignment puts one application context in all three aliases.
		context = appContext = mApplicationContext = getApplicationContext();
		// All four names point at the store returned for "config".
		preferences = sharedPrefs = prefs = mSharedPref = PreferenceStore.getInstance("config", this);
	}

	public static MApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return context;
	}

	public static Context getContext() {
		return context;
	}

	/** 当前在前台的界面，没有时为null */
	public Context getCurrentContext() {
		return BaseActivity.currentActivity;
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 查询用户信息并存入AppConfig，完成后回调（callback可为null）
	 */
	public void setUserInfo(Context ctx, final InitCallback callback) {
		// Sends an empty parameter map. onError and onStart do nothing, so a failed request leaves
		// AppConfig as it was.
		ApiClient.sendSignedRequest(ctx, JsonFileNames.GET_USER_INFO, new HashMap<String, String>(), new ResultListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onError(String error) {
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// process() can throw JSONException, which is logged. Only a successful
					// response's body is stored.
					BasicResponse resp = new BasicResponse(response).process();
					if (resp.isSuccess()) {
						storeUserInfo(resp.getBody());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				// Driven from onFinish rather than onSuccess, so the callback is not tied to the
				// response having been stored.
				if (callback != null) {
					callback.done();
				}
			}
		});
	}

	private static void storeUserInfo(JSONObject body) {
		// An empty or missing payPwdMoney leaves the old value in place.
		if (!TextUtils.isEmpty(body.optString("payPwdMoney"))) {
			AppConfig.payPwdMoney = Double.parseDouble(AmountFormatter.format(body.optString("payPwdMoney")));
		}
		// Each optX call falls back to the current AppConfig value, so a key missing from the body
		// keeps the old value. optInt also accepts numeric strings, such as "3", giving 3. Keys
		// and fields are paired line by line, not by name: vipFlag goes to sessionTtl and termNum
		// to maxAmount, so check here before renaming either side.
		AppConfig.payPwd = body.optString("payPwd", AppConfig.payPwd);
		AppConfig.quickCardNum = body.optInt("quickCardNum", AppConfig.quickCardNum);
		AppConfig.queryPage = body.optInt("directCustStatus", AppConfig.queryPage);
		AppConfig.vipEntryFlag = body.optInt("vipEntryFlag", AppConfig.vipEntryFlag);
		AppConfig.sessionTtl = body.optInt("vipFlag", AppConfig.sessionTtl);
		AppConfig.svipFlag = body.optInt("svipFlag", AppConfig.svipFlag);
		AppConfig.integral = body.optInt("integral", AppConfig.integral);
		AppConfig.creditLevel = body.optInt("creditLevel", AppConfig.creditLevel);
		AppConfig.bankCode = body.optString("agentId", AppConfig.bankCode);
		AppConfig.agentNo = body.optString("agentNo", AppConfig.agentNo);
		AppConfig.agentName = body.optString("agentName", AppConfig.agentName);
		AppConfig.agentMobile = body.optString("agentMobile", AppConfig.agentMobile);
		AppConfig.width = body.optInt("firstPayAppStatus", AppConfig.width);
		AppConfig.upgrade = body.optInt("upgrade", AppConfig.upgrade);
		AppConfig.agentDgr = body.optInt("agentDgr", AppConfig.agentDgr);
		AppConfig.cacheTtl = body.optInt("canUseDay", AppConfig.cacheTtl);
		AppConfig.queryLimit = body.optInt("svipCanUseDay", AppConfig.queryLimit);
		AppConfig.expressStatus = body.optString("expressStatus", AppConfig.expressStatus);
		AppConfig.expressId = body.optString("expressId", AppConfig.expressId);
		AppConfig.expressDate = body.optString("expressDate", AppConfig.expressDate);
		AppConfig.maxAmount = body.optInt("termNum", AppConfig.maxAmount);
		AppConfig.realNameFailMsg = body.optString("realNameFailMsg", AppConfig.realNameFailMsg);
	}

	/**
	 * This and the six methods below all do the same thing. Each needs onCreate to have run first,
	 * because instance is null before then.
	 */
	public static void init(Context ctx, InitCallback callback) {
		instance.setUserInfo(ctx, callback);
	}

	public static void initApp(Context ctx, InitCallback callback) {
		instance.setUserInfo(ctx, callback);
	}

	public static void ensureInit(Context ctx, InitCallback callback) {
		instance.setUserInfo(ctx, callback);
	}

	public static void loadConfig(Context ctx, InitCallback callback) {
		instance.setUserInfo(ctx, callback);
	}

	public static void refreshUserInfo(Context ctx, InitCallback callback) {
		instance.setUserInfo(ctx, callback);
	}

	public static void update(Context ctx, InitCallback callback) {
		instance.setUserInfo(ctx, callback);
	}

	public static void saveUserInfo(Context ctx, InitCallback callback) {
		instance.setUserInfo(ctx, callback);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Returns the value stored by setDeviceId; it stays null until that is called.
	 */
	public String getTerminalId() {
		return deviceId;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getUserIp() {
		return localIp;
	}

	/**
	 * Same value as getUserIp.
	 */
	public String getClientIp() {
		return localIp;
	}
}
