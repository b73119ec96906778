/*
 * Shows the receipt for a card trade taken from the TradeBean in the "data" extra, filling the
 * text views and loading the signature image. When the "save" extra is set and a signature image
 * path exists, it waits 2500 ms and captures the scroll view as a bitmap. A worker thread turns
 * that bitmap into base64, and the handler then runs uploadSlip; a second thread saves the bitmap
 * and shows follow-up dialogs. The back key is consumed until paymentDone is true. With the
 * "isTradeList" extra, onCreate runs requestFee, which leads to submitWithdraw, or it shows the
 * white-card dialog.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ImageLoaderHelper;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.utils.DateUtil;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.ImageFileUtils;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡小票页面
 */
public class SalesSlipActivity extends BaseActivity {

    /**
     * Obtained in onCreate before initViews runs, because initViews uses it to display the
     * signature image.
     */
    ImageLoaderHelper imageLoader; // 图片加载工具
    /**
     * uploadSlip's onFinish sets this; initViews sets it up front when no slip upload will be
     * started.
     */
    private boolean paymentDone = false; // set once the slip upload finishes; enables the back key
    private boolean saveFlag = false;
    /**
     * Read from the "isWhiteCard" extra. Together with tradeListFlag and the amount, it decides in
     * onCreate whether to call requestFee, show the white-card dialog, or do nothing.
     */
    private boolean whiteCardFlag = false;// 白卡标识

    /**
     * Read from the "isTradeList" extra. When false, onCreate neither requests the fee nor shows
     * the white-card dialog.
     */
    private boolean tradeListFlag = false;
    /**
     * Copied from PosData in onCreate before PosData is cleared. It is sent as "rateType" in both
     * the fee request and the withdraw request.
     */
    private String rateType; // 费率类型
    private ImageView slipImageView; // ImageView to display slip

    /**
     * Copied from PosData before the clear, like mediaType below. It is sent as "prdOrdNo" in the
     * withdraw request.
     */
    private String productOrderNo;
    private String mediaType;
    /**
     * Nothing in this class changes it. It is sent as "isQuickTX" in the withdraw request.
     */
    private String isQuickTx = "1";// 是否秒到

    /**
     * Written on the worker thread in uploadReceipt before message 1 is sent. uploadSlip reads it
     * after the handler receives that message, so the upload sees the finished string.
     */
    String imageBase64;
    /**
     * Created with no Looper argument, so it is tied to the thread that builds the activity, and
     * uploadSlip runs there. Only what == 1 ("base64 ready") is acted on; other messages are
     * ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                uploadSlip();
            }
        }
    };
    /**
     * Shared field used only by uploadSlip, which overwrites the same three keys on each call.
     * requestFee and submitWithdraw use their own local maps of the same name.
     */
    HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Set from the "data" extra. initViews and onCreate read it without a null check, so the
     * activity needs that extra.
     */
    private TradeBean tradeBean;

    private TextView merchantNameView;
    private TextView merchantNoView;
    private TextView orderIdView;
    private TextView termNoView;
    private TextView cardNoView;
    private TextView orderDateView;
    private TextView orderAmountView;

    private TextView operatorNoView; // 操作员号
    private TextView issuerNoView; // 发卡行
    private TextView acquirerNameView; // 收单行名称
    private TextView txnTypeView; // 交易类型
    private TextView expDateView; // 卡有效期
    private TextView batchNoView; // 批次号
    private TextView voucherNoView; // 凭证号/票据号
    private TextView authNoView; // 授权号
    private TextView duplicateOrderDateView; // 交易日期时间
    private TextView refNoView; // 参考号

    /**
     * Set by saveReceiptImage and used by both the upload thread and the file-save thread.
     */
    private Bitmap receiptBitmap;

    // 处理 null 值的辅助方法
    private String nullToEmpty(String value) {
        // Gives the views and AmountFormatter "" instead of null.
        return value == null ? "" : value;
    }

