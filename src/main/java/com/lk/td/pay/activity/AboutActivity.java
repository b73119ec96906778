/*
 * Shows the about screen: a title bar with a back button, and a line that joins the app name, " V"
 * and the installed package's version name.
 */
package com.lk.td.pay.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * 关于我们：应用名称与版本
 */
public class AboutActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((CommonTitleBar) findViewById(R.id.titlebar_aboutme)).setTitleText(getString(R.string.about_us))
				.setBackButton(this, true);
		// If the package lookup throws NameNotFoundException, the version text is never set and
		// only a stack trace is printed.
		try {
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " V"
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
