/*
 * Shows a finished trade as a sales slip and, when the caller asks for it, snapshots the slip,
 * saves it as a JPEG and uploads it. The trade comes in as a serialized TradeBean extra. With the
 * "save" extra set, initViews schedules saveSlipPicture on the UI thread after 2500 ms.
 * saveSlipPicture starts two worker threads on the same bitmap: one compresses it to a string and
 * posts message 1, so uiHandler runs uploadSlip on the main thread; the other writes the file.
 * canExit starts false in save mode and holds the back key until the upload finishes or the save
 * step throws.
 */
package com.lk.td.pay.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesSlipWidgetActivity extends BaseActivity {
  private TextView merchantNameTv, merchantNoTv, ordIdTv, cardNoTv, ordDateTv, ordAmtTv,
      payWayTv;
  private TradeBean tradeBean;
  /**
   * Gates the back key in onKeyDown. It is set to !autoSave at creation, then set true by the
   * upload's onFinish or when saveSlipPicture throws on the UI thread.
   */
  private boolean canExit = false;
  private boolean autoSave = false;
  private boolean isWhiteCard = false;
  private boolean isTradeList = false;
  /**
   * Read at the same time by the encode thread and the file-saving thread that saveSlipPicture
   * starts.
   */
  private Bitmap slipBitmap;
  /**
   * Reused across uploads; uploadSlip overwrites the same two keys each time.
   */
  HashMap<String, String> uploadParams = new HashMap<String, String>();
  /**
   * Written on the encode thread before message 1 is sent, and read by uploadSlip on the main
   * thread after the message arrives.
   */
  String receiptImageData;
  private String posSn, posTermNo;
  /**
   * Built while the activity is constructed, so it binds to the main thread's looper. Message 1 is
   * the only one handled, and it triggers uploadSlip.
   */
  Handler uiHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 1) {
        uploadSlip();
      }
    }
  };
  private String cardProductType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tradesales_slip_widget);
    // The serial and terminal number are copied out before the shared PosData instance is reset.
    PosData posData = PosData.getInstance();
    posSn = posData.getPosSn();
    posTermNo = posData.getPosTermNo();
    PosData.getInstance().reset();
    // tradeBean must be present, since initViews and uploadSlip dereference it with no null check.
    tradeBean = (TradeBean) (getIntent().getSerializableExtra("data"));
    autoSave = getIntent().getBooleanExtra("save", false);
    // In save mode the back key stays blocked until the upload or the save attempt ends; otherwise
    // leaving is allowed at once.
    canExit = !autoSave;
    isWhiteCard = getIntent().getBooleanExtra("isWhiteCard", false);
    isTradeList = getIntent().getBooleanExtra("isTradeList", false);
    // Converted to "" so the later "ZVIP" equals check never runs on null.
    cardProductType = tradeBean.getPayWay();
    cardProductType = StringUtils.nullToEmpty(cardProductType);
    initViews();
  }

  /**
   * Returns "" for null and the input otherwise, so setText and formatAmount never receive null.
   */
  private String nullToEmpty(String orgString) {
    if (orgString == null) {
      return "";
    } else {
      return orgString;
    }
  }

  /**
   * Compression runs off the main thread, and the result comes back only through receiptImageData
   * and message 1, so uploadSlip never starts before the string is assigned.
   */
  private void encodeSlipImage(final Bitmap bitmap) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        receiptImageData = ScreenUtils.compressBitmapToString(bitmap);
        uiHandler.sendEmptyMessage(1);
      }
    }).start();
  }

  private void initViews() {
    CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_sales);
    titleBar.bindBackButton(this, true);
    merchantNameTv = (TextView) findViewById(R.id.widget_slip_merchant_name);
    merchantNameTv.setText(tradeBean.getCustName());
    merchantNoTv = (TextView) findViewById(R.id.widget_slip_merchant_no);
    merchantNoTv.setText(tradeBean.getCustNo());
    cardNoTv = (TextView) findViewById(R.id.widget_slip_card_no);
    // The card field shows StringUtils.maskBankCard applied to getAgentId.
    cardNoTv.setText(StringUtils.maskBankCard(tradeBean.getAgentId()));
    ordIdTv = (TextView) findViewById(R.id.widget_slip_ord_id);
    ordIdTv.setText(nullToEmpty(tradeBean.getPrdNo()));
    ordDateTv = (TextView) findViewById(R.id.widget_slip_ord_date);
    ordDateTv.setText(DateUtil.formatDateTime(tradeBean.getTarnTime()));
    ordAmtTv = (TextView) findViewById(R.id.widget_slip_ord_amt);
    // The raw amount string is formatted, then the currency suffix from resources is appended; a
    // null amount becomes "" before formatting.
    ordAmtTv.setText(AmountFormatter.formatAmount(nullToEmpty(tradeBean.getTranAmt())) + getString(R.string.rmb));

    // Only ZVIP trades fill the pay-way line: an ordRemark of "03" picks the first label, and any
    // other value picks the second.
    if (cardProductType.equals("ZVIP")) {
      payWayTv = (TextView) findViewById(R.id.tradesales_widget_payway);
      payWayTv.setText(tradeBean.getOrdRemark().equals("03") ? "快捷充值" : "手刷充值");
    }
    // The worker thread only waits 2500 ms; the capture runs on the UI thread through
    // runOnUiThread. An exception from saveSlipPicture is reported and sets canExit, so back works
    // again.
    if (autoSave) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            Thread.sleep(2500);
            SalesSlipWidgetActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  saveSlipPicture();
                } catch (Exception e) {
                  UmengReportUtil.reportErrorMessage(context, "SalesSlipActivity", " 小票保存失败");
                  canExit = true;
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
   * Called only from the delayed runnable on the UI thread, because it captures a view.
   */
  private void saveSlipPicture() {
    View contentView = findViewById(R.id.tradesales_view);
    slipBitmap = ScreenUtils.captureView(context, contentView);
    // A null or recycled bitmap ends the attempt with no encode, upload or file save, since this
    // return comes before the try and its finally.
    if (slipBitmap == null || slipBitmap.isRecycled()) {
      return;
    }
    // encodeSlipImage only starts a thread, so this catch covers failures to start it, not
    // failures to compress. The finally block runs in both cases and launches the file save.
    try {
      encodeSlipImage(slipBitmap);
    } catch (Exception e) {
      UmengReportUtil.reportErrorMessage(context, "SalesSlipActivity", "无卡小票上传失败:" + e);
      e.printStackTrace();
    } finally {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // The file name is IMAGE_CACHE_DIR plus the current millisecond time, so each save
            // gets a new name unless two saves fall in the same millisecond.
            ImageFileUtils.saveBitmap(slipBitmap, ImageFileUtils.IMAGE_CACHE_DIR
                + System.currentTimeMillis() + ".jpg", context);
            // Both toasts are posted on the UI thread only after the file write returns; a failed
            // write skips them and is only reported.
            SalesSlipWidgetActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ToastUtil.showShortToast("小票已经保存到手机");
                ToastUtil.showShortToast("请到用户中心进行提现");
              }
            });

          } catch (Exception e) {
            UmengReportUtil.reportErrorMessage(context, "SalesSlipActivity", "无卡小票制作:" + e);
            e.printStackTrace();
          }
        }
      }).start();

    }
  }

  /**
   * Runs on the main thread via uiHandler. qrPayordno carries the same getPrdNo value shown in the
   * order-id field, and payReceiptContent carries the compressed image string.
   */
  private void uploadSlip() {
    uploadParams.put("qrPayordno", tradeBean.getPrdNo());
    uploadParams.put("payReceiptContent", receiptImageData);
    ApiClient.sendSignedRequest(this, JsonFileNames.ezfup0001Json, uploadParams,
        new ResultListener() {
          @Override
          public void onFinish() {
            // canExit turns true once the upload ends, whether the request succeeded or failed.
            canExit = true;
            dismissLoadingDialog();
          }

          @Override
          public void onStart() {
            showLoadingDialog();

          }

          @Override
          public void onError(String error) {
            // Only a generic network error is shown; nothing is reported or retried here.
            showNetworkError();
          }

          @Override
          public void onSuccess(JSONObject response) {
            Logger2.logToFile("UPLOAD_EZFSALESLIP", response);
            try {
              BasicResponse basicResponse = new BasicResponse(response).process();
              // A non-success response is only reported through UmengReportUtil; the user sees no
              // message and the slip stays on screen.
              if (!basicResponse.isSuccess()) {
                UmengReportUtil.reportErrorMessage(context, "SalesSlipActivity", " 小票上传失败"
                    + basicResponse.getMessage());
              }
            } catch (JSONException e) {
              e.printStackTrace();
              UmengReportUtil.reportErrorMessage(context, "SalesSlipActivity", " 小票上传失败" + e);
            }
          }
        });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the back key, and only after an upload has finished or when none runs, reaches super.
    // Every other key is always consumed.
    return canExit && (keyCode == KeyEvent.KEYCODE_BACK) ? super.onKeyDown(keyCode, event) : true;
  }

}
