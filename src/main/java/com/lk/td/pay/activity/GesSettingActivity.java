/*
 * Gesture-lock settings. The checkbox reflects and writes the "lockstate" flag in shared
 * preferences. Two entries open SettingLockActivity to redraw the gesture and MoblieGESActivity
 * for a forgotten one. State is reread in onResume, so changes made on those screens show on
 * return.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lk.td.pay.activity.unlock.SettingLockActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * 手势密码设置：开关手势锁，修改手势，忘记手势
 */
public class GesSettingActivity extends BaseActivity {
	private CheckBox lockBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ges_setting);
		((CommonTitleBar) findViewById(R.id.titlebar_ges_setting)).setTitleText("手势密码").setBackButton(this, true);
		lockBox = findView(R.id.setting_checkbox_lock);
		findViewById(R.id.activity_ges_setting_fix).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GesSettingActivity.this, SettingLockActivity.class));
			}
		});
		findViewById(R.id.activity_ges_setting_forget).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GesSettingActivity.this, MoblieGESActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a non-empty stored "lockview" counts as having a gesture. Without one, the box
		// shows unchecked whatever lockstate holds, and the modify entry is hidden.
		final boolean hasPattern = !TextUtils.isEmpty(MApplication.sharedPrefs.getString("lockview", ""));
		// The listener is removed before setChecked, so restoring the saved state neither rewrites
		// preferences nor opens verification.
		lockBox.setOnCheckedChangeListener(null);
		lockBox.setChecked(hasPattern && MApplication.sharedPrefs.getBoolean("lockstate", false));
		findViewById(R.id.activity_ges_setting_fix).setVisibility(hasPattern ? View.VISIBLE : View.GONE);
		lockBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box with no gesture writes nothing here; onResume reloads the box
				// from preferences when the user comes back.
				if (isChecked && !hasPattern) {
					// 先验证登录密码，再设置手势
					startActivity(new Intent(GesSettingActivity.this, VerifyLoginActivity.class));
				} else {
					MApplication.sharedPrefs.putBoolean("lockstate", isChecked);
				}
			}
		});
	}
}
