/*
 * Runs the card-payment confirmation screen, which shows the masked card number and amount from
 * PosData and takes the bank password. Pressing confirm starts a fixed chain of signed requests.
 * First a route lookup fetches the merchant list, and a choice dialog appears if that list is
 * non-empty. Then terminal check-in returns a PIN key, the password is encrypted into a PIN block,
 * and the payment request is sent; its result goes to CashInHandler. The canSubmit, merNo,
 * routeSwitch, mccList and password fields carry state between these asynchronous callbacks.
 */
package com.lk.td.pay.activity.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.MainTabActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.dialog.ShowMCCListDialog;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.newland.SwingCardDevice;
import com.lk.td.pay.toast.CashInHandler;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.CryptoUtils;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:支付确认界面
 */
public class CashInConfirmActivity extends BaseActivity implements ShowMCCListDialog.OnMccSelectedListener {

    private SwingCardDevice posDevice = null;
    private boolean canSubmit = true;
    /**
     * Merchant choices from the latest route lookup, each a map with merNo and merName; it is set
     * to null on a network error, and its size decides in onFinish whether the dialog appears or
     * check-in runs directly.
     */
    private ArrayList<HashMap<String, Object>> mccList = null;
    private Context context;
    private EditText bankPwdEdit;

    private TextView cardNoText;
    private TextView payAmtText;

    /**
     * True only while the merchant dialog is open; onKeyDown reads it to decide whether a back
     * press may reach the default handling.
     */
    private boolean mccDialogShown = false;
    /**
     * Taken from the route lookup body, then replaced by the merchant the user picks in
     * onMccSelected; submitPayment sends whatever value is current.
     */
    private String merNo;
    private ProgressDialog progressDialog;
    /**
     * Holds optInt("routeSwitch") from the route lookup, so it is 0 when the key is missing, and
     * it is sent to the server as a decimal string.
     */
    private int routeSwitch;
    /**
     * Holds the trimmed plain entry until encryptPasswordAndPay overwrites it with the encrypted
     * PIN block.
     */
    private String password;
    private ShowMCCListDialog mccDialog;

    /**
     * Uses DebouncedClickListener, so rapid repeated taps reach onSingleClick as one click;
     * canSubmit guards against later repeats while requests are in flight.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    returnToMain();
                    break;
                case R.id.cashin_confirm_btn:
                    // canSubmit blocks a second submission. It is reset when the password is
                    // empty, when the payment request fails, or when check-in is not successful,
                    // so the user can try again.
                    if (canSubmit) {
                        canSubmit = false;
                        password = bankPwdEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(password)) {
                            canSubmit = true;
                            ToastUtil.showShortToastOnUi(CashInConfirmActivity.this, getString(R.string.input_password));
                            return;
                        }
                        // Starts the request chain with the amount and the full card number, not
                        // the masked text shown on screen.
                        queryMccList(PosData.getInstance().getPayAmt(), PosData.getInstance().getCardNo());
                    }
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * 基本初始化
     */
    private void initViews() {

        cardNoText = (TextView) findViewById(R.id.cashin_card_no_text);
        payAmtText = (TextView) findViewById(R.id.cashin_pay_amt_text);
        bankPwdEdit = (EditText) findViewById(R.id.cash_bank_pwd_edit);

        // The card number is shown through maskBankCard and the amount through formatAmount; the
        // raw values stay in PosData for the requests.
        cardNoText.setText(StringUtils.maskBankCard(PosData.getInstance().getCardNo()));
        payAmtText.setText(AmountFormatter.formatAmount(PosData.getInstance().getPayAmt()));

        findViewById(R.id.btn_back).setOnClickListener(clickListener);
        findViewById(R.id.cashin_confirm_btn).setOnClickListener(clickListener);

        ShowMCCListDialog dialog = new ShowMCCListDialog();
        // The dialog is created once here with this activity as its selection listener, and every
        // route lookup reuses it through setData.
        mccDialog = ShowMCCListDialog.newInstance(this);
    }

