/*
 * Shows the result of a WeChat payment. The SDK hands the launching intent's response to onResp,
 * which turns its error code into a status text shown both as a toast and on the page. The button
 * closes the screen.
 */
package com.lk.td.pay.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.zxb.R;
import com.ronglian.ezfmp.a_2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    private TextView resultText = null;
    private Button doneButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_pay_result);
        doneButton = findViewById(R.id.payresult_Btn);
        resultText = findViewById(R.id.payresult_txt);
        doneButton.setOnClickListener(finishListener);

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // handleIntent delivers the intent's request or response to this activity's onReq or
        // onResp.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The string returned for errCode picks the text, compared case-insensitively: Y success,
        // N failure, C cancelled, D processing. Any other result leaves the text empty, so the
        // toast and label show nothing.
        final String code = a_2.a(resp.errCode);
        String text = "";
        if ("Y".equalsIgnoreCase(code)) {
            text = "支付成功";
        } else if ("N".equalsIgnoreCase(code)) {
            text = "支付失败";
        } else if ("C".equalsIgnoreCase(code)) {
            text = "支付取消";
        } else if ("D".equalsIgnoreCase(code)) {
            text = "处理中";
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        resultText.setText(text);
    }

    private final View.OnClickListener finishListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            WXPayEntryActivity.this.finish();
        }
    };

}
