/*
 * Last step of the self-service POS change. It lists POS merchant accounts for the province, city
 * and code passed in from step two, and switches to the one the user taps. onCreate reads the
 * extras and calls queryAccounts with an empty name. That fills accountList with request data and
 * cardItems with display rows in the same order; the search button reruns it with the typed
 * merchant name. Tapping a row sends that entry's data through changeAccount, and on success the
 * activity returns result 10002 and closes. Each finished query starts one image load per row, and
 * each loaded image refreshes the list.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lk.td.pay.adapter.MccListAdapter;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.ConfigBean;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.task.BankImageLoader;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POSInfoChangeSelfStepThreeActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private TextView titleText;
	private EditText searchEdit;
	private ListView listView;
	private View searchLayout;
	private Animation hideAnim;
	private Animation showAnim;
	private String provinceName;
	private String cityName;
	/**
	 * Code chosen in step two. It is sent as mcc on a plain query and as countyId on a name
	 * search.
	 */
	private String mcc;
	private ArrayList<BankCardItem> cardItems = new ArrayList<>();
	private MccListAdapter adapter;
	/**
	 * Request data per listed account, index-aligned with cardItems and the list rows, so
	 * onItemClick can use the row position directly. The ConfigBean setters carry unrelated keys;
	 * queryAccounts shows which setter holds which key.
	 */
	private ArrayList<ConfigBean> accountList;
	
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		
		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.pos_quan_iv_search:    //确认查找
				String merName = searchEdit.getText().toString();
				queryAccounts(merName);
				break;
			case R.id.pos_quan_iv_title_search:    //搜索框漫动画
				if(searchLayout != null){
					// 0 and 8 are View.VISIBLE and View.GONE. A visible search bar is hidden at
					// once, and a hidden one is animated in with showAnim.
					if(searchLayout.getVisibility() == 0){
						searchLayout.setVisibility(8);
					}else{
						searchLayout.startAnimation(showAnim);
						searchLayout.setVisibility(0);
					}
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * 更改账户
	 * */
	private void changeAccount(final ConfigBean bean){
		// Reads back the keys queryAccounts stored in the bean, for example provinceId from
		// getNotifyUrl and merNo from getRegion, so these two mappings must stay in step.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("provinceId", bean.getNotifyUrl());  //省份ID
		params.put("mcc", bean.getSignKey());	//MCC号
		params.put("merName", bean.getMerchantId());  //商户名称
		params.put("coopName", bean.getApiUrl()); //合作机构名称
		params.put("rateType", bean.getVersion()); //费率类型
		params.put("merNo", bean.getRegion());   //商户编号
		params.put("cityId", bean.getReturnUrl());  //城市ID
		params.put("merStatus", bean.getChannel());  //商户状态
		params.put("cooporgNo", bean.getAppKey());   //合作机构编号
		params.put("countyFlag", bean.getExtra());
		ApiClient.sendSignedRequest(this,JsonFileNames.pos0014Json, params, new ResultListener() {
			
			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("POS_CHANGE_SELF", json);
				if(json != null){
					try {
						BasicResponse response = new BasicResponse(json).process();
						if(response.isSuccess()){
							ToastUtil.showShortSuccessToast(POSInfoChangeSelfStepThreeActivity.this, "切换成功");
							// 10002 is the result code POSInfoChangeSelfSteptwoActivity checks for
							// its request 10001, so that screen closes as well.
							setResult(10002);
							finish();
						}else{
							if(!StringUtils.isBlank(response.getMessage())){
								ToastUtil.showLongCenteredToastOnUi(currentActivity, response.getMessage());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtil.showLongCenteredToastOnUi(currentActivity, "切换失败");
					}
				}
			}
			
			@Override
			public void onStart() {
				showLoading();
			}
			
			@Override
			public void onFinish() {
				hideLoading();
			}
			
			@Override
			public void onError(String msg) {
				handleRequestError();
			}
		});
	}
	
	

	/**
	 * 查询可供选择的POS账户
	 * */
	private void queryAccounts(String merName) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("provinceName", provinceName);
		params.put("cityName", cityName);
		String jsonName = null;
		// A blank name asks pos0012 for the plain list by mcc. Otherwise pos0021 is used, with the
		// same code sent as countyId plus the typed name.
		if (StringUtils.isBlank(merName)) {
			jsonName = JsonFileNames.pos0012Json;
			params.put("mcc", mcc); 
		} else {
			jsonName = JsonFileNames.pos0021Json;
			params.put("countyId", mcc); 
			params.put("merName", merName); //商户名称
		}
		ApiClient.sendSignedRequest(this, jsonName, params,
				new ResultListener() {
					@Override
					public void onError(String msg) {
						handleRequestError();
					}

					@Override
					public void onSuccess(JSONObject json) {
						Logger2.logToFile("POS_ACCOUNT_LIST", json);
						try {
							BasicResponse response = new BasicResponse(json).process();
							// Lists and adapter are reset before the status check, so a failed or
							// empty response leaves an empty list instead of the previous rows.
							accountList = new ArrayList<ConfigBean>();
							cardItems = new ArrayList<>();
							adapter = new MccListAdapter(context, new ArrayList<BankCardItem>());
							listView.setAdapter(adapter);
							JSONObject body = response.getBody();
							if (response.isSuccess()) {
								// If freeList is missing, getJSONArray throws and the catch block
								// leaves the empty adapter in place.
								JSONArray arrayList = body.getJSONArray("freeList");
								// An empty result keeps the empty adapter set above.
								if(arrayList.length() != 0){
									JSONObject object = null;
									ArrayList<String> nameList = new ArrayList<>();
									for(int i = 0; i < arrayList.length(); i++){
										ConfigBean bean = new ConfigBean();
										BankCardItem item = new BankCardItem();
										object = arrayList.getJSONObject(i);
										bean.setAppKey(object.optString("cooporgNo"));
										bean.setNotifyUrl(object.optString("provinceId")); 
										bean.setReturnUrl(object.optString("cityId"));
										bean.setVersion(object.optString("rateType"));
										bean.setMerchantId(object.optString("merName"));
										bean.setRegion(object.optString("merNo"));
										bean.setApiUrl(object.optString("coopName"));
										bean.setChannel(object.optString("merStatus"));
										bean.setSignKey(object.optString("mcc"));
										bean.setExtra(object.optString("countyFlag"));
										item.setName(object.optString("merName"));
										// Row text joins the suggested trade hours and amount
										// range; for example, tradeTimeStart 9 and tradeTimeEnd 18
										// become 9-18 in the text.
										item.setDescription("建议交易时间"+object.optString("tradeTimeStart")+"-"+object.optString("tradeTimeEnd")+"点,"+"金额(元)"+
										object.optString("tradeAccountStart")+"-"+object.optString("tradeAccountEnd"));  //交易时间
										item.setMccName(object.optString("mccName"));
										accountList.add(bean);
										cardItems.add(item);
										nameList.add(object.optString("merName"));
									}
									adapter = new MccListAdapter(context, cardItems);
									listView.setAdapter(adapter);
								}
							} else {
								if (!StringUtils.isBlank(response.getMessage())) {
									ToastUtil.showLongCenteredToastOnUi(currentActivity,response.getMessage());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onFinish() {
						hideLoading();
						// Iterates whatever cardItems holds when the request finishes, which is
						// the initial empty list if the first query fails. Each loaded image calls
						// notifyDataSetChanged on the adapter current at that moment.
						for(int i = 0; i < cardItems.size(); i++){
							final BankCardItem item = cardItems.get(i);
							BankImageLoader task = new BankImageLoader(item, new BankImageLoader.ImageLoadCallback() {
								@Override
								public void onLoaded() {
									adapter.notifyDataSetChanged();
								}
							});
							// The image address is built from each item's image name plus a .jpg
							// suffix.
							task.execute(new String[]{"http://203.0.113.10:8080/mpcctp/file/mccAddress/"+item.getImageName()+".jpg"});
						}
					}
				});
	}
	
	private void initViews() {
		listView = ((ListView) findViewById(R.id.listview));
		titleText = ((TextView) findViewById(R.id.tv_change_self_text));
		titleText.setText(getString(R.string.choose_posaccount));
		listView.setOnItemClickListener(this);
		searchLayout = findViewById(R.id.pos_info_change_ll_search);
	}
	
	private void loadAnimations(){
		showAnim = AnimationUtils.loadAnimation(context, R.anim.push_title_in);
		hideAnim = AnimationUtils.loadAnimation(context, R.anim.push_title_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses step two's layout, showing the plain title with its back and search buttons and
		// hiding the common title bar.
		setContentView(R.layout.activity_pos_info_change_self_steptwo);
		findViewById(R.id.pos_info_title2).setVisibility(View.VISIBLE);
		findViewById(R.id.titlebar_input_info).setVisibility(View.GONE);
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		searchEdit = ((EditText) findViewById(R.id.pos_quan_et_search));
		findViewById(R.id.pos_quan_iv_search).setOnClickListener(clickListener);
		findViewById(R.id.pos_quan_iv_title_search).setOnClickListener(clickListener);
		provinceName = getIntent().getStringExtra("provinceName");
		cityName = getIntent().getStringExtra("cityName");
		mcc = getIntent().getStringExtra("mcc");
		initViews();
		loadAnimations();
		queryAccounts("");
	}

	/**
	 * position indexes accountList directly because the rows and accountList entries were added in
	 * the same loop.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		changeAccount(accountList.get(position));
	}
}
