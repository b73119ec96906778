/*
 * Shows the user's trade records as a paged list with pull-to-refresh, split across nine tabs that
 * each fetch from their own signed endpoint through ApiClient. Every loader builds the query from
 * the shared date range and type filter, turns the response rows into TradeBean objects, and adds
 * them to the one trades list behind a single TradeRecordAdapter. Passing firstCursor clears that
 * list and ends the refresh through handler message 1; noCursor appends and ends load-more through
 * message 2. A filter panel changes dates and type, which only apply on the next load. Tapping a
 * row opens a detail screen picked by its busType and selectedTab.
 */
package com.lk.td.pay.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lk.td.pay.adapter.TradeRecordAdapter;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AnimationUtils2;
import com.lk.td.pay.utils.DateUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.CustomListView;
import com.lk.td.pay.zxb.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every click on the screen itself in onClick, which switches on the view id; the list and
 * date picker use separate listener objects.
 */
public class TradeListActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView cashTabTv;
	private TextView qrTabTv;
	private TextView posTabTv;
	private TextView quickTabTv;
	private TextView unionTabTv;
	private TextView qrQuickTabTv;
	private TextView rebateChargeTabTv;
	private TextView rebateWithdrawTabTv;
	private TextView directChargeTv;

	private View cashIcon;
	private View qrIcon;
	private View posIcon;
	private View quickIcon;
	private View unionIcon;
	private View qrQuickIcon;
	private View rebateChargeIcon;
	private View rebateWithdrawIcon;
	private View directChargeIcon;

	/**
	 * Type-filter buttons in the filter panel; in onClick exactly one of them is selected at a
	 * time, and each click sets typeFilter.
	 */
	private TextView allTypeTv, cashTypeTv, withdrawTypeTv, paymentTypeTv;

	/**
	 * Set to this in onCreate, before any loader runs, and used as the adapter's context when the
	 * adapter is first built.
	 */
	private Context context;
	private CustomListView listView;
	private TradeRecordAdapter adapter;
	/**
	 * Next page for load-more. onLoad multiplies it by pageSize to get the start offset and then
	 * adds one; selectTab, refresh and the query button reset it to 1.
	 */
	private int pageNo = 1;
	/**
	 * Rebuilt as a new map by every loader before its request, so no keys carry over from one
	 * tab's query to another's.
	 */
	private HashMap<String, String> queryParams = null;
	/**
	 * The one backing list shared by all tabs and the adapter. Loaders clear it only when called
	 * with firstCursor, so a tab change must go through a firstCursor load to avoid mixing rows.
	 */
	private ArrayList<TradeBean> trades = new ArrayList<TradeBean>();
	/**
	 * Cursor marker for load-more. Loaders never send it to the server; they only compare it with
	 * firstCursor to decide whether to append and which handler message to post.
	 */
	private final String noCursor = "-1";
	/**
	 * Rows per request. A response with fewer rows than this is taken as the last page and turns
	 * load-more off.
	 */
	private final int pageSize = 20;

	private TextView startDateTv, endDateTv;
	/**
	 * Query dates as yyyyMMdd strings; loaders send them as startTime/endTime, or
	 * dateStart/dateEnd for the rebate and direct-charge endpoints.
	 */
	private String startDate, endDate;
	/**
	 * Today's date from initViews, with month 0-based as Calendar gives it. These are not updated
	 * later and act as the picker's starting date and as the bound for "today".
	 */
	private int year;
	private int month;
	private int day;

	/**
	 * Last start date chosen in the picker, with month stored 1-based. Zero in any part means no
	 * start has been picked, and showDatePicker then falls back to today-based bounds.
	 */
	private int selectedStartYear;
	private int selectedStartMonth;
	private int selectedStartDay;

	/**
	 * Last end date chosen in the picker, 1-based month; zero means unset, as with the start
	 * fields.
	 */
	private int selectedEndYear;
	private int selectedEndMonth;
	private int selectedEndDay;

	private Calendar calendar;
	private View screenLayout;
	private View emptyView;
	private View listContainer;
	/**
	 * Parallel arrays indexed by tab number, so index i in both must be the same tab as
	 * selectedTab i. The qr tab is last at 8, even though its view comes second in findViews.
	 */
	private TextView[] tabTextViews;
	private View[] tabIndicators;

	/**
	 * Cursor value meaning a first-page load: the loader clears trades and ends the
	 * pull-to-refresh.
	 */
	private String firstCursor = "00";

	// index of the selected tab, decides which list is loaded
	private int selectedTab = 0;
	/**
	 * Type code sent as busType or orderType by the filtered loaders: 00 all, 01 cash, 03
	 * withdraw, 02 payment, as set in onClick.
	 */
	private String typeFilter = "00";

	/**
	 * Must run after setContentView, because it looks up views from the layout set in onCreate,
	 * and before the first load, which needs listView, the views for the empty state and the date
	 * strings.
	 */
	private void initViews() {
		findViews();

		CommonTitleBar title = (CommonTitleBar) this
				.findViewById(R.id.titlebar_tradelist);
		// init returns the title bar to use, so the local is reassigned before the more view gets
		// its click listener.
		title = title.init(this, true);
		title.getMoreView().setOnClickListener(this);
		// Sets the text of the more button, which onClick treats as the toggle for the filter
		// panel.
		title.getTv_more().setText("筛选");

		listView = (CustomListView) findViewById(R.id.listview_reade_records);
		listContainer = findViewById(R.id.tradelist_hlv);
		emptyView = findViewById(R.id.trade_ll_none);
		// Turns on both gestures. refreshListener reloads page one for the current tab;
		// loadMoreListener fetches the next offset.
		listView.setCanRefresh(true);
		listView.setCanLoadMore(true);
		listView.setOnRefreshListener(refreshListener);
		listView.setOnLoadListener(loadMoreListener);
		listView.setOnItemClickListener(itemClickListener);

		findViewById(R.id.trede_list_btn_query).setOnClickListener(this);
		findViewById(R.id.trede_list_btn_cancle).setOnClickListener(this);
		startDateTv = (TextView) findView(R.id.query_tv_datestart);
		endDateTv = (TextView) findView(R.id.query_tv_datestop);
		screenLayout = findView(R.id.ll_trede_screen);

		startDateTv.setOnClickListener(this);
		endDateTv.setOnClickListener(this);

		// Reads today's date once. Both query dates default to today, so the first load covers a
		// single day.
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

		// Calendar months are 0-based, so one is added and then zero-padded to two digits; month
		// index 2 becomes "03", and month index 10 becomes "11" with no padding.
		String monthOfYear = "" + (month + 1);

		if (monthOfYear.length() == 1) {
			monthOfYear = "0" + (month + 1);
		}

		String dayOfMonth = "" + day;

		if (dayOfMonth.length() == 1) {
			dayOfMonth = "0" + day;
		}

		// Concatenating an int with strings gives yyyyMMdd; day 7 of month index 2 gives year +
		// "03" + "07". The label shown uses dashes instead.
		startDate = year + monthOfYear + dayOfMonth;
		startDateTv.setText(year + "-" + monthOfYear + "-" + dayOfMonth);

		// End date starts equal to start date, so isStartBefore returns false until one of them is
		// changed.
		endDate = year + monthOfYear + dayOfMonth;
		endDateTv.setText(year + "-" + monthOfYear + "-" + dayOfMonth);
	}

	/**
	 * Binds the tab and type views, routes their clicks to onClick, and builds the parallel tab
	 * arrays that selectTab walks.
	 */
	private void findViews() {

		cashTabTv = (TextView) findViewById(R.id.tradelist_tv_shou);
		cashIcon = findViewById(R.id.tradelist_iv_shou);

		qrTabTv = (TextView) findViewById(R.id.tradelist_tv_qr);
		qrIcon = findViewById(R.id.tradelist_iv_qr);

		posTabTv = (TextView) findViewById(R.id.tradelist_tv_pos);
		posIcon = findViewById(R.id.tradelist_iv_pos);

		quickTabTv = (TextView) findViewById(R.id.tradelist_tv_quick);
		quickIcon = findViewById(R.id.tradelist_iv_quick);

		unionTabTv = (TextView) findViewById(R.id.tradelist_tv_union);
		unionIcon = findViewById(R.id.tradelist_iv_union);

		qrQuickTabTv = (TextView) findViewById(R.id.tradelist_tv_qrquick);
		qrQuickIcon = findViewById(R.id.tradelist_iv_qrquick);

		rebateChargeTabTv = (TextView) findViewById(R.id.tradelist_tv_rebate_charge);
		rebateChargeIcon = findViewById(R.id.tradelist_iv_rebate_charege);

		rebateWithdrawTabTv = (TextView) findViewById(R.id.tradelist_tv_rebate_withdraw);
		rebateWithdrawIcon = findViewById(R.id.tradelist_iv_rebate_withdraw);

		directChargeTv = (TextView) findViewById(R.id.tradelist_tv_direct_charege);
		directChargeIcon = findViewById(R.id.tradelist_iv_direct_charege);

		allTypeTv = (TextView) findViewById(R.id.type_tv_all);
		cashTypeTv = (TextView) findViewById(R.id.type_tv_cash);
		withdrawTypeTv = (TextView) findViewById(R.id.type_tv_withdraw);
		paymentTypeTv = (TextView) findViewById(R.id.type_tv_peyment);

		cashTabTv.setOnClickListener(this);
		qrTabTv.setOnClickListener(this);
		posTabTv.setOnClickListener(this);
		quickTabTv.setOnClickListener(this);
		unionTabTv.setOnClickListener(this);
		qrQuickTabTv.setOnClickListener(this);
		rebateChargeTabTv.setOnClickListener(this);
		rebateWithdrawTabTv.setOnClickListener(this);
		directChargeTv.setOnClickListener(this);

		allTypeTv.setOnClickListener(this);
		cashTypeTv.setOnClickListener(this);
		withdrawTypeTv.setOnClickListener(this);
		paymentTypeTv.setOnClickListener(this);

		// Puts the initial selection on the all-type button and the first tab, which fits
		// typeFilter "00" and selectedTab 0 without calling selectTab.
		allTypeTv.setSelected(true);
		cashTabTv.setSelected(true);

		// Order fixes the tab index: 0 cash, 1 pos, 2 quick, 3 union, 4 qrQuick, 5 rebate charge,
		// 6 rebate withdraw, 7 direct charge, 8 qr. onClick and the refresh and load listeners use
		// the same numbers.
		tabTextViews = new TextView[] { cashTabTv, posTabTv, quickTabTv,
				unionTabTv, qrQuickTabTv, rebateChargeTabTv,
				rebateWithdrawTabTv, directChargeTv, qrTabTv };

		// Must keep the same order as tabTextViews, because selectTab colours tabIndicators[i] for
		// tabTextViews[i].
		tabIndicators = new View[] { cashIcon, posIcon, quickIcon, unionIcon,
				qrQuickIcon, rebateChargeIcon, rebateWithdrawIcon,
				directChargeIcon, qrIcon };

		// hide rebate charge and rebate withdraw, show direct charge
		if (AppConfig.queryPage > 0) {
			findViewById(R.id.trade_list_ll_rebate_charge).setVisibility(
					View.GONE);
			findViewById(R.id.trade_list_ll_rebate_withdraw).setVisibility(
					View.GONE);
			findViewById(R.id.trade_list_ll_direct_charege).setVisibility(
					View.VISIBLE);
		}
	}

	/**
	 * Pull-to-refresh reloads page one of the current tab with firstCursor and offset 0, which
	 * replaces the list contents and later posts handler message 1.
	 */
	CustomListView.OnRefreshListener refreshListener = new CustomListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Turns load-more back on before the request, because a short last page may have
			// turned it off; the response sets it again by page size.
			listView.setCanLoadMore(true);
			pageNo = 1;
			// Dispatch by selectedTab matching the tab arrays; tabs 5 and 6 share loadRebateTrades
			// with a flag, and tab 7 ignores typeFilter.
			if (selectedTab == 0) {
				loadBusTrades(firstCursor, 0, typeFilter);
			} else if (selectedTab == 1) {
				loadPosTrades(firstCursor, 0, typeFilter);
			} else if (selectedTab == 2) {
				loadKuaijieTrades(firstCursor, 0, typeFilter);
			} else if (selectedTab == 3) {
				loadUnionTrades(firstCursor, 0, typeFilter);
			} else if (selectedTab == 4) {
				loadQrQuickTrades(firstCursor, 0, typeFilter);
			} else if (selectedTab == 5) {
				loadRebateTrades(firstCursor, 0, true);
			} else if (selectedTab == 6) {
				loadRebateTrades(firstCursor, 0, false);
			} else if (selectedTab == 7) {
				loadZvipTrades(firstCursor, 0);
			} else if (selectedTab == 8) {
				loadQrTrades(firstCursor, 0, typeFilter);
			}
		}
	};

	/**
	 * Load-more asks for the next window at offset pageNo * pageSize, using noCursor so rows are
	 * appended and message 2 ends the footer animation.
	 */
	CustomListView.OnLoadListener loadMoreListener = new CustomListView.OnLoadListener() {

		@Override
		public void onLoad() {
			// With pageNo 1 the first load-more sends start 20, the next sends 40, and so on; page
			// one came from offset 0.
			if (selectedTab == 0) {
				loadBusTrades(noCursor, pageNo * pageSize, typeFilter);
			} else if (selectedTab == 1) {
				loadPosTrades(noCursor, pageNo * pageSize, typeFilter);
			} else if (selectedTab == 2) {
				loadKuaijieTrades(noCursor, pageNo * pageSize, typeFilter);
			} else if (selectedTab == 3) {
				loadUnionTrades(noCursor, pageNo * pageSize, typeFilter);
			} else if (selectedTab == 4) {
				loadQrQuickTrades(noCursor, pageNo * pageSize, typeFilter);
			} else if (selectedTab == 5) {
				loadRebateTrades(noCursor, pageNo * pageSize, true);
			} else if (selectedTab == 6) {
				loadRebateTrades(noCursor, pageNo * pageSize, false);
			} else if (selectedTab == 7) {
				loadZvipTrades(noCursor, pageNo * pageSize);
			} else if (selectedTab == 8) {
				loadQrTrades(noCursor, pageNo * pageSize, typeFilter);
			}

			// Incremented right after the request is issued, not in the callback. A failed or
			// empty request still advances the offset for the next attempt.
			pageNo++;
		}
	};

	/**
	 * Loader for tab 0 and for onCreate. Sends the filter as busType, reads tranList, and is the
	 * only loader that masks the card number through StringUtils.maskBankCard.
	 */
	private void loadBusTrades(String cursor, int start, String busType) {
		queryParams = new HashMap<String, String>();
		queryParams.put("pageSize", pageSize + "");
		queryParams.put("start", start + "");
		queryParams.put("startTime", startDate);
		queryParams.put("endTime", endDate);
		queryParams.put("busType", busType);

		// The anonymous ResultListener's onStart and onFinish show and hide the loading dialog
		// around the request; onError hands off to handleRequestError.
		ApiClient.sendSignedRequest(this, JsonFileNames.tr0001Json,
				queryParams, new ResultListener() {

					@Override
					public void onSuccess(JSONObject response) {
						// Logs the raw response under a per-endpoint tag; each loader uses its own
						// tag.
						Logger2.logToFile("TRADE_Doufu", response);
						try {
							BasicResponse resp = new BasicResponse(response)
									.process();
							// Runs only when BasicResponse reports success. Otherwise nothing is
							// changed and no handler message is sent, so a running refresh or
							// load-more indicator is not completed here.
							if (resp.isSuccess()) {
								JSONArray tranList = resp.getBody()
										.getJSONArray("tranList");
								// Clears only for a first-page load. The clear happens after a
								// successful response, so the old rows stay visible while the
								// request is in flight.
								if (cursor.equals(firstCursor)) {
									if ((trades.size() > 0)) {
										trades.clear();
									}
								}

								for (int i = 0; i < tranList.length(); i++) {
									JSONObject jobb = tranList.getJSONObject(i);
									TradeBean tradeTestBean = new TradeBean();
									tradeTestBean.setBusType(jobb
											.optString("prdordtype"));
									tradeTestBean.setPrdNo(jobb
											.optString("ordNo"));
									tradeTestBean.setAgentId(jobb
											.optString("custId"));
									tradeTestBean.setTarnTime(jobb
											.optString("ordtime"));
									tradeTestBean.setTranState(jobb
											.optString("ordstatus"));
									tradeTestBean.setTranAmt(jobb
											.optString("ordamt"));
									// Card number is masked before storage, so later screens that
									// receive this bean get the masked form.
									tradeTestBean.setBankCardNo(StringUtils.maskBankCard(jobb.optString("PAY_CARDNO")));
									tradeTestBean.setPaySignImg(jobb.optString("PAY_SIGN_PIC"));
									tradeTestBean.setTerNo(jobb.optString("TER_NO"));
									tradeTestBean.setCustName(jobb
											.optString("custName"));
									tradeTestBean.setCustId(jobb
											.optString("custId"));
									// QueryBy is true for the bus, pos and quick loaders and false
									// for all the others.
									tradeTestBean.setQueryBy(true);
									tradeTestBean.setOrdTrsvdat(jobb
											.optString("tbatno"));
									tradeTestBean.setOrdTseqNo(jobb
											.optString("tcseqno"));
									tradeTestBean.setOrdAutcod(jobb
											.optString("tautcod"));
									tradeTestBean.setOrdExpdat(jobb
											.optString("texpdat"));
									tradeTestBean.setOrdseqNo(jobb
											.optString("tsrefno"));
									tradeTestBean.setIssNam(jobb
											.optString("issnam"));

									trades.add(tradeTestBean);
								}

								// Builds the adapter on the first successful load and reuses it
								// afterwards. setTrades is given the same shared list, then
								// notifyDataSetChanged redraws.
								if (adapter == null) {
									adapter = new TradeRecordAdapter(context,
											trades);
									listView.setAdapter(adapter);
								} else {
									adapter.setTrades(trades);
									adapter.notifyDataSetChanged();
								}

								// Called after the rows are added, so trades already holds any
								// earlier pages when the empty check runs.
								updateEmptyState(tranList);

								// Fewer than pageSize rows means the last page: with 20 per page,
								// 7 rows turn load-more off and show the no-more footer, while
								// exactly 20 keep it on.
								if (tranList.length() < pageSize) {
									listView.setCanLoadMore(false);
									listView.showNoMore();
								} else {
									listView.setCanLoadMore(true);
								}

								// Matches the cursor to the gesture that started the call: message
								// 1 ends pull-to-refresh and message 2 ends load-more in handler.
								if (cursor.equals(firstCursor)) {
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(2);
								}
							}
						} catch (JSONException e) {
							// A missing array key or bad row makes getJSONArray or getJSONObject
							// throw; the catch only prints it, so rows added before the failure
							// stay in trades and no handler message is sent.
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
					}
				});
	}

	/**
	 * Tab 1 loader. The first parameter is the cursor marker despite its name; the filter goes out
	 * as busType and rows are read from ordList.
	 */
	private void loadPosTrades(String orderType, int start, String busType) {
		queryParams = new HashMap<String, String>();
		queryParams.put("pageSize", pageSize + "");
		queryParams.put("start", start + "");
		queryParams.put("startTime", startDate);
		queryParams.put("endTime", endDate);
		queryParams.put("busType", busType);

		ApiClient.sendSignedRequest(this, JsonFileNames.pos0001Json,
				queryParams, new ResultListener() {
					@SuppressWarnings("static-access")
					@Override
					public void onSuccess(JSONObject response) {
						Logger2.logToFile("POSRECODER", response);
						try {
							BasicResponse resp = new BasicResponse(response)
									.process();

							if (resp.isSuccess()) {
								JSONArray posList = resp.getBody()
										.getJSONArray("ordList");
								// orderType here holds firstCursor or noCursor from the caller,
								// not a server type code.
								if (orderType.equals(firstCursor)) {
									if ((trades.size() > 0)) {
										trades.clear();
									}
								}

								for (int i = 0; i < posList.length(); i++) {
									JSONObject jobb = posList.getJSONObject(i);
									TradeBean tradeTestBean = new TradeBean();
									tradeTestBean.setPrdNo(jobb.optString("ordNo"));
									// Trade time is ordDate and ordTime joined with no separator;
									// the two parts are also stored on their own in OrdTime and
									// TranDay.
									tradeTestBean.setTarnTime(jobb.optString("ordDate") + jobb.optString("ordTime"));
									tradeTestBean.setOrdTime(jobb.optString("ordTime"));
									tradeTestBean.setTranDay(jobb.optString("ordDate"));
									tradeTestBean.setTranAmt(jobb.optString("ordAmt"));
									tradeTestBean.setPayWay(jobb.optString("way"));
									tradeTestBean.setCustName(jobb.optString("busName"));
									tradeTestBean.setCustNo(jobb.optString("termerNo"));
									tradeTestBean.setTranState(jobb.optString("ordStatus"));
									tradeTestBean.setBusType(jobb.optString("ordType"));
									tradeTestBean.setTerNo(jobb.optString("terNo"));
									// Card number is stored as returned, unlike loadBusTrades,
									// which masks PAY_CARDNO.
									tradeTestBean.setBankCardNo(jobb.optString("cardNo"));
									tradeTestBean.setPayReceipt(jobb.optString("paySignPic"));
									tradeTestBean.setOrdseqNo(jobb.optString("ordSeqNo"));
									tradeTestBean.setOrdTseqNo(jobb.optString("ordTseqNo"));
									tradeTestBean.setOrdAutcod(jobb.optString("ordAutcod"));
									tradeTestBean.setOrdTrsvdat(jobb.optString("ordTrsvdat"));
									tradeTestBean.setOrdExpdat(jobb.optString("ordExpdat"));
									tradeTestBean.setIssNam(jobb.optString("issNam"));
									tradeTestBean.setOrdTrspdt(jobb.optString("ordTrspdt"));
									// Both payReceipt (from paySignPic) and paySignImg (from
									// fjpath) are filled, from different keys.
									tradeTestBean.setPaySignImg(jobb.optString("fjpath"));
									tradeTestBean.setQueryBy(true);
									trades.add(tradeTestBean);
								}

								if (adapter == null) {
									adapter = new TradeRecordAdapter(context,
											trades);
									listView.setAdapter(adapter);
								} else {
									adapter.setTrades(trades);
									adapter.notifyDataSetChanged();
								}

								updateEmptyState(posList);

								if (posList.length() < pageSize) {
									listView.setCanLoadMore(false);
									listView.showNoMore();
								} else {
									listView.setCanLoadMore(true);
								}

								if (orderType.equals(firstCursor)) {
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(2);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
					}
				});
	}

	/**
	 * Tab 2 loader. Sends the filter as orderType, reads orderRecord and takes the customer name
	 * from AppConfig, following the comment inside the loop.
	 */
	private void loadKuaijieTrades(String orderType, int start, String busType) {
		queryParams = new HashMap<String, String>();
		queryParams.put("pageSize", pageSize + "");
		queryParams.put("start", start + "");
		queryParams.put("startTime", startDate);
		queryParams.put("endTime", endDate);
		// This endpoint and the qr, union, qrQuick and order loaders send the type filter as
		// orderType; the bus and pos loaders use busType.
		queryParams.put("orderType", busType);

		ApiClient.sendSignedRequest(this,
				JsonFileNames.quicktr0001Json, queryParams,
				new ResultListener() {
					@SuppressWarnings("static-access")
					@Override
					public void onSuccess(JSONObject response) {
						Logger2.logToFile("KUAIJIE_ORDER", response);
						try {
							BasicResponse resp = new BasicResponse(response)
									.process();

							if (resp.isSuccess()) {
								JSONArray orderRecord = resp.getBody()
										.getJSONArray("orderRecord");
								// Only the cursor decides the clear. A refresh that returns zero
								// rows still empties the list, and updateEmptyState then shows the
								// empty view.
								if (orderType.equals(firstCursor)) {
									if ((trades.size() > 0)) {
										trades.clear();
									}
								}

								for (int i = 0; i < orderRecord.length(); i++) {
									JSONObject jobb = orderRecord
											.getJSONObject(i);
									TradeBean tradeTestBean = new TradeBean();
									tradeTestBean.setPrdNo(jobb
											.optString("orderNo"));
									tradeTestBean.setTarnTime(jobb
											.optString("orderDate"));
									tradeTestBean.setTranAmt(jobb
											.optString("amt"));
									tradeTestBean.setPayWay(jobb
											.optString("way"));
									// Customer name is taken from AppConfig.custName, not from the
									// row. Several loaders below do the same.
									tradeTestBean
											.setCustName(AppConfig.custName);
									tradeTestBean.setBankCardNo(jobb
											.optString("payBankNo"));
									tradeTestBean.setCustNo(jobb
											.optString("custId"));
									tradeTestBean.setTranState(jobb
											.optString("ordStatus"));
									tradeTestBean.setBusType(jobb
											.optString("orderType"));
									tradeTestBean.setPayReceipt(jobb
											.optString("payReceipt"));

									// QueryBy is true here, as in the bus and pos loaders.
									tradeTestBean.setQueryBy(true);

									trades.add(tradeTestBean);
								}

								if (adapter == null) {
									adapter = new TradeRecordAdapter(context,
											trades);
									listView.setAdapter(adapter);
								} else {
									adapter.setTrades(trades);
									adapter.notifyDataSetChanged();
								}

								updateEmptyState(orderRecord);

								if (orderRecord.length() < pageSize) {
									listView.setCanLoadMore(false);
									listView.showNoMore();
								} else {
									listView.setCanLoadMore(true);
								}

								if (orderType.equals(firstCursor)) {
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(2);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
					}
				});
	}

	/**
	 * QR tab (selectedTab 8).
	 */
	private void loadQrTrades(String orderType, int start, String busType) {
		// Tab 8 loader on the qrtr0001 endpoint. Its row mapping matches loadUnionTrades but has
		// no card number, and QueryBy is false.
		queryParams = new HashMap<String, String>();
		queryParams.put("pageSize", pageSize + "");
		queryParams.put("start", start + "");
		queryParams.put("startTime", startDate);
		queryParams.put("endTime", endDate);
		queryParams.put("orderType", busType);

		ApiClient.sendSignedRequest(this, JsonFileNames.qrtr0001Json,
				queryParams, new ResultListener() {
					@SuppressWarnings("static-access")
					@Override
					public void onSuccess(JSONObject response) {
						Logger2.logToFile("TRADE_QRRECORDS", response);
						try {
							BasicResponse resp = new BasicResponse(response)
									.process();

							if (resp.isSuccess()) {
								JSONArray orderRecord = resp.getBody()
										.getJSONArray("orderRecord");
								if (orderType.equals(firstCursor)) {
									if ((trades.size() > 0)) {
										trades.clear();
									}
								}

								for (int i = 0; i < orderRecord.length(); i++) {
									JSONObject jobb = orderRecord
											.getJSONObject(i);
									TradeBean tradeTestBean = new TradeBean();
									tradeTestBean.setPrdNo(jobb
											.optString("orderNo"));
									tradeTestBean.setTarnTime(jobb
											.optString("orderDate"));
									tradeTestBean.setTranAmt(jobb
											.optString("amt"));
									tradeTestBean.setPayWay(jobb
											.optString("way"));
									tradeTestBean
											.setCustName(AppConfig.custName);
									tradeTestBean.setCustNo(jobb
											.optString("custId"));
									tradeTestBean.setTranState(jobb
											.optString("ordStatus"));
									tradeTestBean.setBusType(jobb
											.optString("orderType"));
									tradeTestBean.setPayReceipt(jobb
											.optString("payReceipt"));

									// QueryBy false for this and every later loader.
									tradeTestBean.setQueryBy(false);
									trades.add(tradeTestBean);
								}

								if (adapter == null) {
									adapter = new TradeRecordAdapter(context,
											trades);
									listView.setAdapter(adapter);
								} else {
									adapter.setTrades(trades);
									adapter.notifyDataSetChanged();
								}

								updateEmptyState(orderRecord);

								if (orderRecord.length() < pageSize) {
									listView.setCanLoadMore(false);
									listView.showNoMore();
								} else {
									listView.setCanLoadMore(true);
								}

								if (orderType.equals(firstCursor)) {
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(2);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
					}
				});
	}

	/**
	 * Tab 3 loader on the unitr0001 endpoint. It maps the same orderRecord keys as the qr loader
	 * and also sets no card number.
	 */
	private void loadUnionTrades(String cursor, int start, String busType) {
		queryParams = new HashMap<String, String>();
		queryParams.put("pageSize", pageSize + "");
		queryParams.put("start", start + "");
		queryParams.put("startTime", startDate);
		queryParams.put("endTime", endDate);
		queryParams.put("orderType", busType);

		ApiClient.sendSignedRequest(this,
				JsonFileNames.unitr0001Json, queryParams,
				new ResultListener() {

					@Override
					public void onSuccess(JSONObject response) {
						Logger2.logToFile("UNION_QUERYTRADE", response);
						try {
							BasicResponse resp = new BasicResponse(response)
									.process();

							if (resp.isSuccess()) {
								JSONArray orderRecord = resp.getBody()
										.getJSONArray("orderRecord");
								if (cursor.equals(firstCursor)) {
									if ((trades.size() > 0)) {
										trades.clear();
									}
								}

								for (int i = 0; i < orderRecord.length(); i++) {
									JSONObject jobb = orderRecord
											.getJSONObject(i);
									TradeBean tradeTestBean = new TradeBean();
									tradeTestBean.setPrdNo(jobb
											.optString("orderNo"));
									tradeTestBean.setTarnTime(jobb
											.optString("orderDate"));
									tradeTestBean.setTranAmt(jobb
											.optString("amt"));
									tradeTestBean.setPayWay(jobb
											.optString("way"));
									// Customer name comes from AppConfig for every row, whatever
									// custId the row carries.
									tradeTestBean.setCustName(AppConfig.custName);
									tradeTestBean.setCustNo(jobb.optString("custId"));
									tradeTestBean.setTranState(jobb.optString("ordStatus"));
									tradeTestBean.setBusType(jobb.optString("orderType"));
									tradeTestBean.setPayReceipt(jobb.optString("payReceipt"));
									tradeTestBean.setQueryBy(false);
									trades.add(tradeTestBean);
								}

								if (adapter == null) {
									adapter = new TradeRecordAdapter(context, trades);
									listView.setAdapter(adapter);
								} else {
									adapter.setTrades(trades);
									adapter.notifyDataSetChanged();
								}

								updateEmptyState(orderRecord);

								if (orderRecord.length() < pageSize) {
									listView.setCanLoadMore(false);
									listView.showNoMore();
								} else {
									listView.setCanLoadMore(true);
								}

								if (cursor.equals(firstCursor)) {
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(2);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
					}
				});

	}

	/**
	 * Tab 4 loader. Its rows read the pay way from the qrquick key and fill CardType from custIdS,
	 * which no other loader sets.
	 */
	private void loadQrQuickTrades(String orderType, int start, String busType) {
		queryParams = new HashMap<String, String>();
		queryParams.put("pageSize", pageSize + "");
		queryParams.put("start", start + "");
		queryParams.put("startTime", startDate);
		queryParams.put("endTime", endDate);
		queryParams.put("orderType", busType);

		ApiClient.sendSignedRequest(this,
				JsonFileNames.qr_quicktr0001Json, queryParams,
				new ResultListener() {

					@Override
					public void onSuccess(JSONObject response) {
						Logger2.logToFile("QRQUICK_TRADE_LISTS", response);
						try {
							BasicResponse resp = new BasicResponse(response)
									.process();

							if (resp.isSuccess()) {
								JSONArray orderRecord = resp.getBody()
										.getJSONArray("orderRecord");
								if (orderType.equals(firstCursor)) {
									if ((trades.size() > 0)) {
										trades.clear();
									}
								}

								for (int i = 0; i < orderRecord.length(); i++) {
									JSONObject jobb = orderRecord
											.getJSONObject(i);
									TradeBean tradeTestBean = new TradeBean();
									tradeTestBean.setPrdNo(jobb
											.optString("orderNo"));
									tradeTestBean.setTarnTime(jobb
											.optString("orderDate"));
									tradeTestBean.setTranAmt(jobb
											.optString("amt"));
									// PayWay comes from a key named qrquick, not from way as in
									// the quick, union and qr loaders.
									tradeTestBean.setPayWay(jobb
											.optString("qrquick"));
									tradeTestBean
											.setCustName(AppConfig.custName);
									tradeTestBean.setBankCardNo(jobb
											.optString("payBankNo"));
									tradeTestBean.setCustNo(jobb
											.optString("custId"));
									// custIdS fills CardType while custId fills CustNo, two
									// separate keys of the same row.
									tradeTestBean.setCardType(jobb.optString("custIdS"));
									tradeTestBean.setTranState(jobb
											.optString("ordStatus"));
									tradeTestBean.setBusType(jobb
											.optString("orderType"));
									tradeTestBean.setPayReceipt(jobb
											.optString("payReceipt"));
									// Sets BankCardNo a second time from the same payBankNo key,
									// so the bean ends with the same value.
									tradeTestBean.setBankCardNo(jobb.optString("payBankNo"));

									tradeTestBean.setQueryBy(false);

									trades.add(tradeTestBean);
								}

								if (adapter == null) {
									adapter = new TradeRecordAdapter(context,
											trades);
									listView.setAdapter(adapter);
								} else {
									adapter.setTrades(trades);
									adapter.notifyDataSetChanged();
								}

								updateEmptyState(orderRecord);

								if (orderRecord.length() < pageSize) {
									listView.setCanLoadMore(false);
									listView.showNoMore();
								} else {
									listView.setCanLoadMore(true);
								}

								if (orderType.equals(firstCursor)) {
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(2);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
					}
				});
	}

	/**
	 * Loader for tabs 5 and 6. The flag selects type 06 or 03, the list key stays list, and one of
	 * two row mappings applies because charge and withdraw rows use different field names.
	 */
	private void loadRebateTrades(String orderType, int start,
			boolean isRebateCharge) {
		queryParams = new HashMap<String, String>();
		queryParams.put("pageSize", pageSize + "");
		queryParams.put("start", start + "");
		queryParams.put("dateStart", startDate);
		queryParams.put("dateEnd", endDate);
		// Type code comes from the flag alone; typeFilter is not sent for these tabs. The same
		// codes are written into each bean's busType below.
		queryParams.put("type", isRebateCharge ? "06" : "03");

		// Prints the outgoing query; this is the only loader that logs its request parameters.
		Logger2.printWithTag("initData_REBATE", queryParams);

		ApiClient.sendSignedRequest(this, JsonFileNames.shlb0011Json,
				queryParams, new ResultListener() {
					@SuppressWarnings("static-access")
					@Override
					public void onSuccess(JSONObject response) {
						Logger2.logToFile("REBATE_TRADE_LISTS", response);
						try {
							BasicResponse resp = new BasicResponse(response)
									.process();

							if (resp.isSuccess()) {
								JSONArray orderRecord = resp.getBody()
										.getJSONArray("list");
								if (orderType.equals(firstCursor)) {
									if ((trades.size() > 0)) {
										trades.clear();
									}
								}

								// Charge rows read payOrdNo, createTime, payAmt, cardNo and
								// payStatus; withdraw rows read casOrdNo, txTime, casAmt, txCardNo
								// and casStatus.
								if (isRebateCharge) {
									for (int i = 0; i < orderRecord.length(); i++) {
										JSONObject jobb = orderRecord
												.getJSONObject(i);
										TradeBean tradeTestBean = new TradeBean();
										tradeTestBean.setPrdNo(jobb.optString("payOrdNo"));
										tradeTestBean.setTarnTime(jobb.optString("createTime"));
										tradeTestBean.setTranAmt(jobb.optString("payAmt"));
										// PayWay is the fixed string rebate, since these rows
										// carry no pay-way field that is read here.
										tradeTestBean.setPayWay("rebate");
										tradeTestBean.setCustName(AppConfig.custName);
										tradeTestBean.setBankCardNo(jobb.optString("cardNo"));
										tradeTestBean.setCustNo(jobb.optString("custId"));
										tradeTestBean.setTranState(jobb.optString("payStatus"));
										// busType 06 is not in openTradeDetail's sales-slip list,
										// so charge rows must have status 01, 09 or 13 and then
										// open WithdrawDetailsActivity through its last branch.
										tradeTestBean.setBusType("06");
										tradeTestBean.setQueryBy(false);
										trades.add(tradeTestBean);
									}
								} else {
									for (int i = 0; i < orderRecord.length(); i++) {
										JSONObject jobb = orderRecord
												.getJSONObject(i);
										TradeBean tradeTestBean = new TradeBean();
										tradeTestBean.setPrdNo(jobb.optString("casOrdNo"));
										tradeTestBean.setTarnTime(jobb.optString("txTime"));
										tradeTestBean.setTranAmt(jobb.optString("casAmt"));
										tradeTestBean.setPayWay("rebate");
										tradeTestBean.setCustName(AppConfig.custName);
										tradeTestBean.setBankCardNo(jobb.optString("txCardNo"));
										tradeTestBean.setCustNo(jobb.optString("custId"));
										tradeTestBean.setTranState(jobb.optString("casStatus"));
										tradeTestBean.setBusType("03");
										tradeTestBean.setQueryBy(false);
										trades.add(tradeTestBean);
									}
								}

								if (adapter == null) {
									adapter = new TradeRecordAdapter(context,
											trades);
									listView.setAdapter(adapter);
								} else {
									adapter.setTrades(trades);
									adapter.notifyDataSetChanged();
								}

								updateEmptyState(orderRecord);

								if (orderRecord.length() < pageSize) {
									listView.setCanLoadMore(false);
									listView.showNoMore();
								} else {
									listView.setCanLoadMore(true);
								}

								if (orderType.equals(firstCursor)) {
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(2);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
					}
				});
	}

	/**
	 * Tab 7 loader. It sends only paging and the date range with dateStart/dateEnd keys, with no
	 * type filter, and reads tranList like the bus endpoint.
	 */
	private void loadZvipTrades(String orderType, int start) {
		queryParams = new HashMap<String, String>();
		queryParams.put("pageSize", pageSize + "");
		queryParams.put("start", start + "");
		queryParams.put("dateStart", startDate);
		queryParams.put("dateEnd", endDate);

		// Same callback shape as the other loaders: dialog around the request, rows mapped on
		// success, handleRequestError on failure.
		ApiClient.sendSignedRequest(this, JsonFileNames.zviptr0001Json, queryParams, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				Logger2.logToFile("TRADE_RECORDE_PAY_ZVIP", response);
				try {
					BasicResponse resp = new BasicResponse(response)
							.process();

					if (resp.isSuccess()) {
						JSONArray orderRecord = resp.getBody()
								.getJSONArray("tranList");
						if (orderType.equals(firstCursor)) {
							if ((trades.size() > 0)) {
								trades.clear();
							}
						}

						for (int i = 0; i < orderRecord.length(); i++) {
							JSONObject jobb = orderRecord
									.getJSONObject(i);
							TradeBean tradeTestBean = new TradeBean();
							tradeTestBean.setPrdNo(jobb
									.optString("payOrdNo"));
							tradeTestBean.setTarnTime(jobb
									.optString("createTime"));
							tradeTestBean.setTranAmt(jobb
									.optString("payAmt"));
							// PayWay is fixed to ZVIP; the row's own payWay field goes into
							// OrdRemark instead.
							tradeTestBean.setPayWay("ZVIP");
							tradeTestBean
									.setCustName(AppConfig.custName);
							tradeTestBean.setBankCardNo(jobb
									.optString("cardNo"));
							tradeTestBean.setCustNo(jobb
									.optString("custId"));
							tradeTestBean.setTranState(jobb
									.optString("payStatus"));
							// busType 07 is in openTradeDetail's sales-slip list, so with
							// selectedTab 7 a successful row opens SalesSlipWidgetActivity.
							tradeTestBean.setBusType("07");
							tradeTestBean.setOrdRemark(jobb
									.optString("payWay"));
							tradeTestBean.setQueryBy(false);

							trades.add(tradeTestBean);
						}

						if (adapter == null) {
							adapter = new TradeRecordAdapter(context,
									trades);
							listView.setAdapter(adapter);
						} else {
							adapter.setTrades(trades);
							adapter.notifyDataSetChanged();
						}

						updateEmptyState(orderRecord);

						if (orderRecord.length() < pageSize) {
							listView.setCanLoadMore(false);
							listView.showNoMore();
						} else {
							listView.setCanLoadMore(true);
						}

						if (orderType.equals(firstCursor)) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}
		});
	}

	/**
	 * 更新EmptyView
	 */
	private void updateEmptyState(JSONArray ordList) {
		// Empty only when the array passed in has no rows and no earlier rows are loaded.
		if (ordList.length() == 0 && trades.isEmpty()) {
			// The empty branch shows a toast and swaps the list for the empty view; the container
			// stays visible in both branches.
			ToastUtil
					.showShortToast(getString(R.string.non_trade_recoder));
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Sets selectedTab and resets paging but loads nothing; each onClick tab case calls the
	 * matching loader right after it.
	 */
	private void selectTab(int index) {
		selectedTab = index;
		pageNo = 1;
		// Highlights exactly one tab with the blue indicator and clears the rest to transparent,
		// walking the parallel arrays by index.
		for (int i = 0; i < tabTextViews.length; i++) {
			if (i == index) {
				tabTextViews[i].setSelected(true);
				tabIndicators[i].setBackgroundColor(getResources().getColor(
						R.color.blue));
				// The payment type option is shown only on tab 5 and hidden on every other tab.
				// Its typeFilter is not reset, though, so an earlier "02" stays in effect.
				if (i == 5) {
					paymentTypeTv.setVisibility(View.VISIBLE);
				} else {
					paymentTypeTv.setVisibility(View.GONE);
				}
			} else {
				tabTextViews[i].setSelected(false);
				tabIndicators[i].setBackgroundColor(getResources().getColor(
						dalravex.R.color.transparent));
			}
		}
	}

	/**
	 * Created during activity construction, so its messages are handled on the main thread;
	 * loaders post here to end the list's refresh or load-more state.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 comes from a firstCursor load and 2 from a noCursor load; other codes are
			// ignored.
			switch (msg.what) {
			case 1:
				listView.onRefreshComplete();
				break;
			case 2:
				listView.onLoadMoreComplete();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Opens a detail screen for a tapped row. The status check and screen choice both depend on
	 * the row's busType, and for sales slips also on selectedTab.
	 */
	private void openTradeDetail(int index) {
		// The list position is shifted down by one before indexing trades, so position 1 maps to
		// trades index 0.
		TradeBean selected = trades.get(index - 1);
		// only successful trades have a sales slip
		if (!selected.getBusType().equals("03")) {
			// Uses non-short-circuit & on booleans, which gives the same result here: the toast
			// shows unless the state is 01, 09 or 13. Since optString returns "" for a missing
			// key, getTranState gives a non-null string for server rows.
			if (!selected.getTranState().equals("01") & !selected.getTranState().equals("09")
					& !selected.getTranState().equals("13")) {
				ToastUtil.showShortToast(getString(R.string.no_success_no_slip));
				return;
			}
		}

		// Sales-slip codes. Tabs 0 to 3 and 8 each have their own slip screen, and tabs 4, 5 and 7
		// share SalesSlipWidgetActivity. With selectedTab 6, none of these branches opens a screen.
		if (selected.getBusType().equals("01")
				|| selected.getBusType().equals("02")
				|| selected.getBusType().equals("04")
				|| selected.getBusType().equals("05")
				|| selected.getBusType().equals("07")) {
				// For tabs 0 to 3 each sales-slip screen is tied to the tab, not to busType. A
				// busType of 07 on tab 0 still opens SalesSlipActivity.
				if (selectedTab == 0) {
					startActivity(new Intent(TradeListActivity.this,
							SalesSlipActivity.class)
							.putExtra("data", selected)
							.putExtra("isTradeList", false));
				} else if (selectedTab == 1) {
					startActivity(new Intent(TradeListActivity.this,
							SalesSlipPOSActivity.class)
							.putExtra("data", selected)
							.putExtra("isTradeList", false));
				} else if (selectedTab == 2) {
					startActivity(new Intent(TradeListActivity.this,
							SalesSlipQuickActivity.class)
							.putExtra("data", selected)
							.putExtra("isTradeList", false));
				} else if (selectedTab == 3) {
					startActivity(new Intent(TradeListActivity.this,
							SalesSlipUnionActivity.class)
							.putExtra("data", selected)
							.putExtra("isTradeList", false));
				} else if (selectedTab == 4) {
					startActivity(new Intent(TradeListActivity.this,
							SalesSlipWidgetActivity.class)
							.putExtra("data", selected)
							.putExtra("isTradeList", false));
				} else if (selectedTab == 5) {
					startActivity(new Intent(TradeListActivity.this,
							SalesSlipWidgetActivity.class)
							.putExtra("data", selected)
							.putExtra("isTradeList", false));
				} else if (selectedTab == 7) {
					startActivity(new Intent(TradeListActivity.this,
						SalesSlipWidgetActivity.class)
						.putExtra("data", selected)
						.putExtra("isTradeList", false));
				} else if (selectedTab == 8) {
					// The qr slip screen also gets the row's pay way as a separate extra, beyond
					// the bean.
					startActivity(new Intent(TradeListActivity.this,
							SalesSlipWechatActivity.class)
							.putExtra("data", selected)
							.putExtra("isTradeList", false)
							.putExtra("payWay", selected.getPayWay()));
				}
		} else if (selected.getBusType().equals("03")) {
			// Withdraw rows skip the status check above and always reach this screen, including
			// every row from tab 6, whose busType is fixed to 03.
			startActivity(new Intent(TradeListActivity.this,
					WithdrawDetailsActivity.class).putExtra("data",
					selected));
		} else {
			// Any other busType, such as 06 from rebate charge rows or an empty string from a
			// missing key, opens the same withdraw screen once it has passed the status check.
			startActivity(new Intent(TradeListActivity.this,
					WithdrawDetailsActivity.class).putExtra("data",
					selected));
		}
	}

	/**
	 * Row taps are ignored for negative positions and for taps that SystemUtils.isFastClick
	 * reports as too quick, before the detail screen is opened.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if ((position < 0))
				return;

			if (SystemUtils.isFastClick()) {
				return;
			}
			openTradeDetail(position);
		}
	};

	/**
	 * True only when both strings parse as yyyyMMdd and start is strictly earlier. Equal dates, or
	 * a parse failure, give false.
	 */
	public boolean isStartBefore(String startDateStr, String endDateStr) {
		boolean isStart = false;

		// Same pattern the rest of the class uses for startDate and endDate, so the stored strings
		// parse directly.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			Date startDate = sdf.parse(startDateStr);
			Date endDate = sdf.parse(endDateStr);
			// Compares millisecond values, so two equal days such as the initial today/today pair
			// return false.
			if (startDate.getTime() < endDate.getTime()) {
				isStart = true;
			}
		} catch (ParseException e) {
			// A ParseException is only printed and the result stays false, which makes
			// showDatePicker treat the start as not before the end.
			e.printStackTrace();
		}

		return isStart;
	}

	/**
	 * Single click entry for the title-bar more button, the tabs, the type buttons, the date
	 * fields and the filter panel's cancel and query buttons.
	 */
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_more:
            	// Toggles the filter panel. When it is shown, the list and its container are
            	// hidden, and the other way round.
            	if (screenLayout.getVisibility() == View.VISIBLE) {
					screenLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					listContainer.setVisibility(View.VISIBLE);
				} else {
					screenLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					listContainer.setVisibility(View.GONE);
				}
            	break;
			case R.id.tradelist_tv_shou:
				selectTab(0);
				loadBusTrades(firstCursor, 0, typeFilter);
				break;
			case R.id.tradelist_tv_qr:
				selectTab(8);
				loadQrTrades(firstCursor, 0, typeFilter);
				break;
			case R.id.tradelist_tv_pos:
				selectTab(1);
				loadPosTrades(firstCursor, 0, typeFilter);
				break;
			case R.id.tradelist_tv_quick:
				selectTab(2);
				loadKuaijieTrades(firstCursor, 0, typeFilter);
				break;
			case R.id.tradelist_tv_union:
				selectTab(3);
				loadUnionTrades(firstCursor, 0, typeFilter);
				break;
			case R.id.tradelist_tv_qrquick:
				selectTab(4);
				loadQrQuickTrades(firstCursor, 0, typeFilter);
				break;
			case R.id.tradelist_tv_rebate_charge:
				selectTab(5);
				loadRebateTrades(firstCursor, 0, true);
				break;
			case R.id.tradelist_tv_rebate_withdraw:
				selectTab(6);
				loadRebateTrades(firstCursor, 0, false);
				break;
			case R.id.tradelist_tv_direct_charege:
				selectTab(7);
				loadZvipTrades(firstCursor, 0);
				break;
			// Type buttons only record typeFilter and move the selection; nothing reloads until
			// the query button, a pull-to-refresh or a tab change.
			case R.id.type_tv_all:
				typeFilter = "00";
				allTypeTv.setSelected(true);
				cashTypeTv.setSelected(false);
				withdrawTypeTv.setSelected(false);
				paymentTypeTv.setSelected(false);
				break;
			case R.id.type_tv_cash:
				typeFilter = "01";
				allTypeTv.setSelected(false);
				cashTypeTv.setSelected(true);
				withdrawTypeTv.setSelected(false);
				paymentTypeTv.setSelected(false);
				break;
			case R.id.type_tv_withdraw:
				typeFilter = "03";
				allTypeTv.setSelected(false);
				cashTypeTv.setSelected(false);
				withdrawTypeTv.setSelected(true);
				paymentTypeTv.setSelected(false);
				break;
			case R.id.type_tv_peyment:
				typeFilter = "02";
				allTypeTv.setSelected(false);
				cashTypeTv.setSelected(false);
				withdrawTypeTv.setSelected(false);
				paymentTypeTv.setSelected(true);
				break;
            // Opens the picker for the start or end date; the chosen value is stored but, like the
            // type filter, is only used on the next load.
            case R.id.query_tv_datestart:
				showDatePicker(true);
				break;
            case R.id.query_tv_datestop:
				showDatePicker(false);
				break;
            case R.id.trede_list_btn_cancle:
				screenLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listContainer.setVisibility(View.VISIBLE);
				break;
            // Closes the panel and reloads page one of the current tab with the current dates and
            // type, using firstCursor so the old rows are replaced.
            case R.id.trede_list_btn_query:
				screenLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listContainer.setVisibility(View.VISIBLE);
				// Resets paging so a later load-more starts at offset 20 again, matching the fresh
				// first page.
				pageNo = 1;
				switch (selectedTab) {
					case 0:
						loadBusTrades(firstCursor, 0, typeFilter);
						break;
					case 1:
						loadPosTrades(firstCursor, 0, typeFilter);
						break;
					case 2:
						loadKuaijieTrades(firstCursor, 0, typeFilter);
						break;
					case 3:
						loadUnionTrades(firstCursor, 0, typeFilter);
						break;
					case 4:
						loadQrQuickTrades(firstCursor, 0, typeFilter);
						break;
					case 5:
						loadRebateTrades(firstCursor, 0, true);
						break;
					case 6:
						loadRebateTrades(firstCursor, 0, false);
						break;
					case 7:
						loadZvipTrades(firstCursor, 0);
						break;
                	case 8:
                		loadQrTrades(firstCursor, 0, typeFilter);
                		break;
				}
				break;
        }
    }

	/**
	 * Order records endpoint (EZFTR0001); no tab of this screen dispatches to it.
	 */
	private void loadOrderTrades(String orderType, int start, String busType) {
		// Same request shape and row mapping as loadQrTrades, against ezftr0001, with its own log
		// tag.
		queryParams = new HashMap<String, String>();
		queryParams.put("pageSize", pageSize + "");
		queryParams.put("start", start + "");
		queryParams.put("startTime", startDate);
		queryParams.put("endTime", endDate);
		queryParams.put("orderType", busType);

		ApiClient.sendSignedRequest(this, JsonFileNames.ezftr0001Json,
				queryParams, new ResultListener() {
					@SuppressWarnings("static-access")
					@Override
					public void onSuccess(JSONObject response) {
						Logger2.logToFile("EZF_QURERY_RECODER", response);
						try {
							BasicResponse resp = new BasicResponse(response)
									.process();

							if (resp.isSuccess()) {
								JSONArray orderRecord = resp.getBody()
										.getJSONArray("orderRecord");
								// Uses the same first-page clear and handler messages as the tab
								// loaders, so a call would share the trades list with whatever tab
								// is showing.
								if (orderType.equals(firstCursor)) {
									if ((trades.size() > 0)) {
										trades.clear();
									}
								}

								for (int i = 0; i < orderRecord.length(); i++) {
									JSONObject jobb = orderRecord
											.getJSONObject(i);
									TradeBean tradeTestBean = new TradeBean();
									tradeTestBean
											.setPrdNo(jobb.optString("orderNo"));
									tradeTestBean.setTarnTime(jobb
											.optString("orderDate"));
									tradeTestBean
											.setTranAmt(jobb.optString("amt"));
									tradeTestBean
											.setPayWay(jobb.optString("way"));
									tradeTestBean
											.setCustName(AppConfig.custName);
									tradeTestBean.setCustNo(jobb
											.optString("custId"));
									tradeTestBean.setTranState(jobb
											.optString("ordStatus"));
									tradeTestBean.setBusType(jobb
											.optString("orderType"));
									tradeTestBean.setPayReceipt(jobb
											.optString("payReceipt"));

									tradeTestBean.setQueryBy(false);
									trades.add(tradeTestBean);
								}

								if (adapter == null) {
									adapter = new TradeRecordAdapter(context,
											trades);
									listView.setAdapter(adapter);
								} else {
									adapter.setTrades(trades);
									adapter.notifyDataSetChanged();
								}

								updateEmptyState(orderRecord);

								if (orderRecord.length() < pageSize) {
									listView.setCanLoadMore(false);
									listView.showNoMore();
								} else {
									listView.setCanLoadMore(true);
								}

								if (orderType.equals(firstCursor)) {
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(2);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
					}
				});
	}
	
	/**
	 * Sets the layout, binds views and dates through initViews, then loads the first bus-records
	 * page for tab 0 with type 00, matching the initial typeFilter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_record_refresh);
		context = this;
		// context is assigned before initViews and the first load, so the adapter built in the
		// first success callback gets the activity.
		initViews();
		
		//initData，默认加载收款记录
		loadBusTrades(firstCursor, 0, "00");
	}

	/**
	 * Opens a date picker that starts on today's date, limits its range from the other end of the
	 * query, and writes the chosen day back as a yyyyMMdd query date and a dashed label.
	 */
	private void showDatePicker(final boolean isStart) {
		try {
			// The dialog's starting date is today's year, 0-based month and day from initViews,
			// not the date already chosen.
			DatePickerDialog datePickerDialog = new DatePickerDialog(
					TradeListActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Stores the pick with a 1-based month. Since a picked month is at
							// least 1, zero is left to mean "not picked" for the bound checks
							// below.
							if (isStart) {
								TradeListActivity.this.selectedStartYear = year;
								TradeListActivity.this.selectedStartMonth = monthOfYear + 1;
								TradeListActivity.this.selectedStartDay = dayOfMonth;
							} else {
								TradeListActivity.this.selectedEndYear = year;
								TradeListActivity.this.selectedEndMonth = monthOfYear + 1;
								TradeListActivity.this.selectedEndDay = dayOfMonth;
							}

							// Pads month and day the same way initViews does: picker month index 0
							// becomes "01" and day 9 becomes "09".
							String monthOfYear2 = "" + (monthOfYear + 1);
							if (monthOfYear2.length() == 1) {
								monthOfYear2 = "0" + (monthOfYear + 1);
							}

							String dayOfMonth2 = "" + dayOfMonth;
							if (dayOfMonth2.length() == 1) {
								dayOfMonth2 = "0" + dayOfMonth;
							}

							// A start pick simply replaces startDate; the min/max bounds set below
							// are what keep it on or before the chosen end.
							if (isStart) {
								startDate = year + monthOfYear2 + dayOfMonth2;
								startDateTv.setText(year + "-" + monthOfYear2
										+ "-" + dayOfMonth2);
							} else {
								// Runs with the previous start and end, before endDate is
								// replaced. When the old start is not strictly before the old end,
								// as at first where both are today, the start is also moved to the
								// newly picked end day.
								if (!isStartBefore(startDate, endDate)) {
									startDate = year + monthOfYear2
											+ dayOfMonth2;
									startDateTv.setText(year + "-"
											+ monthOfYear2 + "-" + dayOfMonth2);
								}

								// endDate is written last, so the check above always sees the
								// value from before this pick.
								endDate = year + monthOfYear2 + dayOfMonth2;
								endDateTv.setText(year + "-" + monthOfYear2
										+ "-" + dayOfMonth2);
							}
						}
					}, year, month, day);
			// The bounds below are set on the dialog's DatePicker before it is shown, and depend
			// on whether the other end has been picked.
			DatePicker datePicker = datePickerDialog.getDatePicker();
			if (isStart) {
				// With no end picked yet, the start may range from five years before today up to
				// today.
				if (selectedEndYear == 0 || selectedEndMonth == 0
						|| selectedEndDay == 0) {
					long minDate = DateUtil.parseDateMillis(year - 5 + "年"
							+ (month + 1) + "月" + day + "日");
					long maxDate = DateUtil.parseDateMillis(year + "年"
							+ (month + 1) + "月" + day + "日");
					datePicker.setMinDate(minDate);
					datePicker.setMaxDate(maxDate);
				} else {
					// With an end picked, the start's upper bound is that end date. The lower
					// bound uses today's year minus five with the end's month and day.
					long minDate = DateUtil.parseDateMillis(year - 5 + "年"
							+ selectedEndMonth + "月" + selectedEndDay + "日");
					long maxDate = DateUtil.parseDateMillis(selectedEndYear
							+ "年" + selectedEndMonth + "月" + selectedEndDay
							+ "日");
					datePicker.setMinDate(minDate);
					datePicker.setMaxDate(maxDate);
				}
			} else {
				// With no start picked, the end may also range from five years ago up to today.
				if (selectedStartYear == 0 || selectedStartMonth == 0
						|| selectedStartDay == 0) {
					long minDate = DateUtil.parseDateMillis(year - 5 + "年"
							+ (month + 1) + "月" + day + "日");
					datePicker.setMinDate(minDate);
					long maxDate = DateUtil.parseDateMillis(year + "年"
							+ (month + 1) + "月" + day + "日");
					datePicker.setMaxDate(maxDate);
				} else {
					// With a start picked, the end cannot be earlier than that start, and the
					// upper bound stays today.
					long minDate = DateUtil.parseDateMillis(selectedStartYear
							+ "年" + selectedStartMonth + "月"
							+ selectedStartDay + "日");
					datePicker.setMinDate(minDate);
					// Dates for the bounds are passed to DateUtil.parseDateMillis as built strings
					// of year, month and day parts; its returned milliseconds go straight to the
					// picker.
					long maxDate = DateUtil.parseDateMillis(year + "年"
							+ (month + 1) + "月" + day + "日");
					datePicker.setMaxDate(maxDate);
				}
			}

			datePickerDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while building or showing the dialog is caught here: the date row is
			// shaken and a long toast is shown through currentContext, and no picker opens.
			AnimationUtils2.shake(findViewById(R.id.tradelist_ll_datepicker));
			ToastUtil.showLongToastOnUi(currentContext, "截至日期高于起始日期!!");
		}
	}

}
