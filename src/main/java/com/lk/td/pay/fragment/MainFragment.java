/*
 * Builds the home dashboard. It inflates a layout and wires one debounced listener to every menu
 * tile. Each tap is routed by view id to another screen, a toast or a dialog, depending on flags
 * held in AppConfig and on the terminal type read from preferences. On each resume it fetches the
 * bound terminal list, and when that request finishes it queries the account so the bill tile's
 * visibility follows AppConfig.queryPage. Once the activity is created it requests banner images,
 * builds their full URIs and records which banner opens the upgrade flow.
 */
package com.lk.td.pay.fragment;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lk.td.pay.activity.AddLimitActivity;
import com.lk.td.pay.activity.AddMoneyActivity;
import com.lk.td.pay.activity.BindKuaiJieActivity;
import com.lk.td.pay.activity.CreditCardApplicationActivity;
import com.lk.td.pay.activity.IntegralAccountActivity;
import com.lk.td.pay.activity.NameIDcardCheckActivity;
import com.lk.td.pay.activity.NoticeActivity;
import com.lk.td.pay.activity.POSInfoMainActivity;
import com.lk.td.pay.activity.RealNameAuthenticationMessageActivity;
import com.lk.td.pay.activity.TabDeviceActivity;
import com.lk.td.pay.activity.UnlockBlackListActivity;
import com.lk.td.pay.activity.UpdateSVipActivity;
import com.lk.td.pay.activity.UpdateVipActivity;
import com.lk.td.pay.activity.WebviewActivity;
import com.lk.td.pay.activity.pay.QrQuickMainActivity;
import com.lk.td.pay.activity.pay.UnionAndQRInputMoneyActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.callback.ProgressCallback;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.swing.ZXB_SwingCardActivity;
import com.lk.td.pay.swing.baifu.BaiFuBalanceActivity;
import com.lk.td.pay.swing.donglian.DongLianBalanceActivity;
import com.lk.td.pay.swing.mofang.MF_BluetoothBalanceActivity;
import com.lk.td.pay.swing.tianyu.TianYuBalanceActivity;
import com.lk.td.pay.swing.zhongci.ZCBalanceActivity;
import com.lk.td.pay.swing.zhongfu.ANFUBalanceActivity;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.AppUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.AppConfigChecker;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.PosAccountUtils;
import com.lk.td.pay.wedget.flashview.FlashView;
import com.lk.td.pay.wedget.flashview.listener.OnPageClickListener;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main dashboard fragment with payment entry icons and banner.
 * Shows items for QR scan, WeChat, Alipay, Union Pay,
 * swipe machine binding, device management, credit card, and other services.
 * Loads banner images from server on startup.
 */
public class MainFragment extends BaseFragment {

	/**
	 * Inflated layout root. Every view lookup in this class goes through it, including the lookups
	 * made later inside network callbacks.
	 */
	private View rootView;
	/**
	 * Banner carousel; loadBannerImages hands it the finished URI list, and initViews attaches the
	 * tap handler that reads promoIndex.
	 */
	private FlashView bannerView;
	/**
	 * Terminal type code from the preferences key merchent_type, compared case-insensitively in
	 * the balance tile. It is read in onCreateView and again on each onResume, so a change saved
	 * elsewhere is seen on return.
	 */
	private String merchantType = "";
	/**
	 * Full banner URIs in display order. The list is cleared and rebuilt on each successful banner
	 * reply, so its positions line up with the carousel's page indexes.
	 */
	private List<String> bannerImageUris = new ArrayList<String>();
	/**
	 * Index in bannerImageUris of the promo banner, or -1 when there is none. Only a tap on that
	 * page runs the upgrade routing.
	 */
	private int promoIndex = -1;
	/**
	 * Terminal numbers from the last successful device list reply. It is null until the first one
	 * arrives and is replaced with a new list each time rather than appended to.
	 */
	private ArrayList<String> bindDeviceList;

