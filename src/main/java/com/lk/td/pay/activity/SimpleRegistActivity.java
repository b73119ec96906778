/*
 * Collects bank card, ID number, name and phone for a quick registration and submits them with the
 * mobile and referrer passed in by intent. Tapping the bank name view runs queryBankName, which
 * fixes cardNo from the card field and looks up the issuer into issuerNo and the view. Tapping
 * confirm runs submitRegister, which sends that cardNo and issuerNo with the typed fields, so a
 * lookup on a non-empty card must come first. Both taps go through one DebouncedClickListener. A
 * successful submit moves on to RegisterActivity.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单注册
 */
public class SimpleRegistActivity extends BaseActivity {
	/**
	 * cardNo and issuerNo are set only by queryBankName; mobile and referrer come from the intent
	 * and are passed through to RegisterActivity.
	 */
	private String mobile, referrer, cardNo, issuerNo;
	private EditText bankCardEdit, idCardEdit, nameEdit, phoneEdit;
	private TextView bankNameView;
	/**
	 * Routes clicks from the bank name view and the confirm button; any other id is ignored.
	 */
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
			case R.id.simple_reg_tv_bankname:
				queryBankName();
				break;
			case R.id.simple_reg_btn_comfrim:
				submitRegister();
				break;
			default:
				break;
			}
		}

	};

	private void readIntent() {
		Intent i = getIntent();
		mobile = i.getStringExtra("mobile");
		referrer = i.getStringExtra("referrer");
	}

	private void initViews() {
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_simple_regist);
		titleBar.setTitleText("个人信息绑定");
		titleBar.setBackButton(this, true);
		bankCardEdit = (EditText) findViewById(R.id.simple_reg_et_bankcard);
		idCardEdit = (EditText) findViewById(R.id.simple_reg_et_idcard);
		nameEdit = (EditText) findViewById(R.id.simple_reg_et_name);
		phoneEdit = (EditText) findViewById(R.id.simple_reg_et_phone);
		bankNameView = (TextView) findViewById(R.id.simple_reg_tv_bankname);
		bankNameView.setOnClickListener(clickListener);
		findView(R.id.simple_reg_btn_comfrim)
				.setOnClickListener(clickListener);
	}

	/**
	 * 获取银行名称
	 */
	private void queryBankName() {
		cardNo = bankCardEdit.getText().toString();
		// The card text is copied into cardNo before the checks, so an empty field leaves cardNo
		// empty and a later submit rejects it.
		if (TextUtils.isEmpty(cardNo)) {
			Toast.makeText(this, getString(R.string.bankcard_no_cant_nome),
					Toast.LENGTH_SHORT).show();
		} else if(cardNo.startsWith("622700")){
			cardNo = null;
			Toast.makeText(this, "此卡不可以绑定!", Toast.LENGTH_SHORT).show();
		}else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("cardNo", cardNo);
			ApiClient.sendSignedRequest(this, JsonFileNames.kb0001Json, params,
					new ResultListener() {

						@Override
						public void onStart() {
							showLoadingDialog();
						}

						@Override
						public void onSuccess(JSONObject response) {
							try {
								BasicResponse bRsp = new BasicResponse(response)
										.process();
								if (bRsp.isSuccess()) {
									JSONObject body = bRsp.getBody();
									// Missing fields become empty strings. A failed lookup clears
									// issuerNo and the shown bank name.
									issuerNo = body.optString("issno", "");
									bankNameView
											.setText(body.optString("issnam", ""));
								} else {
									issuerNo = "";
									bankNameView.setText("");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(String e) {
							// A network error clears the issuer as well, so the next submit sends
							// an empty issno.
							issuerNo = "";
							bankNameView.setText("");
							handleNetError();
						}

						@Override
						public void onFinish() {
							dismissLoadingDialog();
						}
					});
		}
	}

	private void submitRegister() {
		// cartNo holds the ID number. The card checked below is the cardNo field from the last
		// lookup, not the current text of the bank card field.
		String cartNo = idCardEdit.getText().toString();
		String name = nameEdit.getText().toString();
		String phone = phoneEdit.getText().toString();
		// Checks stop at the first empty value, in the order card, ID number, name, phone, and
		// each shows its own toast.
		if (TextUtils.isEmpty(cardNo)) {
			Toast.makeText(this, getString(R.string.bankcard_no_cant_nome),
					Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(cartNo)) {
			Toast.makeText(this, "身份证号码不能为空", Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(name)) {
			Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
			return;
		} else if (TextUtils.isEmpty(phone)) {
			Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			return;
		} 

		// Province and city ids must both be present in SessionHolder. If either is empty, no
		// request is sent, the open_GPS toast is shown and a gpsErro event is reported.
		if (!TextUtils.isEmpty(SessionHolder.getInstance().getSessionExtra())
				&& !TextUtils
						.isEmpty(SessionHolder.getInstance().getSessionKey())) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("cardNo", cardNo);
			params.put("custMobile", mobile);
			params.put("custName", name);
			// Certificate type, isFace and the empty match percentages are fixed values; only the
			// typed ID number varies.
			params.put("certificateType", "01");
			params.put("certificateNo", cartNo);
			params.put("isFace", "0");
			params.put("facePrecent", "");
			params.put("idPrecent", "");
			params.put("provinceId", SessionHolder.getInstance()
					.getSessionKey());// 省份id
			params.put("cityId", SessionHolder.getInstance().getSessionExtra());// 城市id
			params.put("addrDetail", "");
			params.put("mobileNo", phone);
			// Holds the issuer from the last bank name lookup if it succeeded, "" if it failed, or
			// null if none has been made.
			params.put("issno", issuerNo);
			params.put("cardNo", cardNo);

			ApiClient.sendSignedRequest(this, JsonFileNames.sy0071Json, params,
					new ResultListener() {
						@Override
						public void onStart() {
							showLoadingDialog();
						}

						@Override
						public void onSuccess(JSONObject response) {
							Logger2.logToFile("SIMPLE_REGIST", response);
							try {
								BasicResponse bRsp = new BasicResponse(response)
										.process();
								// Only success moves on; a response that is not a success leaves
								// the form as it is.
								if (bRsp.isSuccess()) {
									ToastUtil.showShortSuccessToast(
											SimpleRegistActivity.this,
											getString(R.string.have_committed));
									Intent i = new Intent(
											SimpleRegistActivity.this,
											RegisterActivity.class);
									// The session extra and key go to RegisterActivity as cityName
									// and provName, the same values sent above as city and
									// province ids.
									i.putExtra("mobile", mobile)
											.putExtra("referrer", referrer)
											.putExtra(
													"cityName",
													SessionHolder.getInstance()
															.getSessionExtra())
											.putExtra(
													"provName",
													SessionHolder.getInstance()
															.getSessionKey());
									startActivity(i);
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(String e) {
							handleNetError();
						}

						@Override
						public void onFinish() {
							dismissLoadingDialog();
						}
					});

		} else {
			ToastUtil.showLongToast(getString(R.string.open_GPS));
			UmengReportUtil
					.reportEventWithSubname(this, "gpsErro", "goNext");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_regist);
		// readIntent runs before initViews, so mobile and referrer are set before any click can
		// submit.
		readIntent();
		initViews();
	}
}
