/*
 * Draws a merchant QR code and, for a server-issued pay code, waits for someone to pay it.
 * initViews reads the mode from the "QRQUICK_ORDER" extra and the amount from PosData, then either
 * draws a local code or calls requestPayCode. Once a pay code is drawn, two Handler chains run on
 * it: pollTask queries the order every 10 s for up to five queries, and refreshCodeTask asks for a
 * new code after 60 s, which restarts both chains. queryOrderStatus turns the reported payStatus
 * into a move to QRQuickPayActivity or PayStateActivity, or a toast and finish. onPause stops both
 * chains, and onResume restarts them using the paused flag and payCodeId.
 */
package com.lk.td.pay.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.PayStateActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.QRQuickBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.QrCodeUtil;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a QR code for the merchant in AppConfig.custId. In PAYMENT_MODE it fetches a pay code
 * from the server and polls that code's order status. In GATHERING_MODE it draws a local code and
 * only runs the poll counter.
 */
public class QRQuickOrderActivity extends BaseActivity implements OnClickListener {

	/**
	 * 付款码模式
	 */
	public static int PAYMENT_MODE = 10001;

	/**
	 * 收款模式
	 */
	public static int GATHERING_MODE = 10002;

	/**
	 * 收银台（CashInFragment）打开的模式：收款，与 QrQuickMainActivity 从收银台只给出收款和扫一扫一致
	 */
	public static int QUICK_ORDER_TYPE = GATHERING_MODE;

	/**
	 * Set once in initViews. PAYMENT_MODE turns on the server code, the status queries and the
	 * refresh; any other value gets a locally drawn code.
	 */
	private int orderType;

	/**
	 * Snapshot of whether PosData held a non-blank amount at creation. It picks the
	 * "custId:amount" code over the bare id, and otherwise hides the amount row and shows the
	 * set-amount prompt.
	 */
	private boolean hasAmount;

	private ImageView qrImageView;

	private TextView amountView;

	private TextView orderNoView;

	/**
	 * Stays unset until a pay-code response arrives, and each refresh replaces it. onResume treats
	 * a non-empty value as the sign that polling and refresh may restart.
	 */
	private String payCodeId;

	/**
	 * An activity is built on the main thread, so this Handler posts there and pollTask may update
	 * views directly.
	 */
	final Handler pollHandler = new Handler();

	private Runnable refreshCodeTask;

	/**
	 * Carries only refreshCodeTask, so cancelRefresh and stopPolling each remove just their own
	 * task.
	 */
	final Handler timeoutHandler = new Handler();

	private Runnable pollTask;

	/**
	 * Counts pollTask runs since the last startPolling; at 5 the chain ends.
	 */
	private int pollCount = 0;

