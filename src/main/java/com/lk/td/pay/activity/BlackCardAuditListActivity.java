/*
 * Lists the user's black-card audit records and lets them return one or delete one. onResume
 * reloads the list from rb0002Json into auditList, which the adapter displays. A tap on an item
 * with audit code 2 returns it to the caller with RESULT_OK and closes the screen. A long press on
 * an item whose code is not 0 stores its position in selectedPosition and shows a popup. The
 * popup's delete button sends that record's id to rb0003Json and reloads the list on success.
 */
package com.lk.td.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lk.td.pay.adapter.AuditStatusAdapter;
import com.lk.td.pay.beans.AuditStatusBean;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackCardAuditListActivity extends BaseActivity implements View.OnClickListener {
    private final int REQUEST_CODE = 10001;
    private Context context;
    private ListView listView;
    private AuditStatusAdapter adapter;
    /**
     * Shared with the adapter. initViews replaces it with a fresh list before building the
     * adapter, so both refer to the same instance.
     */
    private List<AuditStatusBean> auditList = new ArrayList<AuditStatusBean>();
    /**
     * Written by the long-press handler and read later by deleteSelectedAudit when the popup's
     * delete is tapped.
     */
    private int selectedPosition;

    /**
     * Created lazily on the first qualifying long press and reused afterwards.
     */
    PopupWindow popupWindow;
    TextView deleteButton;

    private void initViews() {
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_audit_state);
        titleBar.attachActivity(this, true);

        listView = (ListView) findViewById(R.id.audit_state_lv);
        auditList = new ArrayList<AuditStatusBean>();
        adapter = new AuditStatusAdapter(context, auditList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Returning true consumes the long press, so the item click handler does not also run for it.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            selectedPosition = position;
            // Items with audit code 0 get no delete menu.
            if (((AuditStatusBean) parent.getItemAtPosition(position)).getAuditCode() == 0
                    || auditList.size() == 0) {
                return true;
            }
            if (popupWindow == null) {
                createPopupMenu();
            }
            popupWindow.showAsDropDown(view);

            return true;
        }
    };

    /**
     * Only items with audit code 2 can be picked; taps on any other item do nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AuditStatusBean item = (AuditStatusBean) parent.getItemAtPosition(position);
            if (item.getAuditCode() == 2) {
                Bundle bundle = new Bundle();
                // Callers read the chosen record back from the result under the key
                // "AuditStatusBean".
                bundle.putSerializable("AuditStatusBean", item);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * Sends an empty parameter map; the server decides which records belong to the user.
     */
    private void loadAuditList() {
        HashMap<String, String> params = new HashMap<>();
        ApiClient.sendSignedRequest(this, JsonFileNames.rb0002Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String errorInfo) {
                showRequestError();
            }

            @Override
            public void onSuccess(JSONObject respData) {
                Logger2.logToFile("BLACK_LIST_AUDIT_STATUS", respData);
                try {
                    BasicResponse response = new BasicResponse(respData).process();
                    if (response.isSuccess()) {
                        JSONObject body = response.getBody();
                        JSONArray list = body.optJSONArray("list");
                        // Clearing first keeps repeated loads (each onResume, each delete) from
                        // stacking duplicate rows.
                        if (auditList.size() > 0) {
                            auditList.clear();
                            adapter.notifyDataSetChanged();
                        }
                        // When the server returns an empty list, the cleared list is left as it is
                        // and the screen shows no rows.
                        if (list.length() > 0) {
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject obj = list.getJSONObject(i);
                                // Field mapping: issnam becomes the status, cardNo the auditor,
                                // auditStatus (default 0) the audit code, and the record id goes
                                // into the comment field, which deleteSelectedAudit later reads
                                // back as the id.
                                AuditStatusBean item = new AuditStatusBean();
                                item.setStatus(obj.optString("issnam"));
                                item.setAuditor(obj.optString("cardNo"));
                                item.setAuditCode(obj.optInt("auditStatus", 0));
                                item.setComment(obj.optString("id"));
                                auditList.add(item);
                            }

                            // initViews builds the adapter in onCreate before onResume starts this
                            // load, so the else branch is the one normally taken.
                            if (adapter == null) {
                                adapter = new AuditStatusAdapter(context, auditList);
                                listView.setAdapter(adapter);
                            } else {
                                adapter.setItems(auditList);
                                adapter.notifyDataSetChanged();
                            }
                        }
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

    /**
     * 根据id删除审核信息
     */
    private void deleteSelectedAudit() {
        // The record id was stored in the comment field during loading.
        String id = auditList.get(selectedPosition).getComment();
        // An empty id sends no request and shows no message.
        if (!TextUtils.isEmpty(id)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", id);
            ApiClient.sendSignedRequest(this, JsonFileNames.rb0003Json, params, new ResultListener() {
                @Override
                public void onStart() {
                    showLoadingDialog();
                }

                @Override
                public void onError(String errorInfo) {
                    showRequestError();
                }

                @Override
                public void onSuccess(JSONObject respData) {
                    Logger2.logToFile("BLACK_LIST_AUDIT_STATUS_DELITE", respData);
                    try {
                        BasicResponse response = new BasicResponse(respData).process();
                        if (response.isSuccess()) {
                            ToastUtil.showShortSuccessToast(context, "操作成功");
                            // Reloading after a successful delete brings the list back in step
                            // with the server.
                            loadAuditList();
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
    }

    /**
     * Inflates the one-button popup and wires its delete text to this activity's onClick. An empty
     * BitmapDrawable is set as the background so outside touches dismiss it.
     */
    public void createPopupMenu() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View view = mLayoutInflater.inflate(R.layout.pop_audit_status, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        deleteButton = (TextView) view.findViewById(R.id.pop_tv_delete);
        deleteButton.setOnClickListener(this);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        BitmapDrawable dw = new BitmapDrawable();
        popupWindow.setBackgroundDrawable(dw);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pop_tv_delete:
                // The popup is closed before the request starts and its loading dialog appears.
                popupWindow.dismiss();
                deleteSelectedAudit();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit_states_list);
        // context must be set before initViews, because the adapter and the popup inflater use it.
        context = this;
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume refreshes the list, including the first display right after
        // onCreate.
        loadAuditList();
    }

}
