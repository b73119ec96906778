/*
 * Middle step of the self-service POS change. It lists business category codes for the location
 * held in SessionHolder and opens POSInfoChangeSelfStepThreeActivity for the one tapped.
 * checkLocation runs on every resume and whenever the refresh button is tapped. When the session
 * city or province is empty, it shows the refresh button and a GPS toast; otherwise it hides the
 * button and calls queryMccList. The list fills mccNames and mccCodes in matching order, so a tap
 * position picks the code. Step three is started with request 10001, and a 10002 result closes
 * this screen too.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.adapter.TextListAdapter;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POSInfoChangeSelfSteptwoActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private ListView listView;
	/**
	 * Parallel arrays from the last non-empty mccList. Row i shows mccNames[i] and sends
	 * mccCodes[i].
	 */
	private String[] mccNames;
	private String[] mccCodes;
	private TextListAdapter mccAdapter;
	private TextView refreshView;
	private CommonTitleBar titleBar;
	private String selectedMcc;
	
	/**
	 * Because onResume calls this, coming back from step three re-checks the session values and
	 * reloads the list.
	 */
	private void checkLocation() {
		if (TextUtils.isEmpty(SessionHolder.getInstance().getSessionExtra())
				|| TextUtils.isEmpty(SessionHolder.getInstance().getSessionKey())) {
			refreshView.setVisibility(View.VISIBLE);
			ToastUtil.showShortToastOnUi(POSInfoChangeSelfSteptwoActivity.this,
					getString(R.string.open_GPS));
		} else {
			refreshView.setVisibility(View.GONE);
			queryMccList();
			listView=(ListView)findViewById(R.id.listview);
			listView.setOnItemClickListener(POSInfoChangeSelfSteptwoActivity.this);
		}
	}

	private void queryMccList() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("countryFlag", "");
		// The session extra is sent as city and the session key as province; onItemClick forwards
		// them to step three in the same roles.
		params.put("city", SessionHolder.getInstance().getSessionExtra());
		params.put("province", SessionHolder.getInstance().getSessionKey());
		ApiClient.sendSignedRequest(this, JsonFileNames.pos0010Json, params,
				new ResultListener() {

					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onError(String msg) {
						handleRequestError();
					}

					@Override
					public void onSuccess(JSONObject json) {
						Logger2.logToFile("POS_IN_QUERYMCC", json);
						try {
							BasicResponse response = new BasicResponse(json).process();
							JSONObject body = response.getBody();
							if (response.isSuccess()) {
								ArrayList<String> list = new ArrayList<>();
								JSONArray mccList = body.getJSONArray("mccList");
								// An empty list leaves the arrays and adapter from any earlier
								// load in place, so taps still resolve against the old codes.
								if(mccList.length() != 0){
									mccNames = new String[mccList.length()];
									mccCodes = new String[mccList.length()];
									for(int i = 0; i < mccList.length(); i++){
										JSONObject object = mccList.getJSONObject(i);
										String mccDetailId = object.optString("mccDetailId");
										String mccDetailName = object
												.optString("mccDetailName");
										mccNames[i] = mccDetailName;
										mccCodes[i] = mccDetailId;
										list.add(mccDetailName);
									}
									mccAdapter = new TextListAdapter(context, list);
									listView.setAdapter(mccAdapter);
								}
							} else {
								if (!StringUtils.isBlank(response.getMessage())) {
									ToastUtil.showCustomToast(context, response.getMessage());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						hideLoading();
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes only when step three reports 10002 after a successful switch; backing out of step
		// three keeps this screen open.
		if(requestCode == 10001 && resultCode == 10002){
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pos_info_change_self_steptwo);
		findViewById(R.id.pos_info_title2).setVisibility(View.GONE);
		findViewById(R.id.pos_info_change_ll_search).setVisibility(View.GONE);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_input_info);
		titleBar.setVisibility(View.VISIBLE);
		titleBar.setActivity(POSInfoChangeSelfSteptwoActivity.this, true);
		titleBar.setTitleText(getString(R.string.jm_pos_changeself));
		titleBar.showMoreButton();
		refreshView = titleBar.getTv_more();
		refreshView.setText("刷新地址");
		refreshView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkLocation();
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedMcc = mccCodes[position];
		Intent intent = new Intent(POSInfoChangeSelfSteptwoActivity.this, POSInfoChangeSelfStepThreeActivity.class);
		intent.putExtra("provinceName", SessionHolder.getInstance().getSessionKey());
		intent.putExtra("cityName", SessionHolder.getInstance().getSessionExtra());
		intent.putExtra("mcc", selectedMcc);
		// Request code 10001 ties the result to the check in onActivityResult.
		startActivityForResult(intent, 10001);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		checkLocation();
	}
}
