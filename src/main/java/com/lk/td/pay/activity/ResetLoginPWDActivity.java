/*
 * Unlocks a locked account after the user proves ownership with a mobile number, an ID number, an
 * on-screen image code and an SMS code. checkAndRequestCode validates the image code and mobile
 * number before requestSmsCode asks the server for a code of type "09". On success, codeSent is
 * set and ResendCodeTimer counts down 60 seconds on the get-code button. checkAndResetPassword
 * needs codeSent, location services on and an SMS code of at least 6 characters before
 * resetLoginPassword sends it, so a code must be requested before confirming. A successful unlock
 * closes the screen.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.LocationUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.PatternChecker;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.ValidationCode;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetLoginPWDActivity extends BaseActivity implements View.OnClickListener {

    private EditText verifyCodeEdit;
    private ValidationCode validationCodeView;
    private Button confirmButton;
    private Button getVerifyButton;
    /**
     * Set only in requestSmsCode's success path and never reset, so one successful send unlocks
     * the confirm step for the rest of the screen's life.
     */
    private boolean codeSent;
    private String mobileNumber, idCardNumber;
    private EditText mobileEdit;
    private EditText phoneVerifyEdit;
    private EditText idCardEdit;
    /**
     * Kept so onDestroy can cancel a countdown that is still running.
     */
    private ResendCodeTimer resendTimer;
    private String province;
    private String city;
    String smsCode;

    private void initViews() {
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.integral_title);
        titleBar.setTitleText("账户解锁");
        titleBar.setBackAction(BCAAState, true);
        verifyCodeEdit = (EditText) findViewById(R.id.reset_loginpwd_et_verifycode);
        validationCodeView = (ValidationCode) findViewById(R.id.reset_loginpwd_validationCode);
        confirmButton = (Button) findViewById(R.id.reset_loginpwd_btn_comfirm);
        confirmButton.setOnClickListener(this);
        getVerifyButton = (Button) findViewById(R.id.reset_loginpwd_btn_getverify);
        getVerifyButton.setOnClickListener(this);
        mobileEdit = (EditText) findViewById(R.id.reset_loginpwd_et_moblile);
        phoneVerifyEdit = (EditText) findViewById(R.id.reset_loginpwd_et_phoneverify);
        idCardEdit = (EditText) findViewById(R.id.reset_loginpwd_et_idcard);
        //手机号码长度
        mobileEdit.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null keeps the typed text unchanged; e.g. pasting "138 1234 5678"
                // inserts "13812345678", which fits the 11-character limit.
                return source.toString().contains(" ") ? source.toString().replace(" ", "") : null;
            }
        }, new InputFilter.LengthFilter(11)});
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_login_pwd);
        province = getIntent().getStringExtra("province");
        city = getIntent().getStringExtra("city");

        initViews();
    }

    private void checkAndRequestCode() {
        // The image code is checked first, so a wrong image code never triggers an SMS request.
        if (!validationCodeView.isCodeValid(verifyCodeEdit.getText().toString())) {
            ToastUtil.showShortToastOnUi(this, getString(R.string.image_verification_code_error));
            return;
        }
        mobileNumber = mobileEdit.getText().toString();
        if (null == mobileNumber || mobileNumber != null && mobileNumber.equals("")) {
            Toast.makeText(this, getString(R.string.input_mobile), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PatternChecker.isMobile(mobileNumber)) {
            //提示用户输入正确手机
            ToastUtil.showShortToast(getString(R.string.input_mobile));
            return;
        }
        // When isFastClick reports a rapid repeat tap, nothing is sent and the number field stays
        // editable.
        if (!SystemUtils.isFastClick()) {
            // The number field is locked while the request is sent and unlocked again if it fails.
            mobileEdit.setEnabled(false);
            requestSmsCode();
        }

    }

    private void checkAndResetPassword() {
        // Checks run in order (mobile, ID number, image code, SMS sent, location, SMS code) and
        // stop at the first failure with its own message.
        mobileNumber = mobileEdit.getText().toString();
        idCardNumber = idCardEdit.getText().toString();
        if (null == mobileNumber || mobileNumber != null && mobileNumber.equals("")) {
            Toast.makeText(this, getString(R.string.input_mobile), Toast.LENGTH_SHORT).show();
            return;
        } else if (null == idCardNumber || idCardNumber != null && idCardNumber.equals("")) {
            ToastUtil.showShortToast("身份证号码不能为空!!!");
            return;
        }

        if (!validationCodeView.isCodeValid(verifyCodeEdit.getText().toString())) {
            ToastUtil.showShortToastOnUi(this, getString(R.string.image_verification_code_error));
            return;
        }
        // codeSent turns true only when the send request reports success.
        if (!codeSent) {
            ToastUtil.showShortToast(getString(R.string.get_verification_after_operation));
            return;
        } else if (!LocationUtils.isLocationEnabled(context)) {
            showMessage(getString(R.string.positioning_is_not_available));
            return;
        }
        smsCode = phoneVerifyEdit.getText().toString();
        if (null == smsCode || smsCode != null && smsCode.equals("")) {
            Toast.makeText(this, getString(R.string.input_mobile_verification), Toast.LENGTH_SHORT).show();
            return;
        } else if (smsCode.length() < 6) {
            ToastUtil.showShortToast(getString(R.string.verification_low_6));
            return;
        }

        resetLoginPassword();
    }

    private void requestSmsCode() {
        HashMap<String, String> params = new HashMap<>();
        params.put("custMobile", mobileEdit.getText().toString().trim());
        params.put("codeType", "09");
        AppConfig.loaded = false;
        ApiClient.sendSignedRequest(this, JsonFileNames.sy0001Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
                // The button is disabled as soon as sending starts, so a second tap cannot queue
                // another request.
                getVerifyButton.setText(getString(R.string.sending));
                getVerifyButton.setEnabled(false);
            }

            @Override
            public void onSuccess(JSONObject resultJsonObject) {
                Logger2.logToFile("GET_VERIFY", resultJsonObject);
                try {
                    BasicResponse basicResponse = new BasicResponse(resultJsonObject);
                    basicResponse = basicResponse.process();
                    if (basicResponse.isSuccess()) {
                        codeSent = true;
                        getVerifyButton.setText(getString(R.string.sended));
                        // 60-second countdown with 1-second ticks; onTick keeps the button
                        // disabled until onFinish re-enables it.
                        resendTimer = new ResendCodeTimer(60 * 1000L, 1000L);
                        resendTimer.start();
                        ToastUtil.showShortToast(getString(R.string.sended));
                    } else {
                        // Each failure path (unsuccessful response, parse error, network error)
                        // re-enables both the button and the number field so the user can correct
                        // the number and retry.
                        getVerifyButton.setText(getString(R.string.send_fail));
                        getVerifyButton.setEnabled(true);
                        mobileEdit.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    getVerifyButton.setText(getString(R.string.send_fail));
                    getVerifyButton.setEnabled(true);
                    mobileEdit.setEnabled(true);
                }
            }

            @Override
            public void onError(String error) {
                showRequestError();
                getVerifyButton.setText(getString(R.string.send_fail));
                getVerifyButton.setEnabled(true);
                mobileEdit.setEnabled(true);
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }
        });
    }

    private void resetLoginPassword() {
        HashMap<String, String> params = new HashMap<>();
        // The login is the trimmed mobile text, while the ID number is sent as typed; msgCode is
        // the value captured in checkAndResetPassword.
        params.put("custLogin", mobileEdit.getText().toString().trim());
        params.put("cretificateNo", idCardEdit.getText().toString());
        params.put("codeType", "09");
        params.put("msgCode", smsCode);
        ApiClient.sendSignedRequest(this, JsonFileNames.unlockAccount, params, new ResultListener() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String error) {
                showRequestError();
            }

            @Override
            public void onSuccess(JSONObject object) {
                try {
                    BasicResponse basicResponse = new BasicResponse(object);
                    basicResponse = basicResponse.process();
                    // REP_BODY is read before the success check; if it is missing, the
                    // JSONException is only printed and no message is shown.
                    JSONObject REP_BODY = object.getJSONObject("REP_BODY");

                    if (basicResponse.isSuccess()) {
                        finish();
                    } else {
                        // optString gives "" when RSPMSG is absent, so the toast can be empty.
                        ToastUtil.showLongToast("" + REP_BODY.optString("RSPMSG"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks that would otherwise keep updating the button after the screen is
        // destroyed.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_loginpwd_btn_getverify:
                checkAndRequestCode();
                break;
            case R.id.reset_loginpwd_btn_comfirm:
                checkAndResetPassword();
                break;
            default:
                break;
        }
    }

    /**
     * Drives the get-code button's countdown text and re-enables it when time runs out.
     */
    class ResendCodeTimer extends CountDownTimer {

        public ResendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getVerifyButton.setText(getString(R.string.get_again));
            getVerifyButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, e.g. 45300 ms gives 45 followed by the second-unit string.
            getVerifyButton.setText(millisUntilFinished / 1000L + getString(R.string.second));
            getVerifyButton.setEnabled(false);
        }

    }
}
