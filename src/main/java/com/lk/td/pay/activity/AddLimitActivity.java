/*
 * Shows the customer's total, used and remaining limit and offers a way to raise it. On each
 * resume the intent action becomes posFlag, and when it is 1 or 0, queryLimit sends sy0027. A
 * success fills three text labels, three progress bars and a circle bar whose sweep follows the
 * remaining share, then posts a message that starts the bar's animation. The raise button opens
 * AddMoneyActivity for a result, and result 110 repeats the query.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CircleBar;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLimitActivity extends BaseActivity {

    private CommonTitleBar titleBar;
    /**
     * Formatted amount strings, kept as 0.0 until a successful query replaces them.
     */
    private String allMoney = "0.0";
    private String canUseMoney = "0.0";
    private String haveUseMoney = "0.0";
    private String posFlag;
    private String custName;
    private String idNo;
    private TextView todayTextView, useTextView, leaveTextView;
    private ProgressBar todayProgress, useProgress, leaveProgress;
    private CircleBar circleBar;
    /**
     * Message what 1 starts the circle sweep; posting it from onSuccess lets the animation begin
     * after the angle and texts have been set.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                circleBar.startSweepAnimation();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_addlimit);
        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();

        // The action is read on every resume, so the query reruns each time the screen returns to
        // the front; actions other than 1 and 0 skip it, and both values go to the server
        // unchanged.
        posFlag = intent.getAction();
        if(posFlag.equals("1")){
            queryLimit(posFlag);
        }else if(posFlag.equals("0")){
            queryLimit(posFlag);
        }
    }

    private void queryLimit(String posFlag) {
        HashMap<String, String> map = new HashMap<>();
        // The custId parameter is filled from AppConfig.custId.
        map.put("custId", AppConfig.custId);
        map.put("posFlag", posFlag);
        ApiClient.sendSignedRequest(AddLimitActivity.this, JsonFileNames.sy0027Json, map, new ResultListener() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String error) {
                showNetworkError();
            }

            @Override
            public void onSuccess(JSONObject json) {
                Logger2.logToFile("GETLIMITMONEY", json);
                try {
                    BasicResponse response = new BasicResponse(json).process();
                    JSONObject jsonObject = response.getBody();
                    if (response.isSuccess()) {
                        // Text labels use the formatted strings, while the progress bars below use
                        // optInt on the raw fields, which drops any fraction; all three bars share
                        // allMoney as their maximum, so the total bar is full.
                        allMoney = AmountFormatter.format(jsonObject.optString("allMoney"));
                        canUseMoney = AmountFormatter.format(jsonObject.optString("canUseMoney"));
                        haveUseMoney = AmountFormatter.format(jsonObject.optString("haveUseMoney"));
                        custName = jsonObject.optString("custName");
                        idNo = jsonObject.optString("idNo");
                        todayTextView.setText(allMoney + getString(R.string.rmb));
                        useTextView.setText(haveUseMoney + getString(R.string.rmb));
                        leaveTextView.setText(canUseMoney + getString(R.string.rmb));
                        todayProgress.setMax(jsonObject.optInt("allMoney"));
                        leaveProgress.setMax(jsonObject.optInt("allMoney"));
                        useProgress.setMax(jsonObject.optInt("allMoney"));
                        todayProgress.setProgress(jsonObject.optInt("allMoney"));
                        leaveProgress.setProgress(jsonObject.optInt("canUseMoney"));
                        useProgress.setProgress(jsonObject.optInt("haveUseMoney"));
                        // The angle is 360 times the remaining share of the total: allMoney
                        // 1000.00 and canUseMoney 250.00 give 1000 / 250 = 4 and 360 / 4 = 90
                        // degrees.
                        float listener = (float) 360 / (Float.parseFloat(allMoney) / Float.parseFloat(canUseMoney));
                        circleBar.setSweepAngle(listener);
                        circleBar.setText(allMoney);
                        circleBar.setTextUse(canUseMoney);
                        handler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    // A response that fails to parse is reported to the user the same way as a
                    // network failure.
                    e.printStackTrace();
                    showNetworkError();
                }
            }

            @Override
            public void onFinish() {
                // The loading dialog shown in onStart is dismissed here whatever the outcome.
                dismissLoadingDialog();
            }
        });

    }

    private void initViews() {
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_findpwd);
        titleBar.setBackButton(this, true);
        titleBar.setTitleText(getString(R.string.increased_limit));
        todayTextView = (TextView) findViewById(R.id.addmoney_tv_today);
        useTextView = (TextView) findViewById(R.id.addmoney_tv_use);
        leaveTextView = (TextView) findViewById(R.id.addmoney_tv_leave);
        todayProgress = (ProgressBar) findViewById(R.id.addmoney_pb_today);
        useProgress = (ProgressBar) findViewById(R.id.addmoney_pb_use);
        leaveProgress = (ProgressBar) findViewById(R.id.addmoney_pb_leave);
        findViewById(R.id.btn_addmoney).setOnClickListener(clickListener);


        circleBar = (CircleBar) findViewById(R.id.circle_bar);
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btn_addmoney:
                    // Request code 100 pairs with the check in onActivityResult; the customer name
                    // and ID number from the last query are passed on, with FROMSWING false.
                    startActivityForResult(new Intent(AddLimitActivity.this, AddMoneyActivity.class)
                            .putExtra("custidName", custName)
                            .putExtra("identifyNo", idNo)
                            .putExtra("FROMSWING", false)
                            , 100);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 with result 110 re-queries, reusing the posFlag stored by onResume.
        if (requestCode == 100 && resultCode == 110) {
            queryLimit(posFlag);
        }
    }
}
