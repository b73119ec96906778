/*
 * Logs a user in with a phone number and password by sending a signed request for
 * JsonFileNames.sy0003Json and handling the reply asynchronously in a ResultListener. The password
 * may arrive AES-encrypted from storage or as plain text; the plain form is sent. On response code
 * "000000" it is re-encrypted and saved with the returned customer fields. Success copies those
 * fields into static AppConfig fields and MApplication.preferences, storing the response head SIGN
 * under "key"; any other code shows RSPMSG in a toast.
 */
package com.lk.td.pay.utils;

import android.content.Context;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.zxb.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHelper {

	public static void login(final Context context, final String phoneNo,
			String pwd) {
		HashMap<String, String> pMap = new HashMap<String, String>();
		// 传入的密码可能是已加密保存的，解密失败时按明文使用
		String encDecPwd = AesCipherUtil.decrypt("AES_KEY_PLACEHOLDER",
				pwd);
		if (StringUtils.isBlank(encDecPwd)) {
			encDecPwd = pwd;
		}
		// A final copy lets the anonymous listener re-encrypt the same plain password after the
		// reply arrives.
		final String plainPwd = encDecPwd;
		pMap.put("custPwd", encDecPwd);
		pMap.put("custMobile", phoneNo);
		// These location-named keys carry SessionHolder's key, extra and token values.
		pMap.put("province", SessionHolder.getInstance().getSessionKey());
		pMap.put("city", SessionHolder.getInstance().getSessionExtra());
		pMap.put("addrDetail",
				SessionHolder.getInstance().getSessionToken());
		pMap.put("loginType", "LPWD");
		ResultListener documentResultListener = new ResultListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				Logger2.logToFile("LoginUtils_LOGIN", jsonObject);
				try {
					JSONObject bodyJson = jsonObject.optJSONObject("REP_BODY");
					// getString throws JSONException when RSPCOD is absent; that is caught and
					// printed, and the finally block still runs.
					if (bodyJson.getString("RSPCOD").equals("000000")) {
						AppConfig.custName = bodyJson.optString("custName");
						AppConfig.custLogin = bodyJson
								.optString("custLogin");
						AppConfig.idcardNo = bodyJson
								.optString("idcardNo");
						AppConfig.cardStatus = bodyJson.optInt("cardStatus");
						AppConfig.custStatus = bodyJson.optInt("custStatus");
						AppConfig.idcardImgExist = bodyJson
								.optInt("idcardImgExist");
						AppConfig.offline = false;
						AppConfig.policeIdentifypic = bodyJson
								.optString("policeIdentifypic");
						AppConfig.custId = bodyJson.optString("custId");
						AppConfig.statusCode = bodyJson.optInt("merclass");
						AppConfig.whiteCount = bodyJson.optInt("whiteCount");
						JSONObject headJson = jsonObject
								.optJSONObject("REP_HEAD");
						String sign = headJson.optString("SIGN");
						MApplication.preferences.putString("key", sign);
						MApplication.preferences.putString(
								"custid", AppConfig.custId);
						MApplication.preferences.putString(
								"custmobile", AppConfig.custLogin);
						MApplication.preferences.putString(
								"user_mobile",
								 AppConfig.custLogin);
						AppConfig.loaded = true;
						MApplication.preferences.putString("userAccount",
										AppConfig.custLogin);
						MApplication.preferences.putString("loginPassWord",
								AesCipherUtil.encrypt("AES_KEY_PLACEHOLDER", plainPwd));
					} else {
						ToastUtil.showLongToast(bodyJson.optString("RSPMSG"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs for every reply that reaches onSuccess, failed or not, so sign-in is
					// reported with whatever custLogin held before a failed login.
					MobclickAgent.onProfileSignIn(AppConfig.custLogin);
					UmengReportUtil.reportEventWithSubname(context, "login", "登录");
				}
			}

			@Override
			public void onError(String err) {
				// A network error only shows a toast; AppConfig and stored preferences stay
				// unchanged.
				ToastUtil.showLongToast(context.getString(R.string.net_erro));
			}

			@Override
			public void onFinish() {
			}
		};
		ApiClient.sendSignedRequest(context, JsonFileNames.sy0003Json, pMap,
				documentResultListener);
	}

}
