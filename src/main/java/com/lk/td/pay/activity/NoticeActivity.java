/*
 * Shows the first page of notices from sy0011 and opens NoticeDetailActivity with the tapped
 * NoticeBean as the "data" extra. Loading happens once, in onCreate. Each result replaces the
 * shared notices list and switches between the list and an empty view.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lk.td.pay.adapter.NoticeAdapter;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.NoticeBean;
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
 * 公告列表，点击查看公告详情
 */
public class NoticeActivity extends BaseActivity {
	/**
	 * The adapter receives this same list, and setNotices is called with it again after each load.
	 */
	private final ArrayList<NoticeBean> notices = new ArrayList<NoticeBean>();
	private NoticeAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		((CommonTitleBar) findViewById(R.id.titlebar_notice)).setTitleText(getString(R.string.notice))
				.setBackButton(this, true);
		listView = findView(R.id.lv_notice);
		adapter = new NoticeAdapter(this, notices);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position maps straight to notices because no headers are added. The detail
				// screen reads the bean back with getSerializableExtra.
				startActivity(new Intent(NoticeActivity.this, NoticeDetailActivity.class).putExtra("data",
						notices.get(position)));
			}
		});
		loadNotices();
	}

	private void loadNotices() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Only one request is made, with start 0 and size 10, so at most the first ten notices the
		// server returns are shown.
		params.put("pageSize", "10");
		params.put("start", "0");
		ApiClient.sendSignedRequest(this, JsonFileNames.sy0011Json, params, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					BasicResponse resp = new BasicResponse(response).process();
					if (resp.isSuccess()) {
						JSONArray list = resp.getBody().optJSONArray("noticeList");
						notices.clear();
						for (int i = 0; list != null && i < list.length(); i++) {
							JSONObject item = list.getJSONObject(i);
							// Constructor order is title, body, id, date; optString turns missing
							// keys into empty strings.
							notices.add(new NoticeBean(item.optString("noticeTitle"), item.optString("noticeBody"),
									item.optString("noticeId"), item.optString("createDate")));
						}
						adapter.setNotices(notices);
						adapter.notifyDataSetChanged();
						// With zero notices, or a missing noticeList, the empty view shows and the
						// list hides.
						findViewById(R.id.empty_notice).setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
						listView.setVisibility(notices.isEmpty() ? View.GONE : View.VISIBLE);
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