    /**
     * Compression runs off the UI thread. The sendEmptyMessage(1) that follows hands control back
     * to the handler, which then calls uploadSlip.
     */
    private void uploadReceipt(final Bitmap bitmap) {
        new Thread(new Runnable() {
            public void run() {
                imageBase64 = ScreenUtils.compressBitmapToString(bitmap);
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * Sends the signed py0004 request with txamt set to the amount given; for example, 9940
     * becomes "9940", with casType "1" and directType taken from AppConfig.queryPage. Success
     * shows a toast for 3500 ms. A failure response or a JSONException is reported, and a failure
     * response also shows its message.
     */
    private void submitWithdraw(Long withdrawAmount) {
        HashMap<String, String> params = new HashMap<>();
        params.put("txamt", withdrawAmount + "");
        params.put("casType", "1");
        params.put("rateType", rateType);
        params.put("prdOrdNo", productOrderNo);
        params.put("isQuickTX", isQuickTx);
        params.put("mediaType", mediaType);
        params.put("directType", AppConfig.queryPage + "");
        ApiClient.sendSignedRequest(this, JsonFileNames.py0004Json, params,
                new ResultListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // Network failures only hide the progress indicator and report the error;
                        // the user sees no toast here.
                        hideProgress();
                        // report error
                        UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                " 提现网络失败" + errorMsg);
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger2.logToFile("WITHFRAW_saleActivity", json);
                        try {
                            // process() may throw JSONException, which the catch below reports.
                            BasicResponse response = new BasicResponse(json)
                                    .process();
                            if (response.isSuccess()) {
                                ToastUtil.showSuccessToastWithDuration(SalesSlipActivity.this,
                                        getString(R.string.have_committed) , 3500);
                            } else {
                                // report error
                                UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                        " 提现失败" + response.getMessage());
                                ToastUtil.showShortToast(response.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // report error
                            UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                    " 提现失败" + e);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                });

    }

    /**
     * Confirm opens NameIDcardCheckActivity and passes AppConfig.upgrade as a string extra. Cancel
     * only closes the dialog.
     */
    private void showWhiteCardDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(SalesSlipActivity.this);
        // The dialog message is padded with a newline and a tab before the text, and a newline
        // after it.
        dialog.setMessage("\n\t" +  getString(R.string.white_card_dialog) + "\n");

        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(SalesSlipActivity.this,
                        NameIDcardCheckActivity.class);
                intent.putExtra("USER_LEVEL", AppConfig.upgrade + "");
                startActivity(intent);
            }
        });

