/*
 * Shows the state of a QR quick payment, using a QRQuickBean passed in the intent under "bean".
 * When the bean's imageUrl is "00", the screen shows a waiting state and polls quickqr0002Json
 * every ten seconds, sending the bean's title as payCodeId. Polling stops once a final status
 * arrives or the poll limit is reached. The state is held in pollCount, polling and a main-thread
 * Handler; onPause removes the pending task and onResume posts it again if polling is not
 * finished.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.QRQuickBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayStateActivity extends BaseActivity {

	private ImageView stateImage;
	private TextView stateText;
	/**
	 * Read once in onCreate; imageUrl holds the starting status code and title holds the id sent
	 * on each poll.
	 */
	private QRQuickBean payBean;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_pay_state);
		loadBean();
		initViews();
	}
	@Override
	protected void onPause() {
		// Polling is suspended when the screen leaves the foreground and restarted on resume
		// while the payment is still pending.
		super.onPause();
		handler.removeCallbacks(pollTask);
		// The shared PosData instance is cleared on every pause, not only when the screen closes.
		PosData.getInstance().clear();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// pollCount is never reset, so a resumed screen gets only the remaining polls (after 3
		// polls, 2 are left); stopping first avoids posting a second copy of the task.
		if (polling && pollCount < 5) {
			stopPolling();
			startPolling();
		}
	}

	private void queryPayState(String codeId) {

		HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("payCodeId", codeId);
		ApiClient.sendSignedRequest(this, JsonFileNames.quickqr0002Json, postParams, new ResultListener() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String msg) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					Logger2.logToFile("QRQUICK_PAYMENT_SATATE", response);
					BasicResponse br = new BasicResponse(response).process();
					if (br.isSuccess()) {
						JSONObject orderInf = br.getBody().optJSONObject("orderInf");
						if (orderInf != null) {
							// Status "00" changes nothing, so polling continues; "01", "02", "11"
							// and "99" each stop polling and set the final text.
							if (!orderInf.optString("payStatus").equals("00")) {
								if (orderInf.optString("payStatus").equals("01")) {
							    	stopPolling();
									stateText.setText("支付完成");
									stateImage.setImageResource(R.drawable.qrstate_success);
								}else if (orderInf.optString("payStatus").equals("02")){ //失败
                                    ToastUtil.showLongToastOnUi(currentActivity, (CharSequence) getString(R.string.pay_fail));
                                    stopPolling();
                                    stateText.setText(getString(R.string.pay_fail));
                                    stateImage.setImageDrawable(null);
                                }else if (orderInf.optString("payStatus").equals("11")){ //超时
                                    ToastUtil.showLongToastOnUi(currentActivity, (CharSequence) getString(R.string.order_outtime));
                                    stopPolling();
                                    stateText.setText(getString(R.string.order_outtime));
                                    stateImage.setImageDrawable(null);
                                }else if (orderInf.optString("payStatus").equals("99")){
                                    ToastUtil.showLongToastOnUi(currentActivity, (CharSequence) getString(R.string.code_100059));
                                    stopPolling();
                                    stateText.setText(getString(R.string.code_100059));
                                    stateImage.setImageDrawable(null);
                                }else {
                                    // Any other status shows a toast but does not stop polling, so
                                    // the next scheduled query still runs.
                                    ToastUtil.showLongToastOnUi(currentActivity, (CharSequence) getString(R.string.order_fail));
                                }
							}
						}
					}
				} catch (JSONException e) {
					// A parse error is only printed; the task was already reposted before the
					// query, so polling goes on.
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}

		});
	}

	private void loadBean() {
		payBean = (QRQuickBean)getIntent().getSerializableExtra("bean");
	}
	private void initViews() {
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_paystate);
		titleBar.bindActivity(this, true);

		stateText = (TextView) findViewById(R.id.paystate_tv);
		stateImage = (ImageView) findViewById(R.id.qrstate_iv);
		
		// Any imageUrl other than "00" or "01" leaves the layout's default text and image and
		// starts no polling.
		if (payBean.getImageUrl().equals("00")) {
			stateText.setText("支付处理中");
			stateImage.setImageResource(R.drawable.qrstate_wait);
			startPolling();
		} else if (payBean.getImageUrl().equals("01")) {
			stateText.setText("支付完成");
			stateImage.setImageResource(R.drawable.qrstate_success);
		}
	}
	
	private int pollCount = 0;
	private boolean polling = false;
	final Handler handler = new Handler();
	
	private void startPolling() {
		polling = true;
		// The first query fires ten seconds after start, not immediately.
		handler.postDelayed(pollTask, 10 * 1000);
	}
	
	private void stopPolling() {
		polling = false;
		if (handler != null && pollTask != null) {
			handler.removeCallbacks(pollTask);
		}
	}

	private Runnable pollTask = new Runnable() {
		public void run() {
			// The task reposts itself before querying, so the next run is scheduled whatever the
			// reply; runs with pollCount 0 through 4 query five times, and the run at 5 stops.
			if (pollCount == 5) {
				handler.removeCallbacks(pollTask);
			} else {
				handler.postDelayed(this, 10 * 1000);
				queryPayState(payBean.getTitle()); // 轮询
			}
			pollCount++;
		}
	};
}
