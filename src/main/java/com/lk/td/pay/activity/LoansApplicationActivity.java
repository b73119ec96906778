/*
 * Shows the micro-loan offers fetched from the server and opens the chosen offer's link in a web
 * view. onCreate sets the title, attaches the click listener and starts one load. Each successful
 * load appends parsed items to LoanApplicationListData, which the adapter displays and the click
 * handler reads back by position.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lk.td.pay.adapter.LoanApplicationAdapter;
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

/**
 * 小额贷款
 */

public class LoansApplicationActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private LoanApplicationAdapter loanApplicationAdapter;

	/**
	 * Filled only by loadLoanItems and never cleared, so it holds the items of the single load
	 * made in onCreate.
	 */
	private ArrayList<DetailBean> LoanApplicationListData;

	private ListView LoansApplicationListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creditcard_loans_application);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_credit_card_application);

		titleBar.setTitleText("小额贷款");
		titleBar.bindBackButton(activity, true);

		LoanApplicationListData = new ArrayList<DetailBean>();
		LoansApplicationListView = (ListView) findViewById(R.id.credit_card_application_lv);
		LoansApplicationListView.setOnItemClickListener(this);
		loadLoanItems();
	}

	private void loadLoanItems() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("businessType", "02");
		ApiClient.sendSignedRequest(this, JsonFileNames.ca0001Json, params, new ResultListener() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String errorMessage) {
				showRequestFailed();
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				Logger2.logToFile("GET_CREDITCARD_DAI_02", jsonObject);

				try {
					BasicResponse resp = new BasicResponse(jsonObject);
					resp = resp.process();

					if (resp.isSuccess()) {

						JSONArray array = resp.getBody().optJSONArray("data");
						for (int i = 0; array != null && i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							// DetailBean's fields are reused: the link goes into amount, so
							// onItemClick later reads the URL through getAmount, while the icon,
							// description and range fill subtitle, status and remark.
							DetailBean info = new DetailBean();
							info.setTitle(object.optString("businessName"));
							info.setSubtitle(object.optString("businessIco"));
							info.setAmount(object.optString("businessLink"));
							info.setStatus(object.optString("businessDesc"));
							info.setRemark((object.optString("businessRange")));
							LoanApplicationListData.add(info);
						}

						// The adapter is created and attached on the UI thread only when none
						// exists yet, and it holds the same list the loop filled.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (loanApplicationAdapter == null) {
									loanApplicationAdapter = new LoanApplicationAdapter(LoanApplicationListData, appContext);
									LoansApplicationListView.setAdapter(loanApplicationAdapter);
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

		// Opens WebviewActivity with the item's businessLink as wb_url and its businessName as
		// title; for example, an item parsed with businessName A and businessLink B opens B titled
		// A.
		DetailBean remarkInfo = (DetailBean) parent.getItemAtPosition(position);
		startActivity(new Intent(appContext, WebviewActivity.class).putExtra("wb_url", remarkInfo.getAmount()).putExtra("title",
				remarkInfo.getTitle()));
	}
}
