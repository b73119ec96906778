/*
 * Scans a UnionPay QR code and submits it as a payment. handleDecode receives the decoded text
 * from BaseScanActivity and passes it to requestUnionPay. That method sends it as authCode,
 * together with payWay "UNION" and the amount already held in PosData. A successful reply becomes
 * a TradeBean built from its payInf object and is handed to SalesSlipUnionActivity, after which
 * the scanner closes. Network and JSON errors end in a toast, while an unsuccessful reply shows
 * nothing.
 */
package com.lk.td.pay.activity.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.google.zxing.Result;
import com.lk.td.pay.activity.BaseScanActivity;
import com.lk.td.pay.activity.SalesSlipUnionActivity;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity - 扫描银联二维码
 *
 */
public class UnionScanActivity extends BaseScanActivity implements SurfaceHolder.Callback {
    private String action;
    private TradeBean trade;
    /**
     * Fixed to UNION. It is sent in the request and forwarded to the slip screen.
     */
    private String payWay = "UNION";
    /**
     * Set from the reply's riskFlag just before startSalesSlip reads it, so the slip gets the
     * value from the current reply.
     */
    private boolean showAlert = false;

    /**
     * Opens the slip with save and isTradeList set to true. Finishing afterwards keeps Back from
     * returning to the scanner.
     */
    private void startSalesSlip(TradeBean trade) {
        startActivity(new Intent(UnionScanActivity.this, SalesSlipUnionActivity.class)
                .putExtra("data", trade)
                .putExtra("save", true)
                .putExtra("isTradeList", true)
                .putExtra("payWay", payWay)
                .putExtra("showAlert", showAlert));
        UnionScanActivity.this.finish();
    }
    /**
     * 扫描银联二维码获取订单
     */
    private void requestUnionPay(String authCode) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("payWay", payWay);
        params.put("authCode", authCode);
        // The amount does not come from an intent extra, so PosData must already hold it.
        // UnionAndQRInputMoneyActivity sets it before opening this screen.
        params.put("amount", PosData.getInstance().getAmount());
        ApiClient.sendSignedRequest(this, JsonFileNames.union0011Json,
                params, new ResultListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(String error) {
                        ToastUtil.showLongToast(getString(R.string.net_erro));
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger2.logToFile("UNION_BEISAOPAY", response);
                        try {
                            BasicResponse resp = new BasicResponse(response)
                                    .process();
                            JSONObject body = resp.getBody();
                            // When isSuccess is false, no toast or navigation happens and the
                            // scanner stays open.
                            if (resp.isSuccess()) {
                                JSONObject payInf = body.optJSONObject("payInf");
                                trade = new TradeBean();
                                trade.setPrdNo(payInf.optString("qrPayordno"));
                                trade.setTarnTime(payInf
                                        .optString("ordCreateTime"));
                                trade.setTranAmt(payInf.optString("amount"));
                                trade.setPayWay(payInf.optString("payWay"));
                                trade.setCustName(payInf.optString("custName"));
                                trade.setCustNo(payInf.optString("custId"));
                                // A riskFlag of 1 gives true. A missing flag defaults to 0, and
                                // any other value, such as 2, gives false.
                                showAlert = payInf.optInt("riskFlag", 0) == 1 ? true : false;
                                // The server's message is shown through the UI-thread toast helper
                                // before navigating.
                                ToastUtil
                                        .showShortToastOnUi((Activity) UnionScanActivity.this, (CharSequence) resp
                                                .getMessage());
                                startSalesSlip(trade);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The failure toast is posted through runOnUiThread, so it runs on the
                            // main thread whichever thread delivered the callback.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ToastUtil.showLongToast("订单获取失败");
                                }
                            });
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    @Override
    public void handleDecode(Result result,
                             Bitmap barcode) {
        String resultString = result.getText();
        // An empty decode result only shows a toast. No request is sent, and the scanner stays up
        // for another try.
        if (resultString.equals("")) {
            Toast.makeText(UnionScanActivity.this, getString(R.string.scan_fail),
                    Toast.LENGTH_SHORT).show();
        } else {
            requestUnionPay(resultString);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qr_ac);
        titleBar.setTitle(getString(R.string.scan));
        titleBar.setBackButton(this, true);
        action = getIntent().getAction();
    }
}
