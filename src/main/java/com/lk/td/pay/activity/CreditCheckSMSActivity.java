/*
 * Runs a two-step card check for a quick credit card payment. The first step takes the phone
 * number and ID card number and sends a card authentication request. When that succeeds, the page
 * switches to a code view where the user asks for an SMS code and submits it. A successful submit
 * finishes the page. The visibility of verifyLayout decides whether Back returns to the first
 * step, and codeSent gates the confirm button. The FROMSWING extra decides whether the amount row
 * is shown and whether a result code is set before finishing.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.callback.CountdownListener;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.CountDownHelper;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信用卡快捷支付交易短信校验
 */
public class CreditCheckSMSActivity extends BaseActivity {

    private EditText verifyCodeEdit;
    private Button getVerifyButton;
    /**
     * Copied from the phone field when Next passes validation, just before authenticateCard reads
     * it.
     */
    private String mobileNo;
    private LinearLayout verifyLayout;
    /**
     * Taken from the "cardNo" extra and sent with every request this page makes.
     */
    private String cardNo;
    private Button confirmButton;
    /**
     * Taken from the "amount" extra and used only to build the displayed amount text.
     */
    private String amount;
    private LinearLayout idCardLayout;
    private EditText idCardEdit;
    private Button nextButton;
    private EditText phoneEdit;
    private TextView amountText;
    private TextView cardNumberText;
    private View backView;
    private TextView phoneText;
    private TextView displayText;
    private ProgressBar progressBar;
    private InputMethodManager inputMethodManager;
    /**
     * Set true as soon as the code request returns a body, before the reply is checked. The
     * confirm button refuses to submit until then.
     */
    private boolean codeSent;
    /**
     * onCreate sets this to true after initViews, so the Next check always demands an ID card
     * number.
     */
    private boolean idCardRequired = false;
    /**
     * Starts empty and is filled on Next. Both the authentication request and the code submission
     * send it.
     */
    private String idCardNo = "";
    private String userLevel;
    /**
     * Read from the FROMSWING extra. It chooses between showing the amount row or the masked card,
     * and whether finishWithResult sets a result code.
     */
    private boolean fromSwing;
    private MApplication app;

    /**
     * 展示手机号并切换到验证码输入
     *
     * @param mobiles 手机号
     */
    private void showMaskedPhone(String mobiles) {
        // Hides phone entry, the progress bar and Next, and shows code entry and Confirm;
        // resetToInput does the reverse. The text shown is whatever string the caller passes, and
        // no masking is applied here.
        phoneEdit.setVisibility(View.GONE);
        phoneText.setVisibility(View.VISIBLE);
        displayText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        verifyLayout.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        phoneText.setText(mobiles);
    }

