/*
 * Lets the user choose between scanning the customer's code and showing a code to be paid, for the
 * WeChat, Alipay or UnionPay platform named by the "payWay" extra. With the action
 * "CashInFragment", each button opens the scan or order screen directly. With any other action, it
 * first goes to UnionAndQRInputMoneyActivity with the matching ACTION_ constant, so that an amount
 * is entered and stored before payment. Either button finishes this screen, so Back from the next
 * screen skips it.
 */
package com.lk.td.pay.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * Activity - 银联,微信,支付宝
 *
 */
public class UnionAndQRPayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both values are read once from the launching intent in initViews. onClick branches on them,
     * so the caller must set both.
     */
    private String action, payWay;
    private ImageView scanIcon,qrIcon;
    final Handler handler = new Handler();
    private void initViews() {
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qr_order);
        titleBar.setBackButton(this, true);
        titleBar.setTitle(getString(R.string.qrcode));
        action = getIntent().getAction();
        payWay = getIntent().getStringExtra("payWay");
        scanIcon=(ImageView) findViewById(R.id.main_qr_iv_scan);
        qrIcon=(ImageView) findViewById(R.id.main_qr_iv_qr);
        findViewById(R.id.activity_unionpay_shou).setOnClickListener(this);
        findViewById(R.id.activity_unionpay_sao).setOnClickListener(this);
        // Only swaps the two icons. Any other payWay string keeps the layout's default images.
        switch (payWay) {
            case "WEIXIN":
                scanIcon.setImageResource(R.drawable.qr_logo_wechat_scan);
                qrIcon.setImageResource(R.drawable.main_icon_qr_wechat);
                break;
            case "ALIPAY":
                scanIcon.setImageResource(R.drawable.qr_logo_alipay_scan);
                qrIcon.setImageResource(R.drawable.main_icon_qr_alipay);
                break;
            case "UNION":
                scanIcon.setImageResource(R.drawable.qr_logo_union_scan);
                qrIcon.setImageResource(R.drawable.qr_logo_union);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The "sao" button leads to a scanner: QRscanActivity is shared by WeChat and Alipay,
            // and UnionScanActivity handles UnionPay.
            case R.id.activity_unionpay_sao:
                        // No amount is entered on this direct path, so the scanner uses whatever
                        // amount PosData already holds.
                        if (action.equals("CashInFragment")) {
                            switch (payWay) {
                                case "WEIXIN":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, QRscanActivity.class));
                                    break;
                                case "ALIPAY":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, QRscanActivity.class));
                                    break;
                                case "UNION":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, UnionScanActivity.class));
                                    break;
                            }
                        } else {
                            // Each payWay maps to its scan action code.
                            // UnionAndQRInputMoneyActivity then opens the same scanner after
                            // validating the amount.
                            switch (payWay) {
                                case "WEIXIN":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_WEIXIN_SCAN));
                                    break;
                                case "ALIPAY":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_ALIPAY_SCAN));
                                    break;
                                case "UNION":
                                    startActivity(new Intent(UnionAndQRPayActivity.this,UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_UNION_SCAN));
                                    break;
                            }
                        }
                        // Runs even when payWay matched no case, so the screen closes without
                        // opening anything.
                        UnionAndQRPayActivity.this.finish();
                break;
            // The "shou" button leads to an order screen. The platform is passed as the intent
            // action, except for UnionPay on the direct path, which receives it as a "payWay"
            // extra.
            case R.id.activity_unionpay_shou:
                        if (action.equals("CashInFragment")) {
                            switch (payWay) {
                                case "WEIXIN":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, QRcodeOrderActivity.class).setAction("WEIXIN"));
                                    break;
                                case "ALIPAY":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, QRcodeOrderActivity.class).setAction("ALIPAY"));
                                    break;
                                case "UNION":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, UnioncodeOrderActivity.class).putExtra("payWay", "UNION"));
                                    break;
                            }
                        } else {
                            // Uses the same mapping as the scan side, but with the ORDER action
                            // codes.
                            switch (payWay) {
                                case "WEIXIN":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_WEIXIN_ORDER));
                                    break;
                                case "ALIPAY":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_ALIPAY_ORDER));
                                    break;
                                case "UNION":
                                    startActivity(new Intent(UnionAndQRPayActivity.this, UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_UNION_ORDER));
                                    break;
                            }
                        }
                        UnionAndQRPayActivity.this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unionpay);
        initViews();
    }
}
