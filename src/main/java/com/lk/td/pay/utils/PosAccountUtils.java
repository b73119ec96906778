/*
 * Loads the POS account state from the server into static fields of AppConfig and POSInBean for
 * the rest of the app to read. queryPosAccount sends the request with no parameters. A successful
 * reply sets the flags, fills the terminal details when auditStatus is 0 and posList exists, then
 * runs the callback on the UI thread. A network error only shows a toast.
 */
package com.lk.td.pay.utils;

import android.app.Activity;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.POSInBean;
import com.lk.td.pay.callback.ProgressCallback;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POS账户信息工具类
 */
public class PosAccountUtils {
	public static void queryPosAccount(final Activity activity,
			final ProgressCallback callback) {
		HashMap<String, String> params = new HashMap<String, String>();
		ApiClient.sendRequest(activity, JsonFileNames.pos0015Json,
				params, new ResultListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(JSONObject response) {
						Logger2.logToFile("POS_ACCOUNT_INFO", response);
						try {
							BasicResponse bhsp = new BasicResponse(response)
									.process();
							// A non-success reply leaves all fields unchanged and never calls the
							// callback. A JSONException, such as a posList that is not an object,
							// also skips the callback, but by then the AppConfig fields are
							// already set.
							if (bhsp.isSuccess()) {
								final JSONObject resp = bhsp.getBody();
								// optInt gives 0 for an absent key, so a missing auditStatus
								// counts as 0 and allows the posList branch below.
								AppConfig.auditStatus = resp.optInt("auditStatus");
								AppConfig.settleStatus = resp
										.optInt("settleStatus");
								AppConfig.posFlag = resp.optInt("flag");
								AppConfig.modeSelective = resp.optInt("modeSelective");
								AppConfig.modeFlag = resp.optInt("modeFlag");
								AppConfig.paraCodeFlag = resp.optInt("paraCodeFlag");
								AppConfig.defaultChannel = resp.optString("countryflag","001");
								AppConfig.maxRetry = resp.optInt("", 0);

								// terminalFlag defaults to 1. Any non-zero value gives false and
								// only 0 gives true, so a reply without the key leaves
								// noTerminalBound false.
								AppConfig.noTerminalBound = resp.optInt("terminalFlag", 1) != 0 ? false
										: true;
								AppConfig.appName = resp.optString("");

								if (AppConfig.auditStatus == 0) {
									// Without this branch, POSInBean keeps the values it held
									// before the call.
									if (resp.has("posList")) {
										JSONObject posInfo = resp
												.getJSONObject("posList");

										POSInBean.posInfo1 = posInfo
												.optString("");
										POSInBean.posInfo2 = posInfo
												.optString("");
										POSInBean.posInfo3 = posInfo
												.optString("");
										POSInBean.address = posInfo
												.optString("address");
										POSInBean.countryFlag = posInfo
												.optString("countryflag","002");
										POSInBean.agentId = posInfo.optString("agentId");
										POSInBean.posInfo4 ="";
										POSInBean.terminalNo = posInfo.optString("terminalNo");
										POSInBean.isSettlement = posInfo.optString("issettlement");
										POSInBean.auditFailReason = posInfo.optString("auditFailReason");
									}
								}

								// The callback is posted to the UI thread so it can touch views
								// whatever thread delivered the response.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (callback != null) {
											callback.onComplete();
										}
									}
								});
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String errorMsg) {
						Logger2.logError("POS_ACCOUNT_INFO_onFailure", errorMsg);
						ToastUtil.showToastOnUi(activity,
								activity.getString(R.string.net_erro),
								Toast.LENGTH_SHORT);
					}

					@Override
					public void onFinish() {
					}

				});
	}
}
