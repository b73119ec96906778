/*
 * Shows the fee rates for the agent identified by AppConfig.bankCode. onCreate binds the TextViews
 * first and only then requests the rates, because the response callback writes straight into those
 * views. The request also sends AppConfig.queryPage as directCustStatus, and the same value
 * decides whether the two "perfect" rows are made visible. Percentage rates are shown as strings
 * with a % suffix. Per-withdrawal fees are read as integers, passed through AmountFormatter.format
 * and followed by the rmb_per text.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentFeeActivity extends BaseActivity {

    /**
     * Every field is set in initViews and written only by the loadAgentFee callback; none is read
     * back.
     */
    private TextView doufuFee, doufuWithdrawFee,doufuFeePerfect, doufuWithdrawPerfect,qrcodeFee, qrcodeWithdrawFee, qrunionFee,
            qrunionWithdrawFee, quickFee, quickWithdrawFee, qrquickStandardFee, qrquickDiscountsFee, posWithdrawStandardFee,
            posWithdrawDiscountsFee;

    /**
     * Sets up the title bar and binds every fee view. The perfect rows keep their layout
     * visibility unless queryPage is above 1: a value of 2 makes them VISIBLE, while 1 or 0 leaves
     * them as they are. Their values are filled in either way.
     */
    private void initViews() {
        ((CommonTitleBar) findViewById(R.id.titlebar_agent_fee)).setActivity(this, true);
        doufuFee = (TextView) findViewById(R.id.agent_fee_doufu_fee);//　扫码手续费
        doufuFeePerfect = (TextView) findViewById(R.id.agent_fee_doufu_fee_perfect);//　扫码手续费perfect
        doufuWithdrawFee = (TextView) findViewById(R.id.agent_fee_doufu_withdraw);//　抖付提现费率
        doufuWithdrawPerfect = (TextView) findViewById(R.id.agent_fee_doufu_withdraw_perfect);//　抖付提现费率perfect
        qrcodeFee = (TextView) findViewById(R.id.agent_fee_qrcode_fee);// 网关扫码手续费
        qrcodeWithdrawFee = (TextView) findViewById(R.id.agent_fee_qrcode_withdraw);//　网关扫码提现费率
        qrunionFee = (TextView) findViewById(R.id.agent_fee_qrunion_fee);//　三方扫码手续费
        qrunionWithdrawFee = (TextView) findViewById(R.id.agent_fee_qrunion_withdraw);//　三方提现费率
        quickFee = (TextView) findViewById(R.id.agent_fee_quick_fee);//快捷支付手续费
        quickWithdrawFee = (TextView) findViewById(R.id.agent_fee_quick_withdraw);// 快捷提现费率
        qrquickStandardFee = (TextView) findViewById(R.id.agent_fee_qrquick_standard_fee);// 刷卡手续费费率
        qrquickDiscountsFee = (TextView) findViewById(R.id.agent_fee_qrquick_discounts_fee);// 刷卡优惠费率
        posWithdrawStandardFee = (TextView) findViewById(R.id.agent_fee_pos_withdraw_standard);// 普通提现费率
        posWithdrawDiscountsFee = (TextView) findViewById(R.id.agent_fee_pos_withdraw_discounts);// 优惠提现费率
        if (AppConfig.queryPage > 1) {
            findViewById(R.id.agent_trade_fee_ll_perfect).setVisibility(View.VISIBLE);
            findViewById(R.id.agent_doufu_withdraw_ll_perfect).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the rates once. A failed call leaves the views without fee text until the screen is
     * opened again.
     */
    private void loadAgentFee() {
        Map<String, String> params = new HashMap<>();
        params.put("agentId", AppConfig.bankCode);
        // Sent as a decimal string, so queryPage 2 becomes "2".
        params.put("directCustStatus", AppConfig.queryPage + "");
        ApiClient.sendSignedRequest(this, JsonFileNames.ag0016Json, params,
                new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onError(String msg) {
                        showRequestError();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        // The raw response is logged before parsing, so it is kept even when
                        // parsing fails.
                        Logger2.logToFile("GET_AIGENT_FEE", response);
                        try {

                            BasicResponse basicResponse = new BasicResponse(
                                    response).process();
                            if (basicResponse.isSuccess()) {
                                // Every value comes from the nested agentRateInf object of the
                                // body. A missing rate key shows "0%". A fee such as txFee with
                                // value 200 is formatted from the string "200", and optInt gives 0
                                // when the key is absent or cannot be read as a number.
                                JSONObject rateInfo = basicResponse.getBody().optJSONObject("agentRateInf");
                                // 扫码手续费(%)
                                doufuFee.setText(rateInfo.optString("tradeRate", "0") + "%");
                                // 抖付提现手续费(元)
                                doufuWithdrawFee.setText(AmountFormatter.format("" + rateInfo.optInt("txFee", 0))
                                        + getString(R.string.rmb_per));
                                // 扫码手续费 perfect(%)
                                doufuFeePerfect.setText(rateInfo.optString("tradeRate1", "0") + "%");
                                // 抖付提现手续费 perfect(元)
                                doufuWithdrawPerfect.setText(AmountFormatter.format("" + rateInfo.optInt("txFee1", 0))
                                        + getString(R.string.rmb_per));
                                // 网关扫码手续费(%)
                                qrcodeFee.setText(rateInfo.optString("nocardTradeRate", "0") + "%");
                                // 网关扫码提现手续费(元)
                                qrcodeWithdrawFee.setText(AmountFormatter.format("" + rateInfo.optInt("nocardTxFee", 0))
                                        + getString(R.string.rmb_per));
                                // 三方扫码手续费(%)
                                qrunionFee.setText(rateInfo.optString("qrunionTradeRate", "0") + "%");
                                // 三方扫码提现手续费(元)
                                qrunionWithdrawFee.setText(AmountFormatter.format("" + rateInfo.optInt("qrunionTxFee", 0))
                                        + getString(R.string.rmb_per));
                                // 快捷支付手续费(%)
                                quickFee.setText(rateInfo.optString("quickTradeRate", "0") + "%");
                                // 快捷提现手续费(元)
                                quickWithdrawFee.setText(AmountFormatter.format("" + rateInfo.optInt("quickTxFee", 0))
                                        + getString(R.string.rmb_per));
                                // 刷卡手续费费率(%)
                                qrquickStandardFee.setText(rateInfo.optString("posTradeRate", "0") + "%");
                                // 刷卡优惠手续费费率(%)
                                qrquickDiscountsFee.setText(rateInfo.optString("posTradeRate1", "0") + "%");
                                // 刷卡标准提现费率
                                posWithdrawStandardFee.setText(AmountFormatter.format("" + rateInfo.optInt("posTxFee", 0))
                                        + getString(R.string.rmb_per));
                                // 刷卡优惠提现费率
                                posWithdrawDiscountsFee.setText(AmountFormatter.format("" + rateInfo.optInt("posTxFee1", 0))
                                        + getString(R.string.rmb_per));
                            } else {
                                // A refused request shows the server message and leaves every fee
                                // view unchanged.
                                ToastUtil.showShortToast(basicResponse.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse error is handled like a network error, so the user sees the
                            // same request-error message in both cases.
                            showRequestError();
                        }
                    }

                    @Override
                    public void onFinish() {
                        dismissLoading();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_fee);
        initViews();
        loadAgentFee();
    }
}
