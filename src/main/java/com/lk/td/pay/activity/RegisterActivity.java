/*
 * Collects a login password for a mobile number passed in through the intent extras, validates it,
 * and sends a signed registration request with province, city, address detail and referrer.
 * Location comes from the extras or, when either extra is empty, from a LocationHelper callback
 * that fills provName, cityName and addrDetail. submitRegister copies those into province and city
 * only while they are still empty. On a successful reply the account and encrypted password are
 * saved, then loginAfterRegister logs in and stores the session in AppConfig and prefs.
 * checkBankCards then opens either the card-binding screen or the main tabs. finish is called as
 * soon as loginAfterRegister returns.
 */
package com.lk.td.pay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.toast.LocationHelper;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.AesCipherUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页
 * 
 */
public class RegisterActivity extends BaseActivity {
	CommonTitleBar titleBar;
	/**
	 * Read from the "mobile" extra and sent as custMobile in both the registration and the login
	 * request.
	 */
	private String mobile;
	private String password;
	/**
	 * Never set in onCreate; the first submit fills them from provName and cityName, and once
	 * non-empty they keep that value on later submits.
	 */
	private String province;
	private String city;

	/**
	 * Start with the extras and are overwritten whenever the location callback fires.
	 */
	private String provName;
	private String cityName;
	/**
	 * Only the location callback assigns this; if it never fires, submitRegister replaces the null
	 * with the location_failure text.
	 */
	private String addrDetail;
	private EditText pwdEdit;
	private EditText pwdAgainEdit;
	private String referrer;
	private Context context;
	/**
	 * Kept so onDestroy can stop it; stays null when the extras already carried both city and
	 * province.
	 */
	private LocationHelper locationHelper;

	/**
	 * The callback only changes the located fields, so a value already copied into province or
	 * city by an earlier submit is not replaced.
	 */
	private void startLocation() {
		locationHelper = new LocationHelper(this, new LocationHelper.LocationCallback() {
			@Override
			public void onLocated(String province, String city, String addrDetail) {
				RegisterActivity.this.provName = province;
				RegisterActivity.this.cityName = city;
				RegisterActivity.this.addrDetail = addrDetail;

			}

		});
	}

