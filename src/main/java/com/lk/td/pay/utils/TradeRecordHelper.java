/*
 * Looks up one trade by product order number and opens its detail screen. queryTradeRecord turns
 * the first tranList entry into a TradeBean and adds it to tradeList. When AppConfig.maxItems is 1
 * and isWhiteCard is set, it first calls querySaleSlip; otherwise it opens the detail at once.
 * openTradeDetail picks the screen from the trade's type and state.
 */
package com.lk.td.pay.utils;

import android.app.Activity;
import android.content.Intent;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.MainTabActivity;
import com.lk.td.pay.activity.SalesSlipActivity;
import com.lk.td.pay.activity.WithdrawDetailsActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeRecordHelper {

	/**
	 * This list only grows, and both readers use element 0. A second query on the same instance
	 * therefore still acts on the first record fetched.
	 */
	ArrayList<TradeBean> tradeList = new ArrayList<TradeBean>();

	private void openTradeDetail(final Activity activity ,boolean isWhiteCard) {
		TradeBean item = tradeList.get(0);
		// Type "01" or "02" in state "01" opens the sales slip screen with the save, isWhiteCard
		// and isTradeList extras. Any other pair, such as type "02" in state "00", opens
		// withdrawal details with only the trade. Both branches finish the calling activity.
		if ((item.getBusType().equals("01")|| item.getBusType().equals("02"))&&item.getTranState().equals("01")) {
			activity.startActivity(new Intent(activity,
					SalesSlipActivity.class).putExtra("data", item).putExtra("save", true).putExtra("isWhiteCard",isWhiteCard).putExtra("isTradeList",true));
			activity.finish();
		} else {
			activity.startActivity(new Intent(activity,
					WithdrawDetailsActivity.class).putExtra("data", item));
			activity.finish();
		}
	}

	public void queryTradeRecord(Activity activity,final BaseActivity baseActivity, final boolean isWhiteCard, String prdordNo, int types,  String cardkind) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Asks for the first page only (start 0, up to 20 records) of busType "01", narrowed to
		// the given order number.
		params.put("pageSize",20+"");
		params.put("start",0+"");
		params.put("startTime","");
		params.put("endTime","");
		params.put("busType","01");
		params.put("prdordNo",prdordNo);
		ApiClient.sendRequest(activity, JsonFileNames.tr0001Json, params, new ResultListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				Logger2.logToFile("GetSalesSlip_TRADE_RECORDS", response);
				try {
					BasicResponse bhsp = new BasicResponse(response).process();
					// A non-success reply stops here: no screen opens and the activity stays.
					if (bhsp.isSuccess()) {
						JSONObject mJsonObject=bhsp.getBody();
						JSONArray tradeListResult = mJsonObject.getJSONArray("tranList");
						// Only the first record is used. An empty or missing tranList throws
						// JSONException, and the catch turns that into a return to the main tab
						// with a toast.
						JSONObject item=tradeListResult.getJSONObject(0); 
						TradeBean trade = new TradeBean();
						trade.setBusType(item.optString("prdordtype"));
						trade.setPrdNo(item.optString(""));
						trade.setAgentId(item.optString("custId"));
						trade.setPaySignImg(item.optString("PAY_SIGN_PIC"));
						
						trade.setTarnTime(item.optString("ordtime"));
						trade.setTranState(item.optString("ordstatus"));
						trade.setTranAmt(item.optString("ordamt"));
						trade.setFee(item.optString(""));

						trade.setSameCardNum(types);
						// The card number is stored already masked by StringUtils.maskBankCard.
						trade.setBankCardNo(StringUtils.maskBankCard(
								item.optString("PAY_CARDNO")));

						trade.setPaySignImg(item.optString("PAY_SIGN_PIC"));

						trade.setTerNo(item.optString(""));
						trade.setCustName(item.optString("custName"));
						trade.setCustId(item.optString("custId"));
						 
						trade.setOrdTrsvdat(item.optString("tbatno"));
						trade.setOrdTseqNo(item.optString(""));
						trade.setOrdAutcod(item.optString("tautcod"));
						trade.setOrdExpdat(item.optString("texpdat"));
						trade.setOrdseqNo(item.optString(""));
						trade.setIssNam(item.optString("issnam"));
						tradeList.add(trade);
							if (AppConfig.maxItems == 1 && isWhiteCard) {
								querySaleSlip(activity, isWhiteCard, prdordNo);
							} else {
								openTradeDetail(activity, isWhiteCard);
							}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					activity.startActivity(new Intent(activity, MainTabActivity.class));
					ToastUtil.showShortToast(activity.getString(R.string.trade_manage));
					activity.finish();
				}
				}
			
			@Override
			public void onFinish() {
			}
			
			@Override
			public void onError(String errorMsg) {
				// Only this network-error path dismisses baseActivity's loading dialog.
				baseActivity.dismissLoadingDialog();
			}
		});

	}

	/**
	 * 查询小票，成功后打开交易详情
	 */
	public void querySaleSlip(final Activity activity,boolean isWhiteCard, String prdordNo) {

		TradeBean item = tradeList.get(0);
		// Both amounts must be whole-number strings. For example, amount "10000" and fee "60" give
		// 9940. A non-integer string throws NumberFormatException, which the JSONException handler
		// does not catch.
		Long total = Long.valueOf(item.getTranAmt());
		Long fee = Long.valueOf(item.getFee());
		Long actualMoney = total - fee;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("", actualMoney.toString());
		params.put("", "1");
		params.put("prdordNo", prdordNo);
		params.put("rpStatus", PosData.getInstance().getRpStatus());
		params.put("rateType", "4");
		// These values are read from shared PosData, SessionHolder and AppConfig state at call
		// time.
		params.put("firstPayAppStatus", AppConfig.width +"");
		params.put("city", SessionHolder.getInstance().getSessionExtra());
		params.put("province", SessionHolder.getInstance().getSessionKey());
		params.put("channelTip", PosData.getInstance().getChannelTip());
		params.put("directType", AppConfig.queryPage+ "");

		ApiClient.sendRequest(activity, JsonFileNames.py0004Json, params,  new ResultListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				Logger2.logToFile("WITHFRAW_getSaleship", response);
				try {
					BasicResponse bhsp = new BasicResponse(response)
							.process();
					if (bhsp.isSuccess()) {
						// Success opens the detail screen, which also finishes the activity.
						openTradeDetail(activity, isWhiteCard);
					} else {
						// On a failed reply the activity stays open, and the server message is
						// shown and reported together with AppConfig.custLogin.
						ToastUtil
								.showLongToast(bhsp.getMessage());
						UmengReportUtil.reportErrorWithActivity(
								MApplication.context,
								activity,
								bhsp.getMessage()
										+ AppConfig.custLogin);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorWithActivity(
							MApplication.context,
							activity,
							"" + e + AppConfig.custLogin);
				}
			}
			
			@Override
			public void onFinish() {
			}
			
			@Override
			public void onError(String errorMsg) {
				// A network error only shows a toast; no screen opens.
				ToastUtil.showLongToast(
						activity.getString(R.string.net_erro));
			}
		});
	}
}
