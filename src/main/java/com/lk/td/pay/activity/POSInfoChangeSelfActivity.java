/*
 * First screen of the self-service POS change. It lets the user pick a province and then a city
 * from two spinners, and passes the pair to POSInfoChangeSelfSteptwoActivity. onCreate sets up the
 * title and listeners, then loadProvinces fetches the provinces with their nested cities. It fills
 * provinceNames for the spinner labels and provinceList for lookups. Choosing a province calls
 * loadCities to rebuild the city spinner, and every selection is stored in selectedProvince or
 * selectedCity. The next button calls goNext, which checks both selections before leaving.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POSInfoChangeSelfActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener {
	
	private CommonTitleBar titleBar;
	/**
	 * Province spinner labels. Slot 0 is the prompt, so label i corresponds to provinceList entry
	 * i - 1.
	 */
	private String[] provinceNames;
	private String[] cityNames;
	private Spinner provinceSpinner;
	private Spinner citySpinner;
	/**
	 * One map per province with provName, provId and cityList, where cityList is a list of maps
	 * holding cityId, cityName and provId. Set to null when the province request fails.
	 */
	private ArrayList<HashMap<String, Object>> provinceList = null;
	private String selectedProvince;
	private String selectedCity;

	/**
	 * Routes clicks through onSingleClick. Only the next button is handled; any other view id is
	 * ignored.
	 */
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		
		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
			case R.id.btn_creditcheck_next:
				goNext();
				break;

			default:
				break;
			}
			
		}
	};

	/**
	 * Rebuilds the city spinner for the province at spinner index position. Index 0 is the prompt,
	 * so the data lives at provinceList index position - 1; for example, the third label (index 2)
	 * reads provinceList.get(1). If that province's provName is empty, cityNames keeps its
	 * previous contents and the spinner is reset with them. onItemSelected only calls this for a
	 * non-prompt label.
	 */
	private void loadCities(int position) {
		String string = provinceNames[position];
		if (!TextUtils.isEmpty((String) provinceList
				.get(position - 1).get("provName"))) {
			ArrayList<HashMap<String, Object>> cityList = (ArrayList<HashMap<String, Object>>) provinceList
					.get(position - 1).get("cityList");
			// A province with one city yields a two-slot array: the prompt, then that city's name
			// cast directly to String.
			if (cityList.size() == 1) {
				cityNames = new String[cityList.size() + 1];
				cityNames[0] = "请选择（市）";

				for (int i = 0; i < cityList.size(); i++) {

					cityNames[i + 1] = (String) cityList.get(i).get("cityName");
				}
			} else {
				// Otherwise the array also gets an extra slot. Slot 0 holds the prompt, and
				// cityList entry i lands at slot i + 1.
				cityNames = new String[cityList.size() + 1];
				cityNames[0] = "请选择（市）";
				for (int i = 0; i < cityList.size(); i++) {

					cityNames[i + 1] = String.valueOf(cityList.get(i).get("cityName"));
				}
			}

		}
		ArrayAdapter<String> selectAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityNames);
		citySpinner.setAdapter(selectAdapter);
	}

	private void initViews() {
		provinceSpinner = (Spinner) findViewById(R.id.spinner_choose_province);
		citySpinner = (Spinner) findViewById(R.id.spinner_choose_city);
		
		provinceSpinner.setOnItemSelectedListener(this);
		citySpinner.setOnItemSelectedListener(this);
		
		findViewById(R.id.btn_creditcheck_next).setOnClickListener(clickListener);
	}
	
	/**
	 * 下一步
	 * */
	private void goNext() {
		// This stops unless both a province and a city, not the prompts, have been chosen.
		if(TextUtils.isEmpty(selectedProvince) || TextUtils.isEmpty(selectedCity)
				|| "请选择（省）".equals(selectedProvince) || "请选择（市）".equals(selectedCity)){
			ToastUtil.showShortToastOnUi(this,"请选择"+getString(R.string.input_proxy_city));
			return;
		}
		// Hands the chosen names to step two and finishes, so pressing back in step two does not
		// return here.
		Intent intent = new Intent(POSInfoChangeSelfActivity.this, POSInfoChangeSelfSteptwoActivity.class);
		intent.putExtra("provinceName", selectedProvince);
		intent.putExtra("cityName", selectedCity);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 加载省份信息
	 * */
	private void loadProvinces() {
		HashMap<String, String> params = new HashMap<String, String>();

		// On success, the body's province array fills provinceNames and provinceList in the same
		// order, then becomes the province spinner's adapter. On a non-success response, nothing
		// here changes.
		ApiClient.sendSignedRequest(this, JsonFileNames.sy0012Json, params,
				new ResultListener() {

					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onError(String msg) {
						handleRequestError();
						provinceList = null;
					}

					@Override
					public void onSuccess(JSONObject json) {

						try {
							BasicResponse response = new BasicResponse(json)
									.process();
							if (response.isSuccess()) {
								provinceList = new ArrayList<HashMap<String, Object>>();
								JSONObject body = response.getBody();

								JSONArray array = body.getJSONArray("province");
								// One extra slot for the prompt, so three provinces give a
								// four-entry array.
								provinceNames = new String[array.length() + 1];
								provinceNames[0] = "请选择（省）";
								JSONArray cityArray = null;
								ArrayList<HashMap<String, Object>> cityList = null;
								for (int i = 0; i < array.length(); i++) {

									HashMap<String, Object> hashMap = new HashMap<String, Object>();
									JSONObject jsonObject = array
											.getJSONObject(i);
									provinceNames[i + 1] = jsonObject
											.optString("provName");
									cityArray = jsonObject
											.getJSONArray("cityList");
									// getJSONArray throws JSONException when cityList is absent,
									// so a province without it ends parsing in the catch block
									// rather than reaching this check.
									if (cityArray != null) {
										cityList = new ArrayList<HashMap<String, Object>>();

										for (int j = 0; j < cityArray.length(); j++) {
											HashMap<String, Object> hash = new HashMap<String, Object>();
											hash.put("cityId", cityArray
													.getJSONObject(j).get(
															"cityId"));
											hash.put("cityName", cityArray
													.getJSONObject(j).get(
															"cityName"));
											hash.put("provId", cityArray
													.getJSONObject(j).get(
															"provId"));
											cityList.add(hash);
										}
									}
									hashMap.put("cityList", cityList);
									hashMap.put("provName", jsonObject
											.get("provName"));
									hashMap.put("provId",
											jsonObject.get("provId"));
									provinceList.add(hashMap);
								}
								ArrayAdapter<String> selectAdapter = new ArrayAdapter<String>(
										POSInfoChangeSelfActivity.this,
										android.R.layout.simple_spinner_item,
										provinceNames);
								provinceSpinner.setAdapter(selectAdapter);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFinish() {
						hideLoading();
					}
				});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pos_info_change_self);
		titleBar=((CommonTitleBar) findViewById(R.id.titlebar_input_info));
		titleBar.setActivity(POSInfoChangeSelfActivity.this, true);
		titleBar.setTitleText(getString(R.string.choose_area));
		initViews();
		loadProvinces();
	}
	
	/**
	 * Dispatches on which spinner fired. A real province rebuilds the city list, while the
	 * province prompt resets the city spinner to only its own prompt. In both cases the chosen
	 * label, prompt included, is stored, and goNext rejects prompts.
	 */
	@Override
	public void onItemSelected(AdapterView<?> av, View v, int selectedIndex,
			long l) {
		((TextView) v).setTextSize(13.0f);
		switch (av.getId()) {
		case R.id.spinner_choose_province:
            if(!provinceNames[selectedIndex].equals("请选择（省）")){
                loadCities(selectedIndex);
            }else{
                cityNames= new String[]{"请选择（市）"};
                ArrayAdapter<String> selectAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,cityNames);
                citySpinner.setAdapter(selectAdapter);
            }
            selectedProvince=provinceNames[selectedIndex];
			break;

		case R.id.spinner_choose_city:
            // cityNames is the array behind the current city adapter, so selectedIndex maps
            // straight to a name.
            selectedCity=cityNames[selectedIndex];
			break;

		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