	private void initViews() {
		pwdEdit = (EditText) findViewById(R.id.et_register_user_pwd);
		pwdAgainEdit = (EditText) findViewById(R.id.et_register_user_pwd_again);
		// isFastClick filters repeated taps so a double tap does not send two registration
		// requests.
		findViewById(R.id.btn_register_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SystemUtils.isFastClick()) {
					submitRegister();
				}
			}
		});

		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_register);
		titleBar.setTitleText(getString(R.string.set_login_pwd));
		titleBar.bindActivity(this, true);
		// Caps the field at 15 characters, and the second filter drops input that is exactly one
		// space by returning the trimmed empty string. Returning null accepts any other input
		// unchanged, so typing "a", space, "b" key by key gives "ab", while pasting "a b" in one
		// piece keeps the space.
		pwdEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15), new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String speChat[] = { " " };
				if (source.toString().equalsIgnoreCase(speChat[0])) {
					return source.toString().trim();
				}
				return null;
			}
		} });

		// The same filters go on the confirmation field so both strings are shaped alike before
		// they are compared.
		pwdAgainEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15), new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				String speChat[] = { " " };
				if (source.toString().equalsIgnoreCase(speChat[0])) {
					return source.toString().trim();
				}
				return null;
			}
		} });
	}

	/**
	 * 提交注册请求
	 */

	private void submitRegister() {
		// Checks run in order: empty, shorter than 6, different from the confirmation, rejected by
		// isValidPassword; the first failure shows its toast and nothing is sent.
		password = pwdEdit.getText().toString().trim();
		if (password == null || password != null && password.equals("")) {
			Toast.makeText(this, R.string.input_login_pwd, Toast.LENGTH_SHORT).show();
		} else if (password.length() < 6) {
			ToastUtil.showShortToast(getString(R.string.new_pwd_low_6));
		} else {
			String pwdAgain = pwdAgainEdit.getText().toString().trim();
			if (!password.equals(pwdAgain)) {
				Toast.makeText(this, R.string.pwd2_unlike, Toast.LENGTH_SHORT).show();
			} else if (!StringUtils.isValidPassword(password)) {
				Toast.makeText(this, getString(R.string.inputPassWord), Toast.LENGTH_LONG).show();
			} else {
				if (province == null || province.length() == 0) {
					province = provName;
				}
				if (city == null || city.length() == 0) {
					city = cityName;
				}

				// A null address, or one exactly equal to "nullnull", is replaced so the request
				// always carries some text in addrDetail.
				if (addrDetail == null || addrDetail.equals("nullnull")) {
					addrDetail = getString(R.string.location_failure);
				}

				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("custPwd", password);
				params.put("custMobile", mobile);
				params.put("province", province);
				params.put("city", city);
				params.put("addrDetail", addrDetail);
				// referrer comes straight from the extras and can be null when the extra is
				// absent.
				params.put("referrer", referrer);

				ApiClient.sendSignedRequest(RegisterActivity.this, JsonFileNames.sy0002Json, params,
						new ResultListener() {

							@Override
							public void onStart() {
								// Disabled here and re-enabled in onFinish, so the button stays
								// blocked while the request is in flight.
								findViewById(R.id.btn_register_confirm).setEnabled(false);
								showLoading();
							}

							@Override
							public void onError(String msg) {
								dismissLoading();
							}

							@Override
							public void onSuccess(JSONObject response) {
								Logger2.logToFile("REGISTER", response);
								try {
									final BasicResponse resp = new BasicResponse(response).process();
									if (resp.isSuccess()) {
										// The reply message goes to saveLoginInfo, and the account
										// and encrypted password are stored before the automatic
										// login runs.
										saveLoginInfo(resp.getMessage());
										MApplication.prefs.put("userAccount", mobile);
										MApplication.prefs.put("loginPassWord",
												AesCipherUtil.encrypt("AES_KEY_PLACEHOLDER", password));
										loginAfterRegister();
										finish();
									} else {
										showError(resp.getMessage());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} finally {
									// Runs on every outcome, including a JSONException. A later
									// successful login sets custName again from the reply.
									AppConfig.custName = "";
								}
							}

							@Override
							public void onFinish() {
								findViewById(R.id.btn_register_confirm).setEnabled(true);
								hideLoading();
							}
						});
			}
		}
	}

	/**
	 * 注册后登录发送的请求
	 */
	private void loginAfterRegister() {

		// Without both city and province no login request is sent, so there is no bank-card check
		// and no navigation. The user only gets the GPS toast and an analytics event, and the
		// activity still finishes in submitRegister.
		if (TextUtils.isEmpty(city) || TextUtils.isEmpty(province)) {
			ToastUtil.showShortToastOnUi(this, getString(R.string.open_GPS));
			UmengReportUtil.reportEventWithSubname(this, "gpsErro", getString(R.string.login));
			return;
		}

		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("custMobile", mobile);
		params.put("custPwd", password);
		params.put("province", province);
		params.put("city", city);
		params.put("loginType", "LPWD");
		params.put("addrDetail", addrDetail);

		ApiClient.sendSignedRequest(RegisterActivity.this, JsonFileNames.sy0003Json, params, new ResultListener() {
			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onError(String msg) {
				dismissLoading();
			}

			@Override
			public void onSuccess(JSONObject response) {
				Logger2.logToFile("REGISTER_LOGIN", response);
				try {
					// Success means RSPCOD "000000" inside REP_BODY; any other code shows RSPMSG.
					JSONObject headObject = response.getJSONObject("REP_BODY");
					if (headObject.getString("RSPCOD").equals("000000")) {
						// Response keys are stored under the AppConfig fields of the same names (custName,
						// custId, ...), which other screens read; SignaturePadActivity sends custId as custId.
						AppConfig.custName = headObject.optString("custName");
						AppConfig.custLogin = headObject.optString("custLogin");// 手机号
						AppConfig.idcardNo = headObject.optString("idcardNo");// 身份证号
						AppConfig.cardStatus = headObject.optInt("cardStatus");
						AppConfig.custStatus = headObject.optInt("custStatus");
						AppConfig.idcardImgExist = headObject.optInt("idcardImgExist");
						AppConfig.offline = false;

						AppConfig.custId = headObject.optString("custId");// 商户编号
						AppConfig.statusCode = headObject.optInt("merclass");
						int whiteCount = headObject.optInt("whiteCount");
						AppConfig.whiteCount = whiteCount;
						JSONObject headJson = response.getJSONObject("REP_HEAD");
						// The SIGN value from REP_HEAD is kept in prefs under "key", next to the
						// customer id and mobile.
						String sessionKey = headJson.getString("SIGN");
						MApplication.prefs.put("key", sessionKey);
						MApplication.prefs.put("custid", AppConfig.custId);
						MApplication.prefs.put("custmobile", AppConfig.custLogin);
						MApplication.prefs.put("user_mobile", AppConfig.custLogin);
						AppConfig.loaded = true;
						MApplication.prefs.put("userAccount", AppConfig.custLogin);
						MApplication.prefs.put("loginPassWord",
								AesCipherUtil.encrypt("AES_KEY_PLACEHOLDER", password));
						// With auto_login set, the stored account and password can be reused on
						// later starts.
						MApplication.prefs.put("auto_login", true);
						checkBankCards(whiteCount);

					} else {
						showError(headObject.optString("RSPMSG"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs even on failure or a parse error, so it reports whatever custLogin
					// holds at that moment.
					MobclickAgent.onProfileSignIn(AppConfig.custLogin);
				}
			}

			@Override
			public void onFinish() {
				hideLoading();
			}
		});
	}

	/**
	 * Sends an empty parameter map and uses sContext rather than this, since it runs after this
	 * activity has been finished.
	 */
	public void checkBankCards(final int whiteCount) {
		final HashMap<String, String> params = new HashMap<String, String>();

		ApiClient.sendSignedRequest(sContext, JsonFileNames.sy0015Json, params, new ResultListener() {

			@Override
			public void onStart() {
				// Loading UI is only touched while BaseActivity.sActivity is non-null.
				if (BaseActivity.sActivity != null) {
					showLoading();
				}
			}

			@Override
			public void onSuccess(JSONObject response) {
				Logger2.logToFile("GET_BANKCARD_LIST", response);
				try {
					final BasicResponse resp = new BasicResponse(response).process();
					if (resp.isSuccess()) {
						JSONArray array = resp.getBody().optJSONArray("bankCardList");
						// After the OR with array.length() > 0 the flag is true for any list,
						// empty or not, so only a card with isuse 1 turns it off. For example,
						// cards with isuse 0 and 1 lead to MainTabActivity, while an empty list or
						// only isuse 0 cards lead to BindBankCardActivity.
						boolean go2BindCard = array.length() == 0 || AppConfig.statusCode == 1;
						go2BindCard |= array.length() > 0;
						for (int i1 = 0; i1 < array.length(); i1++) {
							int isuse = array.getJSONObject(i1).optInt("isuse");
							if (isuse == 1) {
								go2BindCard = false;
							}
						}

						if (go2BindCard) {
							Intent intent = new Intent(sContext, BindBankCardActivity.class);
							// Marks this as the first binding and forwards whiteCount from the
							// login reply.
							intent.putExtra("is_first_bindcard", true);
							intent.putExtra("whiteCount", whiteCount);
							startActivity(intent);
						} else {
							startActivity(new Intent(sContext, MainTabActivity.class));
						}
					} else if (!TextUtils.isEmpty(resp.getMessage())) {
						ToastUtil.showShortToast(resp.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				if (BaseActivity.sActivity != null) {
					hideLoading();
				}
			}

			@Override
			public void onError(String msg) {
				dismissLoading();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		context = this;

		// getExtras is read directly, so this screen expects to be started with an extras bundle;
		// cityName and provName may be absent.
		mobile = getIntent().getExtras().getString("mobile");
		cityName = getIntent().getExtras().getString("cityName");
		provName = getIntent().getExtras().getString("provName");
		referrer = getIntent().getExtras().getString("referrer");
		initViews();
		// Location is requested only when either extra is empty.
		if (TextUtils.isEmpty(cityName) || TextUtils.isEmpty(provName)) {
			startLocation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// locationHelper exists only if startLocation ran.
		if (locationHelper != null) {
			locationHelper.stop();
		}
	}

}
