/*
 * Resets the locally stored gesture lock once the user proves they hold the logged-in phone number
 * with an image code and an SMS code. The get-code button checks the image code and the number,
 * and then requestSmsCode sends sy0001. Only a success there sets codeSent and starts a 60-second
 * SendCodeTimer that keeps the button disabled. The next button checks the input again and
 * requires codeSent, location services and a code of at least six characters before verifySmsCode
 * sends sy0002. On success, resetGesturePassword rewrites the lock preferences and the activity
 * finishes.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.PatternChecker;
import com.lk.td.pay.utils.LocationUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.ValidationCode;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过短信验证码重置手势密码
 */

public class MoblieGESActivity extends BaseActivity implements
		View.OnClickListener {

	private Button getCodeButton, nextStepButton;
	String smsCode;
	private EditText phoneEditText, smsCodeEditText;
	private EditText imageCodeEditText;
	private ValidationCode validationCode;
	private String mobileNumber;
	/**
	 * Set only by a successful send response and not cleared anywhere here, so later submissions
	 * stay allowed after the countdown ends.
	 */
	private boolean codeSent;
	/**
	 * Kept so onDestroy can cancel it; each successful send creates a new timer.
	 */
	private SendCodeTimer countDownTimer;
	private String lastStatus = "-1";
	private CommonTitleBar titleBar;
	/**
	 * The phone field is filled from AppConfig.custLogin and cannot be focused or typed into,
	 * so both requests always use that stored value.
	 */
	private void initViews() {
		// The licence row of this layout is hidden because only the phone, image code and SMS code
		// are asked for.
		findViewById(R.id.mobile_verify_ll_licence).setVisibility(View.GONE);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_mobile_verify);
		imageCodeEditText = (EditText) findViewById(R.id.verifycode);
		validationCode = (ValidationCode) findViewById(R.id.validationCode);
		// onCreate calls initViews after setting its own title, so this text is the title that is
		// shown.
		titleBar.setTitleText("获取验证码");
		titleBar.setBackAction(this,true);
		nextStepButton = (Button) findViewById(R.id.btn_mobile_verify_next_step);
		nextStepButton.setOnClickListener(this);
		getCodeButton = (Button) findViewById(R.id.btn_mobile_verify_getverify);
		getCodeButton.setOnClickListener(this);
		phoneEditText = (EditText) findViewById(R.id.et_mobile_verify_phone);
		smsCodeEditText = (EditText) findViewById(R.id.et_mobile_verify_phoneverify);
		findViewById(R.id.tv_mobile_verify_agree_one).setOnClickListener(this);
		// The number comes from AppConfig.custLogin rather than from typing, so the later empty
		// and pattern checks test that stored value.
		phoneEditText.setText(AppConfig.custLogin);
		phoneEditText.setFocusable(false);
		phoneEditText.setInputType(InputType.TYPE_NULL);
	}

	/**
	 * 获取短信验证码
	 */
	private void checkPhoneAndSendCode() {
		// The image code is checked first, so a wrong image code stops the send before the phone
		// number is read.
		if (!validationCode.isCodeMatch(imageCodeEditText.getText()
				.toString())) {
			ToastUtil.showToast(this, getString(R.string.image_verification_code_error));
			return;
		}
		mobileNumber = phoneEditText.getText().toString();
		if (mobileNumber == null || (mobileNumber != null && mobileNumber.equals(""))) {
			Toast.makeText(this, getString(R.string.input_mobile), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (!PatternChecker.isMobile(mobileNumber)) {
			ToastUtil.showHint(getString(R.string.input_mobile));
			return;
		}

		// The field is disabled before the double-click guard, so it stays disabled even when a
		// fast second tap skips the request.
		phoneEditText.setEnabled(false);

		// The SMS request is sent only when SystemUtils.isFastDoubleClick returns false.
		if ( ! SystemUtils.isFastDoubleClick() ){
			requestSmsCode();// 获取验证码
		}

	}

	/**
	 * 校验输入并提交短信验证码
	 */
	private void validateAndSubmit() {
		// Checks run in a fixed order: phone, image code, codeSent, location, SMS code present,
		// then length. The first failure shows its message and stops.
		mobileNumber = phoneEditText.getText().toString();
		if (mobileNumber == null || (mobileNumber != null && mobileNumber.equals(""))) {
			Toast.makeText(this, getString(R.string.input_mobile), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (!validationCode.isCodeMatch(imageCodeEditText.getText()
				.toString())) {
			ToastUtil.showToast(this, getString(R.string.image_verification_code_error));
			return;
		}
		// Without a requested code the hint is shown and nothing is submitted.
		if (!codeSent) {
			ToastUtil.showHint(getString(R.string.get_verification_after_operation));
			return;
		}

		if (!LocationUtils.isLocationEnabled(context)) {
			showAlert(getString(R.string.positioning_is_not_available));
			return;
		}

		smsCode = smsCodeEditText.getText().toString();
		if (smsCode == null || (smsCode != null && smsCode.equals(""))) {
			Toast.makeText(this, getString(R.string.input_mobile_verification), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Only a minimum length is enforced, so a 7-character code passes this check and is sent
		// as typed.
		if (smsCode.length() < 6) {
			ToastUtil.showHint(getString(R.string.verification_low_6));
			return;
		}
		verifySmsCode();// 信息提交
	}

	/**
	 * 请求短信验证码接口
	 */
	private void requestSmsCode() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custMobile", phoneEditText.getText().toString().trim());
		// The same codeType value goes with the verify request, so the send and the check carry
		// matching types.
		params.put("codeType", "06");
		AppConfig.loaded = false;
		ApiClient.sendSignedRequest(MoblieGESActivity.this,
				JsonFileNames.sy0001Json, params, new ResultListener() {

					@Override
					public void onStart() {
						// The button is disabled while the request runs, and every failure path
						// below enables it again.
						showLoadingDialog();
						getCodeButton.setText(getString(R.string.sending));
						getCodeButton.setEnabled(false);
					}

					@Override
					public void onSuccess(JSONObject json) {
						// codeSent is set only once the server confirms the code was sent.
						try {
							BasicResponse basicResponse = new BasicResponse(
									json).process();
							if (basicResponse.isSuccess()) {
								codeSent = true;
								getCodeButton.setText(getString(R.string.sended));
								// The timer runs for 60000 ms with a tick every 1000 ms, and the
								// button is enabled again only in onFinish.
								countDownTimer = new SendCodeTimer(60000, 1000);
								countDownTimer.start();
								ToastUtil.showHint(getString(R.string.sended));
							} else {
								getCodeButton.setText(getString(R.string.send_fail));
								getCodeButton.setEnabled(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							getCodeButton.setText(getString(R.string.send_fail));
							getCodeButton.setEnabled(true);
						}
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
						getCodeButton.setText(getString(R.string.send_fail));
						getCodeButton.setEnabled(true);
					}

				});
	}

	/**
	 * 验证验证码接口
	 */
	private void verifySmsCode() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custMobile", phoneEditText.getText().toString().trim());
		// The phone number is trimmed, but the SMS code is sent exactly as typed.
		params.put("msgCode", smsCodeEditText.getText().toString());
		params.put("codeType", "06");

		ApiClient.sendSignedRequest(this, JsonFileNames.sy0002Json, params,
				new ResultListener() {
					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(JSONObject json) {

						try {
							final BasicResponse basicResponse = new BasicResponse(
									json).process();
							if (basicResponse.isSuccess()) {
								String registDate = basicResponse.getBody()
										.optString("custRegDatetime");
								Logger2.printWithTag("registDate", registDate);
								boolean b = registDate.equals(0);
								if (registDate.equals("0") | b) {

								}
								// On success only the date is logged; the lock is then reset and
								// the screen is closed.
								resetGesturePassword();
								finish();
							} else {
								// When the server refuses the code, its detail text is shown and
								// the screen stays open for another try.
								ToastUtil.showText(""
										+basicResponse.getDetail());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A body that fails to parse is handled the same way as a request
							// error.
							handleRequestError();
						}

					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
					}

				});

	}

	/**
	 * 重置手势密码
	 */
	private void resetGesturePassword() {
		ToastUtil.showTip(this, "手势密码已经为您重置");
		// Four keys are written after the toast: lockstate and lockcanusepwd become false,
		// lockview becomes an empty string, and lockcanuse becomes true.
		MApplication.preferences.putBoolean("lockstate", false);
		MApplication.preferences.putBoolean("lockcanusepwd", false);
		MApplication.preferences.putString("lockview", "");
		MApplication.preferences.putBoolean("lockcanuse",true);


	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_mobile_verify_getverify:
				checkPhoneAndSendCode();
				break;
			case R.id.btn_mobile_verify_next_step:
				validateAndSubmit();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_verify);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_mobile_verify);
		titleBar.setTitleText("请输入登录密码");
		titleBar.setBackAction(this,true);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops onTick and onFinish from writing to the button once the activity is
		// destroyed.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Counts down the re-send delay on getCodeButton and holds it disabled until the time has run
	 * out.
	 */
	class SendCodeTimer extends CountDownTimer {

		public SendCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getCodeButton.setText(getString(R.string.get_again));
			getCodeButton.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, for example 42500 ms left becomes 42 followed by the
			// seconds label.
			getCodeButton.setText(millisUntilFinished / 1000 + getString(R.string.second));
			getCodeButton.setEnabled(false);
		}
	}

}
