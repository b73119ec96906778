/*
 * Offers three QR shortcuts, collect, pay and scan, and hands off to the matching screen, closing
 * itself after each choice. The intent action is read in onCreate, and when it is CashInFragment
 * the pay option is hidden.
 */
package com.lk.td.pay.activity.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * 二维码快捷选择界面
 */
public class QrQuickMainActivity extends Activity implements View.OnClickListener {

    private String action;//跳转判定标识

    private RelativeLayout scanLayout;//扫一扫
    private ImageView scanIcon;
    private RelativeLayout gatheringLayout;//收款
    private ImageView gatheringIcon;
    private RelativeLayout paymentLayout;//付款
    private ImageView paymentIcon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_quick_main);
        // The action must be read before initViews, which compares it to decide whether the pay
        // option is shown.
        action = getIntent().getAction();
        initViews();
    }

    //初始化控件
    private void initViews() {
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qrquick_main);
        titleBar.setBackAction(this, true);
        scanIcon = (ImageView) findViewById(R.id.main_qrquick_iv_scan);
        gatheringIcon = (ImageView) findViewById(R.id.main_qrquick_iv_gathering);
        paymentIcon = (ImageView) findViewById(R.id.main_qrquick_iv_payment);
        gatheringLayout = (RelativeLayout) findViewById(R.id.activity_qrquick_gathering);
        paymentLayout = (RelativeLayout) findViewById(R.id.activity_qrquick_payment);
        scanLayout = (RelativeLayout) findViewById(R.id.activity_qrquick_scan);

        gatheringLayout.setOnClickListener(this);
        paymentLayout.setOnClickListener(this);
        scanLayout.setOnClickListener(this);

        // Only the exact action CashInFragment hides the pay option; every other action shows all
        // three.
        if (action.equals("CashInFragment")) {
            findViewById(R.id.activity_qrquick_payment).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // Collect and pay open the same order screen and differ only in the QRQUICK_ORDER extra,
        // while scan opens QRQuickScanActivity with no extras. Every branch finishes this screen,
        // so pressing back does not return here.
        switch (v.getId()) {
            case R.id.activity_qrquick_gathering:
                startActivity(new Intent(QrQuickMainActivity.this, QRQuickOrderActivity.class)
                        .putExtra("QRQUICK_ORDER", QRQuickOrderActivity.GATHERING_MODE));
                finish();
                break;
            case R.id.activity_qrquick_payment:
                startActivity(new Intent(QrQuickMainActivity.this, QRQuickOrderActivity.class)
                        .putExtra("QRQUICK_ORDER", QRQuickOrderActivity.PAYMENT_MODE));
                finish();
                break;
            case R.id.activity_qrquick_scan:
                startActivity(new Intent(QrQuickMainActivity.this, QRQuickScanActivity.class));
                finish();
        }
    }
}