    /**
     * 返回首页
     */
    private void returnToMain() {
        Intent intent = new Intent(CashInConfirmActivity.this,
                MainTabActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing MainTabActivity in the task and
        // removes the activities above it, rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        CashInConfirmActivity.this.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key-down never reaches super.dispatchKeyEvent: it always leaves for the main tab,
        // whatever the dialog state.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            returnToMain();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While no merchant dialog is open, every key-down is consumed here; only back passes to
        // the default handling, and only while the dialog is shown.
        if (!mccDialogShown) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Builds the payment form from PosData, AppConfig and the session, sends it signed, and passes
     * the server reply to CashInHandler; pinBlock is the encrypted password from
     * encryptPasswordAndPay.
     */
    private void submitPayment(final String pinBlock) {
        final HashMap<String, String> params = new HashMap<String, String>();
        // isEasy is added only when statusCode is 2 and idcardImgExist is 0; otherwise the key is
        // absent.
        if (AppConfig.statusCode == 2 && AppConfig.idcardImgExist == 0) {
            params.put("isEasy", "1");
        }
        params.put("prdordNo", PosData.getInstance().getPrdordNo());
        params.put("payType", "02");
        params.put("city", SessionHolder.getInstance().getSessionExtra());
        params.put("province", SessionHolder.getInstance().getSessionKey());
        params.put("rateType", PosData.getInstance().getRateType());
        params.put("termNo", PosData.getInstance().getTermNo());
        params.put("termType", PosData.getInstance().getTermType());
        params.put("payAmt", PosData.getInstance().getPayAmt());
        params.put("firstPayAppStatus",AppConfig.width + "");
        params.put("channelTip", PosData.getInstance().getChannelTip());
        // Track, random, period, icdata and crdnum are sent as empty strings when PosData holds
        // null, so these keys are always present.
        params.put("track", PosData.getInstance().getTrack() == null ? "" : PosData.getInstance().getTrack());
        params.put("pinblk", pinBlock);
        params.put("random", PosData.getInstance().getRandom() == null ? "" : PosData.getInstance().getRandom());
        params.put("mediaType", PosData.getInstance().getMediaType());
        params.put("period", PosData.getInstance().getPeriod() == null ? "" : PosData.getInstance().getPeriod());
        params.put("icdata", PosData.getInstance().getIcData() == null ? "" : PosData.getInstance().getIcData());
        params.put("crdnum", PosData.getInstance().getCrdNum() == null ? "" : PosData.getInstance().getCrdNum());
        params.put("mac", "");
        params.put("merNo", merNo);

        String url = JsonFileNames.py0001Json;
        // Example: queryPage 2 with a non-direct merchant sends directType 1 and directRateType 2;
        // a direct merchant sends directRateType 4 plus zmerNo; queryPage 0 sends directType 0 and
        // no directRateType.
        if (AppConfig.queryPage > 0) {
            params.put("directType", "1");
            if (PosData.getInstance().isDirectMer()) {
                params.put("zmerNo", PosData.getInstance().getZmerNo());
                params.put("directRateType", "4");
            } else if (AppConfig.queryPage > 1) {
                params.put("directRateType", "2");
            } else {
                params.put("directRateType", "1");
            }
        } else {
            params.put("directType", "0");
        }

        params.put("routeSwitch", routeSwitch + "");

        // A payChannel of 1 sends the same parameters to the zvip0002 endpoint instead of py0001.
        if (PosData.getInstance().getPayChannel() == 1) {
            url = JsonFileNames.zvip0002Json;
        }
        ApiClient.sendSignedRequest(context, url, params,
                new ResultListener() {

                    @Override
                    public void onStart() {
                        // The loading dialog is shown and dismissed only when topActivity is
                        // non-null.
                        if (topActivity != null)
                            showLoadingDialog();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        UmengReportUtil.reportErrorMessage(context, "CashInConfirmActivity", "onFailure,支付网络失败:"
                                + errorMessage);
                        canSubmit = true;
                        showMessageDialog(CashInConfirmActivity.this, errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONObject message) {

                        Logger2.logToFile("TRADE_PAY",message);
                        // Success or failure of the payment itself is decided inside
                        // CashInHandler; this callback only logs the reply and hands it over.
                        CashInHandler.handleCashInResponse(CashInConfirmActivity.this,topActivity,message);
                    }

                    @Override
                    public void onFinish() {
                        if (topActivity != null)
                            dismissLoadingDialog();
                    }

                });
    }

    /**
     * Stops with a toast if the password is empty; otherwise it encrypts the password with
     * CryptoUtils.encryptPinBlock, using the fixed initKey, the terminal key from check-in and the
     * card number, and submits the result.
     */
    private void encryptPasswordAndPay(final String key, PosData.POSTYPE posType) {
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showLongToastOnUi(CashInConfirmActivity.this, getString(R.string.input_password));
            return;
        }
        String initKey = "11111111111111110123456789ABCDEF";

        password = CryptoUtils.encryptPinBlock(initKey, key, PosData.getInstance().getCardNo(), password);
        submitPayment(password);

    }

    /**
     * 查询可选的商户列表
     */
    private void queryMccList(String money, final String payBankCardNo) {

        HashMap<String, String> params = new HashMap<>();
        params.put("payAmt",money);
        params.put("cardNo",payBankCardNo);
        params.put("custId", AppConfig.custId);
        ApiClient.sendSignedRequest(this, JsonFileNames.route0001Json, params,
                new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Clearing the list makes onFinish skip the dialog and continue with
                        // terminal check-in even after a network error.
                        mccList = null;
                        ToastUtil.showShortToast(getString(R.string.net_erro));
                    }

                    @Override
                    public void onSuccess(JSONObject result) {

                        Logger2.logToFile("TRADE_MCC_CHOOSE",result);
                        try {
                            BasicResponse basicResponse = new BasicResponse(result);
                            BasicResponse response = basicResponse.process();
                            if (response.isSuccess()) {
                                // The list is created before orgMerList is read, so a missing
                                // array throws JSONException and leaves an empty list, and
                                // onFinish then proceeds to check-in.
                                mccList = new ArrayList<>();
                                JSONObject jsonObject = response.getBody();
                                // optString gives an empty string when the body has no merNo.
                                merNo = jsonObject.optString("merNo");
                                routeSwitch = jsonObject.optInt("routeSwitch");
                                JSONArray mccData = jsonObject.getJSONArray("orgMerList");
                                for (int i = 0; i < mccData.length(); i++) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    JSONObject mccJson = mccData.getJSONObject(i);
                                    map.put("merNo", mccJson.optString("merNo"));
                                    map.put("merName", mccJson.optString("merName"));
                                    mccList.add(map);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The dialog is shown only for a non-empty list; null or empty leads
                        // directly to checkInTerminal.
                        if (mccList != null && mccList.size() > 0) {
                            mccDialogShown = true;
                            mccDialog.setData(getString(R.string.get_mcc_detail), mccList);
                            // The isAdded check keeps the same dialog fragment from being added
                            // twice when a lookup finishes while it is still attached.
                            if (!mccDialog.isAdded()) {
                                mccDialog.show(getSupportFragmentManager(), "MCC_DIALOG");
                            }
                        } else {
                            checkInTerminal();
                        }
                    }
                });
    }


    /**
     * Closes progressDialog if it is showing, then submits the String carried in msg.obj as the
     * PIN block.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            String o = (String) msg.obj;
            submitPayment(o);
            return false;
        }
    });

    /**
     * 终端签到,获取PIN密钥
     */
    private void checkInTerminal() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("termNo", PosData.getInstance().getTermNo());
        params.put("termType", PosData.getInstance().getTermType());

        ApiClient.sendSignedRequest(this, JsonFileNames.sg0002Json, params,
                new ResultListener() {

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A network failure here leaves the screen: it opens the main tab,
                        // finishes this activity and reports the error.
                        hideLoadingDialog();
                        startActivity(new Intent(CashInConfirmActivity.this,MainTabActivity.class));
                        finish();
                        UmengReportUtil.reportErrorMessage(context, "CashInConfirmActivity", "onFailure,终端签到网络失败:"
                                + errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONObject message) {

                        try {
                            BasicResponse basicResponse = new BasicResponse(message);
                            BasicResponse response = basicResponse.process();
                            if (response.isSuccess()) {
                                JSONObject body = response.getBody();
                                // An absent zpinkey becomes an empty string, and encryption
                                // proceeds with it.
                                String zpinkey = body.optString("zpinkey");
                                encryptPasswordAndPay(zpinkey, PosData.POSTYPE.NORMAL);
                            } else {
                                // On a server-side refusal only canSubmit is reset and the message
                                // is reported, so the user stays on this screen and may press
                                // confirm again.
                                canSubmit = true;
                                UmengReportUtil.reportErrorMessage(context, "CashInConfirmActivity", "CashInConfirmActivity,终端签到失败" +
                                        response.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessageDialog(CashInConfirmActivity.this, getString(R.string.data_analytical_failure));
                            UmengReportUtil.reportErrorMessage(context, "CashInConfirmActivity", getString(R.string.terminal_checkin_failed)
                                    + e);
                        }



                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cashin_confirm);
        initViews();

        // context is assigned after initViews; it is read only later, in request callbacks and
        // submitPayment.
        context = this;
    }

    /**
     * 用户选择商户后关闭对话框并进行终端签到
     */
    @Override
    public void onMccSelected(String mccCode, String mccName) {
        // Closes the dialog and takes the selected code as merNo before check-in, so the payment
        // is sent for the chosen merchant.
        mccDialog.dismiss();
        mccDialogShown = false;
        this.merNo = mccCode;
        showLoadingDialog();
        checkInTerminal();
    }
}
