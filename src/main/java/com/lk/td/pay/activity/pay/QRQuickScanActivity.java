/*
 * Turns scanned QR text into a QRQuickBean and sends it to the matching pay screen. Three-part
 * text "id:code:x" puts the id in subtitle and the code in title, takes the amount from PosData,
 * and opens QRQuickPayActivity only after the pay-code query succeeds. Two-part "id:amount" and
 * bare-id texts are marked selected and go straight to KuaiJiePayActivity. An id that is not 14
 * characters long gets a toast and the screen closes.
 */
package com.lk.td.pay.activity.pay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.google.zxing.Result;
import com.lk.td.pay.activity.BaseScanActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.QRQuickBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QRQuickScanActivity extends BaseScanActivity implements
		SurfaceHolder.Callback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qr_ac);
		titleBar.setTitleText(getString(R.string.play_scan_qrcode));
		titleBar.setBackActivity(this, true);
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {
		String resultString = rawResult.getText();
		QRQuickBean data = new QRQuickBean();
		 // Empty text only toasts, and the scanner stays open.
		 if (resultString.equals("")) {
			Toast.makeText(QRQuickScanActivity.this,
					getString(R.string.scan_fail), Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(resultString)) {
			
		} else {
			if (resultString.contains(":")) {
				// String.split drops trailing empty parts, so "id:code:" yields two parts and code
				// is read as an amount. With four or more parts this block sets nothing.
				String[] strs = resultString.split(":");
				if (strs.length == 3) {
					data.setSubtitle(strs[0]);    //客户id
					data.setTitle(strs[1]);   //二维码码
					if (!StringUtils.isBlank(PosData.getInstance()
							.getAmount())) {
						data.setCode(PosData.getInstance()
								.getAmount());  // 金额
					} else {
						data.setCode("");
					}
					data.setSelected(false);
				} else if (strs.length == 2) {
					data.setSubtitle(strs[0]);
					data.setCode(strs[1]);
					data.setTitle("");
					data.setSelected(true);
				}
			} else {
				data.setSubtitle(resultString);
				data.setTitle("");
				data.setCode("");
				data.setSelected(true);
			}

			// For example "12345678901234:5.00" passes with a 14-character id, while "1234:5.00"
			// is rejected.
			if (data.getSubtitle() != null && data.getSubtitle().length() == 14) {
				if (data.isSelected()) {
					openKuaiJiePay(data);
				} else {
					checkPayCode(data);
				}
			} else {
				ToastUtil.showLongToastOnUi(this,this.getString(R.string.please_scan_dfqrcode));
				finish();
			}
		}
	}


	private void openQRQuickPay(QRQuickBean data) {
		startActivity(new Intent(this, QRQuickPayActivity.class).putExtra(
				"data", data).putExtra("isQRQUICK", true));
		finish();
	}
	
	private void openKuaiJiePay(QRQuickBean data) {
		startActivity(new Intent(this, KuaiJiePayActivity.class).putExtra(
				"data", data).putExtra("isQRQUICK", true));
		finish();
	}
	
	/**
	 * Sends the code from title to the same status query the order screen polls. A successful
	 * response opens the pay screen, a rejection shows the server's message and keeps scanning,
	 * and a network error is ignored.
	 */
	private void checkPayCode(final QRQuickBean data) {
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("payCodeId", data.getTitle());
		ApiClient.sendSignedRequest(this, JsonFileNames.quickqr0002Json,
				requestMap, new ResultListener() {

					@Override
					public void onSuccess(JSONObject response) {
						Logger2.logToFile("QRQUICK_PAYMENT_CODE_QURERY",
								response);
						try {
							BasicResponse processedResponse = new BasicResponse(
									response).process();
							if (processedResponse.isSuccess()) {
								openQRQuickPay(data);
							} else {
								ToastUtil.showShortToast(processedResponse.getMessage());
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
					}
				});
	}
}
