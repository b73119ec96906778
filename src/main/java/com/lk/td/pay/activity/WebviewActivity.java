/*
 * Shows the page from the "wb_url" extra in a WebView, with an optional title from the "title"
 * extra and a back button that finishes the activity. LoadingWebViewClient hides the loading view
 * when a page finishes and keeps link navigation inside the same WebView. Analytics pause and
 * resume calls are paired with the activity lifecycle.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.umeng.analytics.MobclickAgent;

public class WebviewActivity extends BaseActivity {

    private WebView webView;
    private String url;
    private ImageView loadingBg;
    private CommonTitleBar backTitleBar;

    private void initWebView() {
        loadingBg = (ImageView) findViewById(R.id.loadingbg);
        url = getIntent().getStringExtra("wb_url");
        webView = (WebView) findViewById(R.id.chrome_webView);
        // titleBar and backTitleBar are both looked up by R.id.titlebar_webview, so the title and
        // the back button belong to the same bar.
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_webview);
        String mtitle = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(mtitle)) {
            titleBar.setTitleText(mtitle);
        }
        backTitleBar = (CommonTitleBar) findViewById(R.id.titlebar_webview);
        backTitleBar.getBtn_back().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebviewActivity.this.finish();
                    }
                }

        );
        webView.loadUrl(url);
        // The initial scale of 5 percent, together with wide viewport and overview mode, lets the
        // page be drawn at fit-to-width size and zoomed with the built-in controls.
        webView.setInitialScale(5);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The client is set after loadUrl has been called, so the first page is requested before
        // the loading view is wired to onPageFinished.
        webView.setWebViewClient(new LoadingWebViewClient());
    }

    CommonTitleBar titleBar;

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

    private class LoadingWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the R.id.loading view after each finished page, including pages reached
            // through links.
            findViewById(R.id.loading).setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)

        {
            // Loading the URL in this view and returning true keeps every link navigation inside
            // this WebView rather than handing it to another app.
            view.loadUrl(url);
            return true;

        }
    }
}
