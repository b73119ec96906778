/*
 * Shows the user's bounty progress. onCreate binds the title bar, timeline and three text views,
 * then makes one gb0001Json request. The response's directMap fills the timeline, the
 * "progress/total" text, the status line and the amount.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.SingleTimeLine;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赏金
 */
public class BountyActivity extends BaseActivity {

    private SingleTimeLine timeLine;
    private TextView progressText;
    private TextView statusText;
    private TextView amountText;
    private CommonTitleBar titleBar;

    /**
     * 查询赏金进度
     */
    private void loadBountyProgress() {
        HashMap<String, String> params = new HashMap<>();
        ApiClient.sendSignedRequest(ctx, JsonFileNames.gb0001Json, params, new ResultListener() {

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
                Logger2.logToFile("QUERY_BALANCE", respData);
                try {
                    BasicResponse response = new BasicResponse(respData).process();
                    if (response.isSuccess()) {
                        JSONObject body = response.getBody();
                        JSONObject map = body.optJSONObject("directMap");
                        // A missing directMap becomes an empty object so the defaults apply: num
                        // 0, totleNum 60, money 200.
                        if (map == null) {
                            map = new JSONObject();
                        }
                        int progress = map.optInt("num", 0);
                        int totalNum = map.optInt("totleNum", 60);
                        // The timeline maximum is one less than the total: with the default 60 it
                        // becomes 59, while the text still reads "0/60".
                        timeLine.setMax(totalNum - 1);
                        timeLine.setProgress(progress);
                        progressText.setText(progress + "/" + totalNum);

                        // Example: num 45 of 60 shows "交易满60笔可获得" with a dark gray amount; num 60
                        // or more shows "已获得" in white.
                        if (progress < totalNum) {
                            statusText.setText("交易满" + totalNum + "笔可获得");
                            amountText.setTextColor(getResources().getColor(R.color.darkGray));
                        } else {
                            statusText.setText("已获得");
                            amountText.setTextColor(getResources().getColor(R.color.white));
                        }
                        // The amount is shown as a bare integer; 200 is used when "money" is
                        // absent.
                        amountText.setText("" + map.optInt("money", 200));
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
        setContentView(R.layout.activity_bounty);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_bounty);
        titleBar.attachActivity(this, true);

        timeLine = (SingleTimeLine) findViewById(R.id.bounty_mtimeline);
        progressText = (TextView) findViewById(R.id.bounty_tv_vailidata);
        statusText = (TextView) findViewById(R.id.bounty_top_tv);
        amountText = (TextView) findViewById(R.id.bounty_top_tv_amount);
        loadBountyProgress();
    }
}
