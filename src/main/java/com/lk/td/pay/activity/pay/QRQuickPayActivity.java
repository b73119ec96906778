/*
 * Confirms a payment to the merchant carried in the "data" QRQuickBean extra, either with a
 * confirm button or with an encrypted password. readIntentExtras takes the bean and the needPWD
 * flag. initViews then either fixes the amount from the bean or lets the user type it, and
 * AmountTextWatcher switches between password entry and the confirm button around
 * AppConfig.payPwdMoney. The click listener sends submitPasswordPayment or submitPayment depending
 * on needPassword. submitEnabled blocks a second submit, and a successful response opens
 * PayStateActivity and closes this screen.
 */
package com.lk.td.pay.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.IdcardCustPwdVerifyActivity;
import com.lk.td.pay.activity.PayStateActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.QRQuickBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DecimalInputFilter;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.SecurityPasswordEditText;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *快捷支付
 * 
 */
public class QRQuickPayActivity extends BaseActivity{
	/**
	 * Set only by the password box's onComplete, and it holds CryptoUtil's output. onDelete does
	 * not clear it, so an earlier completed entry stays in this field.
	 */
	private String payPwd;
	private QRQuickBean payBean;  //用于从二维码获取 用户id 商户id payCodeId
	/**
	 * Starts from the needPWD extra, and the watcher may override it. The click handler reads it
	 * to choose between the two requests.
	 */
	private boolean needPassword;
	/**
	 * Still null when initViews checks it at its start. It later holds the bean's code for a fixed
	 * amount, and on each confirm it holds the amount parsed from the field.
	 */
	private String amount;
	private CommonTitleBar titleBar;
	private SecurityPasswordEditText passwordEditText;// 密码输入
	private TextView forgotPwdView;//忘记密码
	private EditText amountEdit;//金额
	private View comfirmButton;  //确认支付 按钮
	private AmountTextWatcher amountWatcher;
	/**
	 * Cleared when a request is sent. It is set back to true only when the password is missing or
	 * a response comes back non-successful.
	 */
	private boolean submitEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doufu_qrquick_payment);
		readIntentExtras();
		initViews();
		// Applies the needPWD extra to the controls, or the watcher's result if it has already
		// run.
		switchInputMode(needPassword);  //密码输入or确认按钮
	}

	private void readIntentExtras() {
		needPassword = getIntent().getBooleanExtra("needPWD", false);// 是否需要密码支付
		 // initViews calls isSelected and getCode on this bean, so callers must supply the "data"
		 // extra.
		 payBean=(QRQuickBean) this.getIntent().getSerializableExtra("data");
	}
	
	/**
	 * 主view初始化
	 * 
	 */
	private void initViews() {
		amountEdit = (EditText)findViewById(R.id.kuaije_pay_tv_amout); // 支付金额
		forgotPwdView = (TextView) findViewById(R.id.kuaije_pay_tv_fogetpwd); // 忘记密码
		passwordEditText = (SecurityPasswordEditText) findViewById(R.id.kuaijie_pay_security_tv); // 密码输入框
		comfirmButton = findViewById(R.id.kuaijie_pay_btn_comfirm);  //确认支付 按钮
		titleBar=(CommonTitleBar) findViewById(R.id.titlebar_kuaijie);
		((TextView)findViewById(R.id.qrquick_pay_tv_mobile)).setText( StringUtils.maskPhoneNumber(AppConfig.custLogin));
		titleBar.setBackActivity(activity, true);
		forgotPwdView.setOnClickListener(clickListener);
		comfirmButton.setOnClickListener(clickListener);
		if (StringUtils.isBlank(amount)) {
			amountWatcher = new AmountTextWatcher();
			amountEdit.setFocusableInTouchMode(true);
			// The filter shapes typed input; the watcher still catches text that Double.valueOf
			// rejects.
			amountEdit.setFilters(new InputFilter[] { new DecimalInputFilter() });
			// The watcher is attached only when the user types the amount. It changes which
			// controls are visible and updates needPassword, which decides the submit
			// path.
			if(payBean.isSelected()){
				amountEdit.addTextChangedListener(amountWatcher);
			}
		}
		// A false isSelected, which the scanner sets for three-part codes, means the amount
		// arrives in the bean's code and is shown read-only in red.
		if(!payBean.isSelected()){
			amount=payBean.getCode();
			// With a blank code the field stays editable but has no watcher attached, so the
			// controls stay as the needPWD extra set them.
			if (!StringUtils.isBlank(amount)) {
				amountEdit.setText(StringUtils.nullToEmpty(AmountFormatter.formatAmount(amount)));
				amountEdit.setFocusableInTouchMode(false);
				amountEdit.setTextColor(getResources().getColor(R.color.red));
				if(needPassword)
					switchInputMode(true);
			}
		}
		setPasswordListener();
	}

	/**
	 * 设置密码输入监听
	 */
	private void setPasswordListener() {
		passwordEditText
				.setSecurityEditCompleListener(new SecurityPasswordEditText.PasswordCompleteListener() {

					@Override
					public void onComplete(String content) {
						// Only the encrypted form is stored. The confirm button then appears, so
						// the user still submits explicitly.
						payPwd = CryptoUtil.encrypt(content); // 加密
						comfirmButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onDelete(String content) {
						// Hidden again until the box is full, so a partial password cannot be
						// submitted from this state.
						comfirmButton.setVisibility(View.GONE);
					}
				});
	}

	private class AmountTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// With payPwdMoney 100, typing "150" shows the password box and "80" shows the confirm
				// button. Text such as "" or "." throws, and the exception is caught, so the
				// previous mode stays.
				if(Double.compare(Double.valueOf(s.toString()), AppConfig.payPwdMoney) > 0){//金额超过设定值时  需密码
					needPassword = true;
					switchInputMode(true);
				}else{
					// Below the threshold it falls back to the extra rather than false. If the
					// extra was true, needPassword stays true while the confirm button shows, and
					// a tap then asks for the password.
					needPassword = getIntent().getBooleanExtra("needPWD", false);
					switchInputMode(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}
	
	/**
	 * 选择模式 true:显示密码输入框  false:显示确认按钮
	 * @param password true显示
	 */
	private void switchInputMode(boolean password) {
		if (password) {
			passwordEditText.setVisibility(View.VISIBLE);
			comfirmButton.setVisibility(View.GONE);
			forgotPwdView.setVisibility(View.VISIBLE);
		} else {
			passwordEditText.setVisibility(View.GONE);
			comfirmButton.setVisibility(View.VISIBLE);
			forgotPwdView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 金额或密码确认支付 支付操作
	 * 
	 */
	private DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
			case R.id.kuaijie_pay_btn_comfirm:
				if (!submitEnabled) {
					ToastUtil.showLongToastOnUi(activity, getString(R.string.dont_double_click));
					return;
				}
				if(!TextUtils.isEmpty(amountEdit.getText().toString())){
					// Taken from the field text on every tap, so a fixed amount goes out as the
					// formatted text parsed back by AmountFormatter.parseAmount.
					amount =  AmountFormatter.parseAmount(amountEdit.getText().toString());
					submitEnabled = false;
					if (needPassword) {// 密码支付
						// The password request sends no amount; it carries only custIdF, payPwd
						// and payCodeId.
						if (TextUtils.isEmpty(payPwd)) {
							ToastUtil.showLongToastOnUi(activity, getString(R.string.input_pwd));
							submitEnabled = true;
						} else {
							// The bean's subtitle is the payee id and its title the pay code id,
							// as filled by the scanner or the order screen.
							submitPasswordPayment(payBean.getSubtitle(), payPwd, payBean.getTitle());
						}
					} else {// 快捷支付
						submitPayment(payBean.getSubtitle(),payBean.getTitle(),amount);
					}
				}else{
					ToastUtil.showLongToastOnUi(activity, getString(R.string.pleae_input_amount));
				}
				break;
			// Opens the identity and password check with firstSetting true and fromtrade false;
			// this screen stays open beneath it.
			case R.id.kuaije_pay_tv_fogetpwd:
				startActivity(new Intent(context,
						IdcardCustPwdVerifyActivity.class).putExtra(
						"firstSetting", true).putExtra("fromtrade", false));
				break;
			}

		}
	};
	
	
	/**
	 * 扫码支付
	 */
	private void submitPayment(final String custIdF,final String payCodeId,final String amount) {

		Map<String, String> requestMap = new HashMap<String, String>();
		// custIdS is this app's AppConfig.custId, and custIdF is the id read from the code.
		requestMap.put("custIdS", AppConfig.custId);
		requestMap.put("custIdF", custIdF);
		requestMap.put("payCodeId", payCodeId);
		// This is the amount parsed on the tap, not the bean's code.
		requestMap.put("amount",amount);
		ApiClient.sendSignedRequest(this, JsonFileNames.qrf_quick0001Json,
				requestMap, new ResultListener() {
					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							Logger2.logToFile("QRQUICK_PAYMENT",response);
							BasicResponse processedResponse = new BasicResponse(
									response).process();
							if (processedResponse.isSuccess()) {
								QRQuickBean payStatus=new QRQuickBean();
								payStatus.setSubtitle(custIdF);
								// This path hands status "00" to the result screen, while the
								// password path hands "01".
								payStatus.setImageUrl("00");
								payStatus.setTitle(payCodeId);
								activity.startActivity(new Intent(activity, PayStateActivity.class).putExtra("bean", payStatus));
								QRQuickPayActivity.this.finish();
							} else {
								// Re-enables submission after a rejected payment. onError only
								// toasts and leaves submitEnabled false.
								submitEnabled = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						dismissLoading();
					}

					@Override
					public void onError(String errorMessage) {
						ToastUtil.showLongToast(QRQuickPayActivity.this
								.getString(R.string.net_erro));
					}
				});
	}
	
	
	/**
	 * 密码码支付
	 */
	private void submitPasswordPayment(final String custId,String payPwd,final String payCodeId) {
		// Unlike submitPayment it sends neither custIdS nor an amount.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("custIdF",custId);
		requestMap.put("payPwd", payPwd);
		requestMap.put("payCodeId",payCodeId);
		ApiClient.sendSignedRequest(this, JsonFileNames.paypwd_quick0001Json, requestMap, new ResultListener() {
			@Override
			public void onStart() {
				showLoading();
			}
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Logger2.logToFile("QRQUICK_PWD_PAY",response);
					BasicResponse processedResponse = new BasicResponse(response).process();
					if (processedResponse.isSuccess()) {
						QRQuickBean payStatus=new QRQuickBean();
						payStatus.setSubtitle(custId);
						payStatus.setImageUrl("01");
						payStatus.setTitle(payCodeId);
						activity.startActivity(new Intent(activity, PayStateActivity.class).putExtra("bean", payStatus));
						QRQuickPayActivity.this.finish();
					} else {
						submitEnabled = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFinish() {
				dismissLoading();
			}

			@Override
			public void onError(String errorMessage) {
				ToastUtil.showLongToast(QRQuickPayActivity.this
						.getString(R.string.net_erro));
			}
		});
	}
	
	

}