	/**
	 * True between onPause and onResume. A pay-code response landing then still draws the code but
	 * leaves scheduling to onResume.
	 */
	private boolean paused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_order);
		initViews();
	}

	{
		// Removes any still-pending refresh, then requests a new code. On success the response
		// handler restarts polling with pollCount 0 and posts the next refresh, so the code is
		// renewed every minute while the screen is in front. If the request fails or yields no id,
		// no further refresh is posted.
		refreshCodeTask = new Runnable() {

			@Override
			public void run() {
				cancelRefresh();
				requestPayCode();
			}
		};
	}

	{
		// Reposts itself every 10 s. Counting from each startPolling, which drops a pending run and
		// resets pollCount, runs with pollCount 0 to 4 query the order at 10, 20, 30, 40 and 50 s. The
		// run at 60 s sees 5 and stops. Only PAYMENT_MODE sends a query; other modes just count.
		pollTask = new Runnable() {

			@Override
			public void run() {
				if (pollCount == 5) {
					pollHandler.removeCallbacks(this);
				} else {
					// Reposting before the query keeps the 10 s spacing independent of how long
					// each request takes.
					pollHandler.postDelayed(this, 10 * 1000);
					if (orderType == PAYMENT_MODE) {
						// Reads the field at run time, so after a refresh the newly drawn code is
						// the one queried.
						queryOrderStatus(payCodeId);
					}
				}
				pollCount++;
			}
		};
	}

	private void initViews() {
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qr_order);
		titleBar.setTitleText(getString(R.string.doufu_qrquick));
		titleBar.setBackActivity(this, true);
		this.findViewById(R.id.qrcode_ll_scan).setOnClickListener(this);
		orderType = this.getIntent().getIntExtra("QRQUICK_ORDER",
				GATHERING_MODE);
		// PosData is a shared singleton; later changes to its amount are not seen by this screen.
		hasAmount = !StringUtils.isBlank(PosData.getInstance().getAmount());
		qrImageView = findView(R.id.activity_qrcode_qr_iv);
		orderNoView = findView(R.id.qroder_tv_ordNo);
		if (hasAmount) {
			amountView = findView(R.id.qroder_tv_ordAmt);
			amountView.setText(AmountFormatter.formatAmount(PosData.getInstance().getAmount()) + " 元");
		} else {
			this.findViewById(R.id.qroder_ll_amount).setVisibility(
					View.INVISIBLE);
			this.findViewById(R.id.qroder_tv_set_amount).setVisibility(
					View.VISIBLE);
		}

		// Only the request starts here; polling and the refresh wait until a code has actually
		// been drawn.
		if (orderType == PAYMENT_MODE) {
			requestPayCode();
			findView(R.id.qrcode_order_ll).setBackgroundColor(
					this.getResources().getColor(
							R.color.qrcode_getherding_bg));
			TextView textView = (TextView) this
					.findViewById(R.id.qrcode_tv_gathering);
			this.findViewById(R.id.qroder_ll_order).setVisibility(View.VISIBLE);
			textView.setText(this.getResources().getString(R.string.payment));
			titleBar.setTitleText(getString(R.string.payment_qrcode));
		} else if (orderType == GATHERING_MODE && hasAmount) {
			titleBar.setTitleText(getString(R.string.gathering_qrcode));
			try {
				// Encodes "custId:amount". QRQuickScanActivity treats a two-part code as merchant
				// id plus amount.
				qrImageView.setImageBitmap(QrCodeUtil.createQrCode(AppConfig.custId + ":"
						+ PosData.getInstance().getAmount()));
				findView(R.id.qrcode_order_progress_ll).setVisibility(
						View.INVISIBLE);
				findView(R.id.qroder_ll_order).setVisibility(View.INVISIBLE);
				startPolling();
			} catch (WriterException e) {
				// A failed encode leaves the image empty and skips startPolling here, though
				// onResume still starts the counter.
				e.printStackTrace();
			}
		} else {
			titleBar.setTitleText(getString(R.string.gathering_qrcode));
			try {
				// Encodes the bare custId, which the scanner reads as an id with no amount.
				qrImageView.setImageBitmap(QrCodeUtil
						.createQrCode(AppConfig.custId));
				findView(R.id.qrcode_order_progress_ll).setVisibility(
						View.INVISIBLE);
				findView(R.id.qroder_ll_order).setVisibility(View.INVISIBLE);
				startPolling();
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}

		ImageView ivGathering=(ImageView) findView(R.id.qrcode_iv_gathing);
		ImageView ivScan=(ImageView) findView(R.id.qrcode_iv_scan);
		ivGathering.setImageResource(R.drawable.qr_logo_doufu_pay);
		ivScan.setImageResource(R.drawable.qr_logo_union_scan_pay);
	}

	/**
	 * Asks for a pay code for this merchant. On a non-empty paycodeId it draws
	 * "custId:payCodeId:F", the three-part form the scanner checks against the server. It then
	 * starts polling and the 60 s refresh, unless the screen is paused or gone (onResume starts
	 * them). An empty id only shows a toast, and nothing is scheduled.
	 */
	private void requestPayCode() {
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("custId", AppConfig.custId);
		ApiClient.sendSignedRequest(this, JsonFileNames.quickqr0001Json,
				requestMap, new ResultListener() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							Logger2.logToFile("QRQUICK_PAYMENT_CODE", response);
							BasicResponse processedResponse = new BasicResponse(
									response).process();

							// A non-success response is dropped without a toast; the progress row
							// is not hidden and nothing is scheduled.
							if (processedResponse.isSuccess()) {
								JSONObject dataResponse = processedResponse
										.getBody();
								// optString returns "" for a missing key, so an absent id reaches
								// the toast branch below, and the order-number label is set to ""
								// in that case.
								payCodeId = dataResponse.optString("paycodeId");
								orderNoView.setText(payCodeId);
								if (!TextUtils.isEmpty(payCodeId)) {
									try {
										qrImageView
												.setImageBitmap(QrCodeUtil
														.createQrCode(AppConfig.custId
																+ ":"
																+ payCodeId
																+ ":F"));
										findView(R.id.qrcode_order_progress_ll)
												.setVisibility(View.GONE);
										if (!paused) {
											startPolling();
											scheduleRefresh();
										}
									} catch (WriterException e) {
										ToastUtil
												.showLongToastOnUi(
														QRQuickOrderActivity.this,
														QRQuickOrderActivity.this
																.getString(R.string.qrcode_make_failed));
										e.printStackTrace();
									}
								} else {
									ToastUtil
											.showLongToastOnUi(
													QRQuickOrderActivity.this,
													QRQuickOrderActivity.this
															.getString(R.string.qrcode_make_failed));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onError(String errorMessage) {
						// No retry follows a network error, so the screen keeps whatever code it
						// showed before.
						ToastUtil.showLongToast(QRQuickOrderActivity.this
								.getString(R.string.net_erro));
					}

				});
	}

	/**
	 * Acts on orderInf.payStatus. "00" above payPwdMoney opens QRQuickPayActivity, "01" opens
	 * PayStateActivity, and "02", "11" and "99" toast and close the screen. Any other status only
	 * toasts. A non-success response or a missing orderInf does nothing, and the next poll asks
	 * again.
	 */
	private void queryOrderStatus(final String payCodeId) {
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("payCodeId", payCodeId);
		ApiClient.sendSignedRequest(this, JsonFileNames.quickqr0002Json,
				requestMap, new ResultListener() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							Logger2.logToFile(
									"QRQUICK_PAYMENT_SATATE",
									response);
							BasicResponse processedResponse = new BasicResponse(
									response).process();
							if (processedResponse.isSuccess()) {
								JSONObject dataResponse = processedResponse
										.getBody().optJSONObject("orderInf");
								if(dataResponse!=null){
									// The bean puts custIdF in subtitle, the amount in code, the
									// queried id in title and the status in imageUrl, the same
									// slots QRQuickScanActivity fills and QRQuickPayActivity
									// reads.
									QRQuickBean qrQuickBean=new QRQuickBean();
									if(dataResponse.optString("payStatus").equals("00")){
										qrQuickBean.setSubtitle( dataResponse.optString("custIdF") );   
										qrQuickBean.setCode( dataResponse.optString("amount") );   
										qrQuickBean.setTitle(payCodeId);  
										qrQuickBean.setImageUrl(dataResponse.optString("payStatus")); 
											boolean isQRQUICKPAY;
											// Parses the formatted amount as a double, so
											// formatAmount must yield a plain decimal string. At
											// or below AppConfig.payPwdMoney nothing happens, and polling
											// continues.
											if(Double.valueOf(AmountFormatter.formatAmount(qrQuickBean.getCode())) > AppConfig.payPwdMoney){
												isQRQUICKPAY=true;
											}else{
												isQRQUICKPAY=false;
											}
											if(isQRQUICKPAY){
												// isQRQUICKPAY is always true when this line runs,
												// so the pay screen opens asking for a password.
												startActivity(new Intent(context, QRQuickPayActivity.class).putExtra("data", qrQuickBean).putExtra("needPWD", isQRQUICKPAY));
												QRQuickOrderActivity.this.finish();
											}
									}else if(dataResponse.optString("payStatus").equals("01")){
										qrQuickBean.setImageUrl(dataResponse.optString("payStatus"));
										// Only imageUrl is set on this bean; subtitle, code and
										// title are left as the new bean has them.
										startActivity(new Intent(context, PayStateActivity.class).putExtra("bean", qrQuickBean));
										QRQuickOrderActivity.this.finish();
									}else if(dataResponse.optString("payStatus").equals("02")){   //支付失败
										ToastUtil.showLongToastOnUi(
												activity,
												QRQuickOrderActivity.this
												.getString(R.string.pay_fail));
										QRQuickOrderActivity.this.finish();
									}else if(dataResponse.optString("payStatus").equals("11")){   //订单过期
										ToastUtil.showLongToastOnUi(
												activity,
												QRQuickOrderActivity.this
												.getString(R.string.order_outtime));
										QRQuickOrderActivity.this.finish();
									}else if(dataResponse.optString("payStatus").equals("99")){
										ToastUtil.showLongToastOnUi(
												activity,
												QRQuickOrderActivity.this
														.getString(R.string.code_100059));
										QRQuickOrderActivity.this.finish();
									}else{
										ToastUtil.showLongToastOnUi(    //未知状态
												activity,
												QRQuickOrderActivity.this
												.getString(R.string.order_fail));
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onError(String errorMessage) {
						ToastUtil.showLongToast(QRQuickOrderActivity.this
								.getString(R.string.net_erro));
					}

				});
	}

	/**
	 * Posts without removing an earlier pending refresh, so the 60 s counts from this call.
	 */
	private void scheduleRefresh() {
		timeoutHandler.postDelayed(refreshCodeTask, 60 * 1000);
	}

	/**
	 * Removing first keeps a single chain: calling twice without it would run two chains and
	 * double the queries. The first run comes 10 s after this call.
	 */
	private void startPolling() {
		stopPolling();
		pollCount = 0;
		pollHandler.postDelayed(pollTask, 10 * 1000);
	}

	private void stopPolling() {
		if (pollHandler != null && pollTask != null) {
			pollHandler.removeCallbacks(pollTask);
		}
	}

	private void cancelRefresh() {
		if (refreshCodeTask != null && refreshCodeTask != null) {
			timeoutHandler.removeCallbacks(refreshCodeTask);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qrcode_ll_scan:
			// CLEAR_TOP reuses a scanner already in this task, closing what sits above it, instead
			// of stacking another; this screen stays open underneath.
			startActivity(new Intent(context, QRQuickScanActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		}
	}

	/**
	 * Both chains stop when the screen leaves the foreground, and onResume starts them again (in
	 * PAYMENT_MODE once a pay code is drawn). On the first start initViews and the pay-code
	 * response post them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		stopPolling();
		cancelRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Non-payment modes restart the counter on every resume. Payment mode restarts only once a
		// code exists; before that, the pay-code response does the scheduling.
		if (orderType != PAYMENT_MODE) {
			startPolling();
		} else if (!TextUtils.isEmpty(payCodeId)) {
			startPolling();
			scheduleRefresh();
		}
	}
}
