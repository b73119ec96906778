/*
 * Shows the credit enhancement screen: it inflates its layout and sets up the shared title bar
 * with the localized title and a back button bound to this activity.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;

import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

public class ImproveIntegralActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_improve_integral);

		CommonTitleBar titlebar = (CommonTitleBar) findViewById(R.id.improve_integral_title);

		titlebar.setTitleText(getString(R.string.credit_enhancement));
		titlebar.bindBackButton(activity, true);

	}

}
