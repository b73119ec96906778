/*
 * Lets the user choose one of two settlement types with a pair of checkboxes that act like radio
 * buttons, then submits the choice. selectedType starts from AppConfig.maxRetry, and the change
 * handler keeps exactly one box checked. The confirm button sends pos0008Json with settleStatus
 * and custName only when the choice differs from maxRetry; on success the screen shows a toast and
 * closes.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改结算方式
 */
public class PaymentsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	private CheckBox firstCheckBox, secondCheckBox;
	/**
	 * Holds 0 or 1 for the checked box, and is compared directly with AppConfig.maxRetry on
	 * confirm.
	 */
	private int selectedType = 0;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_payments);
		initViews();
	}

	private void initViews() {
		
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_payments);
		titleBar.bindActivity(this, true);
		titleBar.setTitleText(getString(R.string.change_payments_way));
		
		firstCheckBox = (CheckBox) findViewById(R.id.payment_cb_1);
		secondCheckBox = (CheckBox) findViewById(R.id.payment_cb_2);
		// Listeners are attached after these initial setChecked calls, so the initial state does
		// not run the handler; a maxRetry other than 0 or 1 leaves both boxes unchecked with
		// selectedType 0.
		if (AppConfig.maxRetry == 0){
			firstCheckBox.setChecked(true);
		}else if (AppConfig.maxRetry == 1){
			secondCheckBox.setChecked(true);
			selectedType = 1;
		}

		firstCheckBox.setOnCheckedChangeListener(this);
		secondCheckBox.setOnCheckedChangeListener(this);

		findView(R.id.payment_comfirm_btn).setOnClickListener(confirmListener);
	}



	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		 switch (buttonView.getId())
		    {
		        case R.id.payment_cb_1:
		            if(isChecked)
		            {
		                // Unchecking box 2 here calls the handler again for box 2 with isChecked
		                // false; box 1 is already checked, so that nested call does nothing.
		                secondCheckBox.setChecked(false);
		                selectedType = 0;
		            }
		            else
		            {
		                // Unchecking the only checked box checks it again, so the pair can never
		                // become empty; clicking a checked box 1 leaves it checked with
		                // selectedType 0.
		                if(!secondCheckBox.isChecked())
		                {
		                    firstCheckBox.setChecked(true);
		                    selectedType = 0;
		                }
		            }
		            break;
		        case R.id.payment_cb_2:
		            if(isChecked)
		            {
		                firstCheckBox.setChecked(false);
		                selectedType = 1;
		            }
		            else
		            {
		                if(!firstCheckBox.isChecked())
		                {
		                    secondCheckBox.setChecked(true);
		                    selectedType = 1;
		                }
		            }
		            break;
		        default:
		            break;
		    }
	}
	
	
	private DebouncedClickListener confirmListener = new DebouncedClickListener() {

		@Override
		protected void onSingleClick(View v) {

			switch (v.getId()) {
			case R.id.payment_comfirm_btn:
				// Choosing the current type only shows a toast and sends no request.
				if (AppConfig.maxRetry == selectedType){
					ToastUtil.showLongToastOnUi(PaymentsActivity.this, getString(R.string.choose_same));
				}else {
					submitSettleStatus(selectedType);
				}
				
				break;
			default:
				break;
			}

		}
	};

	
	// 修改结算方式
	private void submitSettleStatus(int settleStatus) {

		HashMap<String, String> postParams = new HashMap<String, String>();
		// The type is sent as the decimal string "0" or "1".
		postParams.put("settleStatus",""+settleStatus);
		postParams.put("custName",AppConfig.custName);
		ApiClient.sendSignedRequest(this, JsonFileNames.pos0008Json, postParams, new ResultListener() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String msg) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject response) {
				Logger2.logToFile("CHANGE_PAYMENTS", response);
				try {
					BasicResponse br = new BasicResponse(response).process();
					if (br.isSuccess()) {
						ToastUtil.showSuccessToastWithDuration(PaymentsActivity.this, getString(R.string.have_committed), 3500);
						// The screen closes only on success; the main screen's onResume reload
						// then picks up the change.
						finish();
					}else if (!TextUtils.isEmpty(br.getMessage())) {
						// A failure with an empty message shows nothing, and the user stays on the
						// screen.
						ToastUtil.showShortToast(br.getMessage());
					}
				} catch (JSONException e) {
					// A parse error is only printed; the screen stays open.
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}

		});
	}

}
