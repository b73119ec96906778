/*
 * Collects a phone number, a matching on-screen image captcha and an SMS code, and confirms the
 * SMS code with the server before moving on to registration or password recovery. The Intent
 * action picks the flow: "1" is recovery with codeType "02", every other action sends "01", and
 * "0" or "3" show the invite-code row. Both buttons start with checkInput. The send button then
 * calls sy0001 through requestSmsCode and starts a 60-second resend countdown. The next button
 * checks location, the SMS code and the agreement box before verifySmsCode calls sy0013. On
 * success navigateNext opens the next screen and finishes this one.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.LocationUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.PatternChecker;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.ValidationCode;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerifyActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText phoneInput;
	private EditText smsCodeInput;
	private EditText verifyCodeInput, inviteCodeInput;

	private Button nextButton;
	private Button getVerifyButton;
	private ValidationCode captchaView;
	private String mobile;
	/**
	 * Created on each successful send and cancelled in onDestroy.
	 */
	private VerifyCodeTimer countDownTimer;

	private CheckBox agreeCheckBox;
	private CommonTitleBar titleBar;

	/**
	 * Replaced in onCreate by the Intent action, which must not be null; compared with "0", "1"
	 * and "3" to pick the flow.
	 */
	private String action = "-1";

	String smsCode;
	// 注册获取的邀请码
	private String inviteCode;
	private String city;
	private String province;
	private String title;
	private boolean codeSent;

	/**
	 * Set in verifySmsCode when the server's custRegDatetime is "0"; when true, navigateNext opens
	 * RegisterActivity whatever the action.
	 */
	private boolean registered = false;

	private void initViews() {
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_mobile_verify);
		verifyCodeInput = (EditText) findViewById(R.id.verifycode);
		agreeCheckBox = (CheckBox) findViewById(R.id.cb_my_bank_card_add_agree);
		inviteCodeInput = (EditText) findViewById(R.id.et_mobile_verify_inivte_code);
		captchaView = (ValidationCode) findViewById(R.id.validationCode);
		nextButton = (Button) findViewById(R.id.btn_mobile_verify_next_step);
		phoneInput = (EditText) findViewById(R.id.et_mobile_verify_phone);

		// Actions "0" and "3" get the registration title, the step-one button label and the
		// visible invite-code row; action "1" gets the find-password title.
		if (action.equals("0") | action.equals("3")) {
			title = getString(R.string.regiest);
			
			nextButton.setText(getString(R.string.step_one));
			findViewById(R.id.mobile_verify_invite_code_ll).setVisibility(
					View.VISIBLE);
		} else if (action.equals("1")) {
			title = getString(R.string.find_login_pwd);
		} else if (action.equals("0")) {
			title = getString(R.string.regiest);
		}
		titleBar.setTitle(title);
		titleBar.setBackEnabled(this, true);

		nextButton.setOnClickListener(this);
		getVerifyButton = (Button) findViewById(R.id.btn_mobile_verify_getverify);
		getVerifyButton.setOnClickListener(this);
		smsCodeInput = (EditText) findViewById(R.id.et_mobile_verify_phoneverify);

		findViewById(R.id.tv_mobile_verify_agree_one).setOnClickListener(this);
		findViewById(R.id.tv_mobile_verify_agree_two).setOnClickListener(this);

		// The first filter removes every space from the inserted text, typed or pasted. Returning
		// null keeps any other input as typed. The phone number is then capped at 11 characters.
		phoneInput.setFilters(new InputFilter[] {
				new InputFilter() {

					// Example: pasting "138 0013 8000" inserts "13800138000", and the length
					// filter then keeps the field at 11 characters.
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						if (source.toString().contains(" "))
							return source.toString().replace(" ", "");
						else
							return null;
					}
				}, new InputFilter.LengthFilter(11) });

		// An insertion that is exactly one space is dropped. The 4-character cap matches the length
		// check in checkInput.
		verifyCodeInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4),
				new InputFilter() {
					public CharSequence filter(CharSequence source, int start,
							int end, Spanned dest, int dstart, int dend) {
						if (source.toString().equalsIgnoreCase(" "))
							return source.toString().trim();
						else
							return null;
					}
				} });
	}

	/**
	 * Continues only when checkInput passes (it returns true on failure) and the number matches
	 * the mobile pattern. The phone field is then locked before the fast-click throttle, so the
	 * number sent is the one just checked.
	 */
	private void requestVerifyCode() {
		if (checkInput()) {
			return;
		}

		if (!PatternChecker.isValidMobile(mobile)) {
			ToastUtil.showShortToast(getString(R.string.input_right_mobile_no));
			return;
		}

		phoneInput.setEnabled(false);
		if (SystemUtils.isFastClick()) {
			return;
		}
		requestSmsCode();
	}

	/**
	 * 输入校验
	 * 
	 * @return
	 */
	private boolean checkInput() {
		// Stores the raw phone text in mobile, which navigateNext later puts into the Intent.
		// Checks run in order: empty, mobile pattern, blank captcha, fewer than 4 characters, then
		// captcha mismatch; the first failure shows its toast.
		mobile = phoneInput.getText().toString();
		if (mobile == null || mobile != null && mobile.equals("")) {
			Toast.makeText(this, getString(R.string.input_mobile),
					Toast.LENGTH_SHORT).show();
		} else if (!PatternChecker.isValidMobile(mobile)) {
			ToastUtil.showShortToast(getString(R.string.input_right_mobile_no));
		} else if (StringUtils.isBlank(verifyCodeInput.getText().toString())) {
			// 图形验证码为空
			ToastUtil.showShortToastOnUi(this,
					getString(R.string.input_image_verification_code));

		} else if (verifyCodeInput.getText().toString().length() < 4) {
			ToastUtil.showShortToastOnUi(this,
					getString(R.string.input_4_verification_code));
		} else if (!captchaView.isCorrect(verifyCodeInput.getText().toString())) {
			ToastUtil.showShortToastOnUi(this,
					getString(R.string.image_verification_code_error));
		} else {
			// Only this path returns false; every failing branch falls through to return true, so
			// callers treat true as stop.
			return false;
		}
		return true;
	}

	/**
	 * 提交验证
	 */
	private void submitVerify() {
		if (checkInput()) {
			return;
		}

		// Location must be available before the SMS code is even checked; otherwise a message is
		// shown and nothing is sent.
		if (!LocationUtils.isLocationAvailable(context)) {
			showMessage(
					getString(R.string.positioning_is_not_available));
			return;
		}
		smsCode = smsCodeInput.getText().toString();
		// The SMS code needs at least 6 characters, so "12345" is rejected with
		// verification_low_6; the agreement box must also be ticked.
		if (smsCode == null || smsCode != null && smsCode.equals("")) {
			Toast.makeText(this, getString(R.string.input_mobile_verification),
					Toast.LENGTH_SHORT).show();
		} else if (smsCode.length() < 6) {
			ToastUtil
					.showShortToast(getString(R.string.verification_low_6));
		} else if (agreeCheckBox.isChecked() == false) {
			Toast.makeText(this, getString(R.string.agree_check),
					Toast.LENGTH_SHORT).show();
		} else {
			// inviteCode is captured only for action "0" and is forwarded by navigateNext;
			// verifySmsCode reads the invite field directly for tjCode.
			if (action.equals("0")) {
				inviteCode = inviteCodeInput.getText().toString();
			}
			verifySmsCode();
		}
	}

	/*
	 * 向后台发起发送短信请求
	 */
	private void requestSmsCode() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custMobile", phoneInput.getText().toString().trim());
		// Password recovery (action "1") asks for codeType "02" and every other action uses "01";
		// verifySmsCode repeats the same choice, so both calls name the same code type.
		if (action.equals("1")) {
			params.put("codeType", "02");
		} else {
			params.put("codeType", "01");
		}
		AppConfig.loaded = false;
		ApiClient.sendSignedRequest(this, JsonFileNames.sy0001Json, params,
				new ResultListener() {
					@Override
					public void onStart() {
						// The send button is disabled while the request runs, blocking a second
						// send; each failure path below re-enables it.
						showLoadingDialog();
						getVerifyButton
								.setText(getString(R.string.sending));
						getVerifyButton.setEnabled(false);
					}

					@Override
					public void onSuccess(JSONObject json) {
						codeSent = true;
						try {
						BasicResponse response = new BasicResponse(json).process();
						if (response.isSuccess()) {
							getVerifyButton.setText(getString(R.string.sended));
							// 60000 ms in 1000 ms steps: the button counts down from about 60
							// seconds and stays disabled until onFinish offers get_again.
							countDownTimer = new VerifyCodeTimer(60000, 1000);
							countDownTimer.start();
							ToastUtil
									.showShortToast(getString(R.string.sended));
						} else {
							getVerifyButton.setText(getString(R.string.send_fail));
							getVerifyButton.setEnabled(true);
						}
						} catch (JSONException e) {
							e.printStackTrace();
							getVerifyButton.setText(getString(R.string.send_fail));
							getVerifyButton.setEnabled(true);
						}
					}

					@Override
					public void onError(String errorMsg) {
						showRequestError();
						getVerifyButton.setText(getString(R.string.send_fail));
						getVerifyButton.setEnabled(true);
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}
				});
	}

	/*
	 * 向后台发起校验短信请求
	 */
	private void verifySmsCode() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custMobile", phoneInput.getText().toString().trim());
		params.put("msgCode", smsCodeInput.getText().toString());
		params.put("tjCode", inviteCodeInput.getText().toString());
		if (action.equals("1")) {
			params.put("codeType", "02");
		} else {
			params.put("codeType", "01");
		}

		ApiClient.sendSignedRequest(this, JsonFileNames.sy0013Json, params,
				new ResultListener() {
					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(JSONObject json) {
						try {
							BasicResponse response = new BasicResponse(json).process();
							// REP_BODY is read up front because the error branch takes its RSPMSG
							// text from it; getJSONObject throws JSONException if it is absent,
							// which the catch below only logs.
							JSONObject body = json.getJSONObject("REP_BODY");

							if (response.isSuccess()) {
								String registDate = response.getBody().optString("custRegDatetime");
								Logger2.printWithTag("registDate", registDate);
								String noRegistDate  = "0";
								// A registration datetime of "0" sends this number down the
								// RegisterActivity route in navigateNext.
								if(registDate.equals(0) | registDate.equals(noRegistDate)){
									registered = true;
								}
								if (action.equals("1")) {
									// After recovery the stored lock settings are reset: lockstate
									// off, lockview emptied, lockcanuse on, lockcanusepwd off.
									MApplication.sharedPrefs.putBoolean("lockstate", false);
									MApplication.sharedPrefs.putString("lockview", "");
									MApplication.sharedPrefs.putBoolean("lockcanuse", true);
									MApplication.sharedPrefs.putBoolean("lockcanusepwd", false);
								}
								navigateNext();
							} else {
								ToastUtil.showLongToast(body.optString("RSPMSG")
										+ "");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String errorMsg) {
						showRequestError();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

				});
	}

	/**
	 * registered is checked first. Otherwise action "0" goes to real-name authentication with the
	 * mobile, referrer, city and province, and action "1" goes to FindPwdActivity with the SMS
	 * code. finish runs in every case, so Back does not return here; with action "3" and
	 * registered false, no screen is started before it.
	 */
	private void navigateNext() {
		if(registered){
			startActivity(new Intent(this, RegisterActivity.class).putExtra("mobile", phoneInput.getText().toString().trim()));
		}else if (action.equals("0")) {
			startActivity(new Intent(this,
					RealNameAuthenticationMessageActivity.class)
							.putExtra("action", 10).putExtra("mobile", mobile)
							.putExtra("referrer", inviteCode)
							.putExtra("id", 0)
							.putExtra("city", city)
							.putExtra("province", province)
							.setAction("ACTION_NOT_REGISTER"));
		} else if (action.equals("1")) {
			Intent intent = new Intent(this, FindPwdActivity.class)
					.setAction("1");
			intent.putExtra("code", smsCode);
			intent.putExtra("mobile", mobile);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Drives the resend button label; created in requestSmsCode after a successful send.
	 */
	class VerifyCodeTimer extends CountDownTimer {

		public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getVerifyButton
					.setText(getString(R.string.get_again));
			getVerifyButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Example: with 45000 ms left the button shows 45 followed by the second string;
			// integer division drops the remainder.
			getVerifyButton.setText(millisUntilFinished / 1000
					+ getString(R.string.second));
			getVerifyButton.setEnabled(false);
		}

	}

	@Override
	public void onClick(View view) {
		Intent next;
		switch (view.getId()) {
		case R.id.btn_mobile_verify_getverify:
			requestVerifyCode();
			break;

		case R.id.tv_mobile_verify_agree_one:
			next = new Intent(MobileVerifyActivity.this, ProtocolActivity.class);
			startActivity(next);
			break;
		case R.id.tv_mobile_verify_agree_two:
			// Both agreement links open ProtocolActivity; the second passes the private agreement
			// text in the protocol extra, and the first passes none.
			next = new Intent(MobileVerifyActivity.this, ProtocolActivity.class)
					.putExtra("protocol",
							getString(R.string.private_agreement_content_new));
			startActivity(next);
			break;
		case R.id.btn_mobile_verify_next_step:
			submitVerify();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_verify);
		// province and city may be null; they are only forwarded to the real-name screen. A null
		// action stops the activity with an exception before initViews runs.
		action = getIntent().getAction();
		province  = getIntent().getStringExtra("province");
		city = getIntent().getStringExtra("city");
		if (action == null) {
			throw new NullPointerException(getString(R.string.mobile_verification_cant_none));
		}
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Stops pending ticks so the timer does not update the button after the activity is
		// destroyed.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}
}
