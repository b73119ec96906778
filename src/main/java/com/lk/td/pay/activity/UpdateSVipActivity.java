/*
 * Membership upgrade screen offering two amounts, "98" and "298". Each button waits for
 * MApplication.ensureInit and then checks AppConfig.queryPage and queryLimit before offering a
 * choice between quick pay and card swipe. Quick pay needs the default card found by loadCardList,
 * which runs on every onResume, and opens PayDetailFragment; its onPayFinished callback refreshes
 * the expiry display. Card swipe fills the PosData singleton and starts the swipe flow through
 * BindDeviceManager. Once the card list request finishes, the expiry progress, the reward entry in
 * the title bar and the bound device list are refreshed.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.fragment.PayDetailFragment;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AppConfigChecker;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DeviceBrand;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.RayTimeLine3Month;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSVipActivity extends BaseActivity implements PayDetailFragment.OnPayDoneListener {
	private RayTimeLine3Month expiryTimeLine;
	private TextView expiryText;
	/**
	 * Filled in loadCardList's onFinish and handed to DeviceSelectActivity; null until that
	 * request has finished.
	 */
	private ArrayList<String> deviceList;
	/**
	 * Set by loadCardList; null means no card is marked default, which blocks quick pay.
	 */
	private BankCardItem defaultCard;
	private CommonTitleBar titleBar;

	private DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
			case R.id.update_svip_98:
				// The recharge dialog is offered only when queryPage is above 0 and queryLimit is
				// below 1; otherwise a toast explains why.
				MApplication.ensureInit(UpdateSVipActivity.this, new MApplication.InitCallback() {

					@Override
					public void onInit() {
						if (AppConfig.queryPage > 0) {
							if (AppConfig.queryLimit < 1) {
								// 请选择充值方式
								showRechargeDialog("98");
							} else {
								ToastUtil.showLongToastOnUi(UpdateSVipActivity.this, "您已充值会员!");
							}
						} else {
							ToastUtil.showLongToastOnUi(UpdateSVipActivity.this, "您不支持该业务");
						}
					}
				});
				break;
			case R.id.update_svip_298:
				// Same checks as the "98" button, only the amount differs.
				MApplication.ensureInit(UpdateSVipActivity.this, new MApplication.InitCallback() {

					@Override
					public void onInit() {
						if (AppConfig.queryPage > 0) {
							if (AppConfig.queryLimit < 1) {
								// 请选择充值方式
								showRechargeDialog("298");
							} else {
								ToastUtil.showLongToastOnUi(UpdateSVipActivity.this, "您已充值会员!");
							}
						} else {
							ToastUtil.showLongToastOnUi(UpdateSVipActivity.this, "您不支持该业务");
						}
					}
				});
				break;
			case R.id.common_title_more:
				// 奖励金
				Intent mIntent = new Intent();
				mIntent.setClass(activity, BountyActivity.class);
				startActivity(mIntent);
				break;
			}
		}
	};

	/**
	 * Item 0 is quick pay and item 1 is card swipe; money is passed on unchanged as a string.
	 */
	private void showRechargeDialog(final String money) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("请选择充值方式");
		ab.setItems(new String[] { "快捷", "刷卡" }, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					dialog.dismiss();
					int appidCount = AppConfig.quickCardNum;
					// quickCardNum 0 means quick pay is not set up. Depending on isAppIdMissing, the
					// user is sent to set a pay password or to bind a quick-pay card.
					if (appidCount == 0) {
						if (AppConfigChecker.isAppIdMissing()) {
							DialogUtils.showSetPayPwdDialog(UpdateSVipActivity.this, true);
						} else {
							DialogUtils.showBindKuaiJieDialog(UpdateSVipActivity.this);
						}
						break;
					} else {
						if(defaultCard != null) {
							showPayDetail(money);
						} else {
							ToastUtil.showLongToastOnUi(activity, "请设置默认快捷卡片");
						}
						
					}
					break;
				case 1:
					dialog.dismiss();
					recharge(money);
					break;
				}
			}
		});
		AlertDialog dialog = ab.create();
		// The dialog window is given the application window type before it is shown.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		dialog.show();
	}

	/**
	 * A non-empty "merchent_type" preference and a nonzero AppConfig.maxAmount are both needed;
	 * otherwise the user is sent to pick a device.
	 */
	private void recharge(String money) {
		String merchentType = MApplication.prefs.getString("merchent_type", "");
		if (merchentType.length() == 0 || AppConfig.maxAmount == 0) {
			showNoDeviceDialog();
			return;
		}
		// For "98", 98 > 50 gives isNew true; the width == 1 check only stops amounts of 50 or
		// less.
		boolean isNew = Double.valueOf(money) <= 50 ? false : true;
		if (AppConfig.width == 1 && !isNew) {
			ToastUtil.showShortToast(getString(R.string.trade_amount_fisrt_limite));
			return;
		}
		// All PosData fields are set before startSwingActivity, which runs last.
		PosData.getInstance().setAmount(AmountFormatter.toTradeAmount(money));
		PosData.getInstance().setTradeFlag(false);
		PosData.getInstance().setTradeMode(1);
		PosData.getInstance().setTradeType("4");
		PosData.getInstance().setTradeStatus("0");
		BindDeviceManager.getInstance(activity).startSwingActivity();
	}

	/**
	 * Unlike recharge, the amount is stored as given, with no toTradeAmount conversion. This
	 * activity is set as the pay listener, so onPayFinished runs when payment is done.
	 */
	private void showPayDetail(String money) {
		PosData.getInstance().setAmount(money);
		PayDetailFragment detail = new PayDetailFragment();
		Bundle mBundle = new Bundle();
		mBundle.putBoolean("isZHI", true);
		mBundle.putSerializable("data", defaultCard);
		detail.setArguments(mBundle);
		detail.setPayListener(this);
		detail.show(getSupportFragmentManager(), "CreditRepaymentDetailActivity");
	}

	/**
	 * The progress uses expiryDays while the day count in the text reads AppConfig.queryLimit;
	 * every caller passes queryLimit, so the two agree. The null guard skips calls made before
	 * initViews has found the views.
	 */
	private void updateExpiryProgress(int expiryDays) {
		if (expiryTimeLine == null || expiryText == null) {
			return;
		}
		expiryTimeLine.setProgress(expiryDays);
		if (expiryDays > 0) {
			expiryText.setText("距离到期还有" + AppConfig.queryLimit + "天");
		} else {
			expiryText.setText("你还不是会员,请先升级!");
		}
	}

	/**
	 * The reward entry appears only when queryPage is 2. It is called from onCreate and again
	 * after the card list loads, so it uses AppConfig after ensureInit.
	 */
	private void showRewardEntry() {
		if (AppConfig.queryPage == 2 && titleBar != null) {
			titleBar.getTv_more().setVisibility(View.VISIBLE);
			titleBar.showMore().setText("奖励金");
			titleBar.getTv_more().setOnClickListener(clickListener);
		}
	}

	private void initViews() {
		findViewById(R.id.update_svip_98).setOnClickListener(clickListener);
		findViewById(R.id.update_svip_298).setOnClickListener(clickListener);
		expiryText = (TextView) findViewById(R.id.update_vip_tv_daoqi);
		expiryTimeLine = (RayTimeLine3Month) findViewById(R.id.update_vip_mtimeline);
		updateExpiryProgress(AppConfig.queryLimit);
	}

	/**
	 * On devices that DeviceBrand reports as Qihoo or Xiaomi, the window type is left unchanged.
	 */
	private void showNoDeviceDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(getString(R.string.wenxintishi)).setMessage(getString(R.string.none_device))
				.setPositiveButton(getString(R.string.comfirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(UpdateSVipActivity.this, DeviceSelectActivity.class)
								.putStringArrayListExtra("deviceList", deviceList));
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog ad = ab.create();
		if (!DeviceBrand.isQihooDevice() && !DeviceBrand.isXiaomiDevice()) {
			ad.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		}
		ad.show();
	}

	/**
	 * Sends a signed quick0007 request with no parameters and keeps the card whose isDefault is 1.
	 */
	public void loadCardList() {
		Map<String, String> p = new HashMap<String, String>();
		ApiClient.sendSignedRequest(UpdateSVipActivity.this, JsonFileNames.quick0007Json, p, new ResultListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				try {
					BasicResponse br = new BasicResponse(obj).process();
					if (br.isSuccess()) {
						JSONArray cardarray = br.getBody().optJSONArray("cardList");
						// If several cards have isDefault 1, the last one wins. If none do,
						// defaultCard stays null.
						defaultCard = null;
						// A missing "cardList" gives null, and the loop condition then runs no
						// iterations.
						for (int j = 0; cardarray != null && j < cardarray.length(); j++) {
							JSONObject jsonObject = cardarray.getJSONObject(j);
							int isDefault = jsonObject.optInt("isDefault", 0);
							if (isDefault == 1) {
								defaultCard = new BankCardItem();
								defaultCard.setCardName(jsonObject.optString("cardName"));
								defaultCard.setBankName(jsonObject.optString("bankName"));
								// Both the bank code and issno are filled from the same "issno"
								// field.
								defaultCard.setBankCode(jsonObject.optString("issno"));// 银行代码
								defaultCard.setCardNo(jsonObject.optString("cardNo"));
								defaultCard.setCnapsCode(jsonObject.optString("cnapsCode"));
								defaultCard.setIssno(jsonObject.optString("issno"));
								defaultCard.setCardPhoneNo(jsonObject.optString("cardPhoneNo"));
								defaultCard.setCvn2(jsonObject.optString("cvn2"));
								defaultCard.setValidate(jsonObject.optString("validate"));
								defaultCard.setCardIdNo(jsonObject.optString("cardIdNo"));
								defaultCard.setSingleLimit(AmountFormatter.formatAmount(jsonObject.optString("singleLimit")));
								defaultCard.setDayLimit(AmountFormatter.formatAmount(jsonObject.optString("dayLimit")));
								// Only cardType "02" marks a credit card.
								boolean isCredit = "02".equals(jsonObject.optString("cardType")) ? true : false;
								defaultCard.setCredit(isCredit);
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
				// The UI refresh is deferred until ensureInit reports that AppConfig is ready.
				MApplication.ensureInit(UpdateSVipActivity.this, new MApplication.InitCallback() {

					@Override
					public void onInit() {
						updateExpiryProgress(AppConfig.queryLimit);
						showRewardEntry();
						deviceList = BindDeviceManager.getInstance(UpdateSVipActivity.this).queryBindList(null);
					}
				});
			}

			@Override
			public void onError(String message) {
				Logger2.printWithTag("obj",message);
				onRequestFailed();
			}
		});
	}

	@Override
	public void onPayFinished() {
		MApplication.ensureInit(UpdateSVipActivity.this, new MApplication.InitCallback() {

			@Override
			public void onInit() {
				updateExpiryProgress(AppConfig.queryLimit);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_svip);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_update_vip);
		titleBar.attachActivity(this, true);
		// titleBar must be assigned before showRewardEntry, which returns early while it is null.
		showRewardEntry();
		initViews();

	}

	@Override
	protected void onResume() {
		// Reloads the card list each time the screen resumes, so a default card set on another
		// screen is picked up.
		loadCardList();
		super.onResume();
	}
}
