/*
 * Hosts a web page whose address comes from the server. initWebView configures the WebView and
 * requests the page URL with ceb0004, then loads it. When that exact URL finishes loading, a
 * ceb0005 request fetches user and signature fields. These are kept in fields and passed into the
 * page by calling its JavaScript function getUserUUId with eleven quoted strings. Links clicked in
 * the page keep loading in the same WebView.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperMoneyActivity extends BaseActivity {

	
	/**
	 * Empty until the URL response arrives; onPageFinished compares against it to decide when to
	 * send user data.
	 */
	private String pageUrl="";
	private String custId="";
	private String custMobile="";
	private String timestamp="";
	private String signature="";
	private String deviceId="";
	private String deviceType="";
	private String source="";
	private String appVersion="";
	private String txnDate="";
	private String txnTime="";
	private String fixedCode="";
	private WebView webView;
	CommonTitleBar titleBar;
	private ImageView loadingImage;
	private CommonTitleBar backTitleBar;

	private void initWebView() {
		// 初始加载页面设置
		loadingImage = (ImageView) this
				.findViewById(R.id.loadingbg);
		webView = (WebView) this.findViewById(R.id.chrome_webView);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_webview);
		// The layout's own title stays when the "title" extra is missing or empty.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
			titleBar.setTitleText(getIntent().getStringExtra("title"));
		}
		// Same view id as titleBar, so both fields refer to one bar.
		backTitleBar = (CommonTitleBar) findViewById(R.id.titlebar_webview);
		backTitleBar.getBtn_back().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(
				webView.getSettings().LOAD_DEFAULT);
		loadPageUrl();
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		webView.getSettings().setSavePassword(true);
		webView.getSettings().setSaveFormData(true);// 保存表单数据
		webView.getSettings().setGeolocationEnabled(true);// 启用地理定位
		webView.getSettings().setDomStorageEnabled(true);
		// 设置编码格式
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

		// 设置缓存
		// 开启DOM storage API 功能
		webView.getSettings().setDomStorageEnabled(true);
		// 开启 Application Caches功能
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		String cacheDirPath = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		webView.getSettings().setAppCachePath(cacheDirPath);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		// The custom client keeps navigation in this view and detects when the page URL has
		// loaded.
		webView.setWebViewClient(new PageWebViewClient());
	}
	
	
	private void loadUserUuid() {		
		HashMap<String, String> params = new HashMap<String, String>();
		ApiClient.sendSignedRequest(this, JsonFileNames.ceb0005Json, params, new ResultListener() {
			
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {

					BasicResponse response = new BasicResponse(jsonObject);
					// Its return value is not used; the field reads below decide between calling
					// the page and showing an error.
					response.process();

					// optJSONObject gives null when REP_BODY is absent; the resulting exception,
					// like a missing key in getString, lands in the catch and shows the request
					// error.
					JSONObject rspBody = jsonObject.optJSONObject("REP_BODY");


					custId=rspBody.getString("custId");
					custMobile=rspBody.getString("custMobile");
					// Local clock time in milliseconds, not a server value.
					timestamp=String.valueOf(System.currentTimeMillis());
					signature=rspBody.getString("signaturenum");
					deviceId=rspBody.getString("deviceId");
					deviceType=rspBody.getString("deviceType");
					source=rspBody.getString("source");
					appVersion=rspBody.getString("appVersion");
					txnDate=rspBody.getString("txnDate");
					txnTime=rspBody.getString("txnTime");
					// String.valueOf renders the constant in decimal.
					fixedCode=String.valueOf(0x23010001);
					// JSONObject.quote wraps each value in double quotes and escapes quotes,
					// backslashes and control characters, so every argument is a valid JavaScript
					// string literal. The order must match the page function's parameters: custId,
					// custMobile, appVersion, fixedCode, timestamp, txnDate, txnTime, signature,
					// deviceId, deviceType, source.
					webView.loadUrl("javascript:getUserUUId(" + JSONObject.quote(custId) + "," + JSONObject.quote(custMobile) + ","
							+ JSONObject.quote(appVersion) + "," + JSONObject.quote(fixedCode) + ","
							+ JSONObject.quote(timestamp) + "," + JSONObject.quote(txnDate) + "," + JSONObject.quote(txnTime) + ","
							+ JSONObject.quote(signature) + "," + JSONObject.quote(deviceId) + "," + JSONObject.quote(deviceType) + ","
							+ JSONObject.quote(source) + ")");
				} catch (Exception e) {
					showRequestError();

				}
			}
			
			@Override
			public void onError(String errorString) {
				showRequestError();
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
			
		});
		
	}
	
	private void loadPageUrl() {
		HashMap<String, String> params = new HashMap<String, String>();
		ApiClient.sendSignedRequest(this, JsonFileNames.ceb0004Json, params, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					// getJSONObject throws when REP_BODY is absent, which reaches the catch below.
					JSONObject rspBody = jsonObject.getJSONObject("REP_BODY");
					pageUrl= rspBody.getString("url");
					// 统一使用 / 作为路径分隔符
					pageUrl=pageUrl.replace("\\", "/");
					// With an empty URL nothing loads, so the user data step never starts.
					if (!TextUtils.isEmpty(pageUrl)) {
						webView.loadUrl(pageUrl);
					}
				} catch (JSONException exception) {
					showRequestError();
					// On success the loading overlay is hidden in onPageFinished instead.
					findViewById(R.id.loading).setVisibility(View.GONE);
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}

			@Override
			public void onError(String errorString) {
				showRequestError();
			}

		});
	}
	private class PageWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {

			// The match is exact apart from case, so a page reporting a different URL string, such
			// as after a redirect, never triggers the user data request; each reload of the page
			// URL triggers it again.
			if (url.equalsIgnoreCase(pageUrl)) {
				loadUserUuid();
				LinearLayout loading=(LinearLayout)findViewById(R.id.loading);
				loading.setVisibility(View.GONE);
			}

		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading every link here and returning true keeps navigation inside this WebView
			// rather than handing it to another app.
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chrome);
		initWebView();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}


}