        // The window is taken from the created dialog before show(), so the bottom gravity and the
        // 0.6 alpha apply on first display.
        AlertDialog alertDialog = dialog.create();
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.6f; //设置透明度为暗
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);

        alertDialog.show();
    }

    /**
     * Binds every slip view, fills each one from tradeBean, sets paymentDone, and when a save is
     * needed starts the delayed capture. It reads saveFlag and imageLoader, so onCreate must set
     * both first.
     */
    private void initViews() {

        ((CommonTitleBar) findViewById(R.id.titlebar_sales)).init(this, true);

        merchantNameView = (TextView) findViewById(R.id.slip_merchant_name);
        merchantNoView = (TextView) findViewById(R.id.slip_merchant_no);
        orderIdView = (TextView) findViewById(R.id.slip_ord_id);
        termNoView = (TextView) findViewById(R.id.slip_term_no);
        cardNoView = (TextView) findViewById(R.id.slip_card_no);
        orderDateView = (TextView) findViewById(R.id.slip_ord_date);
        orderAmountView = (TextView) findViewById(R.id.slip_ord_amt);

        operatorNoView = (TextView) findViewById(R.id.slip_operator_no);
        issuerNoView = (TextView) findViewById(R.id.slip_iss_no);
        acquirerNameView = (TextView) findViewById(R.id.slip_acq_n);
        txnTypeView = (TextView) findViewById(R.id.slip_txn_type);
        expDateView = (TextView) findViewById(R.id.slip_exp_date);
        batchNoView = (TextView) findViewById(R.id.slip_batch_n);
        voucherNoView = (TextView) findViewById(R.id.slip_voucher_n);
        authNoView = (TextView) findViewById(R.id.slip_auth_n);
        duplicateOrderDateView = (TextView) findViewById(R.id.slip_ord_date);
        refNoView = (TextView) findViewById(R.id.slip_ref_n);

        issuerNoView.setText(nullToEmpty(tradeBean.getIssNam()));

        batchNoView.setText(nullToEmpty(tradeBean.getOrdTrsvdat()));
        voucherNoView.setText(nullToEmpty(tradeBean.getOrdTseqNo()));
        authNoView.setText(nullToEmpty(tradeBean.getOrdAutcod()));
        expDateView.setText(nullToEmpty(tradeBean.getOrdExpdat()));
        refNoView.setText(nullToEmpty(tradeBean.getOrdseqNo()));

        merchantNameView.setText(nullToEmpty(tradeBean.getCustName()));
        merchantNoView.setText(nullToEmpty(tradeBean.getCustId()));
        orderIdView.setText(nullToEmpty(tradeBean.getPrdNo()));
        termNoView.setText(nullToEmpty(tradeBean.getTerNo()));
        // The card number comes from getAgentId and is masked by StringUtils.maskBankCard before
        // display.
        cardNoView.setText(StringUtils.maskBankCard(tradeBean.getAgentId()));
        orderDateView.setText(DateUtil.formatDateTime(tradeBean.getTarnTime()));
        // A null amount reaches the formatter as "", and "元" is appended to the result.
        orderAmountView.setText(AmountFormatter.format(nullToEmpty(tradeBean.getTranAmt())) + "元");

        slipImageView = (ImageView) findViewById(R.id.sales_slip_image);

        String imgUrl = tradeBean.getPaySignImg();
        // Example: saveFlag true and imgUrl "a.png" gives false, so back stays blocked until
        // uploadSlip's onFinish. saveFlag false, or imgUrl null, "" or the literal "null", gives
        // true right away.
        paymentDone = !saveFlag || TextUtils.isEmpty(imgUrl) || "null".equals(imgUrl);
        // The literal string "null" counts as no image, the same as an empty value.
        if (!TextUtils.isEmpty(imgUrl) && !"null".equals(imgUrl)) {
            // The relative image path is appended to a fixed server base URL.
            imageLoader.displayImage("http://203.0.113.10:8080/mpcctp/" + imgUrl, slipImageView);


            if (saveFlag) {
                // The capture starts 2500 ms later. The capture itself goes through runOnUiThread
                // because it reads the view hierarchy.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the sleep throws, the outer catch only prints the error, so no
                            // capture or upload happens and paymentDone stays false.
                            Thread.sleep(2500);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Any exception from the capture is reported here. In that
                                        // case no upload starts, so paymentDone stays false.
                                        saveReceiptImage();
                                    } catch (Exception e) {
                                        UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                                " 小票保存失败");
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
    }

    /**
     * Parses tranAmt and fee as Long and sends their difference as txamt in the signed gb0002
     * request; for example, "10000" and "60" give "9940". A non-numeric value throws here, before
     * any request is sent.
     */
    private void requestFee() {
        HashMap<String, String> params = new HashMap<>();
        Long tranAmt = Long.valueOf(tradeBean.getTranAmt());
        Long feeMoney = Long.valueOf(tradeBean.getFee());
        params.put("txamt", (tranAmt - feeMoney) + "");
        params.put("casType", "1");
        params.put("rateType", rateType);
        ApiClient.sendSignedRequest(this, JsonFileNames.gb0002Json, params,
                new ResultListener() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onError(String errorMsg) {
                        hideProgress();
                        // report error
                        UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                " 手续费计算网络失败");
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger2.logToFile("CALC_FEE", json);
                        try {
                            BasicResponse response = new BasicResponse(json)
                                    .process();
                            if (response.isSuccess()) {
                                JSONObject object = response.getBody();
                                object.optInt("fee");

                                // On success, the withdrawal amount is computed again from
                                // tradeBean in the same way (10000 − 60 = 9940) and passed to
                                // submitWithdraw.
                                Long tranAmt = Long.valueOf(tradeBean.getTranAmt());
                                Long feeMoney = Long.valueOf(tradeBean.getFee());

                                Long withdrawAmount = tranAmt - feeMoney;
                                submitWithdraw(withdrawAmount);

                            } else {
                                // report error
                                UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                        " 手续费计算失败:" + response.getMessage());
                                ToastUtil.showShortToast(response.getMessage());

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // report error
                            UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                    " 手续费计算失败:" + e);
                        } catch (Exception e) {
                            // This broader catch also takes a NumberFormatException from the
                            // Long.valueOf calls above.
                            e.printStackTrace();

                            // report error
                            UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                    " 手续费计算失败:" + e);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    /**
     * Captures the slip scroll view as a bitmap. When the bitmap is null or recycled, nothing
     * further happens. Otherwise it starts the base64 upload and, in the finally block, a thread
     * that saves the file, so the save runs even if starting the upload throws.
     */
    private void saveReceiptImage() {

        ScrollView layout = (ScrollView) findViewById(R.id.tradesales_view);
        // 获取图片
        receiptBitmap = ScreenUtils.captureScrollView(context, layout);

        if (receiptBitmap != null && !receiptBitmap.isRecycled()) {

            try {
                // 获取图片base64
                uploadReceipt(receiptBitmap);
            } catch (Exception e) {

                // report error
                UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                        "小票上传失败:" + e);
                e.printStackTrace();
            } finally {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Naming the file after currentTimeMillis gives each capture its own
                            // file in the image cache directory.
                            ImageFileUtils.saveBitmap(receiptBitmap,
                                    ImageFileUtils.IMAGE_CACHE_DIR + System
                                            .currentTimeMillis() + ".jpg", context);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showShortToast(getString(R.string.receipts_saved));
                                    // When getSameCardNum is above 1, the repeated-card risk alert
                                    // is shown after the "saved" toast.
                                    if (tradeBean.getSameCardNum() > 1) {
                                        DialogUtils.showAlert(
                                                SalesSlipActivity.this,
                                                getResources().getString(dalravex.R.string.app_name),
                                                "您已触发卡连刷风控规则，请稍后再进行交易！");
                                    }
                                    // The approve dialog appears only when statusCode is 2 and
                                    // idcardImgExist is 0.
                                    if (AppConfig.statusCode == 2) {
                                        if (AppConfig.idcardImgExist == 0) {
                                            DialogUtils.showApproveDialog(SalesSlipActivity.this, getString(R.string.simple_limite_string));
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                    "小票制作:" + e);
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Fills the shared params with the customer mobile, the order number and the base64 image,
     * then sends the signed up0002 request. Errors are only reported. onFinish is what sets
     * paymentDone after an upload, which lets the back key through.
     */
    private void uploadSlip() {
        params.put("custMobile", AppConfig.custLogin);
        params.put("prdordNo", tradeBean.getPrdNo());
        params.put("business", imageBase64);

        ApiClient.sendSignedRequest(this, JsonFileNames.up0002Json, params, new ResultListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errorMsg) {
                hideProgress();
                UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                        " 小票上传网络失败" + errorMsg);
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    BasicResponse response = new BasicResponse(json)
                            .process();
                    if (!response.isSuccess()) {
                        UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                                " 小票上传失败" + response.getMessage());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // report error
                    UmengReportUtil.reportErrorMessage(context, SalesSlipActivity.class.getSimpleName(),
                            " 小票上传失败" + e);
                }
            }

            @Override
            public void onFinish() {
                paymentDone = true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoaderHelper.getInstance(this);
        setContentView(R.layout.tradesales_slip);

        // The three PosData values must be copied before the clear below, or they would be lost.
        PosData posData = PosData.getInstance();
        rateType = posData.getRateType();
        productOrderNo = posData.getPrdOrdNo();
        mediaType = posData.getMediaType();

        PosData.getInstance().clear();

        // All extras are read before initViews, which depends on tradeBean and saveFlag.
        tradeBean = (TradeBean) getIntent().getSerializableExtra("data");
        saveFlag = getIntent().getBooleanExtra("save", false);
        whiteCardFlag = getIntent().getBooleanExtra("isWhiteCard", false);
        tradeListFlag = getIntent().getBooleanExtra("isTradeList", false);

        initViews();
        if (tradeListFlag) {
            // The amount string is parsed as a Double. Example: white card, "10.5", maxItems 0
            // runs requestFee. A non-white card shows the dialog. A white card with an amount ≤ 10
            // or a nonzero maxItems does nothing.
            Double amount = new Double(tradeBean.getTranAmt());
            if (whiteCardFlag && amount > 10 && AppConfig.maxItems == 0) {
                requestFee();
            } else {
                if (!whiteCardFlag) {
                    showWhiteCardDialog();
                } else if (whiteCardFlag && amount <=10){

                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back reaches super only after paymentDone is true. Every other key is always consumed.
        if (paymentDone && keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }
}
