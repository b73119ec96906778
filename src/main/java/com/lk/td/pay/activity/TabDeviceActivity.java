/*
 * Device management screen with two tabs, the equipment list and POS binding, switched by a radio
 * group that drives the TabHost. When launched with action "UpdateVip", the POS tab button is made
 * unclickable.
 */
package com.lk.td.pay.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.lk.td.pay.swing.BindPOSActivity;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * 设备管理
 */
public class TabDeviceActivity extends TabActivity {

	private TabHost tabHost;
	private RadioGroup tabGroup;
	private RadioButton doufuTab;
	private RadioButton posTab;
	private String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab_device);
		// 设置标题栏。
		Intent intent = getIntent();
		// Null when the launching intent has no action, a case the isBlank check covers.
		action = intent.getAction();
		CommonTitleBar myTitleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
		myTitleBar.initBackButton(this, true);

		tabGroup = (RadioGroup) findViewById(R.id.main_radiogroup);
		doufuTab = (RadioButton) findViewById(R.id.tab_icon_doufu);
		posTab = (RadioButton) findViewById(R.id.tab_icon_pos);
		tabHost = getTabHost();

		// 是升级VIP还是，管理设备。
		if (!StringUtils.isBlank(action) && action.equals("UpdateVip")) {

			// 升级VIP不可以绑定POS机
			posTab.setClickable(false);
		} else {
			// Any other or missing action leaves the POS tab usable.
			posTab.setClickable(true);
		}
		// Tab indexes follow the order they are added, 0 for the list and 1 for POS binding; the
		// listener's setCurrentTab calls rely on this.
		tabHost.addTab(tabHost.newTabSpec("tag1").setIndicator("0")
				.setContent(new Intent(this, EquListActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec("tag2")
				.setIndicator("1")
				.setContent(new Intent(this, BindPOSActivity.class)));

		// The listener fires only on a change, so the first tab added stays current until another
		// button is checked.
		tabGroup.setOnCheckedChangeListener(new TabCheckedListener());
	}

	public class TabCheckedListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Ids other than the two tab buttons are ignored.
			switch (checkedId) {
			case R.id.tab_icon_doufu:
				tabHost.setCurrentTab(0);
				break;
			case R.id.tab_icon_pos:
				tabHost.setCurrentTab(1);
				break;
			}
		}
	}

}
