/*
 * Collects a name and an identity card number, forwards them to CreditCheckActivity, and passes
 * that screen's outcome back to its own caller. While the ID field is unfocused, it shows the
 * number with the last four characters masked, and idCardNumber holds the real value. submitInfo
 * reads the field directly only while it has focus. The title back action and the hardware back
 * key both open MainTabActivity instead of returning to the caller.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.PatternChecker;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.EditTextWithClear;
import com.lk.td.pay.zxb.R;

/**
 * 填写姓名和身份证号页面
 */

public class NameIDcardCheckActivity extends BaseActivity implements
		View.OnClickListener {

	private EditTextWithClear nameEditText, idCardEditText;
	private Button nextButton;
	/**
	 * idCardNumber holds the unmasked number. idCardInput is the text read when the field last
	 * lost focus.
	 */
	private String idCardNumber = "", idCardInput = "", userLevel;

	/**
	 * idFocused tells submitInfo whether the field currently holds unmasked text that has not been
	 * stored yet.
	 */
	private boolean idFocused, fromSwing;

	private void initViews() {
		((CommonTitleBar) findViewById(R.id.commonTitleBar1)).setBackAction(this, true)
				.setTitleText(getString(R.string.safety_certification));
		findViewById(R.id.common_title_back).setOnClickListener(this);
		// The starting intent must carry extras, because getExtras() is used without a null check
		// here and again for FROMSWING.
		userLevel = getIntent().getExtras().getString("USER_LEVEL");
		nameEditText = (EditTextWithClear) findViewById(R.id.et_custidName);
		idCardEditText = (EditTextWithClear) findViewById(R.id.et_idcard);
		nextButton = (Button) findViewById(R.id.btn_next_step);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitInfo();
			}
		});
		fromSwing = getIntent().getExtras().getBoolean("FROMSWING", false);

		nameEditText.setFilters(new InputFilter[]{ new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Only an input chunk that is exactly one space is replaced with an empty string.
				// Pasted text that contains spaces passes unchanged.
				if (source.toString().equalsIgnoreCase(" ")) {
					return source.toString().trim();
				}
				return null;
			}
		} });

		idCardEditText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						idFocused = hasFocus;
						if (!hasFocus) {
							idCardInput = idCardEditText.getText().toString();
							if (TextUtils.isEmpty(idCardInput)) {
								ToastUtil
										.showHint(getString(R.string.input_idcard_no));
							} else {
								idCardNumber = idCardInput;
								// For example, 123456789012345678 is shown as 12345678901234****.
								// A number of four characters or fewer is stored but not masked.
								if (idCardInput.length() > 4) {
									idCardEditText.setText(idCardInput
											.substring(
													0,
													idCardInput.length() - 4)
											+ "****");
								}

							}
						} else {
							// Regaining focus puts the stored unmasked number back so it can be
							// edited.
							idCardEditText.setText(idCardNumber);
						}
					}
				});

	}

	public void submitInfo() {

		 String name = nameEditText.getText().toString().trim();

		 if ( TextUtils.isEmpty ( name ) ){
		 ToastUtil.showHint(getString(R.string.input_bank_open));
		 return ;
		 }else{
		 
		 // While the field has focus, the focus listener has not stored its text yet, so the text
		 // is read here.
		 if(idFocused){
		 idCardNumber = idCardEditText.getText().toString().trim();
		 }

		// The length is tested before the pattern. A 16-character entry shows the invalid-ID hint
		// without the field shaking.
		if( !TextUtils.isEmpty(idCardNumber) && idCardNumber.length() !=18 && idCardNumber.length() !=15 ){
			ToastUtil
					.showHint(getString(R.string.input_right_idcard));
			return ;
		}
		 
		 if (TextUtils.isEmpty(idCardNumber)) {
		 ToastUtil
		 .showHint(getString(R.string.input_bank_open_idcard));
		 return ;
		 } else if (!PatternChecker.isIdCard(idCardNumber)) {
		 idCardEditText.shake(5);
		 ToastUtil
		 .showHint(getString(R.string.input_right_idcard));
		 return ;
		 }
		 
		 }


		//信息提交
		Intent intent = new Intent(this, CreditCheckActivity.class);
		intent.putExtra("custidName", name);
		intent.putExtra("identifyNo", idCardNumber);
		intent.putExtra("USER_LEVEL", userLevel);
		intent.putExtra("FROMSWING", fromSwing);
		if (fromSwing) {
			// onActivityResult depends on these request codes: 101 for the swing flow and 2
			// otherwise.
			startActivityForResult(intent, 101);
		} else {
			startActivityForResult(intent, 2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// From the swing flow, SIGNATURE_REQUEST is passed on only for request 101 with that
		// result; every other result becomes 110, and it finishes. Otherwise request 2 or result 3
		// returns 3 and finishes.
		if (fromSwing) {
			if (requestCode == 101
					&& resultCode == AuthDialogUtil.SIGNATURE_REQUEST) {
				setResult(AuthDialogUtil.SIGNATURE_REQUEST);
			} else
				setResult(110);
			finish();
		} else {
			if (requestCode == 2 || resultCode == 3) {
				setResult(3);
				finish();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.common_title_back:
				// The title back action opens MainTabActivity and closes this screen rather than
				// going back to the caller.
				Intent intent = new Intent(this,
						MainTabActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card_check);
		initViews();
	}

	/**
	 * 监听按键 按下返回键时 返回到首页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event is handled; repeated events fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(this,
					MainTabActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