	/**
	 * Main fragment click listener for all menu items
	 */
	private DebouncedClickListener itemClickListener = new DebouncedClickListener() {
		@Override
		protected void onSingleClick(View v) {
			// Used only by the notice branch; every other branch builds its own Intent inline.
			Intent intent = new Intent();
			// Dispatch is by clicked view id, and an id with no case does nothing. A new tile
			// needs both a case here and a registration in initViews.
			switch (v.getId()) {
				case R.id.notice_main:
					intent.setClass(getActivity(), NoticeActivity.class);
					startActivity(intent);
					break;
				case R.id.main_item_ll_pos:
					// The checks run in order: special device mode, then a missing terminal, then
					// whiteCount. The POS info screen opens only when all of them pass; for
					// example, noTerminalBound false with whiteCount 0 shows the limit toast and
					// opens the add-money screen instead.
					if (SystemUtils.isSpecialDeviceMode()) {
						// In special device mode, the add-money screen opens only when idcardImgExist
						// is 1 and whiteCount is 0. Every other state gets the approval dialog.
						if (AppConfig.idcardImgExist == 1 && AppConfig.whiteCount == 0) {
							ToastUtil.showLongToastOnUi(getActivity(), getString(R.string.increased_limit));
							// Carries the customer name and ID number from AppConfig, with
							// FROMSWING set to false.
							startActivity(new Intent(getActivity(), AddMoneyActivity.class)
									.putExtra("custidName", AppConfig.custName)
									.putExtra("identifyNo", AppConfig.idcardNo)
									.putExtra("FROMSWING", false));
						} else {
							DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));
							ToastUtil.showLongToastOnUi(getActivity(), getString(R.string.please_update_vip));
						}
					} else if (AppConfig.noTerminalBound) {
						ToastUtil.showLongToastOnUi(getActivity(), getString(R.string.please_bind_pos_term));
					} else if (AppConfig.whiteCount == 0) {
						ToastUtil.showLongToastOnUi(getActivity(), getString(R.string.increased_limit));
						startActivity(new Intent(getActivity(), AddMoneyActivity.class)
								.putExtra("custidName", AppConfig.custName).putExtra("identifyNo", AppConfig.idcardNo)
								.putExtra("FROMSWING", false));
					} else {
						startActivity(new Intent(getActivity(), POSInfoMainActivity.class));
					}
					break;
				case R.id.main_item_ll_wechat:
					// The WeChat, Alipay and union tiles share the same steps. checkAgentBound
					// must return true, the shared PosData singleton is cleared, and the input
					// screen opens with an action naming the channel.
					if (AppConfigChecker.checkAgentBound(getActivity())) {
						PosData.getInstance().clear();
						startActivity(new Intent(getActivity(), UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_WEIXIN_ORDER));
					}
					break;
				case R.id.main_item_ll_alipay:
					if (AppConfigChecker.checkAgentBound(getActivity())) {
						PosData.getInstance().clear();
						startActivity(new Intent(getActivity(), UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_ALIPAY_ORDER));
					}
					break;
				case R.id.main_item_ll_union:
					if (AppConfigChecker.checkAgentBound(getActivity())) {
						PosData.getInstance().clear();
						startActivity(new Intent(getActivity(), UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_UNION_ORDER));
					}
					break;
				case R.id.main_item_ll_perfect_bill:
					// Blocked in special device mode or when queryPage is 0 or below. The tile
					// itself is made visible only when queryPage exceeds 1, in
					// updatePerfectBillVisibility.
					if (SystemUtils.isSpecialDeviceMode() || AppConfig.queryPage <= 0) {
						ToastUtil.showShortToastOnUi(getActivity(), getString(R.string.need_vip));
					} else {
						PosData.getInstance().clear();
						startActivity(new Intent(getActivity(), UnionAndQRInputMoneyActivity.class).setAction(UnionAndQRInputMoneyActivity.ACTION_CASH_IN_REWARD));
					}
					break;
				// 商家账户余额
				case R.id.main_item_ll_balance:
					// A maxAmount of 0 or less stops here, before merchantType is checked.
					// Otherwise the type picks the balance screen: BB02 and BB03 share one, and an
					// empty or unlisted type asks the user to choose a terminal.
					if (AppConfig.maxAmount <= 0) {
						ToastUtil.showLongToast(getActivity().getString(R.string.please_bind_pos));
					} else if (merchantType.equalsIgnoreCase("BB")) {
						// no balance screen for this terminal type
					} else if (merchantType.equalsIgnoreCase("BB02")) {
						startActivity(new Intent(getActivity(), ZXB_SwingCardActivity.class));
					} else if (merchantType.equalsIgnoreCase("BB03")) {
						startActivity(new Intent(getActivity(), ZXB_SwingCardActivity.class));
					} else if (merchantType.equalsIgnoreCase("TY02")) {
						startActivity(new Intent(getActivity(), TianYuBalanceActivity.class));
					} else if (merchantType.equalsIgnoreCase("ZF02")) {
						startActivity(new Intent(getActivity(), ANFUBalanceActivity.class));
					} else if (merchantType.equalsIgnoreCase("BF02")) {
						startActivity(new Intent(getActivity(), BaiFuBalanceActivity.class));
					} else if (merchantType.equalsIgnoreCase("MF02")) {
						startActivity(new Intent(getActivity(), MF_BluetoothBalanceActivity.class));
					} else if (merchantType.equalsIgnoreCase("ZC02")) {
						startActivity(new Intent(getActivity(), ZCBalanceActivity.class));
					} else if (merchantType.equalsIgnoreCase("DL02")) {
						startActivity(new Intent(getActivity(), DongLianBalanceActivity.class));
					} else {
						ToastUtil.showLongToast(getActivity().getString(R.string.please_choose_pos));
					}
					break;
				case R.id.main_item_ll_jiamengzhuan:
					// Opens a separate installed app; when that app is absent the tap has no
					// effect.
					openSwipeProxyApp();
					break;
				case R.id.main_item_ll_dai:
					ToastUtil.showShortToast(getString(R.string.coming_soon));
					break;
				case R.id.main_item_ll_zhongxin:
					// Opens an external registration page in the in-app web view under a fixed
					// title.
					startActivity(new Intent(getActivity(), WebviewActivity.class)
							.putExtra("wb_url", "http://m.imzhongxin.com/trust/register/index?icode=518888")
							.putExtra("title", "众信金融"));
					break;
				case R.id.merchant_ll_unlock_bankcard:
					startActivity(new Intent(getActivity(), UnlockBlackListActivity.class));
					break;
				case R.id.merchant_ll_integral_account:
					startActivity(new Intent(getActivity(), IntegralAccountActivity.class));
					break;
				case R.id.main_item_ll_qrquick:
					if (SystemUtils.isSpecialDeviceMode()) {
						DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));
						ToastUtil.showShortToastOnUi(getActivity(), getString(R.string.please_update_vip));
					} else {
						// The quick-pay path first requires special device mode to be off and
						// checkAgentBound to pass; PosData is cleared before any dialog or screen
						// is shown.
						if (AppConfigChecker.checkAgentBound(getActivity())) {
							PosData.getInstance().clear();
							// A quickCardNum of 0 sends the user through pay password setup, or
							// quick-pay binding, before the quick-pay screen can open.
							if (AppConfig.quickCardNum == 0) {
								// empty or MD5 of an empty string means no pay password is set
								if (TextUtils.isEmpty(AppConfig.payPwd) || AppConfig.payPwd.equals("d41d8cd98f00b204e9800998ecf8427e"))
									DialogUtils.showSetPayPwdDialog(getActivity(), true);
								else
									showBindKuaijieDialog();  //绑定快捷
							} else {
								// The launch is tagged with the action string MainFragment.
								startActivity(new Intent(getActivity(), QrQuickMainActivity.class).setAction("MainFragment"));
							}
						}
					}
					break;
				case R.id.merchant_ll_doufu_up_balance:
					// Status 2 with idcardImgExist 0 requires real-name verification first. The
					// confirm button opens that screen with id 2.
					if (AppConfig.statusCode == 2 && AppConfig.idcardImgExist == 0) {
						// The title comes from app_name in a separate R class. On confirm, the
						// session extra and session key go under the keys city and province, along
						// with the login mobile. The bankcard authentication tile below builds the
						// same dialog and intent.
						DialogUtils.showConfirmDialog(getActivity(), getActivity().getString(dalravex.R.string.app_name), "请先进行实名认证", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(getActivity(), RealNameAuthenticationMessageActivity.class)
										.putExtra("city", SessionHolder.getInstance().getSessionExtra())
										.putExtra("province", SessionHolder.getInstance().getSessionKey())
										.putExtra("mobile", AppConfig.custLogin)
										.setAction("ACTION_REGISTER_SIMPLE")
										.putExtra("id", 2));
							}
						});
					} else {
						// Action "1" separates this entry to AddLimitActivity from the merchant
						// limit tile, which passes "0".
						startActivity(new Intent(getActivity(), AddLimitActivity.class).setAction("1"));
					}
					break;
				case R.id.merchant_ll_bindpos:
					startActivity(new Intent(getActivity(), TabDeviceActivity.class));
					break;
				case R.id.merchant_ll_user_up_pos:  // 商家首页 - 商家提额
					if (SystemUtils.isSpecialDeviceMode()) {
						DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));
					} else {
						// Either no bound terminal or a posFlag of 1 shows the bind-terminal toast
						// instead of opening the limit screen.
						if (AppConfig.noTerminalBound | AppConfig.posFlag == 1)
							ToastUtil.showLongToastOnUi(getActivity(), getString(R.string.please_bind_pos_term));
						else
							startActivity(new Intent(getActivity(), AddLimitActivity.class).setAction("0"));
					}
					break;
				case R.id.merchant_ll_bankcard_authentication:
					// Same real-name gate as the balance-raise tile. When it passes,
					// AppConfig.upgrade is sent as text under USER_LEVEL; for example, 3 becomes
					// "3".
					if (AppConfig.statusCode == 2 && AppConfig.idcardImgExist == 0) {
						DialogUtils.showConfirmDialog(getActivity(), getActivity().getString(dalravex.R.string.app_name), "请先进行实名认证", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(getActivity(), RealNameAuthenticationMessageActivity.class)
										.putExtra("city", SessionHolder.getInstance().getSessionExtra())
										.putExtra("province", SessionHolder.getInstance().getSessionKey())
										.putExtra("mobile", AppConfig.custLogin)
										.setAction("ACTION_REGISTER_SIMPLE")
										.putExtra("id", 2));
							}
						});
					} else {
						startActivity(new Intent(getActivity(), NameIDcardCheckActivity.class).putExtra("USER_LEVEL", AppConfig.upgrade + ""));
					}
					break;
				case R.id.merchant_ll_credit_card: // 信用卡办理
					startActivity(new Intent(getActivity(), CreditCardApplicationActivity.class));
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so no layout params from the container are applied to the
		// root.
		rootView = inflater.inflate(R.layout.fragment_main_layout, null);
		// Read before initViews so the balance tile has a type code as soon as its listener is
		// attached.
		merchantType = MApplication.preferences.get("merchent_type", "");

		initViews();

		return rootView;
	}

	/**
	 * 完美账单 查询用户账单数 显示该item
	 */
	private void updatePerfectBillVisibility() {
		// AppConfig.queryPage is read only after queryPosAccount reports completion. By then
		// rootView must still be the inflated layout.
		PosAccountUtils.queryPosAccount(getActivity(), new ProgressCallback() {
			@Override
			public void onComplete() {
				// Shown only for queryPage 2 or more; for example, 1 hides the tile and 2 shows
				// it.
				if (AppConfig.queryPage > 1) {
					rootView.findViewById(R.id.main_item_ll_perfect_bill).setVisibility(View.VISIBLE);
				} else {
					rootView.findViewById(R.id.main_item_ll_perfect_bill).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Public entry for the host to re-run the account query and bill tile check without reloading
	 * the device list.
	 */
	public void refreshPerfectBill() {
		updatePerfectBillVisibility();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Banners load once per activity creation, not on each resume, using the queryPage value
		// at this moment.
		loadBannerImages();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume reloads the device list, and that request's onFinish also re-checks the bill
		// tile.
		refreshBindDeviceList();
		merchantType = MApplication.preferences.get("merchent_type", "");
	}

	private void initViews() {
		bannerView = (FlashView) rootView.findViewById(R.id.cycleview_main);
		bannerView.setEffect(2);
		bannerView.setOnPageClickListener(new OnPageClickListener() {
			@Override
			public void onPageClick(int position) {
				// Taps on other pages are ignored; when promoIndex is -1, no page matches.
				if (position == promoIndex) {
					// A queryPage above 0 outside special mode goes to the higher upgrade.
					// Otherwise, special mode or a sessionTtl other than 1 shows the approval
					// dialog, and only a sessionTtl of 1 reaches the basic upgrade screen.
					if (AppConfig.queryPage > 0 && !SystemUtils.isSpecialDeviceMode()) {
						startActivity(new Intent(getActivity(), UpdateSVipActivity.class));
					} else if (SystemUtils.isSpecialDeviceMode() || AppConfig.sessionTtl != 1) {
						DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));
						ToastUtil.showLongToastOnUi(getActivity(), getString(R.string.please_update_vip));
					} else {
						startActivity(new Intent(getActivity(), UpdateVipActivity.class));
					}
				}
			}
		});

		// Every tile shares the one debounced listener, which then branches on view id.
		rootView.findViewById(R.id.notice_main).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_balance).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_jiamengzhuan).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_dai).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_zhongxin).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_wechat).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_alipay).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_union).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_perfect_bill).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_pos).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.main_item_ll_qrquick).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.merchant_ll_user_up_pos).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.merchant_ll_integral_account).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.merchant_ll_bindpos).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.merchant_ll_unlock_bankcard).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.merchant_ll_doufu_up_balance).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.merchant_ll_bankcard_authentication).setOnClickListener(itemClickListener);
		rootView.findViewById(R.id.merchant_ll_credit_card).setOnClickListener(itemClickListener);
	}

	/**
	 * 重新加载绑定设备列表，并更新绑定设备
	 */
	private void refreshBindDeviceList() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The device list is requested for the logged-in mobile number.
		params.put("custMobile", AppConfig.custLogin);
		ApiClient.sendSignedRequest(getActivity(), JsonFileNames.te0002Json, params, new ResultListener() {
			@Override
			public void onStart() {
				// Paired with dismissLoadingDialog in onFinish.
				showLoadingDialog();
			}

			@Override
			public void onError(String errorInfo) {
			}

			@Override
			public void onSuccess(JSONObject response) {
				Logger2.logToFile("BIND_DEVICE_LIST", response);
				try {
					BasicResponse baseBean = new BasicResponse(response).process();
					//设备查询成功
					if (baseBean.isSuccess()) {
						// getJSONArray throws when termList is absent, which jumps to the catch
						// before the new list is created, leaving bindDeviceList as it was.
						JSONArray data = baseBean.getBody().getJSONArray("termList");
						bindDeviceList = new ArrayList<String>();
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							// optString turns a missing terminalCom into an empty string, so such
							// an entry is still added rather than skipped.
							String termnum = item.optString("terminalCom");
							bindDeviceList.add(termnum);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
				// Chained here so the bill tile check follows each device list request.
				updatePerfectBillVisibility();
			}
		});
	}

	/**
	 * 打开刷卡代理应用
	 */
	private void openSwipeProxyApp() {
		try {
			// Fixed package and launch component; the installed check comes first so a missing app
			// never reaches startActivity.
			String packagename = "com.doufu.lishuaproxy";
			if (AppUtil.isAppInstalled(getActivity(), packagename)) { //已安装该应用
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packagename, "com.doufu.proxy.activity.SpalshActivity"));
				startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadBannerImages() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("custMobile", AppConfig.custLogin);
		// queryPage is sent as text; for example, 2 becomes "2".
		params.put("directCustStatus", AppConfig.queryPage + "");

		ApiClient.sendSignedRequest(getActivity(), JsonFileNames.MAIN_AD_IMG, params, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String errorInfo) {
			}

			@Override
			public void onSuccess(JSONObject response) {
				Logger2.logToFile("MAIN_AD_IMG", response);
				try {
					BasicResponse baseBean = new BasicResponse(response).process();
					if (baseBean.isSuccess()) {
						// optJSONArray gives null when imgList is absent. The empty array
						// substituted below makes that case clear the carousel with promoIndex at
						// -1.
						JSONArray jsonArray = baseBean.getBody().optJSONArray("imgList");
						if (jsonArray == null) jsonArray = new JSONArray();
						// Reset before rebuilding so repeated replies neither stack banners nor
						// keep a stale promo position.
						bannerImageUris.clear();
						promoIndex = -1;
						// Example: entries with paths a (promo 1), empty (promo 1) and b (promo 0)
						// give the list [base+a, base+b] and leave promoIndex at 0.
						for (int i = 0; i < jsonArray.length(); i++) {
							String uri = jsonArray.getJSONObject(i).optString("appimgPath");
							// optInt with default 0 treats a missing or non-numeric flag as not
							// promo.
							int promo = jsonArray.getJSONObject(i).optInt("appingHuodong", 0);
							// Entries with an empty path get no banner, and their promo flag is
							// ignored.
							if (!TextUtils.isEmpty(uri)) {
								// Each relative path is appended to a fixed server base to form
								// the full image URI.
								bannerImageUris.add("http://203.0.113.10:8080/mpcctp/" + uri);
								// If several entries set the promo flag, the last one wins. This
								// counts shown banners only.
								if (promo > 0) promoIndex = bannerImageUris.size() - 1;
							}
						}
						// Passes the rebuilt list to the carousel, even when it is empty.
						bannerView.setImageUris(bannerImageUris);
					} else {
						// A non-success reply sends the same request again with the current
						// AppConfig values, which shows another loading dialog.
						loadBannerImages();
					}
				} catch (JSONException e) {
					// A parse failure also sends the request again, before the stack trace is
					// printed.
					loadBannerImages();
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * 绑定快捷提醒
	 */
	private void showBindKuaijieDialog() {
		// Cancel only dismisses the dialog. Confirm dismisses it and opens the quick-pay binding
		// screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.kuaijie_not_bind).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int int_which) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.comfirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int int_which) {
				dialog.dismiss();
				startActivity(new Intent(getActivity(), BindKuaiJieActivity.class));
			}
		});

		AlertDialog alertDialog = builder.create();
		// The window exists only after create(), so create must come before the gravity change.
		// The attributes are read, horizontal centering is set, and the attributes are written
		// back before show.
		Window window = alertDialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER_HORIZONTAL);
		window.setAttributes(wl);
		alertDialog.show();
	}
}
