/*
 * Shows a QR code that the payer scans to pay the amount held in PosData, then watches the order
 * until it is paid or withdrawn. onCreate calls initViews, which picks WEIXIN or ALIPAY from the
 * intent action and asks the server to create the order. The reply gives the order number and the
 * payment URL, which is drawn as the QR image, and then startPolling schedules pollRunnable on the
 * shared handler. Each run queries the order status, and a paid status opens the receipt screen
 * and closes this one. Leaving the screen runs onPause, which cancels polling and sends one last
 * query; a waiting status in that reply gets the order revoked.
 */
package com.lk.td.pay.activity.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.SalesSlipWechatActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.QrCodeUtil;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR扫码收款和支付
 */
public class QRcodeOrderActivity extends BaseActivity implements View.OnClickListener {
    private String action;// 扫码方式：微信或者支付宝
    private String payWay;// 支付方式：WEIXIN 或 ALIPAY
    private ImageView qrImageView;//二维码图标
    private String orderNo;// 订单号
    private TextView orderNoView;// 订单号
    private TextView amountView;// 订单金额

    /**
     * Filled from a paid-status reply and handed to the receipt screen as the "data" extra.
     */
    private TradeBean tradeBean;

    /**
     * Created while the activity is constructed on the main thread, so pollRunnable and the
     * queries it starts run on that thread's looper.
     */
    final Handler handler = new Handler();

    /**
     * Counts runs of pollRunnable and is incremented after each run, so it reaches 6 once six
     * status queries have been issued.
     */
    private int pollCount = 0;// 轮询次数统计

    /**
     * Set by onPause. While it is true, a waiting status revokes the order. A successful
     * revocation shows the timeout dialog only while it is false.
     */
    private boolean isPaused = false;// activity是否暂停

    /**
     * Cleared by openSalesSlip so that a later status query that again reports payment, such as
     * the one sent from onPause, does not open the receipt a second time.
     */
    private boolean autoJump = true;//是否自动跳转到小票界面

    /**
     * Each run schedules the next run 5 seconds later and then queries, until pollCount is 6.
     * Starting at 0, the queries go out 5, 10, 15, 20, 25 and 30 seconds after startPolling. The
     * seventh run finds 6, posts nothing and so ends the chain.
     */
    Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            if (pollCount == 6) {
                handler.removeCallbacks(this);

            } else {
                handler.postDelayed(this, 5 * 1000);

                // 查询最终的支付状态
                queryOrderStatus();
            }

