/*
 * Sends the user's feedback text to the feedbackJson request. On a success response it closes the
 * screen and toasts the server's message; on any other response it keeps the text so the user can
 * send again.
 */
package com.lk.td.pay.activity;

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
 * 意见反馈：把用户写的意见提交到后台
 */
public class FeedbackActivity extends BaseActivity {
	private EditText contentInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		((CommonTitleBar) findViewById(R.id.commonTitleBar1)).setTitleText(getString(R.string.feedback))
				.setBackButton(this, true);
		contentInput = findView(R.id.feedback_et);
		findViewById(R.id.feedback_btn_comfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		String content = contentInput.getText().toString().trim();
		// The text is trimmed first, so input of only spaces counts as empty and no request is
		// sent.
		if (TextUtils.isEmpty(content)) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.please_input_feedback));
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		ApiClient.sendSignedRequest(this, JsonFileNames.feedbackJson, params, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					BasicResponse resp = new BasicResponse(response).process();
					if (resp.isSuccess()) {
						// The toast shows the message from the response, not a local string.
						ToastUtil.showShortToastOnUi(FeedbackActivity.this, resp.getMessage());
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
