/*
 * Lets the logged-in user change the login password. onCreate shows the masked login phone number,
 * binds the three password fields and the remember box, and wires the button to submit. submit
 * validates the input locally, then sends the old and new passwords in a signed request. A
 * successful response stores the encrypted new password and the remember choice in the shared
 * preferences and closes the screen.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AesCipherUtil;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 修改登录密码：原密码与新密码提交后台，可记住新密码
 */
public class PwdReviseActivity extends BaseActivity {
	private EditText oldPwdInput;
	private EditText newPwdInput;
	private EditText newPwdAgainInput;
	private CheckBox rememberBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revise_pwd);
		((CommonTitleBar) findViewById(R.id.titlebar_revisepwd)).setTitleText(getString(R.string.set_login_pwd))
				.setBackButton(this, true);
		((TextView) findViewById(R.id.revisepwd_tv_account)).setText(StringUtils.maskPhoneNumber(AppConfig.custLogin));
		oldPwdInput = findView(R.id.old_pwd_edit);
		newPwdInput = findView(R.id.new_pwd_edit);
		newPwdAgainInput = findView(R.id.new_pwda_edit);
		rememberBox = findView(R.id.remember_checkbox_lock);
		// The box starts from the last saved choice under "lockcanusepwd". That preference is
		// written back only after a successful change.
		rememberBox.setChecked(MApplication.preferences.getBoolean("lockcanusepwd", false));
		findViewById(R.id.revise_pwd_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, each with its own toast: old
	 * password empty, new password empty, new password shorter than 6 characters, new password not
	 * equal to the repeat. Both inputs are trimmed first, so " abc12 " counts as 5 characters and
	 * is rejected. With old "a" and new "12345", the length check fails and no request is sent.
	 */
	private void submit() {
		String oldPwd = oldPwdInput.getText().toString().trim();
		// Declared final because the success callback reads it after the request returns.
		final String newPwd = newPwdInput.getText().toString().trim();
		if (TextUtils.isEmpty(oldPwd)) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.please_input_old_pwd));
		} else if (TextUtils.isEmpty(newPwd)) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.please_input_new_pwd));
		} else if (newPwd.length() < 6) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.new_pwd_low_6));
		} else if (!newPwd.equals(newPwdAgainInput.getText().toString().trim())) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.pwd_not_same));
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("custPwd", oldPwd);
			params.put("newPwd", newPwd);
			ApiClient.sendSignedRequest(this, JsonFileNames.revisePwdJson, params, new ResultListener() {
				@Override
				public void onStart() {
					showLoadingDialog();
				}

				@Override
				public void onSuccess(JSONObject response) {
					try {
						BasicResponse resp = new BasicResponse(response).process();
						// Preferences are changed, and the screen closed, only for a successful
						// response. Otherwise the screen stays open and the user can retry.
						if (resp.isSuccess()) {
							// The new password is stored through AesCipherUtil rather than as
							// typed. The remember flag is read from the box when the response
							// arrives, so a tick changed while the request runs still counts.
							MApplication.preferences.putString("loginPassWord",
									AesCipherUtil.encrypt("AES_KEY_PLACEHOLDER", newPwd));
							MApplication.preferences.putBoolean("lockcanusepwd", rememberBox.isChecked());
							ToastUtil.showShortToastOnUi(PwdReviseActivity.this, getString(R.string.pwd_fix_success));
							finish();
						}
					} catch (JSONException e) {
						// A response that fails to parse is only logged. Nothing is saved and the
						// screen stays open.
						e.printStackTrace();
					}
				}

				@Override
				public void onError(String msg) {
					// Error reporting is left to the base class. The loading dialog shown in
					// onStart is dismissed in onFinish.
					handleRequestError();
				}

				@Override
				public void onFinish() {
					dismissLoadingDialog();
				}
			});
		}
	}
}