            pollCount++;
        }
    };

    // 切换的时候停止检测
    private void stopPolling(boolean query) {
        // Removes any pending run of pollRunnable. With query true it also sends one immediate
        // status query, which onPause relies on so that a still waiting order gets revoked.
        if (handler != null && pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            if (query) {
                queryOrderStatus();
            }
        }
    }

    //初始化控件
    private void initViews() {
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qr_order);
        titleBar.setTitleText("扫码付款");
        titleBar.setBackAction(this, true);
        action = getIntent().getAction();
        // Any action other than WEIXIN is treated as ALIPAY. payWay is sent with both the create
        // request and the status request.
        payWay = action.equals("WEIXIN") ? "WEIXIN" : "ALIPAY";
        qrImageView = (ImageView) findView(R.id.activity_qrcode_qr_iv);// 二维码图片
        orderNoView = (TextView) findView(R.id.qroder_tv_ordNo);
        amountView = (TextView) findView(R.id.qroder_tv_ordAmt);

        //填入订单金额
        amountView.setText(AmountFormatter.format(PosData.getInstance().getAmount()) + " 元");
        // Tapping the scan area opens the scanning screen, handled in onClick.
        findViewById(R.id.qrcode_ll_scan).setOnClickListener(this);
        //修改logo
        ImageView logoImage = (ImageView) findView(R.id.qrcode_iv_gathing);
        ImageView scanImage = (ImageView) findView(R.id.qrcode_iv_scan);
        if (payWay.equals("WEIXIN")) {
            logoImage.setImageResource(R.drawable.qr_logo_wechat_pay);
            scanImage.setImageResource(R.drawable.qr_logo_wechat_scan_pay);
        } else {
            logoImage.setImageResource(R.drawable.qr_logo_alipay_pay);
            scanImage.setImageResource(R.drawable.qr_logo_alipay_scan_pay);
        }

        // The order is created as the last step, after the views that its reply fills have been
        // found.
        createQrOrder();

    }

    //生成二维码
    private void createQrOrder() {
        // Asks the server to create an order for the logged-in customer, payWay and the current
        // amount. A reply without success is ignored, and a network error only shows a toast.
        Map<String, String> params = new HashMap<String, String>();
        params.put("custMobile", AppConfig.custLogin);
        params.put("payWay", payWay);
        params.put("amount", PosData.getInstance().getAmount());

        ApiClient.sendSignedRequest(QRcodeOrderActivity.this, JsonFileNames.qrpy0001Json, params, new ResultListener() {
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
                    Logger2.logToFile("QRORDER", response);
                    BasicResponse basicResponse = new BasicResponse(response).process();
                    if (basicResponse.isSuccess()) {
                        JSONObject data = basicResponse.getBody();
                        // orderNo is kept for the status queries and for revocation.
                        orderNo = data.optString("qrPayordno");
                        orderNoView.setText(orderNo);
                        // A riskFlag of 1 shows the warning dialog once the QR code is ready; a
                        // missing flag defaults to 0.
                        boolean isRiskState = data.optInt("riskFlag", 0) == 1;
                        final String codePayUrl = data.optString("codePayUrl");
                        if (!TextUtils.isEmpty(codePayUrl)) {
                            try {
                                Bitmap qrBitmap = QrCodeUtil.createQrCode(codePayUrl);
                                qrImageView.setImageBitmap(qrBitmap);
                                findView(R.id.qrcode_order_progress_ll).setVisibility(View.GONE);
                                // Polling starts only after a QR code is shown, so no status query
                                // is sent for an order that has no image.
                                startPolling();

                                if (isRiskState) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showShortTimeNoTradeDialog();
                                        }
                                    });
                                }
                            } catch (WriterException e) {
                                ToastUtil.showLongToastOnUi(QRcodeOrderActivity.this, getString(R.string.qrcode_make_failed));
                                e.printStackTrace();
                            }
                        } else {
                            // An empty payment URL leaves the progress view visible and polling
                            // unstarted.
                            ToastUtil.showLongToastOnUi(QRcodeOrderActivity.this, getString(R.string.qrcode_make_failed));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {

            }

        });
    }

    // 撤销订单
    private void revokeOrder(String ordNo) {
        // Asks the server to withdraw the given order. On success it shows the timeout message and
        // finishes the screen, but only while the activity is not paused.
        Map<String, String> params = new HashMap<String, String>();
        params.put("qrPayordno", ordNo);
        ApiClient.sendSignedRequest(QRcodeOrderActivity.this, JsonFileNames.qrpy0005Json, params, new ResultListener() {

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
                    Logger2.logToFile("REVOCATIONQR", response);
                    boolean isSuccess = new BasicResponse(response).process().isSuccess();
                    if (isSuccess && !isPaused) {
                        // 订单撤销，提示用户
                        DialogUtils.showMessageAndFinish(activity, getString(R.string.timeout));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    // 轮询开始
    private void startPolling() {
        // The first run fires 5 seconds after the QR code appears.
        handler.postDelayed(pollRunnable, 5 * 1000);
    }

    /**
     * 查询交易状态
     */
    private void queryOrderStatus() {

        // Asks the server for the state of orderNo and acts on orderStatus: 01 paid, 00 waiting,
        // 02 failed, 11 timed out, and any other value is ignored. A reply without success shows
        // its message, with null turned into an empty string.
        Map<String, String> params = new HashMap<>();
        params.put("payWay", payWay);
        params.put("qrPayordno", orderNo);
        ApiClient.sendSignedRequest(QRcodeOrderActivity.this, JsonFileNames.qrpy0006Json, params, new ResultListener() {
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
                    Logger2.logToFile("QRORDERSTATE", response);
                    BasicResponse basicResponse = new BasicResponse(response).process();
                    JSONObject data = basicResponse.getBody();
                    if (basicResponse.isSuccess()) {

                        if (data.optString("orderStatus") == "01"      //支付成功
                                || data.optString("orderStatus").equals("01")) {
                            // Polling stops without a further query. The reply's order fields,
                            // plus the stored customer name, then become the receipt data.
                            stopPolling(false);
                            tradeBean = new TradeBean();
                            tradeBean.setPrdNo(data.optString("qrPayordno"));
                            tradeBean.setTarnTime(data.optString("ordCreateTime"));
                            tradeBean.setTranAmt(data.optString("amount"));
                            tradeBean.setPayWay(data.optString("payWay"));
                            tradeBean.setCustName(AppConfig.custName);
                            tradeBean.setCustNo(data.optString("custId"));
                            isPaused = false;
                            if (autoJump)
                                openSalesSlip(tradeBean);
                        } else if (data.optString("orderStatus").equals("00")) { // 等待付款

                            // A still waiting order is revoked once polling has issued its sixth
                            // query or after the screen was paused. Earlier waiting replies just
                            // let polling continue.
                            if (pollCount == 6 || isPaused) {
                                revokeOrder(orderNo);
                            }
                        } else if (data.optString("orderStatus").equals("02")) { // 付款失败
                            ToastUtil.showLongToastOnUi(activity, getString(R.string.pay_fail));
                        } else if (data.optString("orderStatus").equals("11")) {//订单超时
                            ToastUtil.showLongToastOnUi(activity, getString(R.string.timeout));
                        }

                    } else {
                        ToastUtil.showLongToastOnUi(activity, StringUtils.nullToEmpty(basicResponse.getMessage()));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    //展示小票界面
    private void openSalesSlip(TradeBean tradeBean) {
        // autoJump is cleared before leaving because leaving this screen runs onPause, whose
        // status query would otherwise open the receipt again.
        autoJump = false;
        startActivity(new Intent(QRcodeOrderActivity.this, SalesSlipWechatActivity.class)
                .putExtra("data", tradeBean)
                .putExtra("save", true)
                .putExtra("isTradeList", true)
                .putExtra("payWay", payWay));
        finish();
    }

    //提示不到账短时
    private void showShortTimeNoTradeDialog() {
        // Warns about the risk state. Its only button closes the dialog and changes nothing else.
        new AlertDialog.Builder(this)
                .setMessage(R.string.short_time_no_trade)
                .setTitle(R.string.prompt)
                .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isPaused is set before stopPolling sends its final query, so a waiting reply to that
        // query revokes the order.
        isPaused = true;
        stopPolling(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qrcode_ll_scan:
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing QRscanActivity
                // in this task instead of stacking a new copy on top.
                startActivity(new Intent(context, QRscanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_order);
        initViews();
    }
}
