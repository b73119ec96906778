/*
 * Creates a UnionPay QR collection order for the amount held in PosData, shows the returned
 * payment URL as a QR code, and polls the server until the order is paid or the polls run out.
 * createQrOrder's success callback draws the QR and calls schedulePoll, which starts pollTask on
 * the handler, and each run calls queryOrderStatus. A paid status ("01") stops polling and opens
 * the receipt screen through jumpToReceipt. A still-unpaid status ("00") after the last poll or
 * after onPause calls revokeQrOrder. The pollCount, paused and allowJump fields are shared by
 * these callbacks and decide which of these branches run.
 */
package com.lk.td.pay.activity.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.SalesSlipUnionActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.QrCodeUtil;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UnioncodeOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled from the status response only once the order reports "01", then handed to the receipt
     * screen.
     */
    private TradeBean tradeBean;
    private String action;
    /**
     * Set to "UNION" in initViews before any request, and sent with the create and status requests
     * and to the receipt screen.
     */
    private String payWay;
    /**
     * 二维码订单号
     */
    private String qrOrderNo;
    private ImageView qrImageView;
    private TextView amountText;
    private TextView orderNoText;

    /**
     * Created with no Looper argument while the activity is built on the main thread, so pollTask
     * and the work it posts run on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * Counts pollTask runs; queryOrderStatus compares it with 6 to decide when an unpaid order
     * should be revoked.
     */
    private int pollCount = 0;
    /**
     * Set true in onPause and false once payment is confirmed; it makes an unpaid status revoke
     * the order, and it keeps the revoke success from showing its timeout dialog.
     */
    private boolean paused = false;
    /**
     * Cleared by jumpToReceipt so that a second "01" response, such as the one from the final
     * query in onPause, does not open the receipt twice.
     */
    private boolean allowJump = true;

    /**
     * The first run comes 10 s after schedulePoll and later runs every 5 s. Runs with pollCount 0
     * to 5 each send one query (six in all), and the run that finds 6 stops the loop.
     */
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (pollCount == 6) {
                //超过规定次数停止请求服务
                handler.removeCallbacks(this);
            } else {
                // Reposts itself before querying, so a slow or failed request does not delay the
                // next poll.
                handler.postDelayed(this, 5000);
                queryOrderStatus();
            }
            // Incremented on every run, including the stopping one. The query sent at count 5
            // usually gets its response after the count is already 6, which is what triggers the
            // revoke check.
            pollCount++;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_order);
        initViews();
    }

    private void initViews() {
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qr_order);
        titleBar.setBackButton(this, true);
        titleBar.setTitleText(this.getString(R.string.receipt));
        action = getIntent().getAction();
        payWay = "UNION";

        qrImageView = (ImageView) findView(R.id.activity_qrcode_qr_iv);
        orderNoText = (TextView) findView(R.id.qroder_tv_ordNo);
        amountText = (TextView) findView(R.id.qroder_tv_ordAmt);
        // The amount comes from the PosData singleton and must be set before this screen opens;
        // the same value is sent in createQrOrder.
        amountText.setText(AmountFormatter.format(PosData.getInstance().getAmount()) + " 元");
        final ImageView qrLogoImageView = (ImageView) findView(R.id.qrcode_iv_gathing);
        final ImageView qrScanLogoImageView = (ImageView) findView(R.id.qrcode_iv_scan);
        qrLogoImageView.setImageResource(R.drawable.qr_logo_union_pay);
        qrScanLogoImageView.setImageResource(R.drawable.qr_logo_union_scan_pay);
        qrScanLogoImageView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick(View view) {
                startActivity(new Intent(UnioncodeOrderActivity.this, UnionScanActivity.class));
            }
        });
        createQrOrder();
    }

    private void createQrOrder() {
        HashMap<String, String> map = new HashMap<>();
        map.put("custMobile", AppConfig.custLogin);
        map.put("payWay", payWay);
        map.put("amount", PosData.getInstance().getAmount());
        // directType is "1" when AppConfig.queryPage is positive and "0" otherwise.
        if (AppConfig.queryPage > 0){
            map.put("directType","1");
        }else {
            map.put("directType","0");
        }
        ApiClient.sendSignedRequest(UnioncodeOrderActivity.this, JsonFileNames.union0001Json, map, new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String msg) {
                ToastUtil.showLongToast(UnioncodeOrderActivity.this.getString(R.string.net_erro));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Logger2.logToFile("UNION_ORDER", response);
                    BasicResponse basicResponse = new BasicResponse(response).process();
                    if (basicResponse.isSuccess()) {
                        JSONObject body = basicResponse.getBody();
                        // Saved because queryOrderStatus and revokeQrOrder both identify the order
                        // by this number.
                        qrOrderNo = body.optString("qrPayordno");
                        orderNoText.setText(qrOrderNo);
                        // A missing riskFlag defaults to 0, so the notice dialog appears only when
                        // the server sends exactly 1.
                        int riskFlag = body.optInt("riskFlag", 0);
                        final boolean isRisk = (riskFlag == 1);

                        if (!TextUtils.isEmpty(body.optString("codePayUrl"))) {
                            try {
                                // An empty codePayUrl skips this block, and an encoding failure
                                // lands in the WriterException catch; in both cases polling never
                                // starts.
                                qrImageView.setImageBitmap(QrCodeUtil.createQrCode(body.optString("codePayUrl")));
                                findView(R.id.qrcode_order_progress_ll).setVisibility(View.GONE);
                                // Polling starts only after the QR is on screen, so there is an
                                // order number to query.
                                schedulePoll();
                                if (isRisk) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showShortTimeDialog();
                                        }
                                    });
                                }
                            } catch (WriterException e) {
                                ToastUtil.showLongToastOnUi(UnioncodeOrderActivity.this, getString(R.string.qrcode_make_failed));
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtil.showLongToastOnUi(UnioncodeOrderActivity.this, getString(R.string.qrcode_make_failed));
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

    @Override
    protected void onPause() {
        super.onPause();
        // paused must be true before the final query is sent, so that an unpaid result revokes the
        // order instead of waiting for more polls.
        paused = true;
        stopPolling(true);
    }

    /**
     * Removes any pending pollTask run. With true it also sends one more status query, so a
     * payment made just before leaving is still detected.
     */
    private void stopPolling(boolean doOneFinalQuery) {
        if (handler != null && pollTask != null) {
            handler.removeCallbacks(pollTask);
            if (doOneFinalQuery) {
                queryOrderStatus();
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    private void jumpToReceipt(TradeBean tradeBean) {
        // Cleared before starting the receipt activity, because that start pauses this screen and
        // its final query can return "01" again.
        allowJump = false;
        startActivity(new Intent(UnioncodeOrderActivity.this, SalesSlipUnionActivity.class)
                .putExtra("data", tradeBean)
                .putExtra("save", true)
                .putExtra("isTradeList", true)
                .putExtra("payWay", payWay));
        // Finishing removes this screen from the back stack, so Back from the receipt does not
        // return to an already paid QR.
        finish();
    }

    private void revokeQrOrder(String orderNo) {
        HashMap<String, String> para = new HashMap<>();
        para.put("qrPayordno", orderNo);

        ApiClient.sendSignedRequest(this, JsonFileNames.union0005Json, para, new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(final String msg) {
                ToastUtil.showLongToast(UnioncodeOrderActivity.this.getString(R.string.net_erro));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Logger2.logToFile("REVOCATIONQRUNION", response);
                    BasicResponse basicResponse = new BasicResponse(response).process();
                    if (basicResponse.isSuccess()) {
                        // When the revoke follows onPause, paused is true and the revoke stays
                        // silent. When it follows the last poll, the timeout message is shown and
                        // the screen closes.
                        if (!paused) {
                            DialogUtils.showMessageAndFinish(currentActivity, getString(R.string.timeout));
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

    private void schedulePoll() {
        // The interval is in seconds; 10 × 1000 gives the 10 000 ms delay before the first poll.
        int retry_interval = 10;
        handler.postDelayed(pollTask, retry_interval * 1000);
    }

    /**
     * Every status request sends the current payWay and qrOrderNo; the response's orderStatus
     * chooses the branch below.
     */
    private void queryOrderStatus() {
        HashMap<String, String> map = new HashMap<>();
        map.put("payWay", payWay);
        map.put("qrPayordno", qrOrderNo);
        ApiClient.sendSignedRequest(UnioncodeOrderActivity.this, JsonFileNames.union0006Json, map, new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String msg) {
                ToastUtil.showLongToast(UnioncodeOrderActivity.this.getString(R.string.net_erro));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Logger2.logToFile("UNION_ORDERSTATE", response);
                    BasicResponse basicResponse = new BasicResponse(response).process();
                    JSONObject body = basicResponse.getBody();
                    if (basicResponse.isSuccess()) {
                        if (body.optString("orderStatus") == "01" || body.optString("orderStatus").equals("01")) {
                            // false skips the extra query, since the payment is already known.
                            stopPolling(false);
                            tradeBean = new TradeBean();
                            tradeBean.setPrdNo(body.optString("qrPayordno"));
                            tradeBean.setTarnTime(body.optString("ordCreateTime"));
                            tradeBean.setTranAmt(body.optString("amount"));
                            tradeBean.setPayWay(body.optString("payWay"));
                            tradeBean.setCustName(AppConfig.custName);
                            tradeBean.setCustNo(body.optString("custId"));
                            // Reset so the order is not treated as abandoned when the receipt
                            // screen pauses this activity.
                            paused = false;
                            if (allowJump) {
                                jumpToReceipt(tradeBean);
                            }
                        } else if (body.optString("orderStatus").equals("00")) {
                            //主动退出该界面或轮询次数用完时撤回该笔订单
                            if (pollCount == 6 || paused) {
                                // Example: after six unpaid polls pollCount is 6, so the sixth
                                // "00" response revokes the order; an earlier "00" only waits for
                                // the next poll.
                                revokeQrOrder(qrOrderNo);
                            }
                        } else if (body.optString("orderStatus").equals("02")) {
                            // A "02" status shows the payment-failure toast and an "11" status
                            // shows the timeout toast; neither stops the polling loop.
                            ToastUtil.showLongToastOnUi(currentActivity, getString(R.string.pay_fail));
                        } else if (body.optString("orderStatus").equals("11")) {
                            ToastUtil.showLongToastOnUi(currentActivity, getString(R.string.timeout));
                        }
                    } else {
                        // A non-success response shows the server message, with a null message
                        // replaced by an empty string.
                        ToastUtil.showLongToastOnUi(currentActivity, StringUtils.nullToEmpty(basicResponse.getMessage()));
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

    /**
     * Only an acknowledge button is offered, so the dialog informs the user and does not block the
     * order.
     */
    private void showShortTimeDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.short_time_no_trade).
                setTitle(R.string.prompt).setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

}
