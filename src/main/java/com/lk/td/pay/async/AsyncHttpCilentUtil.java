/*
 * Wraps one shared AsyncHttpClient that sends every request to a single fixed server path as a
 * signed JSON envelope. The private constructor builds the client only once and routes it through
 * the system proxy. getInstance creates the singleton lazily, and on every call it gives the
 * client a new persistent cookie store over the application context. Both post overloads hash the
 * password fields, stamp device and time fields into the caller's map, sign the body and send it
 * as one form field. They differ in the context that tags the request and in how they log it.
 * cancle stops the requests tagged with a given context.
 */
package com.lk.td.pay.async;

import android.content.Context;

import com.google.gson.Gson;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.AppPaths;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.tool.Logger;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.utils.SystemUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.net.ProxySelector;
import java.util.HashMap;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class AsyncHttpCilentUtil {

	protected Context mContext;

	/**
	 * This field is static, so the client outlives any one instance. The constructor tests this
	 * field rather than the singleton field.
	 */
	protected static AsyncHttpClient mAsyncHttpClient = null;
	private static AsyncHttpCilentUtil asyncHttp = null;

	public static AsyncHttpCilentUtil getInstance() {
		if (asyncHttp == null)
			asyncHttp = new AsyncHttpCilentUtil();

		HttpContext httpContext = mAsyncHttpClient.getHttpContext();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(
				MApplication.mApplicationContext);
		// This runs on every getInstance call, not only the first, so each call installs a new
		// PersistentCookieStore instance.
		mAsyncHttpClient.setCookieStore(myCookieStore);

		CookieStore cookies = (CookieStore) httpContext
				.getAttribute("http.cookie-store");
		if (cookies != null) {
			for (Cookie c : cookies.getCookies()) {
			}
		}

		return asyncHttp;
	}

	public static void cancle(Context context) {
		// This cancels only requests that were posted with this same context. The first post
		// overload tags its requests with the application context, so they stop only when that
		// context is passed here. The true argument lets requests that are already running be
		// interrupted.
		mAsyncHttpClient.cancelRequests(context, true);
	}

	private AsyncHttpCilentUtil() {
		if (mAsyncHttpClient == null) {
			mContext = MApplication.mApplicationContext;
			mAsyncHttpClient = new AsyncHttpClient();
			// the system's proxy setting applies, as it does to the platform's own HTTP clients
			DefaultHttpClient client = (DefaultHttpClient) mAsyncHttpClient.getHttpClient();
			client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		}
		Logger.init("[AsyHttpClientUtils]").hideThreadInfo();
	}

	public void post(String url, HashMap<String,String> params, AsyncHttpResponseHandler handler) {
		// Password hashes are not logged
		boolean hasPwd = params.containsKey("custPwd") || params.containsKey("newPwd");
		if(params.containsKey("custPwd")){
			// The caller's map is changed in place. After the call it holds the hashed password
			// and every field added below.
			params.put("custPwd", CryptoUtil.generatePassword(params.get("custPwd")));
		}
		if(params.containsKey("newPwd")){
			params.put("newPwd", CryptoUtil.generatePassword(params.get("newPwd")));
		}
		params.put("sysType", "Android");
		params.put("sysVersion", AppPaths.androidRelease);
		params.put("appVersion", SystemUtils.getVersionName(mContext));
		params.put("sysTerNo", SystemUtils.getLocalIpAddress(mContext));
		params.put("custId", AppConfig.custId);
		params.put("txnDate", SystemUtils.formatCurrentTime("yyMMdd"));
		params.put("txnTime", SystemUtils.formatCurrentTime("HHmmss"));
		
		JSONObject jsonObject = new JSONObject();
		Gson gson = new Gson();
		HashMap<String,Object> data = new HashMap<String,Object>();
		HashMap<String,Object> signMap = new HashMap<String,Object>();
		
		// The signature is a hash of the body's JSON taken after every field above is added, so a
		// field put into params later would not be signed. The message has the shape
		// {"REQ_BODY":{...},"REQ_HEAD":{"SIGN":...}}.
		signMap.put("SIGN", CryptoUtil.generatePassword(gson.toJson(params)));
		data.put("REQ_BODY", params);
		data.put("REQ_HEAD", signMap);
		
		RequestParams requestParams = new RequestParams();
		// The whole envelope is sent as the single form field REQ_MESSAGE.
		requestParams.put("REQ_MESSAGE", gson.toJson(data));
		if (!hasPwd) {
			System.out.println("request-->REQ_MESSAGE="+gson.toJson(data));
		}
		// The url is appended to the fixed base path, so "login" gives a path ending in
		// /mpcctp/login. The response is passed to handler.
		mAsyncHttpClient.post(MApplication.mApplicationContext, "http://203.0.113.10:8080/mpcctp/" + url, requestParams, handler);
	}

	public void post(Context ctx, String url , HashMap<String,String> params,
			AsyncHttpResponseHandler handler) {
		// Password hashes are not logged
		boolean hasPwd = params.containsKey("custPwd") || params.containsKey("newPwd");
		if(params.containsKey("custPwd")){
			params.put("custPwd", CryptoUtil.generatePassword(params.get("custPwd")));
		}
		if(params.containsKey("newPwd")){
			params.put("newPwd", CryptoUtil.generatePassword(params.get("newPwd")));
		}
		params.put("sysType", "Android");
		params.put("sysVersion", AppPaths.androidRelease);
		params.put("appVersion", SystemUtils.getVersionName(mContext));
		params.put("sysTerNo", SystemUtils.getLocalIpAddress(mContext));
		params.put("custId", AppConfig.custId);
		params.put("txnDate", SystemUtils.formatCurrentTime("yyMMdd"));
		params.put("txnTime", SystemUtils.formatCurrentTime("HHmmss"));
 		
		JSONObject jsonObject = new JSONObject();
		Gson gson = new Gson();
		HashMap<String,Object> data = new HashMap<String,Object>();
		HashMap<String,Object> signMap = new HashMap<String,Object>();
		
		signMap.put("SIGN", CryptoUtil.generatePassword(gson.toJson(params)));
		data.put("REQ_BODY", params);
		data.put("REQ_HEAD", signMap);
		
		RequestParams requestParams = new RequestParams();
		requestParams.put("REQ_MESSAGE", gson.toJson(data));
		// The URL is printed even when a password is present; only the body is withheld from the
		// log.
		System.out.println("[RequestUrl]==http://203.0.113.10:8080/mpcctp/" + url);
		if (!hasPwd) {
			Logger.json("---[Request]---", gson.toJson(data));
		}
		// Unlike the first overload, this request is tagged with ctx, so cancle(ctx) can stop it.
		mAsyncHttpClient.post(ctx, "http://203.0.113.10:8080/mpcctp/" + url, requestParams, handler);
	}

}
