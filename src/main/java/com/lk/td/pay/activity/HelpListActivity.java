/*
 * Loads help questions and answers from helpListJson with no parameters and lists them. Tapping a
 * row opens an alert titled with the question and showing the answer. The activity and HelpAdapter
 * share the same items list, so a load fills it in place and only notifies the adapter.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lk.td.pay.adapter.HelpAdapter;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.HelpBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 使用帮助：问题列表，点击查看解答
 */
public class HelpListActivity extends BaseActivity {
	/**
	 * HelpAdapter holds this list by reference; every change must be followed by
	 * notifyDataSetChanged.
	 */
	private final ArrayList<HelpBean> items = new ArrayList<HelpBean>();
	private HelpAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_list);
		((CommonTitleBar) findViewById(R.id.titlebar_helplist)).setTitleText(getString(R.string.use_help))
				.setBackButton(this, true);
		ListView listView = findView(R.id.helplist_lv);
		adapter = new HelpAdapter(items, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes items directly, which holds because no header views are added
				// to this list.
				HelpBean item = items.get(position);
				new AlertDialog.Builder(HelpListActivity.this).setTitle(item.getQuestion()).setMessage(item.getAnswer())
						.setPositiveButton(R.string.ok, null).show();
			}
		});
		loadHelp();
	}

	private void loadHelp() {
		ApiClient.sendSignedRequest(this, JsonFileNames.helpListJson, new HashMap<String, String>(),
				new ResultListener() {
					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							BasicResponse resp = new BasicResponse(response).process();
							if (resp.isSuccess()) {
								JSONArray list = resp.getBody().optJSONArray("helpList");
								// Cleared only after a success response, so a failed request
								// leaves the current rows in place.
								items.clear();
								for (int i = 0; list != null && i < list.length(); i++) {
									HelpBean item = new HelpBean();
									// optString yields "" for a missing question or answer, so
									// such rows still appear with empty text.
									item.setQuestion(list.getJSONObject(i).optString("question"));
									item.setAnswer(list.getJSONObject(i).optString("answer"));
									items.add(item);
								}
								adapter.notifyDataSetChanged();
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
