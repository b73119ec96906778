/*
 * Switches the POS billing type between convenience (0) and perfect (1). initViews checks the box
 * matching the current AppConfig.maxRetry and then attaches listeners. The check listeners keep
 * exactly one box checked and record the choice in selectedType. Confirm rejects an unchanged
 * choice and otherwise sends the new type to pos0019Json. Success shows the server's message and
 * closes the screen.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完美支付和便捷支付的切换
 */
public class ChangeBillingTpyeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private CheckBox perfectCheckBox;
    private CheckBox convenienceCheckBox;
    private TextView perfectLabel;
    private TextView convenienceLabel;
    /**
     * 便捷0 完美1
     */
    private int selectedType = 0;


    private void submitBillingType(final int type) {
        HashMap<String, String> params = new HashMap<>();
        // The type is sent as a decimal string, "0" or "1".
        params.put("resFld7", type + "");
        ApiClient.sendSignedRequest(this, JsonFileNames.pos0019Json, params, new ResultListener() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String errorInfo) {
                showRequestError();
            }

            @Override
            public void onSuccess(JSONObject respData) {
                Logger2.logToFile("CHANGE_POS_BILL_TYPE", respData);
                try {
                    BasicResponse response = new BasicResponse(respData).process();
                    if (response.isSuccess()) {
                        JSONObject body = response.getBody();
                        // The server's billType string is used as the success message; when it is
                        // empty, the have_committed text is shown instead.
                        String message = body.optString("billType", "");
                        if (TextUtils.isEmpty(message)) {
                            message = getString(R.string.have_committed);
                        }
                        ToastUtil.showSuccessToastWithDuration(
                                ChangeBillingTpyeActivity.this, message, 3500);
                        // AppConfig.maxRetry is not updated here, so it keeps the old type after a
                        // successful change.
                        finish();
                    } else if (!TextUtils.isEmpty(response.getMessage())) {
                        ToastUtil.showShortToast(response.getMessage());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }
        });
    }

    private void initViews() {
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_payments);
        titleBar.attachActivity(this, true);
        titleBar.setTitleText(getString(R.string.trade_type));

        perfectCheckBox = (CheckBox) findViewById(R.id.payment_cb_1);
        convenienceCheckBox = (CheckBox) findViewById(R.id.payment_cb_2);
        perfectLabel = (TextView) findViewById(R.id.peyment_tv_1);
        convenienceLabel = (TextView) findViewById(R.id.peyment_tv_2);

        perfectLabel.setText(R.string.perfect_class);
        convenienceLabel.setText(R.string.convenience_class);
        // If maxRetry is neither 0 nor 1, no box starts checked and selectedType stays 0, so
        // confirm will send "0".
        if (AppConfig.maxRetry == 0) {
            convenienceCheckBox.setChecked(true);
        } else if (AppConfig.maxRetry == 1) {
            perfectCheckBox.setChecked(true);
            selectedType = 1;
        }
        // Listeners are attached after the initial setChecked, so restoring the current state does
        // not touch selectedType. It keeps the restored type until the user taps a box.
        perfectCheckBox.setOnCheckedChangeListener(this);
        convenienceCheckBox.setOnCheckedChangeListener(this);
        findView(R.id.payment_comfirm_btn).setOnClickListener(confirmListener);
    }

    /**
     * 确定按钮监听
     */
    private DebouncedClickListener confirmListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.payment_comfirm_btn:
                    // Picking the current type again only shows the choose_same toast and sends no
                    // request.
                    if (AppConfig.maxRetry == selectedType) {
                        ToastUtil.showLongToastOnUi(ChangeBillingTpyeActivity.this, getString(R.string.choose_same));
                    } else {
                        submitBillingType(selectedType);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);
        initViews();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.payment_cb_1:
                // Checking one box unchecks the other. That nested callback arrives with isChecked
                // false and sees this box already checked, so it does nothing more.
                if (isChecked) {
                    convenienceCheckBox.setChecked(false);
                    selectedType = 1;
                } else {
                    // Unchecking the only checked box checks it again, so one box always stays
                    // selected. Example: with perfect checked, tapping it gives isChecked false,
                    // convenience is unchecked, so perfect is re-checked and selectedType stays 1.
                    if (!convenienceCheckBox.isChecked()) {
                        perfectCheckBox.setChecked(true);
                        selectedType = 1;
                    }
                }
                break;
            case R.id.payment_cb_2:
                if (isChecked) {
                    perfectCheckBox.setChecked(false);
                    selectedType = 0;
                } else {
                    if (!perfectCheckBox.isChecked()) {
                        convenienceCheckBox.setChecked(true);
                        selectedType = 0;
                    }
                }
                break;
            default:
                break;
        }
    }
}