    /**
     * 初始化
     */
    private void initViews() {
        // getExtras() returns null when the starting Intent has no extras, so callers must supply
        // at least one extra or this line throws.
        userLevel = getIntent().getExtras().getString("USER_LEVEL");
        fromSwing = getIntent().getExtras().getBoolean("FROMSWING");
        // init view
        amountText = findView(R.id.credit_sms_tv_amt);
        cardNumberText = findView(R.id.credit_sms_tv_cardnumber);
        phoneText = findView(R.id.credit_sms_tv_phone);
        displayText = findView(R.id.credit_sms_display_tv);
        phoneEdit = findView(R.id.credit_sms_et_phone);
        verifyCodeEdit = findView(R.id.credit_sms_verify_et_phoneverify);
        nextButton = findView(R.id.credit_sms_btn_next);
        confirmButton = findView(R.id.credit_sms_btn_confirm);
        progressBar = findView(R.id.credit_sms_progtessbar);
        verifyLayout = findView(R.id.credit_sms_verify_ll);
        getVerifyButton = findView(R.id.credit_sms_verify_btn_getverify);
        backView = findView(R.id.credit_sms_btn_back);
        idCardLayout = findView(R.id.credit_sms_et_ll_idcardNo);
        // set initial values
        amountText.setText(AmountFormatter.format(amount) + getString(R.string.rmb));

        idCardEdit = findView(R.id.credit_sms_et_idcardNo);
        // Outside the swipe flow the amount row is hidden. Inside it, the card number is shown
        // masked, and this is the only place cardNumberText gets text.
        if(!fromSwing){
            findView(R.id.credit_sms_ll_rmb).setVisibility(View.GONE);
        }else{
            cardNumberText.setText(StringUtils.maskBankCard(cardNo));
            cardNumberText.setFocusable(false);
        }
        // All four buttons share one debounced listener, which dispatches by view id.
        backView.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        getVerifyButton.setOnClickListener(clickListener);

        // prevent empty characters
        phoneEdit.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start,
                                               int end, Spanned dest, int dstart, int dend) {
                        // Every space in typed or pasted text is removed. Returning null accepts
                        // any other input unchanged. The length filter after it caps the number
                        // at 11 characters.
                        return (source.toString().contains(" ")) ? source.toString().replace(" ", "") : null;
                    }
                }, new InputFilter.LengthFilter(11)
        });
    }

    /**
     * 发送验证码
     */
    private void requestVerifyCode() {
        // The phone is read again from the field (trimmed) rather than from mobileNo. The fixed
        // code type "04" is sent both here and on submit.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("custMobile", phoneEdit.getText().toString().trim());
        param.put("codeType", "04");
        param.put("cardNo", cardNo);
        ApiClient.sendSignedRequest(this, JsonFileNames.sy0001Json, param,
                new ResultListener() {

                    @Override
                    public void onStart() {
                        // The button is disabled while the request is in flight so the user cannot
                        // send it twice.
                        showLoadingDialog();
                        getVerifyButton.setText(getString(R.string.sending));
                        getVerifyButton.setEnabled(false);
                    }

                    @Override
                    public void onSuccess(JSONObject responseBody) {
                        Logger2.logToFile("GET_VERIFY", responseBody);
                        codeSent = true;
                        try {
                            BasicResponse response = new BasicResponse(responseBody).process();
                            // On success the 60-second countdown keeps the button disabled. Any
                            // failure re-enables it with the send_fail text so the user can retry.
                            if (response.isSuccess()) {
                                getVerifyButton
                                        .setText(getString(R.string.sended));
                                startCountdown();
                                ToastUtil.showShortToast(getString(R.string.sended));
                            } else {
                                getVerifyButton
                                        .setText(getString(R.string.send_fail));
                                getVerifyButton.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed is handled like a network error.
                            handleRequestError();
                            getVerifyButton.setText(getString(R.string.send_fail));
                            getVerifyButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        handleRequestError();
                        getVerifyButton.setText(getString(R.string.send_fail));
                        getVerifyButton.setEnabled(true);
                    }

                    @Override
                    public void onFinish() {
                        // Closes the dialog opened in onStart after success and after error alike.
                        dismissLoadingDialog();
                    }
                });
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // Runs for 60,000 ms and ticks every 1,000 ms. With 45,300 ms left, integer division shows
        // 45 followed by the second string. When it ends, the button is re-enabled and shows the
        // comfirm string.
        new CountDownHelper(60 * 1000, 1000, new CountdownListener() {

            @Override
            public void onFinish() {
                getVerifyButton.setText(getString(R.string.comfirm));
                getVerifyButton.setEnabled(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                getVerifyButton.setText((millisUntilFinished / 1000)
                        + getString(R.string.second));
                // Disabling on every tick keeps the button locked for the whole countdown.
                getVerifyButton.setEnabled(false);
            }
        }).start();
    }

    /**
     * 确定提交验证码
     */
    private void submitVerifyCode() {
        // Only the phone is trimmed, and the code is sent exactly as typed. realName is always
        // empty, and idcardNo is the value captured on Next.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("custMobile", phoneEdit.getText().toString().trim());
        param.put("msgCode", verifyCodeEdit.getText().toString());
        param.put("codeType", "04");
        param.put("cardNo", cardNo);
        param.put("realName", "");
        param.put("idcardNo", idCardNo);
        ApiClient.sendSignedRequest(CreditCheckSMSActivity.this, JsonFileNames.sy0013Json, param,
                new ResultListener() {

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onSuccess(JSONObject responseBody) {
                        Logger2.logToFile("responseBody", responseBody);
                        try {
                            BasicResponse response = new BasicResponse(responseBody).process();
                            // Success closes the page through finishWithResult. Failure shows the
                            // server detail and leaves the user on the code view.
                            if (response.isSuccess()) {
                                //校验成功后结束页面
                                finishWithResult();
                            } else {
                                ToastUtil.showLongToast("" + response.getDetail());
                            }
                        } catch (JSONException e) {
                            // A parse error only prints the stack trace, so the user gets no
                            // message and the page stays open.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        handleRequestError();
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                    }
                });
    }

    /**
     * 结束页面，来自刷卡时先设置返回结果
     */
    private void finishWithResult() {
        // Both branches finish. Only the swipe flow sets AuthDialogUtil.SIGNATURE_REQUEST as the
        // result code first.
        if(fromSwing){
            setResult(AuthDialogUtil.SIGNATURE_REQUEST);
            finish();
        }else {
            finish();
        }
    }

    /**
     * 认证信用卡：成功后显示验证码输入
     */
    private void authenticateCard() {
        // The holder name comes from AppConfig.custName, and the terminal id and client IP come
        // from the application object. The other flags are fixed literals sent as they stand.
        HashMap<String, String> param = new HashMap<>();
        param.put("accNo", cardNo);
        param.put("realName", AppConfig.custName);
        param.put("idcardTyp", "01");
        param.put("idcardNo", idCardNo);
        param.put("mobileNo", mobileNo + "");
        param.put("upgrade", "1");
        param.put("issno", "");
        param.put("terminaltype", "3");
        param.put("terminalid", app.getTerminalId());
        param.put("userip", app.getClientIp());
        param.put("cvv2", "");
        param.put("validthru", "");
        param.put("dcflag", "02");
        param.put("isTe", "01");

        ApiClient.sendSignedRequest(CreditCheckSMSActivity.this, JsonFileNames.ms0020Json, param, new ResultListener() {

            @Override
            public void onStart() {
                // The inline progress bar and the loading dialog are both shown here and both
                // hidden in onFinish.
                progressBar.setVisibility(View.VISIBLE);
                showLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject responseBody) {
                Logger2.logToFile("BANKCARDSAUTH", responseBody);
                try {
                    BasicResponse response = new BasicResponse(responseBody).process();
                    if (response.isSuccess()) {
                        // Success moves to the code view and displays the phone field's text.
                        showMaskedPhone(phoneEdit.getText().toString());
                    } else {
                        // Response code "000291" opens NameIDcardCheckActivity for a result, and
                        // onActivityResult then closes this page. Any other failure is only
                        // reported through UmengReportUtil, with no message to the user.
                        if (response.getCode().equals("000291")) {
                            startActivityForResult(new Intent(baseContext, NameIDcardCheckActivity.class).putExtra("FROMSWING", true).putExtra("USER_LEVEL", AppConfig.upgrade + ""), AuthDialogUtil.CREDIT_CHECK_REQUEST);
                        } else {
                            UmengReportUtil.reportErrorMessage(currentActivity, "CreditCheckSMSActivity", "认证失败:" + response.getMessage());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleRequestError();
                }
            }

            @Override
            public void onError(String errorMessage) {
                handleRequestError();
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * 重置信息至输入状态
     */
    private void resetToInput() {
        // Only visibility changes here. The typed code, codeSent and the countdown are kept, so
        // returning to the code view resumes their earlier state.
        phoneEdit.setVisibility(View.VISIBLE);
        phoneText.setVisibility(View.GONE);
        displayText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        verifyLayout.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any outcome from the name and ID check, whatever its resultCode, sets SIGNATURE_REQUEST
        // and finishes.
        if (requestCode == AuthDialogUtil.CREDIT_CHECK_REQUEST) {
            setResult(AuthDialogUtil.SIGNATURE_REQUEST);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the code view goes back to the phone step instead of leaving the page.
        if (verifyLayout.getVisibility() == View.VISIBLE) {
            resetToInput();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_check_sms);
        // The UmengReportUtil call in authenticateCard uses currentActivity.
        currentActivity = this;
        app = (MApplication) getApplication();
        // Used to hide the keyboard before a code request.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // get data from intent
        cardNo = getIntent().getStringExtra("cardNo");
        // cardNo and amount must be read before initViews, because initViews formats the amount
        // and masks the card number.
        amount = getIntent().getStringExtra("amount");

        initViews();
        // This runs after initViews, so the ID card row is always shown and the Next check always
        // requires it.
        idCardRequired = true;
        idCardLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delegates to the superclass without extra handling.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 设置点击效果处理器
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {

        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.credit_sms_btn_back:
                    onBackPressed();
                    break;
                case R.id.credit_sms_verify_btn_getverify:
                    inputMethodManager.hideSoftInputFromWindow(
                            phoneEdit.getWindowToken(), 0);
                    requestVerifyCode();
                    break;
                case R.id.credit_sms_btn_next:
                    // Next needs a non-empty phone and, because idCardRequired is true, a
                    // non-empty ID number. Both are stored in fields before authenticateCard reads
                    // them.
                    if (!TextUtils.isEmpty(phoneEdit.getText().toString())) {
                        if (idCardRequired
                                && TextUtils.isEmpty(idCardEdit.getText()
                                .toString())) {
                            ToastUtil.showLongToastOnUi(
                                    CreditCheckSMSActivity.this,
                                    getString(R.string.input_idcard_no));
                            // Returns from onSingleClick and skips authentication, leaving the
                            // earlier idCardNo unchanged.
                            return;
                        } else {
                            idCardNo = idCardEdit.getText().toString();
                        }
                        mobileNo = phoneEdit.getText().toString();
                        authenticateCard();
                    } else {
                        ToastUtil.showLongToastOnUi(
                                CreditCheckSMSActivity.this,
                                getString(R.string.input_mobile));
                    }
                    break;
                case R.id.credit_sms_btn_confirm:
                    // Blocks a submit until a code request has returned a body.
                    if (!codeSent) {
                        ToastUtil.showShortToast("请获取验证码后操作");
                        return;
                    }
                    submitVerifyCode();
                    break;
                default:
                    break;
            }
        }

    };

}
