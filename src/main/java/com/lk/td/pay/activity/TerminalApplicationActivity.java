/*
 * Form for applying for a terminal. The user enters a name and mobile, picks a region from a
 * province dialog filled by a server request, and types a detailed address. validateAndSubmit
 * checks the fields in order and sends them together with the logged-in customer name from
 * AppConfig; a successful response shows a toast and closes the screen. Agent mobile, name and
 * number from AppConfig are shown, and the three clickable views share one listener that
 * dispatches by view id.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.dialog.ShowProvinceListDialog;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 机具申请
 */
public class TerminalApplicationActivity extends BaseActivity implements
		ShowProvinceListDialog.OnProvinceSelectListener {

	/** 用户名 */
	private EditText usernameInput;

	/** 手机号码 */
	private EditText mobileInput;

	/** 地址 */
	private TextView addressText;

	/** 详细地址 */
	private EditText detailAddressInput;

	/** 客服热线 */
	private TextView hotlineText;

	/** 提交 */
	private Button submitButton;

	/** 所在地区选择dialog */
	private ShowProvinceListDialog provinceDialog;

	/**
	 * Set only by onProvinceSelected; validation needs the name, and the code is put in front of
	 * the submitted address.
	 */
	private String selectedRegionName;
	private String selectedRegionCode;

	/** 保存省市区集合 */
	private ArrayList<HashMap<String, Object>> provinceList = null;

	/**
	 * The custName argument is the typed name and goes out as buyName, while the custName
	 * parameter carries AppConfig.custName.
	 */
	private void submitApplication(String custName, String buyMobile,
			String buyAddress) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custName", AppConfig.custName);
		params.put("buyMobile", buyMobile);
		params.put("buyName", custName);
		params.put("buyAddress", buyAddress);

		ApiClient.sendSignedRequest(this, JsonFileNames.terminalApplyJson, params,
				new ResultListener() {

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						// Writes the raw response to a log file under this tag before parsing.
						Logger2.logToFile("TERMINAL_APPLICATION", jsonObject);
						try {
							if (false) {
								throw (JSONException) null;
							}

							BasicResponse response = new BasicResponse(
									jsonObject);

							// Only a successful result closes the form; otherwise it stays open
							// with the entered values.
							if (response.process().isSuccess()) {
								ToastUtil.showLongToastOnUi(_activity, "申请完成");
								finish();
							}

						} catch (JSONException e) {
							// A parse error only prints the stack trace, and the form stays open.
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String errorString) {
						showRequestError();
					}
				});
	}

	private void initViews() {
		// 设置头部标题栏
		CommonTitleBar myTitleBar = (CommonTitleBar) this
				.findViewById(R.id.titlebar_terminal_application);
		myTitleBar.initBackButton(this, true);

		usernameInput = (EditText) findViewById(R.id.terminal_application_et_username);
		mobileInput = (EditText) findViewById(R.id.terminal_application_et_mobile);
		addressText = (TextView) findViewById(R.id.terminal_application_tv_address);
		detailAddressInput = (EditText) findViewById(R.id.terminal_application_et_input_in_detail_address);
		hotlineText = (TextView) findViewById(R.id.terminal_application_tv_customer_service_hotline);
		submitButton = (Button) findViewById(R.id.terminal_application_btn_submit);

		submitButton.setOnClickListener(clickListener);
		addressText.setOnClickListener(clickListener);
		hotlineText.setOnClickListener(clickListener);

		// 初始化dialog
		new ShowProvinceListDialog();
		// One dialog instance is reused for every load and reports selections back to this
		// activity.
		provinceDialog = ShowProvinceListDialog.newInstance((ShowProvinceListDialog.OnProvinceSelectListener) this);

		TextView agentPhone = (TextView) findViewById(R.id.terminal_application_tv_agt_mobile);
		TextView agentName = (TextView) findViewById(R.id.terminal_application_tv_agt_name);
		TextView agentRegCode = (TextView) findViewById(R.id.terminal_application_tv_agt_no);

		// Values are shown as they stand when the screen is created.
		agentPhone.setText(AppConfig.agentMobile);
		agentName.setText(AppConfig.agentName);
		agentRegCode.setText(AppConfig.agentNo);

	}

	private DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
			// 地址
			case R.id.terminal_application_tv_address:
				loadProvinces();
				break;
			// 客服热线
			case R.id.terminal_application_tv_customer_service_hotline:
				try {
					// The hotline tap opens this dialog with the shared static context; any
					// exception is printed and ignored.
					DialogUtils.showDeleteDialog(BaseActivity.mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 提交
			case R.id.terminal_application_btn_submit:
				validateAndSubmit();
				break;
			}

		}
	};

	/**
	 * Checks run in field order and stop at the first blank one, showing only its message; no
	 * request is sent until all four pass.
	 */
	private void validateAndSubmit() {
		String username = usernameInput.getText().toString();
		String mobile = mobileInput.getText().toString();
		String detailAddress = detailAddressInput.getText().toString();

		// 验证 用户名
		if (StringUtils.isBlank(username)) {
			ToastUtil.showLongToastOnUi(mContext,
					(CharSequence) getString(R.string.input_invite_user_name));

			// 验证手机号
		} else if (StringUtils.isBlank(mobile)) {
			ToastUtil.showLongToastOnUi(mContext,
					(CharSequence) getString(R.string.input_invite_mobile));

			// 判断是否选中地址
		} else if (StringUtils.isBlank(selectedRegionName)) {
			ToastUtil.showLongToastOnUi(mContext,
					(CharSequence) getString(R.string.choose_city_province));

			// 判断详细地址是否为""
		} else if (StringUtils.isBlank(detailAddress)) {
			ToastUtil.showLongToastOnUi(mContext,
					(CharSequence) getString(R.string.hintInputaddress));

		} else {
			// The three parts are joined without separators: code "C", name "N" and detail "D"
			// give "CND".
			submitApplication(username, mobile, selectedRegionCode
					+ selectedRegionName + detailAddress);
		}
	}

	/**
	 * The list is fetched again on every address tap; nothing is cached between taps.
	 */
	private void loadProvinces() {
		HashMap<String, String> params = new HashMap<String, String>();
		ApiClient.sendSignedRequest(this, JsonFileNames.sy0012Json, params,
				new ResultListener() {

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							BasicResponse basicResponse = new BasicResponse(
									jsonObject);
							basicResponse = basicResponse.process();
							if (basicResponse.isSuccess()) {
								// A new list is built only on success, and when the result is not
								// successful the list from an earlier load stays in place. A
								// JSONException part way through keeps the provinces parsed so
								// far, which onFinish still shows.
								provinceList = new ArrayList<HashMap<String, Object>>();
								JSONArray json = basicResponse.getBody()
										.getJSONArray("province");
								ArrayList<HashMap<String, Object>> allCitylist = null;
								for (int i = 0; i < json.length(); i++) {
									// Each province map holds provName, provId and cityList, and
									// each city map holds cityId, cityName and provId.
									HashMap<String, Object> provinceMap = new HashMap<String, Object>();
									JSONObject user_obj = json.getJSONObject(i);
									JSONArray cits_array = user_obj
											.getJSONArray("cityList");
									if (cits_array != null) {
										allCitylist = new ArrayList<HashMap<String, Object>>();
										for (int j = 0; j < cits_array.length(); j++) {
											HashMap<String, Object> cityMap = new HashMap<String, Object>();
											cityMap.put("cityId", cits_array
													.getJSONObject(j).get(
															"cityId"));
											cityMap.put("cityName", cits_array
													.getJSONObject(j).get(
															"cityName"));
											cityMap.put("provId", cits_array
													.getJSONObject(j).get(
															"provId"));
											allCitylist.add(cityMap);
										}
									}
									provinceMap.put("cityList", allCitylist);
									provinceMap.put("provName",
											user_obj.get("provName"));
									provinceMap.put("provId",
											user_obj.get("provId"));
									provinceList.add(provinceMap);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
						// The dialog opens only with a non-empty list; the isAdded check avoids
						// showing the same fragment a second time while it is already added.
						if (provinceList != null && provinceList.size() > 0) {
							provinceDialog.setData("请选择省份", provinceList);
							if (!provinceDialog.isAdded()) {
								provinceDialog.show(getSupportFragmentManager(),
										"PROVINCE_DIALOG");
							}
						}
					}

					@Override
					public void onError(String errorString) {
						showRequestError();
						// Clearing the list makes onFinish treat it as nothing to show.
						provinceList = null;
					}
				});

	}

	@Override
	public void onProvinceSelected(String code, String parentCode, String name,
			String parentName) {
		// Of the four values, only the selected code and name are kept; the parent code and name
		// are ignored.
		provinceDialog.dismiss();

		selectedRegionName = name;
		selectedRegionCode = code;

		// Shown as the code and name joined by a bar, for example "C|N".
		addressText.setText(code + "|" + name);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terminal_application);

		initViews();
	}
}
