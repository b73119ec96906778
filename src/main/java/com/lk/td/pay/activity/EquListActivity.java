/*
 * Lists the merchant's bound card readers. Each time the screen resumes, it sends te0002 with the
 * login mobile, keeps only entries whose terminalType is "1", and replaces the adapter's items,
 * switching to an empty-state view when none match. The add button opens DeviceSelectActivity.
 * Because loading runs in onResume, a reader bound there appears when the user comes back.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lk.td.pay.adapter.EquipmentAdapter;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BankBean;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.zxb.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 已绑定的蓝牙刷卡器列表，可添加新的刷卡器
 */
public class EquListActivity extends BaseActivity {
	private EquipmentAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_list);
		// Starts empty; setItems replaces the whole list on each load, so reloads never duplicate
		// rows.
		adapter = new EquipmentAdapter(this, new ArrayList<BankBean>());
		((ListView) findViewById(R.id.equ_list_lv)).setAdapter(adapter);
		findViewById(R.id.equ_list_add_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(EquListActivity.this, DeviceSelectActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadDevices();
	}

	private void loadDevices() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custMobile", AppConfig.custLogin);
		ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					BasicResponse resp = new BasicResponse(response).process();
					if (resp.isSuccess()) {
						JSONArray array = resp.getBody().optJSONArray("termList");
						ArrayList<BankBean> devices = new ArrayList<BankBean>();
						// A missing termList is treated as an empty one, which leads to the empty
						// view.
						for (int i = 0; array != null && i < array.length(); i++) {
							JSONObject item = array.getJSONObject(i);
							// Other terminal types are skipped. optString returns "" for an absent
							// key, so entries without terminalType are dropped too.
							if (item.optString("terminalType").equals("1")) {
								BankBean device = new BankBean();
								// BankBean is reused as a row holder: bankName carries the
								// terminal number, branch the terminal type and cardNo the
								// terminalCom value.
								device.setBankName(item.optString("termNo"));
								device.setBranch(item.optString("terminalType"));
								device.setCardNo(item.optString("terminalCom"));
								devices.add(device);
							}
						}
						adapter.setItems(devices);
						// Exactly one of the empty view and the list is visible; with zero
						// matching readers the list is hidden.
						findViewById(R.id.equlist_null).setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
						findViewById(R.id.equ_list_lv).setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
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
