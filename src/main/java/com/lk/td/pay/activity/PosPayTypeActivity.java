/*
 * Lets the user switch the POS payment type between two codes with a pair of check boxes and
 * submit the change to the server. initViews checks the box that matches AppConfig.defaultChannel
 * and sets payType to match. onCheckedChanged then keeps one box checked and payType in step with
 * it after every user change. The confirm click rejects a choice equal to the current channel,
 * otherwise submitPayType sends the session values and the type code, and the screen closes when
 * the server reports success.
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
import com.lk.td.pay.golbal.SessionHolder;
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
 * 更换POS机支付类型提交申请界面
 */
public class PosPayTypeActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private CheckBox standardCheckBox;
    private CheckBox preferentialCheckBox;
    private TextView standardTextView, preferentialTextView;
    /**
     * Sent as "countryflag"; starts as "001" and becomes "002" in initViews only when that is the
     * current channel, so it always names the box the user last left checked.
     */
    private String payType = "001";//001是标准类 002是优惠类

    /**
     * Only the confirm button is routed here; other ids fall through to the empty default.
     */
    private DebouncedClickListener paymentClickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.payment_comfirm_btn:
                    // Picking the type already in use sends nothing: with defaultChannel "001" and
                    // the standard box still checked, only the choose_same toast appears.
                    if (AppConfig.defaultChannel.equals(payType)) {
                        ToastUtil.showLongToastOnUi(PosPayTypeActivity.this, getString(R.string.choose_same));
                    } else
                    {
                        // Both sides of the non-short-circuit | are evaluated; the request goes
                        // out when either the session extra or the session key is non-empty, and
                        // the open_GPS toast shows only when both are empty.
                        if (!TextUtils.isEmpty(SessionHolder.getInstance().getSessionExtra()) | !TextUtils.isEmpty(SessionHolder.getInstance().getSessionKey()))
                            submitPayType(payType);
                        else {
                            ToastUtil.showLongToastOnUi(PosPayTypeActivity.this, getString(R.string.open_GPS));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the request from the session key (as province), the session extra (as city) and the
     * chosen code; the loading dialog opens in onStart and closes in onFinish whatever the
     * outcome.
     */
    private void submitPayType(final String sP) {
        HashMap<String, String> map = new HashMap<>();
        map.put("province", SessionHolder.getInstance().getSessionKey());
        map.put("city", SessionHolder.getInstance().getSessionExtra());
        map.put("countryflag", sP);
        ApiClient.sendSignedRequest(this, JsonFileNames.changePosPayType, map, new ResultListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String error) {
                showRequestError();
            }

            @Override
            public void onSuccess(JSONObject resultJsonObject) {
                // Writes the raw response to the log file under this tag before it is parsed.
                Logger2.logToFile("CHANGE_POS_PAY_TYPE", resultJsonObject);
                try {
                    BasicResponse basicResponse = new BasicResponse(resultJsonObject);
                    // process() returns the response object whose isSuccess decides between
                    // closing the screen and showing the server message.
                    basicResponse = basicResponse.process();
                    if (basicResponse.isSuccess()) {

                        // The success toast lasts 3500 ms and outlives the activity, which
                        // finishes right away.
                        ToastUtil.showSuccessToastWithDuration(PosPayTypeActivity.this, getString(R.string.have_committed), 3500);
                        finish();
                    } else {
                        // A failure with an empty server message shows nothing and leaves the
                        // screen open for another try.
                        if (!TextUtils.isEmpty(basicResponse.getMessage()))
                            ToastUtil.showShortToast(basicResponse.getMessage());
                    }
                } catch (JSONException e) {
                    // A parse failure only prints the trace; no toast is shown and the screen
                    // stays open.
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
        titleBar.setBackAction(this, true);
        titleBar.setTitleText(getString(R.string.change_pos_pay_type));
        standardCheckBox = (CheckBox) findViewById(R.id.payment_cb_1);
        preferentialCheckBox = (CheckBox) findViewById(R.id.payment_cb_2);
        standardTextView = (TextView) findViewById(R.id.peyment_tv_1);
        preferentialTextView = (TextView) findViewById(R.id.peyment_tv_2);
        standardTextView.setText(R.string.standard_class);
        preferentialTextView.setText(R.string.preferential_class);
        // If defaultChannel is neither "001" nor "002", neither box starts checked and payType
        // keeps its "001" start value.
        if (AppConfig.defaultChannel.equals("001"))
            standardCheckBox.setChecked(true);
        else
        if (AppConfig.defaultChannel.equals("002")) {
            preferentialCheckBox.setChecked(true);
            payType = "002";
        }

        // Listeners are attached after the initial setChecked, so the preset selection does not
        // fire onCheckedChanged. payType is set above to match the preset box.
        standardCheckBox.setOnCheckedChangeListener(this);
        preferentialCheckBox.setOnCheckedChangeListener(this);
        findView(R.id.payment_comfirm_btn).setOnClickListener(paymentClickListener);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each box's handler keeps the pair mutually exclusive, and setChecked calls made here
        // re-enter this method for the other box.
        switch (compoundButton.getId()) {
            case R.id.payment_cb_1:
                if (b) {
                    // Unchecking the preferential box re-enters with b false for it; the standard
                    // box is already checked, so that nested call changes nothing.
                    preferentialCheckBox.setChecked(false);
                    payType = "001";
                } else {
                    // Unchecking the standard box while the other is also unchecked re-checks it,
                    // so the user cannot clear both boxes.
                    if (!preferentialCheckBox.isChecked()){
                        standardCheckBox.setChecked(true);
                        payType = "001";
                    }
                }
                break;
            case R.id.payment_cb_2:
                if (b) {
                    standardCheckBox.setChecked(false);
                    payType = "002";
                } else {
                    // Mirror of the standard-box case: tapping the checked preferential box alone
                    // puts its check back and keeps payType at "002".
                    if (!standardCheckBox.isChecked()) {
                        preferentialCheckBox.setChecked(true);
                        payType = "002";
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
