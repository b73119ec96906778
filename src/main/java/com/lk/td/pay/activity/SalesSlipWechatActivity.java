/*
 * Renders a slip for a WeChat or Alipay QR trade from the intent's TradeBean and, when auto-save
 * applies, captures, saves and uploads it. The path runs from onCreate to initViews, which fills
 * the labels and after a delay calls saveSlipImage on the UI thread. saveSlipImage starts an
 * encoder thread and a file-writing thread. The encoder posts message 1 to the handler, which runs
 * uploadSlip, whose onFinish releases the back key through uploadDone. An optional dialog follows
 * a successful save.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DateUtil;
import com.lk.td.pay.utils.ImageFileUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesSlipWechatActivity extends BaseActivity {

    private String merchantCode;
    private String terminalSerial;
    private String payWay;

    private Bitmap slipBitmap;

    private TradeBean trade;
    private TextView merchantNameView;
    private TextView merchantNoView;
    private TextView orderIdView;
    private TextView termNoView;
    private TextView orderDateView;
    private TextView orderAmountView;

    /**
     * While false, onKeyDown swallows the back key. It becomes true when autoSave is off, after
     * the capture throws, or when the upload request reaches onFinish.
     */
    private boolean uploadDone = false;

    private boolean autoSave = false;
    /**
     * Copied from the "showAlert" extra; when true, showSaveDialog is called after the slip file
     * is written.
     */
    private boolean showAlert = false;
    private boolean isTradeList = false;

    /**
     * Holds the compressed slip produced on the encoder thread; uploadSlip sends it as
     * payReceiptContent.
     */
    String receiptImage;

    // Message 1: the slip image has been encoded and can be uploaded
    Handler handler = new Handler() {
        // This Handler is created with the activity on the main thread and uses its looper, so
        // uploadSlip runs on the UI thread; message codes other than 1 are ignored.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                uploadSlip();
            }
        }

    };

    /**
     * Returns the argument unchanged unless it is null, in which case it returns an empty string
     * that the text views show as blank.
     */
    private String nullToEmpty(String str) {
        return null == str ? "" : str;
    }

    /**
     * Compression happens off the UI thread; receiptImage is assigned before message 1 is sent, so
     * the handler never uploads before the field is filled.
     */
    private void encodeSlipAsync(final Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String receiptImage = ScreenUtils.compressBitmapToString(bitmap);
                SalesSlipWechatActivity.this.receiptImage = receiptImage;
                handler.sendEmptyMessage(1);
            }
        }).start();

    }

    /**
     * Writes the trade's merchant name, merchant number, order id, time and formatted amount
     * (followed by the currency string) into the slip. The terminal-number view shows the payment
     * label chosen in onCreate. The capture is scheduled only when autoSave is set.
     */
    private void initViews() {
        CommonTitleBar tradeTb = (CommonTitleBar) findViewById(R.id.titlebar_sales);
        tradeTb.bindActivity(this, true);

        merchantNameView = (TextView) findViewById(R.id.wechat_slip_merchant_name);
        merchantNameView.setText(trade.getCustName());

        merchantNoView = (TextView) findViewById(R.id.wechat_slip_merchant_no);
        merchantNoView.setText(trade.getCustNo());

        orderIdView = (TextView) findViewById(R.id.wechat_slip_ord_id);
        orderIdView.setText(nullToEmpty(trade.getPrdNo()));

        termNoView = (TextView) findViewById(R.id.wechat_slip_term_no);
        termNoView.setText(payWay);

        orderDateView = (TextView) findViewById(R.id.wechat_slip_ord_date);
        orderDateView.setText(DateUtil.formatDateTime(trade.getTarnTime()));

        orderAmountView = (TextView) findViewById(R.id.wechat_slip_ord_amt);
        orderAmountView.setText(AmountFormatter.formatAmount(nullToEmpty(trade.getTranAmt()))
                + getString(R.string.rmb));

        if (autoSave) {
            // wait for the layout to be drawn before capturing it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sleeping on a worker thread keeps the UI responsive; runOnUiThread then
                        // moves the capture to the thread that owns the views.
                        Thread.sleep(2500);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    saveSlipImage();

                                } catch (Exception e) {
                                    UmengReportUtil.reportErrorMessage(BaseActivity.context,"SalesSlipActivity"," 小票保存失败");
                                    // A capture exception means no upload will run, so uploadDone
                                    // is set to release the back key.
                                    uploadDone = true;
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }

    /**
     * Captures the slip view into slipBitmap. A non-null, non-recycled bitmap is encoded for
     * upload and also saved to the phone; otherwise neither happens.
     */
    private void saveSlipImage() {
        View view = findViewById(R.id.tradesales_view);
        slipBitmap = ScreenUtils.captureView(context, view);
        if (slipBitmap != null && !slipBitmap.isRecycled()) {
            try {
                encodeSlipAsync(slipBitmap);
            } catch (Exception e) {
                UmengReportUtil.reportErrorMessage(context,"SalesSlipActivity","无卡小票上传失败:"+e);
                e.printStackTrace();
            } finally {
                // The finally block saves the bitmap whether or not starting the encoder thread
                // threw.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The file name is the current millisecond time with a ".jpg" suffix,
                            // so repeated saves do not overwrite one another.
                            ImageFileUtils.saveBitmap(slipBitmap,
                                    ImageFileUtils.IMAGE_CACHE_DIR
                                            + System.currentTimeMillis() + ".jpg", context);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showShortToast("小票已经保存到手机");
                                    // The dialog follows the toast only after the write has
                                    // returned; a write exception is just reported.
                                    if (showAlert) {
                                        showSaveDialog();
                                    }

                                }
                            });
                        } catch (Exception e) {
                            UmengReportUtil.reportErrorMessage(context,"SalesSlipActivity","无卡小票制作:"+e);
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Back returns to the default handling only when uploadDone is true, and every other key is
     * always consumed, so during a pending upload no key reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (uploadDone) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return super.onKeyDown(keyCode, event);
            }
        }

        return true;
    }

    /**
     * This map persists between calls, and each uploadSlip call overwrites both keys with the
     * current order number and image.
     */
    HashMap<String, String> requestParams = new HashMap<String, String>();

    /**
     * Uploads the order number and encoded slip through a signed request, with the loading dialog
     * shown from onStart to onFinish. A failed response or a JSON parse error is reported through
     * UmengReportUtil. A network error shows the error view, and success is silent.
     */
    private void uploadSlip() {
        requestParams.put("qrPayordno", trade.getPrdNo());
        requestParams.put("payReceiptContent", receiptImage);

        ApiClient.sendSignedRequest(this, JsonFileNames.qrup0001Json, requestParams,
                new ResultListener() {
                    @Override
                    public void onStart() {
                        SalesSlipWechatActivity.this.showLoadingDialog();
                    }

                    @Override
                    public void onError(String error) {
                        SalesSlipWechatActivity.this.showNetworkError();
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Logger2.logToFile("UPLOAD_QRSALESLIP", jsonObject);
                        try {
                            BasicResponse response = new BasicResponse(jsonObject).process();
                            if(!response.isSuccess()){
                               UmengReportUtil.reportErrorMessage(context,"SalesSlipActivity"," 小票上传失败"+response.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            UmengReportUtil.reportErrorMessage(context,"SalesSlipActivity"," 小票上传失败"+e);

                        }
                    }

                    @Override
                    public void onFinish() {
                        // Releasing the back key here, instead of only on success, lets the user
                        // leave after any completed request.
                        uploadDone = true;
                        SalesSlipWechatActivity.this.dismissLoadingDialog();
                    }
                });

    }

    /**
     * Builds the notice dialog from string resources; its single button only dismisses it.
     */
    private void showSaveDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.short_time_no_trade)
                .setTitle(R.string.prompt)
                .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tradesales_slip_wechat);

        // The terminal serial and merchant code are read from the PosData singleton before clear()
        // runs.
        PosData posData = PosData.getInstance();

        terminalSerial = posData.getTerminalSerial();
        merchantCode = posData.getMerchantCode();

        PosData.getInstance().clear();

        // The "data" extra must contain a TradeBean, because trade is used right below and in
        // initViews.
        trade = (TradeBean) getIntent().getSerializableExtra("data");
        autoSave = getIntent().getBooleanExtra("save", false);
        showAlert = getIntent().getBooleanExtra("showAlert", false);
        isTradeList = getIntent().getBooleanExtra("isTradeList", false);
        payWay = getIntent().getStringExtra("payWay");
        // Only the exact value "WEIXIN" selects the WeChat label; any other value, for example
        // "ALIPAY", selects the Alipay label.
        payWay = payWay.equals("WEIXIN") ? getString(R.string.wechat) : getString(R.string.alipay);

        // An empty stored receipt switches autoSave on, so the slip is captured and uploaded even
        // when "save" was false.
        if (TextUtils.isEmpty(trade.getPayReceipt())) {
            autoSave = true;
        }
        // With autoSave off there is no pending work and back works at once; with it on, back
        // waits for the chain to set uploadDone.
        uploadDone = !autoSave;

        initViews();
    }

}
