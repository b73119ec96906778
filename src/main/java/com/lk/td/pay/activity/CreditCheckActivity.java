/*
 * Collects bank-card details for an identity check and submits them to the sy0020 endpoint. The
 * real name and ID number come from intent extras, while the card number and phone number come
 * from the screen. The card number can be typed or filled in by a scan through the DataCallBack
 * callbacks. The issuing bank must then be looked up with kb0001 for that exact number, and
 * submitCreditCheck refuses to send until that lookup has succeeded for the card number on screen.
 * On success it sets a result code that depends on fromSwing, and finishes. Both back paths return
 * to MainTabActivity.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.PatternChecker;
import com.lk.td.pay.utils.ScanLauncher;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.wedget.EditTextWithClear;
import com.lk.td.pay.zxb.R;

import dalravex.bankcard.DataCallBack;
import dalravex.bankcard.EXBankCardInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCheckActivity extends BaseActivity implements DataCallBack {
	private ImageView scanButton;

	//卡类型
	private TextView cardTypeText;
	private Button backButton;
	/**
	 * true means credit card, false means debit card; it starts as credit card and changes only
	 * through the card-type dialog. submitCreditCheck turns it into dcflag "02" or "01".
	 */
	private boolean isCreditCard;


	//银行
	private TextView bankNameText;

	private EditTextWithClear cardNoInput; //卡号
	private EditTextWithClear phoneInput; //手机号码
	private EditTextWithClear idCardInput; //身份证号码
	private EditTextWithClear lastThreeInput; //末位签名
	private EditTextWithClear expiryInput; //有效期
	private LinearLayout creditLayout; //信用卡布局

	private Context activityContext;
	private MApplication app;

	/**
	 * issuerNo and issuerCardNo are set together in queryBankName. issuerCardNo records which card
	 * number the bank result belongs to.
	 */
	private String issuerNo;
	private String issuerCardNo;
	private String cardNo;
	private String realName;
	private String idCardNo;
	private String mobileNo;
	private String userLevel;

	private final String[] cardTypes = {"信用卡","储蓄卡"};
	/**
	 * When true, the card-type dialog is disabled and a successful submit returns
	 * SIGNATURE_REQUEST instead of 110.
	 */
	private boolean fromSwing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_check);
		activityContext = this;
		app = (MApplication)getApplication();

		userLevel = getIntent().getStringExtra("USER_LEVEL");
		// realName and idCardNo come only from the starting intent; the screen has no inputs for
		// them.
		realName = getIntent().getExtras().getString("custidName");
		idCardNo = getIntent().getExtras().getString("identifyNo");
		//标识从外接刷卡机点过来的
		fromSwing = getIntent().getExtras().getBoolean("FROMSWING",false);
		initViews();
	}

	private void initViews() {
		scanButton = (ImageView) findView(R.id.credit_scan);
		scanButton.setOnClickListener(clickListener);

		isCreditCard = true;

		bankNameText = (TextView) findView(R.id.tv_bank_name);

		cardNoInput = (EditTextWithClear) findView(R.id.et_cno);
		phoneInput = (EditTextWithClear) findView(R.id.et_phone);
		lastThreeInput = (EditTextWithClear) findView(R.id.et_lastThreeSign);
		expiryInput = (EditTextWithClear) findView(R.id.et_cardValidityPeriod);
		creditLayout = (LinearLayout) findView(R.id.layout_credit);

		bankNameText.setOnClickListener(clickListener);
		findViewById(R.id.btn_creditcheck_next).setOnClickListener(clickListener);

		cardTypeText = (TextView) findViewById(R.id.select_card_type);
		cardTypeText.setOnClickListener(clickListener);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
	}

	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
				// The back button opens MainTabActivity and finishes this screen rather than
				// returning to the previous one.
				case R.id.btn_back:
					startActivity(new Intent(CreditCheckActivity.this,MainTabActivity.class));
					finish();
					break;
				case R.id.select_card_type:							//选择卡类型
					if (!fromSwing){
						showCardTypeDialog();
					}
					break;
				case R.id.credit_scan:          //扫描卡
					startCardScan();
					break;
				case R.id.tv_bank_name:         //选择银行
					queryBankName();
					break;
				case R.id.btn_creditcheck_next: //提交
					submitCreditCheck();
					break;
			}
		}
	};

	/** 设置卡类型 */
	private void setCardTypeText(final String cardType){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cardTypeText.setText(cardType);
			}
		});

	}

	//开启扫描
	private void startCardScan(){
		// This activity is passed as the DataCallBack, so results arrive in onRecSuccess and the
		// other onRec callbacks.
		ScanLauncher.startBankCardScan(this,this);
	}

	//查询发卡行
	private void queryBankName(){
		cardNo = cardNoInput.getText().toString();
		if (TextUtils.isEmpty(cardNo)) {
			Toast.makeText(this, getString(R.string.bankcard_no_cant_nome), Toast.LENGTH_SHORT).show();
			return;
		}

		// The number is copied at request time, so if the user edits the field while the request
		// runs, the result stays tied to the number that was queried.
		final String queriedCardNo = cardNo;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cardNo", cardNo);

		ApiClient.sendSignedRequest(this, JsonFileNames.kb0001Json, params,
									new ResultListener() {
										@Override
										public void onStart() {
											showLoadingDialog();
										}

										@Override
										public void onError(String errorMsg) {
											showRequestError();
										}

										@Override
										public void onSuccess(JSONObject data) {
											try {
												if (false) {
													throw (JSONException) null;
												}
												BasicResponse response = new BasicResponse(data).process();
												if (response.isSuccess()) {
													JSONObject jsonObject = response.getBody();
													System.out.println("jsonObject===" + jsonObject.toString());
													// Both keys default to "", so a body without them
													// still stores an issuer code. That code unblocks
													// submission, while the bank name field shows blank.
													issuerNo = jsonObject.optString("issno", "");
													issuerCardNo = queriedCardNo;
													bankNameText.setText(jsonObject.optString("issnam", ""));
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

	//显示选择卡类型对话框
	private void showCardTypeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择认证卡类型");
		builder.setItems(cardTypes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into cardTypes: 0 is "信用卡" (credit card) and 1 is "储蓄卡"
				// (debit card).
				switch (which){
					case 0:
						isCreditCard = true;
						setCardTypeText(getString(R.string.credit_card));
						break;
					case 1:
						isCreditCard = false;
						setCardTypeText(getString(R.string.chuxuka));
						break;
				}
			}
		});
		builder.create().show();
	}

	private void submitCreditCheck(){
		cardNo = cardNoInput.getText().toString();
		// Length checks run in order: an empty number shakes the field and shows a toast, and
		// fewer than 14 characters only shows a toast. For example, a 13-digit number is rejected
		// and a 14-digit one passes.
		if(cardNo.length() == 0) {
			cardNoInput.shake(5);
			ToastUtil.showShortToast(getString(R.string.please_input_bank_card_no));
			return;
		} else if (cardNo.length() < 14) {
			ToastUtil.showShortToast(getString(R.string.bankcard_lenth_low));
			return ;
		}

		// Submission is blocked until a bank lookup has succeeded for the current card number.
		if (issuerNo == null || !cardNo.equals(issuerCardNo)){
			ToastUtil.showShortToast(getString(R.string.choose_bank_opening_bank));
			return;
		}

		// The phone number is trimmed before checking, so "  13800000000 " is validated without
		// the spaces. Only the trimmed value is stored and sent.
		mobileNo = phoneInput.getText().toString().trim();
		if(TextUtils.isEmpty(mobileNo)) {
			ToastUtil.showShortToast(getString(R.string.input_mobile));
			return;
		} else if( !PatternChecker.isMobileNo(mobileNo) ) {
			phoneInput.shake(5);
			ToastUtil.showShortToast(getString(R.string.input_right_mobile_no));
			return;
		}

		if(TextUtils.isEmpty(realName)) {
			ToastUtil.showShortToast(getString(R.string.input_bank_open));
			return;
		}

		if(TextUtils.isEmpty(idCardNo)) {
			ToastUtil.showShortToast(getString(R.string.input_idcard_no));
			return;
		} else if(!PatternChecker.isIdCardNo(idCardNo)){
			// initViews never assigns idCardInput, so this check skips the shake and only the
			// toast appears.
			if (idCardInput != null) {
				idCardInput.shake(5);
			}
			ToastUtil.showShortToast(getString(R.string.input_right_idcard));
			return;
		}

		String dcflag  = isCreditCard?"02":"01";

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("accNo", cardNo);
		params.put("realName", realName);
		params.put("idcardTyp", "01");
		params.put("idcardNo", idCardNo);
		params.put("mobileNo", mobileNo);
		params.put("upgrade", userLevel);
		params.put("issno", issuerNo);
		params.put("terminaltype", "3");
		params.put("terminalid", app.getTerminalId());
		params.put("userip", app.getUserIp());
		// The scan and card-type steps collect no CVV2 or expiry, so both are sent as empty
		// strings.
		params.put("cvv2","");
		params.put("validthru","");
		params.put("dcflag",dcflag);

		params.put("isTe", "01");

		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// HashMap.put replaces the earlier value, so the terminalid that is sent is the telephony
		// device ID, not app.getTerminalId().
		params.put("terminalid", phoneManager.getDeviceId());

		ApiClient.sendSignedRequest(this, JsonFileNames.sy0020Json, params,
									new ResultListener() {
										@Override
										public void onStart() {
											showLoadingDialog();
										}

										@Override
										public void onError(String errorMsg) {
											showRequestError();
										}

										@Override
										public void onSuccess(JSONObject data) {
											try {
												if (false) {
													throw (JSONException) null;
												}
												BasicResponse response = new BasicResponse(data).process();
												if (response.isSuccess()) {
													// On success, AppConfig.statusCode is set to 3, then
													// a result code is chosen: SIGNATURE_REQUEST when
													// started from a card reader, 110 otherwise.
													AppConfig.statusCode = 3;

													if (fromSwing) {
														setResult(AuthDialogUtil.SIGNATURE_REQUEST);
													}else {
														setResult(110);
													}
													finish();
												}else {
													// On failure, the server message and code are joined
													// and reported through UmengReportUtil.
													UmengReportUtil.reportErrorMessage(CreditCheckActivity.this, "CreditCheckActivity", response.getMessage()+response.getCode());
												}
												// The alert with the server's message is shown for
												// both success and failure.
												DialogUtils.showAlert(CreditCheckActivity.this, getString(R.string.prompt), response.getMessage());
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
	public void onRecSuccess(int i, EXBankCardInfo exBankCardInfo) {
		// The scan only fills the card number. The bank must still be looked up through the
		// bank-name field before submitting, because issuerCardNo has to match the new number.
		cardNoInput.setText(exBankCardInfo.strNumbers);
	}

	@Override
	public void onRecCanceled(int i) {//取消
	}

	@Override
	public void onRecFailed(int i, Bitmap bitmap) {
	}

	@Override
	public void onCameraDenied() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat count check handles only the first back key event, so holding the key does
		// not open MainTabActivity more than once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			startActivity(new Intent(this,MainTabActivity.class));
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
