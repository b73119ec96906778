/*
 * Shows a Wi-Fi guide screen: onCreate inflates its layout and sets the title bar text and back
 * action, with no other logic.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;

import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

public class PosWifiActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pos_wifi);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_pos_wifi);
        titleBar.setTitleText(getString(R.string.wifi_guide)).setBackAction(this, true);
    }
}
