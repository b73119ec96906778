/*
 * Fills a dialog-styled screen from the "title" and "msg" Intent extras; its one button opens
 * LoginActivity in a fresh task and finishes this screen.
 */
package com.lk.td.pay.wedget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lk.td.pay.activity.LoginActivity;
import com.lk.td.pay.zxb.R;

/**
 * 以对话框样式显示的提示页：显示 Intent 里的 "title" 与 "msg"。账号在其他设备登录时弹出，
 * 点击按钮回到登录页（清掉其余页面），与没有当前页面时 BasicResponse 直接打开登录页一致。
 */
public class MyDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydialog_layout);
		// Taps outside the dialog do not close it.
		setFinishOnTouchOutside(false);
		((TextView) findViewById(R.id.dialog_title)).setText(getIntent().getStringExtra("title"));
		((TextView) findViewById(R.id.dialog_msg)).setText(getIntent().getStringExtra("msg"));
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NEW_TASK with CLEAR_TASK removes every activity of the task before the login
				// screen starts, so back cannot return to the earlier screens.
				startActivity(new Intent(MyDialogActivity.this, LoginActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				finish();
			}
		});
	}
}
