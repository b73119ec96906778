/*
 * Lets the user enter a collection amount, limited by DecimalInputFilter. Pressing the QR button
 * checks that the amount is present, positive and above 15; only then is it converted with
 * toServerAmount and stored in PosData as the pay amount. Each rejected case shows a toast and
 * stores nothing.
 */
package com.lk.td.pay.activity.pay;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DecimalInputFilter;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

public class InputMoneyActivity extends BaseActivity implements View.OnClickListener {

    public static String orderType = "10001";

    private EditText amountEdit;

    private String action;

    private void initViews() {

        // The shared title bar is bound to this activity and given a fixed title.
        CommonTitleBar commonTitle = (CommonTitleBar) findViewById(R.id.titlebar_qr_order);
        commonTitle.bindActivity(this, true);
        commonTitle.setTitleText("设置收款金额");

        // 获取action
        action = getIntent().getAction();
        amountEdit = (EditText) findViewById(R.id.et_union_money);
        // DecimalInputFilter is the only filter on the field, replacing any filters set in the
        // layout.
        InputFilter[] filters = {new DecimalInputFilter()};
        amountEdit.setFilters(filters);
        findViewById(R.id.activity_qrcode_qr_btn).setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unioninputmoney);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_qrcode_qr_btn:
                String amount = amountEdit.getText().toString().trim();
                // Each branch ends the check; a rejected amount leaves PosData's pay amount
                // unchanged.
                if (TextUtils.isEmpty(amount)) {
                    ToastUtil.showLongToast(getString(R.string.input_amout));
                    // 金额必须大于15元
                } else if (amount.equals("0.00") || Double.parseDouble(amount) <= 0) {
                    ToastUtil.showLongToast(getString(R.string.amount_cant_zero));
                } else if (Double.valueOf(amount) <= 15) {
                    Toast.makeText(mActivity, "消费金额应大于15元", Toast.LENGTH_SHORT).show();
                } else {
                    // The entered text is converted to the server's amount form before being
                    // stored; no screen change follows here.
                    PosData.getInstance().setPayAmt(AmountFormatter.toServerAmount(amount));
                }
                break;
            default:
                break;
        }

    }

}
