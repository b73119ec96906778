/*
 * Confirms the binding of a card reader. It reads the serial (ksn), the MAC address and the
 * reader-type index from the launching intent and shows the serial and type name. On the confirm
 * button it submits them with the current custId to the sy0040 request. On a success response it
 * stores the bound type in preferences and returns to MainTabActivity with the screens above it
 * cleared; otherwise the screen stays open for another try.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 确认绑定刷卡器：各绑定界面读出序列号后进入，提交后台绑定到当前商户
 */
public class EquAddConfirmActivity extends BaseActivity {
	/**
	 * These values are fixed for the life of the screen, and bind() sends them as-is.
	 */
	private String ksn;
	private String macAddress;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_add_confirm);
		ksn = getIntent().getStringExtra("ksn");
		macAddress = getIntent().getStringExtra("macAddress");
		// "type" is the reader's index in R.array.device_type; the server takes its code.
		type = BindDeviceManager.getDeviceType(this, getIntent().getIntExtra("type", BindDeviceManager.bindingType));
		((CommonTitleBar) findViewById(R.id.commonTitleBar1)).setTitleText(getString(R.string.device_bind))
				.setBackButton(this, true);
		((TextView) findViewById(R.id.equ_add_ksn_text)).setText(getString(R.string.device_sn) + ksn + "\n"
				+ getString(R.string.device_style) + BindDeviceManager.getDeviceTypeName(this, type));
		findViewById(R.id.btn_comfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bind();
			}
		});
	}

	private void bind() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("terminalNo", ksn);
		params.put("macAddress", macAddress);
		params.put("terminalCom", type);
		// terminalType is always sent as "1"; EquListActivity lists only terminals with that same
		// value.
		params.put("terminalType", "1");
		// custId is read from AppConfig when the request is built, not when the screen opens.
		params.put("custId", AppConfig.custId);
		ApiClient.sendSignedRequest(this, JsonFileNames.sy0040Json, params, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					BasicResponse resp = new BasicResponse(response).process();
					if (resp.isSuccess()) {
						// Stores the converted type code, not the intent's list index.
						MApplication.preferences.putString("merchent_type", type);
						ToastUtil.showShortToastOnUi(EquAddConfirmActivity.this, getString(R.string.bind_finish));
						// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainTabActivity in the
						// task and closes the screens opened above it. finish() also closes this
						// one.
						startActivity(new Intent(EquAddConfirmActivity.this, MainTabActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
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
