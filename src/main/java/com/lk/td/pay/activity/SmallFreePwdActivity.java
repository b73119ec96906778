/*
 * Lets the user turn small password-free payment on or off, and opens the amount list while it is
 * on. refreshState copies the small_free preference into the checkbox, the amount row and the info
 * text. onCheckedChanged goes the other way when the box is toggled: it writes the preference, and
 * when turning off it sends a limit of 0 through disableFreePwd. onResume reruns refreshState and
 * reloads configuration through refreshAmount, so a limit chosen in SmallFreePwdListActivity shows
 * on return. A failed disable writes the preference back to true and reruns refreshState.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Switches small password-free payment on and off. The switch state is kept locally under the
 * preference small_free, and the limit shown comes from AppConfig.payPwdMoney.
 */
public class SmallFreePwdActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener{

    private CheckBox freeCheckBox;
    private View amountLayout;
    private TextView amountView;
    private TextView infoView;

    /**
     * Last value read from the small_free preference, which is true when the preference is unset.
     */
    private boolean freeEnabled;

    private void initViews(){
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_small_free_pwd);
        titleBar.setBackButton(this, true);
        freeCheckBox = (CheckBox) findViewById(R.id.small_free_pwd_cb);
        amountLayout = findViewById(R.id.ll_small_free_pwd_amount);
        infoView = (TextView) findViewById(R.id.small_free_tv_info);
        amountView = (TextView) findViewById(R.id.small_free_pwd_tv_amount);
        // Shows the cached AppConfig.payPwdMoney followed by the per-unit suffix; refreshAmount
        // rewrites it once configuration reloads.
        amountView.setText(AppConfig.payPwdMoney+getString(R.string.rmb_per));
        amountLayout.setOnClickListener(clickListener);
        // The listener is attached before refreshState runs. If the stored state is off and the
        // box starts checked, that first setChecked already sends the disable request.
        freeCheckBox.setOnCheckedChangeListener(this);
        refreshState();
    }

    private void refreshState(){
        freeEnabled = MApplication.prefs.getBoolean("small_free", true);
        // The info text for the enabled state is set here as well, since onCheckedChanged runs only
        // when setChecked changes the box.
        if (freeEnabled){
            amountLayout.setVisibility(View.VISIBLE);
            infoView.setText(getString(R.string.trade_amount_little)
                                     + AppConfig.payPwdMoney
                                     + getString(R.string.rmb_per_non_input_passowrd));
            freeCheckBox.setChecked(true);
        }else{
            amountLayout.setVisibility(View.GONE);
            infoView.setText(getString(R.string.small_free_txt_off));
            freeCheckBox.setChecked(false);
        }
    }

    /**
     * Only the amount row reacts, and that row is visible only while free payment is on.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.ll_small_free_pwd_amount:
                    Intent intent = new Intent(SmallFreePwdActivity.this,
		                    SmallFreePwdListActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_small_free_pwd);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshState applies the stored preference at once; refreshAmount redraws again when the
        // reloaded configuration arrives.
        refreshState();
        refreshAmount();
    }

    private void refreshAmount(){
        // The view updates are wrapped in runOnUiThread, which runs them on the main thread
        // whichever thread calls onComplete.
        MApplication.loadConfig(activity,
		               new MApplication.InitCallback() {
			               @Override
			               public void onComplete() {
				               runOnUiThread(new Runnable() {
					               @Override
					               public void run() {
						               // The null checks skip the update when the views were never
						               // bound.
						               if (amountView != null &&
				                               infoView != null){
							               amountView.setText(AppConfig.payPwdMoney+getString(R.string.rmb_per));
							               refreshState();
						               }
					               }
				               });
			               }
		               });
    }

    private void disableFreePwd() {

        HashMap<String, String> mParams = new HashMap<String, String>();
        // Turning the feature off is sent to the server as a limit of 0.
        mParams.put("payPwdMoney", "0");

        ApiClient.sendSignedRequest(SmallFreePwdActivity.this,
		                            JsonFileNames.pwdmoneny0001Json, mParams,
		                            new ResultListener() {

			                            @Override
			                            public void onStart() {
				                            showLoadingDialog();
			                            }

			                            @Override
			                            public void onError(String e) {
				                            handleNetError();
				                            // Restoring the preference and rerunning refreshState
				                            // rechecks the box. That calls onCheckedChanged with
				                            // true, which shows the amount row and info text
				                            // again.
				                            MApplication.prefs.putBoolean("small_free", true);
				                            refreshState();
			                            }

			                            @Override
			                            public void onSuccess(JSONObject response) {
				                            Logger2.logToFile("SMALL_FREE_PWD", response);
				                            try {
					                            BasicResponse bRsp = new BasicResponse(
							                            response).process();
					                            if (bRsp.isSuccess()) {
						                            // On success the configuration is reloaded, so
						                            // payPwdMoney and the texts follow the server.
						                            refreshAmount();
					                            } else {
						                            ToastUtil
								                            .showShortToast(bRsp.getMessage());
						                            MApplication.prefs.putBoolean("small_free", true);
						                            refreshState();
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
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.small_free_pwd_cb:
                // Turning on only writes the preference and updates the views. No request is sent,
                // and the limit stays whatever AppConfig.payPwdMoney holds.
                if (isChecked) {
                    amountLayout.setVisibility(View.VISIBLE);
                    infoView.setText(getString(R.string.trade_amount_little)
		                                     + AppConfig.payPwdMoney
		                                     + getString(R.string.rmb_per_non_input_passowrd));
                    MApplication.prefs.putBoolean("small_free", true);
                } else {
                    amountLayout.setVisibility(View.GONE);
                    infoView.setText(getString(R.string.small_free_txt_off));
                    // The preference is set to off first and turned back on if the disable request fails.
                    MApplication.prefs.putBoolean("small_free", false);
                    // 关闭小额免密，需要免密金额设置为0
                    disableFreePwd();
                }
                break;

            default:
                break;
        }
    }
}
