/*
 * Shows the list of credit-card businesses fetched from the ca0001 endpoint and opens the chosen
 * one in WebviewActivity. onCreate sets up the list and its click listener and then calls
 * loadBusinessList. That method fills businessList from the response and attaches the adapter on
 * the UI thread. onItemClick reads the clicked DetailBean back out of the list to build the web
 * view intent.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lk.td.pay.adapter.CreditCardAdapter;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.DetailBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardApplicationActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView listView;

	//	信用卡
	private ArrayList<DetailBean> businessList;
	private CreditCardAdapter businessAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creditcard_loans_application);
		final CommonTitleBar titleBar = (CommonTitleBar) findViewById(R
				.id.titlebar_credit_card_application);
		titleBar.init(context, true);

		businessList = new ArrayList<DetailBean>();
		listView = (ListView) findViewById(R.id.credit_card_application_lv);
		listView.setOnItemClickListener(this);

		loadBusinessList();
	}

	private void loadBusinessList() {
		HashMap<String, String> params = new HashMap<String, String>();
		// 01:信用卡
		params.put("businessType", "01");

		ApiClient.sendSignedRequest(this, JsonFileNames.ca0001Json, params,
									new ResultListener() {
										@Override
										public void onStart()
										{
											showLoadingDialog();
										}

										@Override
										public void onError(String errorMsg) {
											showRequestError();
										}

										@Override
										public void onSuccess(JSONObject data) {
											// The raw response is written to the log file under
											// the "GET_CREDITCARD_DAI" tag before it is parsed.
											Logger2.logToFile("GET_CREDITCARD_DAI",data);
											try {
												BasicResponse response = new BasicResponse(data).process();
												if (response.isSuccess()) {
													JSONObject body = response.getBody();
													JSONArray datajsons = body.optJSONArray("data");
													for (int i = 0; i < datajsons.length(); i++)
													{
														JSONObject jsonobject = datajsons.getJSONObject(i);
														DetailBean data2 = new DetailBean();
														data2.setTitle(jsonobject.optString("businessName"));
														data2.setSubtitle(jsonobject.optString("businessIco"));
														data2.setAmount(jsonobject.optString("businessLink"));

														businessList.add(data2);
													}
													// Adapter creation is moved to the UI thread because
													// it touches the ListView.
													runOnUiThread(new Runnable() {

														@Override
														public void run() {

															// The adapter is created only the first time; it is
															// given businessList itself, so the same list object
															// backs the view.
															if (businessAdapter == null) {
																businessAdapter = new com.lk.td.pay.adapter.CreditCardAdapter(businessList, BaseActivity.currentContext);
																listView.setAdapter(businessAdapter);
															}
														}
													});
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DetailBean item = (DetailBean) parent.getItemAtPosition(position);
		// The "wb_url" extra is taken from getAmount, which holds the businessLink field set
		// during parsing.
		startActivity(
				new Intent(currentContext, WebviewActivity.class)
						.putExtra("wb_url", item.getAmount())
						.putExtra("title", item.getTitle()));
		
	}
}
