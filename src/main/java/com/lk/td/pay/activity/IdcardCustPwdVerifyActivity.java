/*
 * Identity check before a pay password is set. The user enters the login password and ID card
 * number, and verifyIdentityJson checks them. On a success response, SetPayPwdActivity opens with
 * firstSetting true. The fromtrade flag this screen received is passed on unchanged (default
 * false), and this screen finishes so back skips it.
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
 * 设置支付密码前的身份验证：登录密码与身份证号核对通过后进入支付密码设置
 */
public class IdcardCustPwdVerifyActivity extends BaseActivity {
	private EditText pwdInput;
	private EditText idcardInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cust_idcard_login_verify);
		((CommonTitleBar) findViewById(R.id.titleb_login_idcard_verify)).setTitleText(getString(R.string.verify_idcard_info))
				.setBackButton(this, true);
		pwdInput = findView(R.id.et_login_idcard_verify_custpwd);
		idcardInput = findView(R.id.et_login_idcard_verify_idcard);
		findViewById(R.id.btn_login_idcard_verify_next_step).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verify();
			}
		});
	}

	private void verify() {
		String pwd = pwdInput.getText().toString().trim();
		String idcard = idcardInput.getText().toString().trim();
		// Fields are validated in order, password first; only the first empty one is reported, and
		// no request goes out.
		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.input_login_pwd));
			return;
		}
		if (TextUtils.isEmpty(idcard)) {
			// The empty-ID prompt reuses verify_idcard_info, the same string as the title.
			ToastUtil.showShortToastOnUi(this, getString(R.string.verify_idcard_info));
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custPwd", pwd);
		params.put("certificateNo", idcard);
		ApiClient.sendSignedRequest(this, JsonFileNames.verifyIdentityJson, params, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					BasicResponse resp = new BasicResponse(response).process();
					if (resp.isSuccess()) {
						// getIntent() here is this activity's intent, read when the response
						// arrives. On a non-success response the entries stay for another try.
						startActivity(new Intent(IdcardCustPwdVerifyActivity.this, SetPayPwdActivity.class)
								.putExtra("firstSetting", true)
								.putExtra("fromtrade", getIntent().getBooleanExtra("fromtrade", false)));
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
