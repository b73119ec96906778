package com.lk.td.pay.wedget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lk.td.pay.zxb.R;

/**
 * 以对话框样式显示的提示页：显示 Intent 里的 "title" 与 "msg"，点击按钮关闭。
 */
public class MyDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydialog_layout);
		setFinishOnTouchOutside(false);
		((TextView) findViewById(R.id.dialog_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.dialog_msg)).setText(getIntent().getStringExtra("msg"));
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
