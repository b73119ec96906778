/*
 * Final step of password recovery. The mobile number and SMS code arrive as intent extras, the
 * user types the new password twice, and submit() sends all three to findPwdJson. On a success
 * response it toasts, opens LoginActivity and finishes; otherwise the inputs stay for another try.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 找回登录密码：短信验证通过后设置新密码
 */
public class FindPwdActivity extends BaseActivity {
	private EditText pwdInput;
	private EditText pwdAgainInput;
	/**
	 * Used only as request parameters; this screen does not check them.
	 */
	private String mobile;
	private String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd);
		mobile = getIntent().getStringExtra("mobile");
		code = getIntent().getStringExtra("code");
		((CommonTitleBar) findViewById(R.id.titlebar_findpwd)).setTitleText(getString(R.string.find_login_pwd))
				.setBackButton(this, true);
		pwdInput = findView(R.id.et_pw1);
		pwdAgainInput = findView(R.id.et_pw2);
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		// Both boxes are trimmed, so leading or trailing spaces neither count toward the
		// six-character minimum nor get sent.
		String pwd = pwdInput.getText().toString().trim();
		String pwdAgain = pwdAgainInput.getText().toString().trim();
		// Checks run in order and stop at the first failure: empty, then shorter than 6
		// characters, then mismatch. For example, "abc12" fails on length before the second box is
		// compared.
		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.please_input_new_pwd));
		} else if (pwd.length() < 6) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.new_pwd_low_6));
		} else if (!pwd.equals(pwdAgain)) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.pwd_not_same));
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("custMobile", mobile);
			params.put("msgCode", code);
			params.put("newPwd", pwd);
			ApiClient.sendSignedRequest(this, JsonFileNames.findPwdJson, params, new ResultListener() {
				@Override
				public void onStart() {
					showLoadingDialog();
				}

				@Override
				public void onSuccess(JSONObject response) {
					try {
						BasicResponse resp = new BasicResponse(response).process();
						if (resp.isSuccess()) {
							ToastUtil.showShortToastOnUi(FindPwdActivity.this, getString(R.string.pwd_fix_success));
							// LoginActivity is started without flags, so screens below this one in
							// the back stack remain.
							startActivity(new Intent(FindPwdActivity.this, LoginActivity.class));
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(String msg) {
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
