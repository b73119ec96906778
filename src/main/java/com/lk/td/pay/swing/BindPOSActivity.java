/*
 * Lets the logged-in customer see their terminals and bind a new one by serial number, typed or
 * filled in from a barcode scan. onResume refetches the terminal list each time the screen is
 * shown, and the adapter created in initViews is handed each freshly built list. A scan only fills
 * the input field; binding still needs a tap on the add button, which sends the serial with the
 * customer id and closes the screen on success.
 */
package com.lk.td.pay.swing;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lk.td.pay.activity.BarScanActivity;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.adapter.EquipmentAdapter;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BankBean;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPOSActivity extends BaseActivity{

	private EditText snInput;
	private String inputSn;
	private ArrayList<BankBean> posList;
	private ListView posListView;
	private EquipmentAdapter posAdapter;
	
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		
		@Override
		protected void onSingleClick(View v) {
			Intent intent;
			switch (v.getId()) {
				
			case R.id.pos_list_add_btn:
				inputSn = snInput.getText().toString();
				// An empty field only shows a prompt; no request is sent.
				if(TextUtils.isEmpty(inputSn)){
					ToastUtil.showShortToastOnUi(activityContext, getString(R.string.input_pos_sn));
					return;
				}
				// The second argument is accepted, but bindTerminal never puts it in the request.
				bindTerminal(inputSn, "");
				break;
			case R.id.bind_pos_iv_scan:
				intent = new Intent(BindPOSActivity.this, BarScanActivity.class);
				startActivityForResult(intent, 0);
				break;
				
			case R.id.bind_pos_iv_help:
				DialogUtils.showPhotoDialog(activityContext, R.drawable.pos_help_info, true, null);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Sends the serial and AppConfig.custId as a signed request, with the loading dialog shown on
	 * start and dismissed on finish. Only a successful response shows a 3.5-second toast and
	 * closes the screen; a non-success response or a JSON error leaves the screen open.
	 */
	private void bindTerminal(String sn, String mobileNum) {
		
		HashMap<String, String> entityMap = new HashMap<String, String>();
		entityMap.put("terminalNo", sn);
		entityMap.put("custId", AppConfig.custId);
		ApiClient.sendSignedRequest(this, JsonFileNames.sy0040AltJson, entityMap, new ResultListener() {
			
			@Override
			public void onSuccess(JSONObject body) {
				Logger2.logToFile("POSBIND", body);
				try {
					BasicResponse res = new BasicResponse(body).process();
					if(res.isSuccess()){
						ToastUtil.showSuccessToastWithDuration(BindPOSActivity.this, getString(R.string.have_committed), 3500);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			
			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
			
			@Override
			public void onError(String errorString) {
				handleRequestError();
			}
		});
	}
	
	private void initViews(){
		findViewById(R.id.pos_list_add_btn).setOnClickListener(clickListener);
		findViewById(R.id.bind_pos_iv_scan).setOnClickListener(clickListener);
		findViewById(R.id.bind_pos_iv_help).setOnClickListener(clickListener);
		snInput = (EditText) findViewById(R.id.bind_pos_et_sn);
		posList = new ArrayList<BankBean>();
		posListView = (ListView) findViewById(R.id.pos_list_lv);
		posAdapter = new EquipmentAdapter(this, posList);
		posListView.setAdapter(posAdapter);
	}
	
	/**
	 * Fetches the terminals registered to AppConfig.custLogin and rebuilds the visible list. Each
	 * termList entry is mapped into a BankBean by reusing its fields: agentId as bank name, termNo
	 * as bank code, terminalType as branch and terminalCom as card number.
	 */
	private void loadTerminalList() {

		HashMap<String, String> entityMap = new HashMap<String, String>();

		entityMap.put("custMobile", AppConfig.custLogin);
		ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, entityMap,
				new ResultListener() {

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(JSONObject body) {
						Logger2.logToFile("BIND_DEVICE_LIST", body);
						try {
							BasicResponse res = new BasicResponse(body)
									.process();
							if (res.isSuccess()) {
								JSONObject body1 = res.getBody();
								JSONArray array = body1.getJSONArray("termList");
								posList = new ArrayList<BankBean>();
								for (int i = 0; i < array.length(); i++) {
									BankBean bank = new BankBean();
									bank.setBankName(array.getJSONObject(i)
											.optString("agentId"));
									bank.setBankCode(array.getJSONObject(i)
											.optString("termNo"));
									bank.setBranch(array.getJSONObject(i)
											.optString("terminalType"));
									bank.setCardNo(array.getJSONObject(i)
											.optString("terminalCom"));
									// Only entries whose terminalType is exactly "3" are kept; a
									// missing terminalType yields an empty string from optString,
									// so the entry is dropped rather than throwing.
									if (array.getJSONObject(i)
											.optString("terminalType")
											.equals("3")) {
										posList.add(bank);
									}
								}
								// The placeholder depends on the raw termList length before
								// filtering, so entries that were all filtered out still show the
								// list view, just empty. An empty termList also resets
								// AppConfig.maxItems to 0 and stores an empty merchent_type
								// preference.
								if (array.length() == 0) {
									AppConfig.maxItems = 0;
									MApplication.prefs.put(
											"merchent_type", "");

									findViewById(R.id.poslist_null)
											.setVisibility(View.VISIBLE);
									findViewById(R.id.pos_list_lv)
											.setVisibility(View.GONE);
								} else {
									findViewById(R.id.poslist_null)
											.setVisibility(View.GONE);
									findViewById(R.id.pos_list_lv)
											.setVisibility(View.VISIBLE);
								}
								// The adapter must be given the new list, because posList now
								// refers to a different object than the one passed to the adapter
								// in initViews.
								posAdapter.setItems(posList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String errorString) {
						handleRequestError();
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any RESULT_OK result copies the resultString extra
		// into the serial field without binding.
		switch (resultCode) {
		case RESULT_OK:
			Bundle b = data.getExtras();
			if(b!=null){
				snInput.setText(b.getString("resultString"));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_pos);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate and each return from the
		// scanner.
		loadTerminalList();
	}
}
