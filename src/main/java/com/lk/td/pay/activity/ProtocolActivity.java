/*
 * Shows an agreement text under a title bar with a back button. The text comes from the intent
 * extra "protocol" when the caller supplies it; otherwise the built-in service agreement string is
 * shown.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * 协议：显示传入的协议内容，没有时显示服务协议
 */
public class ProtocolActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		((CommonTitleBar) findViewById(R.id.commonTitleBar1)).setTitleText(getString(R.string.protocol))
				.setBackButton(this, true);
		// Only a null extra falls back to the built-in agreement. An empty string passed by the
		// caller is shown as is, which leaves the text view blank.
		String protocol = getIntent().getStringExtra("protocol");
		((TextView) findViewById(R.id.protocol_content_text))
				.setText(protocol != null ? protocol : getString(R.string.service_agreement_content_new));
	}
}
