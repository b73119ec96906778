/*
 * Shows the benefit text for one of two VIP tiers, chosen by the boolean is198 extra, under a
 * title bar with a back button.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

public class VIPDetailActivity extends BaseActivity {
    private CommonTitleBar titleBar;

    private void initViews() {
        // A missing extra defaults to true, so the first tier's two text resources are shown.
        boolean is198 = getIntent().getBooleanExtra("is198", true);
        titleBar = findViewById(R.id.titlebar_vipdetail);
        titleBar.setBackButton(activity, true);
        TextView detail_title = findViewById(R.id.vip_detail_tv_title);
        TextView detai1 = findViewById(R.id.vip_detail_tv_content1);
        TextView detai2 = findViewById(R.id.vip_detail_tv_content2);
        if (is198) {
            detai1.setText(R.string.vip_198_1);
            detai2.setText(R.string.vip_198_2);
        } else {
            detai1.setText(R.string.vip_298_1);
            detai2.setText(R.string.vip_298_2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipdetail);
        // Runs after setContentView so the lookups find this layout's views.
        initViews();
    }
}
