/*
 * Collects a payment PIN through a SecurityPasswordEditText and submits it encrypted. Each
 * completed entry goes through onComplete: weak PINs are rejected, the first accepted entry is
 * kept in firstPwd, and the next one must match it. In change mode firstPwd starts as
 * AppConfig.payPwd, so the first entry verifies the old PIN and then switches the screen into
 * first-setting mode. A successful submit stores the PIN in AppConfig.payPwd and, when the screen
 * was opened from a trade, opens binding or quick pay.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lk.td.pay.activity.pay.KuaiJiePayActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringSequenceUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.SecurityPasswordEditText;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two modes. First setting asks for the PIN twice and submits it. Change mode first checks the old
 * PIN against AppConfig.payPwd, then switches to the first-setting flow.
 */
public class SetPayPwdActivity extends BaseActivity {
  private boolean isFirstSetting = false;
  private SecurityPasswordEditText payPwdInput;
  private TextView titleTv;
  /**
   * The encrypted PIN that later entries are compared against; when it is empty, the next entry is
   * treated as the first one.
   */
  private String firstPwd = "";
  private boolean isFromTrade = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_pay_pwd);
    isFirstSetting = getIntent().getBooleanExtra("firstSetting", false);
    isFromTrade = getIntent().getBooleanExtra("fromtrade", false);
    CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_set_paypwd);
    titleBar.bindBackButton(activity, true);
    payPwdInput = (SecurityPasswordEditText) findViewById(R.id.set_paypwd_security_tv);
    titleTv = (TextView) findViewById(R.id.set_pay_pwd_tv_title);
    if (isFirstSetting) {
      titleTv.setText(R.string.please_input_pwd);
    } else {
      // The old PIN is compared in encrypted form, since payPwd holds the value stored after a
      // successful submit.
      firstPwd = AppConfig.payPwd;
      titleTv.setText(R.string.please_input_old_pwd);
    }
    initPasswordInput();
  }

  private void initPasswordInput() {
    payPwdInput.setHiddenKey(false);
    payPwdInput.setSecurityEditCompleListener(new SecurityPasswordEditText.PasswordCompleteListener() {

      @Override
      public void onComplete(String content) {
        // The checks are joined with the non-short-circuit |, so all three run. Any true result
        // rejects the entry with a toast and leaves firstPwd and the input unchanged.
        if (StringSequenceUtil.isAllSameChars(content) | StringSequenceUtil.isAscendingDigits(content)
            | StringSequenceUtil.isDescendingDigits(content)) {
          ToastUtil.showCenteredToastOnUi(activity, getString(R.string.pwd_low));

        } else {
          // Comparisons use the encrypted form, so CryptoUtil.encrypt must give the same output
          // for the same input for a match to succeed.
          String encrypedPwd = CryptoUtil.encrypt(content);
          if (TextUtils.isEmpty(firstPwd)) {
            titleTv.setText(R.string.please_input_again);
            firstPwd = encrypedPwd;
            payPwdInput.clearPassword();
          } else if (!TextUtils.equals(firstPwd, encrypedPwd)) {
            titleTv.setText(R.string.pwd_not_same);
            payPwdInput.clearPassword();
            if (!isFirstSetting) {
              titleTv.setText(R.string.pwd_wrong);
            } else {
              titleTv.setText(R.string.pwd_not_same_last);
            }
          } else if (isFirstSetting) {
            submitPayPwd();
          } else {
            // old password verified, now ask for the new one
            firstPwd = "";
            isFirstSetting = true;
            titleTv.setText(R.string.please_input_new_pwd);
            payPwdInput.clearPassword();
          }
        }
      }

      @Override
      public void onDelete(String content) {

      }
    });
  }

  private void submitPayPwd() {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("payPwd", firstPwd);
    map.put("custId", AppConfig.custId);
    // AppConfig.loaded is set before the request is sent, whatever its outcome.
    AppConfig.loaded = true;
    ApiClient.sendSignedRequest(this, JsonFileNames.setPayPwdJson,
        map, new ResultListener() {
          @Override
          public void onFinish() {
            dismissLoadingDialog();
          }

          @Override
          public void onStart() {
            showLoadingDialog();
          }

          @Override
          public void onError(String error) {
            showNetworkError();
          }

          @Override
          public void onSuccess(JSONObject response) {
            Logger2.logToFile("KUAIJIE_PAYPWD", response);
            try {
              BasicResponse basicResponse = new BasicResponse(response).process();
              if (basicResponse.isSuccess()) {
                // Kept so a later change can verify the old PIN. Navigation only happens when
                // opened from a trade, chosen by quickCardNum being zero or not.
                AppConfig.payPwd = firstPwd;
                if (isFromTrade) {
                  if (AppConfig.quickCardNum == 0) {
                    startActivity(new Intent(SetPayPwdActivity.this, BindKuaiJieActivity.class));
                  } else {
                    startActivity(new Intent(SetPayPwdActivity.this, KuaiJiePayActivity.class).putExtra("needPWD", true));
                  }
                }
                ToastUtil.showShortSuccessToast(SetPayPwdActivity.this, getString(R.string.set_finish));
                finish();
              } else {
                ToastUtil.showShortToast(basicResponse.getMessage());
                // A rejected response, like an unparsable one below, restarts entry from the first
                // PIN.
                onSubmitFailed();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              showNetworkError();
              onSubmitFailed();
            }
          }
        });
  }

  /**
   * isFirstSetting is not reset here, so after a failed change the user enters a new PIN again
   * without verifying the old one again.
   */
  private void onSubmitFailed() {
    firstPwd = "";
    titleTv.setText(R.string.please_input_pwd);
    payPwdInput.clearPassword();
  }
}
