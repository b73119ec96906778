/*
 * Shows a result message passed in by intent and decides where the user goes next. initiate reads
 * the intent action and extras into fields, and the two click listeners that setListener attaches
 * read those fields. onCreate runs initiate before setListener so the fields are filled first. For
 * a payment result outside card query, the confirm button calls queryTrade. It fetches the order
 * named by prdordNo, turns its first entry into a TradeBean in data, and lets openNextPage choose
 * between the sales slip screen and the main tab; every path out of openNextPage finishes this
 * activity.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowMsgActivity extends BaseActivity {

	/**
	 * Intent action; only ACTION_CARD_QUERY and ACTION_CASH_IN change the icon, prompt or button
	 * behavior.
	 */
	private String action;
	/**
	 * Read from the code extra and used only to pick the card query icon.
	 */
	private boolean isSuccess = false;
	// 是否是支付返回的提示
	private boolean payFlag = false;
	/**
	 * Read from the isWhiteCard extra and passed on to the sales slip screen.
	 */
	private boolean whiteCard = false;
	private Button btn_back;
	// 提示信息
	private TextView tv_info;
	private ImageView iv_code;
	// 显示的消息
	private String msg;
	private HashMap<String, String> params = null;
	// 订单号
	private String ordNo = "";
	/**
	 * Receives the trade parsed by queryTrade; openNextPage reads its first element.
	 */
	ArrayList<TradeBean> data = new ArrayList<TradeBean>();

	private void initiate() {
		action = this.getIntent().getAction();
		btn_back = (Button) findViewById(R.id.btn_back);
		isSuccess = getIntent().getBooleanExtra("code", false);
		payFlag = getIntent().getBooleanExtra("PAY_FLAG", false);
		ordNo = getIntent().getStringExtra("prdordNo");
		msg = getIntent().getStringExtra("msg");
		
		whiteCard = getIntent().getBooleanExtra("isWhiteCard", false);

		iv_code = (ImageView) findViewById(R.id.iv_show_msg_code);
		// Card query relabels the back button and shows a balance icon when the code extra is
		// true, or a failure icon otherwise.
		if (action.equals("ACTION_CARD_QUERY")) {
			btn_back.setText(R.string.bankcard_query);

			if (isSuccess) {
				iv_code.setImageResource(R.drawable.show_msg_icon_balance);
			} else {
				iv_code.setImageResource(R.drawable.show_msg_fail);
			}
		} else if (action.equals("ACTION_CASH_IN") && payFlag) {

			TextView tv_promp = (TextView) findViewById(R.id.tv_show_msg_prompt);
			// AppConfig.statusCode picks the prompt: 2 gives the VIP upgrade text, and 3 or more
			// gives the withdraw text for a white card or the bank card authentication text
			// otherwise. Any lower value leaves the prompt as the layout sets it.
			if (AppConfig.statusCode == 2) {
				tv_promp.setVisibility(View.VISIBLE);
				tv_promp.setText(R.string.upgraded_VIP_in_center);
			} else if (AppConfig.statusCode >= 3) {
				tv_promp.setVisibility(View.VISIBLE);
				if (this.getIntent().getBooleanExtra("isWhiteCard", false)) {
					tv_promp.setText(R.string.withdraw_in_center);
				} else {
					tv_promp.setText(R.string.authentication_bankcard_in_center);
				}
			}
		}

		tv_info = (TextView) findViewById(R.id.tv_show_msg_info);

		tv_info.setText(msg);

	}

	private void setListener() {
		findViewById(R.id.btn_show_msg_confirm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// With payFlag set, card query goes to the main tab and any other action
						// looks up the order. Without payFlag only card query responds, so the
						// confirm button does nothing for other actions.
						if (payFlag) {
							if (action.equals("ACTION_CARD_QUERY")) {
								Intent intent = new Intent(ShowMsgActivity.this,
										MainTabActivity.class);
								startActivity(intent);
								finish();
							} else {
								queryTrade();

							}
						} else {
							if (action.equals("ACTION_CARD_QUERY")) {
								Intent intent = new Intent(ShowMsgActivity.this,
										MainTabActivity.class);
								startActivity(intent);
								finish();
							}
						}
					}
				});

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A payment result opens the main tab before closing; otherwise the button only
				// closes this screen.
				if (payFlag) {
					Intent intent = new Intent(ShowMsgActivity.this,
							MainTabActivity.class);
					startActivity(intent);

				}
				finish();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_msg);
		initiate();
		setListener();
	}

	/**
	 * 获取订单信息
	 */
	private void queryTrade() {
		// Asks for one page of up to 20 trades of business type 00, starting at 0 and narrowed to
		// the order in ordNo; empty start and end times are sent as they are.
		params = new HashMap<String, String>();
		params.put("pageSize", "20");
		params.put("start", "0");
		params.put("startTime", "");
		params.put("endTime", "");
		params.put("busType", "00");
		params.put("prdordNo", ordNo);

		ApiClient.sendSignedRequest(ShowMsgActivity.this,
				JsonFileNames.tr0001Json, params, new ResultListener() {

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
						try {

							BasicResponse bRsp = new BasicResponse(response)
									.process();
							// A response that is not a success adds nothing and opens nothing, so
							// the user stays here once the loading dialog is dismissed.
							if (bRsp.isSuccess()) {
								JSONObject body = bRsp.getBody();
								JSONArray array = body.getJSONArray("tranList");
								// Only the first entry of tranList is used. An absent or empty
								// list throws JSONException, which is caught below and leads to
								// the main tab with a toast.
								JSONObject obj = array.getJSONObject(0);
								// Fields are copied with optString, so missing keys become empty
								// strings, and the card number is masked before it is stored.
								TradeBean item = new TradeBean();
								item.setBusType(obj.optString("prdordtype"));
								item.setPrdNo(obj.optString("ordNo"));
								item.setAgentId(obj.optString("custId"));
								item.setPaySignImg(obj
										.optString("PAY_SIGN_PIC"));
								item.setTarnTime(obj.optString("ordtime"));
								item.setTranState(obj.optString("ordstatus"));
								item.setTranAmt(obj.optString("ordamt"));
								item.setFee(obj.optString("FEE"));
								item.setBankCardNo(StringUtils
										.maskBankCard(obj
												.optString("PAY_CARDNO")));
								item.setPaySignImg(obj
										.optString("PAY_SIGN_PIC"));
								item.setTerNo(obj.optString("TER_NO"));
								item.setCustName(obj.optString("custName"));
								item.setCustId(obj.optString("custId"));
								data.add(item);
								openNextPage();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Intent i = new Intent(ShowMsgActivity.this,
									MainTabActivity.class);
							startActivity(i);
							ToastUtil.showShortToast(getString(R.string.trade_manage));
							finish();
						}
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}
				});
	}

	private void openNextPage() {
		// Uses the first bean in data, which queryTrade has just filled.
		TradeBean bean = data.get(0);

		// Only business types 01 and 02 in state 01 open the sales slip. For example, a type 02
		// order in state 01 goes there with save and isTradeList set, while a type 01 order in any
		// other state lands on the main tab with the trade_manage toast.
		if (bean.getBusType().equals("01") || bean.getBusType().equals("02"))
		{
			if (bean.getTranState().equals("01")) {
				Intent i = new Intent(ShowMsgActivity.this,
						SalesSlipActivity.class);
				// The TradeBean is put in as an extra, so it must be Serializable or Parcelable.
				i.putExtra("data", bean);
				i.putExtra("save", true);
				i.putExtra("isWhiteCard", whiteCard);
				i.putExtra("isTradeList", true);
				startActivity(i);
				finish();

			} else {
				Intent i = new Intent(ShowMsgActivity.this,
						MainTabActivity.class);
				startActivity(i);
				ToastUtil.showShortToast(getString(R.string.trade_manage));
				finish();
			}
		} else {
			Intent i = new Intent(ShowMsgActivity.this, MainTabActivity.class);
			startActivity(i);
			ToastUtil.showShortToast(getString((R.string.trade_manage)));
			finish();
		}

	}
}
