/*
 * Lets the merchant scan a payer's payment code and charge the amount held in PosData. The scanner
 * base class delivers each decoded result to handleDecode. handleDecode checks the code, derives
 * payWay from its first two digits and calls requestPay. A successful reply becomes a TradeBean
 * and opens the receipt screen, closing this one.
 */
package com.lk.td.pay.activity.pay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.google.zxing.Result;
import com.lk.td.pay.activity.BaseScanActivity;
import com.lk.td.pay.activity.SalesSlipWechatActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码界面
 */
public class QRscanActivity extends BaseScanActivity implements SurfaceHolder.Callback {

    private TradeBean tradeBean;
    /**
     * Chosen in handleDecode just before requestPay sends it.
     */
    private String payWay;
    /**
     * Set from the reply's riskFlag and passed to the receipt screen as the "showAlert" extra.
     */
    private boolean showAlert = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qr_ac);
        titleBar.setTitleText(getString(R.string.play_scan_qrcode));
        titleBar.setBackAction(this, true);
    }

    private void openSalesSlip(TradeBean tradeBean) {
        startActivity(new Intent(QRscanActivity.this, SalesSlipWechatActivity.class)
                .putExtra("data", tradeBean)
                .putExtra("save", true)
                .putExtra("isTradeList", true)
                .putExtra("payWay", payWay)
                .putExtra("showAlert", showAlert));
        finish();
    }

    // 执行扫码收款
    private void requestPay(String authCode) {

        // Sends the scanned code, payWay and amount. The receipt fields come from the payInf
        // object inside the body, not from the body itself. A reply without success shows nothing.
        // A JSON parse failure tells the user the result is unknown and to check the trade
        // records.
        Map<String, String> params = new HashMap<>();
        params.put("payWay", payWay);
        params.put("authCode", authCode);
        params.put("amount", PosData.getInstance().getAmount());
        ApiClient.sendSignedRequest(QRscanActivity.this, JsonFileNames.qrpy0011Json, params, new ResultListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String erroMessage) {
                ToastUtil.showLongToast(getString(R.string.net_erro));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Logger2.logToFile("QRORDER_SAO", response);
                    BasicResponse basicResponse = new BasicResponse(response).process();
                    JSONObject data = basicResponse.getBody();
                    if (basicResponse.isSuccess()) {
                        JSONObject payInfo = data.optJSONObject("payInf");
                        tradeBean = new TradeBean();
                        tradeBean.setPrdNo(payInfo.optString("qrPayordno"));
                        tradeBean.setTarnTime(payInfo.optString("ordCreateTime"));
                        tradeBean.setTranAmt(payInfo.optString("amount"));
                        tradeBean.setPayWay(payInfo.optString("payWay"));
                        tradeBean.setCustName(payInfo.optString("custName"));
                        tradeBean.setCustNo(payInfo.optString("custId"));
                        showAlert = payInfo.optInt("riskFlag", 0) == 1;
                        // The server's message is shown as a toast before leaving for the receipt.
                        ToastUtil.showShortToastOnUi(QRscanActivity.this, basicResponse.getMessage());
                        openSalesSlip(tradeBean);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showShortToastOnUi(QRscanActivity.this, "支付结果未知，请查询交易记录");
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        String type = result.getText();

        // Only 18-character codes are charged. An empty result, or a code of any other length,
        // shows a toast and charges nothing.
        if (type.equals("")) {
            Toast.makeText(QRscanActivity.this, getString(R.string.scan_fail), Toast.LENGTH_SHORT).show();
        } else if (type.length() != 18) {
            Toast.makeText(QRscanActivity.this, "请扫描付款码", Toast.LENGTH_SHORT).show();
        } else {
            // Codes starting with 10 through 15 are sent as WEIXIN and all others as ALIPAY. For
            // example, a code beginning 134 gives WEIXIN and one beginning 28 gives ALIPAY.
            payWay = type.startsWith("10") | type.startsWith("11")
                    | type.startsWith("12") | type.startsWith("13")
                    | type.startsWith("14") | type.startsWith("15") ? "WEIXIN" : "ALIPAY";
            requestPay(type);
        }
    }
}
