/*
 * Lists the password-free limits the server offers and sends the one the user taps as the new
 * limit. onCreate binds the list and calls loadAmounts, which fetches the offered values and
 * builds items, marking the one equal to the current AppConfig.payPwdMoney. onItemClick stores the
 * tapped row in pendingPosition before setFreePwdAmount sends that row's label. The success reply
 * then moves the selection mark to that row and asks the adapter to redraw.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lk.td.pay.adapter.BankListAdapter;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.BankOption;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择小额免密的金额页面
 */
public class SmallFreePwdListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Created when the first loaded entry arrives; it stays null if no entries are loaded.
     */
    private BankListAdapter adapter;

    /**
     * Filled by loadAmounts; each entry is one offered limit, and its label is what gets sent as
     * the amount.
     */
    private ArrayList<BankOption> items = new ArrayList<BankOption>();

    /** Row whose label was last sent as the new limit. */
    private int pendingPosition;

    /**
     * The chosen label is sent as the new limit. The list marks it selected only once the server
     * accepts it; a failure only shows a toast and keeps the previous selection.
     */
    private void setFreePwdAmount(String amount){
        Logger2.log("money", amount);
        HashMap<String, String> mParams = new HashMap<String, String>();

        // The label text is sent unchanged as payPwdMoney.
        mParams.put("payPwdMoney", amount);
        ApiClient.sendSignedRequest(SmallFreePwdListActivity.this,
                JsonFileNames.pwdmoneny0001Json, mParams,
                new ResultListener() {

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onError(String e) {
                        handleNetError();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger2.logToFile("SMALL_FREE_PWD", response);
                        try {
                            BasicResponse bRsp = new BasicResponse(
                                    response).process();
                            if (!bRsp.isSuccess()){
                                ToastUtil
                                        .showShortToast(bRsp.getMessage());
                            } else {
                                // Every row is cleared first, so exactly one row ends up selected.
                                for (BankOption item : items) {
                                    item.setSelected(false);
                                }
                                // pendingPosition is read when the reply arrives, so it names the
                                // last row tapped before then.
                                items.get(pendingPosition).setSelected(true);
                                adapter.notifyDataSetChanged();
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

    private void initViews(){
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_small_free_pwd_detail);
        titleBar.setBackButton(this, true);
        listView = (ListView) findViewById(R.id.small_free_pwd_lv);
        listView.setOnItemClickListener(this);
    }

    private void loadAmounts(){
        HashMap<String, String> mParams = new HashMap<String, String>();

        ApiClient.sendSignedRequest(SmallFreePwdListActivity.this,
		                            JsonFileNames.pwdmoneny0002Json, mParams,
		                            new ResultListener() {

			                            @Override
			                            public void onStart() {
				                            showLoadingDialog();
			                            }

			                            @Override
			                            public void onError(String e) {
				                            handleNetError();
			                            }

			                            @Override
			                            public void onSuccess(JSONObject response) {
				                            Logger2.logToFile("GET_SMALL_FREE_PWD", response);
				                            try {
					                            BasicResponse bRsp = new BasicResponse(
							                            response).process();
					                            if (bRsp.isSuccess()) {
						                            JSONObject body = bRsp.getBody();
						                            JSONArray array = body.optJSONArray("list");
						                            // Entries are appended in server order, and items is
						                            // never cleared; loadAmounts runs only from
						                            // onCreate.
						                            for (int i = 0; i < array.length(); i++) {
							                            BankOption option = new BankOption();
							                            option.setLabel(array.optString(i));
							                            // The entry matching AppConfig.payPwdMoney, truncated to an
							                            // int, starts selected. optInt gives 0 for a
							                            // non-numeric entry. For example, a payPwdMoney of 500.0
							                            // selects the entry "500".
							                            if (array.optInt(i) == (int) AppConfig.payPwdMoney) {
								                            option.setSelected(true);
							                            } else {
								                            option.setSelected(false);
							                            }
							                            items.add(option);
							                            // The first entry creates the adapter and attaches
							                            // it to the list; each later entry only asks it to
							                            // redraw.
							                            if (adapter == null) {
								                            adapter = new BankListAdapter(
										                            context, items);
								                            listView.setAdapter(adapter);
							                            } else {
								                            adapter.notifyDataSetChanged();
							                            }
						                            }
					                            } else {
						                            ToastUtil
								                            .showShortToast(bRsp.getMessage());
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_small_free_pwd_list);
        // initViews runs first so listView exists when the loaded list attaches its adapter.
        initViews();
        loadAmounts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position is saved before sending, because the success callback uses it to mark the
        // row.
        pendingPosition = position;
        // getItemAtPosition asks the list's adapter for the tapped row, which is cast to
        // BankOption to read its label.
        setFreePwdAmount(((BankOption)parent.getItemAtPosition(position)).getLabel());
    }

}
