/*
 * Runs the cash-in screen. An on-screen keypad builds a yuan amount in amountBuilder, and
 * appendDigit shows it with two decimals in amountEdit. submitAmount checks that amount and sends
 * it to the card-reader, QR or KuaiJie payment flow. onCreateView binds views, fetches the first
 * notice and checks SVIP expiry. onResume rebuilds the bound-device list, resets the amount
 * builder and reloads status, whose callback posts messages 4 and 1 to noticeHandler. State passes
 * between methods and started screens through static AppConfig fields, SessionHolder location
 * values and the PosData singleton.
 */
package com.lk.td.pay.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.activity.AddMoneyActivity;
import com.lk.td.pay.activity.DeviceSelectActivity;
import com.lk.td.pay.activity.IdcardCustPwdVerifyActivity;
import com.lk.td.pay.activity.NoticeDetailActivity;
import com.lk.td.pay.activity.RealNameAuthenticationMessageActivity;
import com.lk.td.pay.activity.UpdateSVipActivity;
import com.lk.td.pay.activity.UpdateVipActivity;
import com.lk.td.pay.activity.pay.KuaiJiePayActivity;
import com.lk.td.pay.activity.pay.QRQuickOrderActivity;
import com.lk.td.pay.activity.pay.QRcodeOrderActivity;
import com.lk.td.pay.activity.pay.QRscanActivity;
import com.lk.td.pay.activity.pay.UnioncodeOrderActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.NoticeBean;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.AppManager;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AnimationUtils2;
import com.lk.td.pay.utils.AppConfigChecker;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.LocationUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.zxb.R;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CashInFragment extends BaseFragment implements View.OnClickListener {

	private View				rootView;
	private EditText			amountEdit;
	private Button				button0;
	private Button				button1;
	private Button				button2;
	private Button				button3;
	private Button				button4;
	private Button				button5;
	private Button				button6;
	private Button				button7;
	private Button				button8;
	private Button				button9;
	private Button				button00;
	private Button				pointButton;
	private ImageButton			deleteButton;
	private Button				payButton;
	private Button				qrButton;
	private TextView			merchantSelectView;

	private ArrayList<View>		payIconViews;
	private View				scanIcon;
	private View				doufuIcon;
	private View				weixinIcon;
	private View				alipayIcon;

	private View				noticeLayout;
	private TextView			noticeTextView;
	private NoticeBean			notice;
	private Dialog				quitDialog;
	private TextView			updateVipView;

	/**
	 * These request codes are only compared inside submitAmount to choose a flow; every screen
	 * here is opened with plain startActivity, so no result comes back keyed by them.
	 */
	private int					payRequestCode	= 10001;
	private int					qrRequestCode	= 10002;
	private int					kuaijieRequestCode	= 10003;
	/**
	 * Holds the raw keypad input in yuan, for example "12.5". Each key press parses it with
	 * Double.parseDouble, so it must stay a number. It is created anew in each onResume, so keypad
	 * input needs onResume to have run.
	 */
	private StringBuilder		amountBuilder;
	/**
	 * Uses the US symbols so the decimal separator is always '.', whatever the device locale.
	 */
	private DecimalFormat		amountFormat;
	/**
	 * The point key sets this and the delete key clears it; while it is true, the next digit is
	 * placed after a decimal point.
	 */
	private boolean				decimalMode		= false;
	/**
	 * Filled in onResume from BindDeviceManager and passed to DeviceSelectActivity under the key
	 * "deviceList".
	 */
	private ArrayList<String>	deviceList;
	/**
	 * Read once in onCreateView and not refreshed in onResume; startPosPay refuses to start the
	 * swipe flow while it is false.
	 */
	boolean						gpsEnabled;
	/**
	 * These flags are computed in submitAmount from the yuan text, before that text is converted
	 * to fen.
	 */
	private boolean amountAbove15;
	private boolean needPassword;
	private Context context;
	/**
	 * Holds the trimmed yuan text from amountEdit first, then the fen value returned by
	 * AmountFormatter.yuanToFen.
	 */
	private String amountText;
	private boolean amountAbove50;
	/**
	 * Message codes: 1 shows the re-certification dialog when AppConfig.custStatus is 3, 2 sets the
	 * merchant text, 3 the notice text, and 4 refreshes the upgrade view. Returning false lets the
	 * Handler's own handleMessage run as well.
	 */
	private Handler	noticeHandler	= new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				if (AppConfig.custStatus == 3) {
					showIdcardDialog();
				}
			} else if (msg.what == 2) {
				merchantSelectView.setText(msg.obj.toString());
			} else if (msg.what == 3) {
				noticeTextView.setText((String) msg.obj);
			} else if (msg.what == 4) {

				// The first branch wins: status code 2 with idcardImgExist 0 shows the view with a
				// pulse even if queryPage is set. Otherwise queryPage 1 offers the SVIP upgrade
				// and any value above 1 the VIP center.
				if (AppConfig.statusCode == 2 && updateVipView != null
						&& AppConfig.idcardImgExist == 0) {
					updateVipView.setVisibility(View.VISIBLE);
					AnimationUtils2.pulse(updateVipView);
				} else if (AppConfig.queryPage > 0) {
					updateVipView.setVisibility(View.VISIBLE);
					if (AppConfig.queryPage > 1) {
						updateVipView.setText(R.string.vip_center);
					} else {
						updateVipView.setText(R.string.update_svip);
					}
				} else {
					updateVipView.setVisibility(View.INVISIBLE);
				}

			}
			return false;
		}
	});

	/**
	 * Shows the expiry dialog, with a recharge button, only when statusCode is 4, queryLimit is
	 * zero or below, and svipFlag is 1.
	 */
	private void checkSvipStatus() {
		if ((AppConfig.statusCode == 4) && (AppConfig.queryLimit <= 0)
				&& (AppConfig.svipFlag == 1)) {

			showSvipDialog(getActivity(), true);

		}

	}

	/**
	 * Navigation and payment views use this debounced listener, while digit keys use the
	 * fragment's own onClick. The four pay icons are registered here too and reach the default
	 * branch.
	 */
	private DebouncedClickListener	clickListener	= new DebouncedClickListener() {

														@Override
														protected void onSingleClick(
																View v) {
															switch (v.getId()) {
															case R.id.merchant_select:
																// A zero maxAmount only adds a toast; the device
																// selection screen opens either way.
																if (AppConfig.maxAmount == 0) {
																	ToastUtil
																			.showShortToast(getString(R.string.please_bind_pos));
																}
																startActivity(new Intent(
																		getActivity(),
																		DeviceSelectActivity.class)
																		.putStringArrayListExtra(
																				"deviceList",
																				deviceList));
																break;
															case R.id.cashinfragment_tv_updateVIP:
																// queryPage above 0 together with statusCode above 2
																// leads to the SVIP upgrade; every other case goes
																// to goToAddMoney.
																if (AppConfig.queryPage > 0
																		&& AppConfig.statusCode > 2) {
																	goToUpdateSVip();
																} else {
																	goToAddMoney();
																}
																break;
															case R.id.main_rl_notice:
																if (notice != null) {
																	startActivity(new Intent(
																			getActivity(),
																			NoticeDetailActivity.class)
																			.putExtra(
																					"data",
																					notice));
																}
																break;
															case R.id.cashin_qr:
																submitAmount(qrRequestCode);
																break;
															case R.id.cashin_kuaijie:
																// Outside debug mode KuaiJie only shows a
																// coming-soon toast. In debug mode, special device
																// mode shows the approve dialog. Otherwise the
																// isfirstSmallFree preference, which defaults to
																// true, shows the free-password setup dialog instead
																// of submitting.
																if (AppConfig.debugMode) {
																	if (SystemUtils
																			.isSpecialDeviceMode()) {
																		DialogUtils.showApproveDialog(
																				getActivity(),
																				getString(R.string.please_update_vip_approve));
																		ToastUtil
																				.showShortToastOnUi(
																						getActivity(),
																						getString(R.string.please_update_vip));

																	} else {
																		if (MApplication.prefs
																				.getBoolean(
																						"isfirstSmallFree",
																						true)) {
																			DialogUtils
																					.showFreePwdSettingDialog(getActivity());
																		} else {
																			submitAmount(kuaijieRequestCode);
																		}
																	}

																} else {
																	ToastUtil
																			.showShortToastOnUi(
																					getActivity(),
																					getString(R.string.coming_soon));
																}
																break;
															case R.id.btn_pay:
																submitAmount(payRequestCode);
																break;
															default:
																break;
															}
														}

													};

	private void goToAddMoney() {
		// An empty session extra or an empty session key is treated as missing location: a toast
		// asks for GPS and a gpsErro event is reported. Both values are passed on below as city
		// and province.
		if (TextUtils.isEmpty(SessionHolder.getInstance().getSessionExtra())
				| TextUtils.isEmpty(SessionHolder.getInstance()
						.getSessionKey())) {
			ToastUtil.showShortToast(getString(R.string.open_GPS));
			UmengReportUtil
					.reportEventWithSubname(getActivity(), "gpsErro", "CashInFragment");
			return;
		}
		// idcardImgExist 1 goes to AddMoneyActivity. Any other value opens the registration screen
		// with id 2, while the re-certification dialog uses id 1.
		if (AppConfig.idcardImgExist == 1) {
			startActivity(new Intent(getActivity(), AddMoneyActivity.class).putExtra("FROMSWING",
					true));
		} else {
			startActivity(new Intent(getActivity(), RealNameAuthenticationMessageActivity.class)
					.putExtra("city",
							SessionHolder.getInstance().getSessionExtra())
					.putExtra("province",
							SessionHolder.getInstance().getSessionKey())
					.putExtra("mobile", AppConfig.custLogin)
					.setAction("ACTION_REGISTER_SIMPLE").putExtra("id", 2));
		}

	}

	private void goToUpdateSVip() {

		// Uses the same location guard as goToAddMoney before UpdateSVipActivity is opened.
		if (TextUtils.isEmpty(SessionHolder.getInstance().getSessionExtra())
				| TextUtils.isEmpty(SessionHolder.getInstance()
						.getSessionKey())) {
			ToastUtil.showShortToast(getString(R.string.open_GPS));
			UmengReportUtil
					.reportEventWithSubname(getActivity(), "gpsErro", "CashInFragment");
			return;
		}

		startActivity(new Intent(getActivity(), UpdateSVipActivity.class));
	}

	/**
	 * An empty merchent_type preference means no reader has been chosen, and a zero maxAmount
	 * means the reader is not bound. Either case shakes the merchant view, shows a toast and
	 * stops.
	 */
	private void checkPosAndPay() {
		if (MApplication.prefs.getString("merchent_type", "").length() == 0) {
			AnimationUtils2.shake(merchantSelectView);
			ToastUtil.showShortToast(getString(R.string.please_choose_pos));
		} else if (AppConfig.maxAmount == 0) {
			AnimationUtils2.shake(merchantSelectView);
			ToastUtil.showShortToast(getString(R.string.pos_not_bind));
		}

		else {

			// With width 1, the payment goes through the tip dialog, whose only button then calls
			// startPosPay.
			if (AppConfig.width == 1) {
				showWenxinTip();
				return;
			}
			startPosPay();
		}
	}

	private void startPosPay() {
		// PosData gets trade type "4" before the location check, so the value stays set even when
		// only the GPS toast is shown. Pay mode "0" is set just before the swipe screen is
		// started.
		PosData.getInstance().setTradeType("4");
		if (gpsEnabled) {
			PosData.getInstance().setPayMode("0");
			BindDeviceManager.getInstance(getActivity()).startSwingActivity();
		} else {
			ToastUtil.showLongToast(getString(R.string.open_GPS));
		}
	}

	/**
	 * After MApplication.init reports back, message 4 is queued before message 1. The upgrade view
	 * is therefore refreshed before a possible re-certification dialog appears.
	 */
	private void loadStatus() {

		MApplication.init(getActivity(), new MApplication.InitCallback() {

			@Override
			public void onInit() {
				noticeHandler.sendEmptyMessage(4);
				noticeHandler.sendEmptyMessage(1);

			}
		});
	}

	private void showIdcardDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.idcard_define);
		// An empty AppConfig.resultMsg falls back to the generic try-again text.
		builder.setMessage(TextUtils.isEmpty(AppConfig.resultMsg) ? getString(R.string.idcard_define_try_again) : AppConfig.resultMsg);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The dialog cannot be cancelled, so Back is caught here on key release and sent
				// to the double-press exit logic.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					handleBackPress();
					return true;
				}
				return false;
			}
		});
		builder.setCancelable(false);
		builder.setNegativeButton(getString(R.string.comfirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 跳转的上传资料页面
						Intent intent = new Intent(getActivity(),
								RealNameAuthenticationMessageActivity.class);
						intent.putExtra("isRecertification", true);
						intent.putExtra("id", 1);
						intent.setAction("ACTION_IS_REGISTER");
						startActivity(intent);
					}
				});
		// Any earlier dialog is closed first; its mShowing is forced true so that dismiss actually
		// takes effect.
		if (quitDialog != null) {
			setDialogShowing(quitDialog, true);
			quitDialog.dismiss();
		}
		quitDialog = builder.create();
		// mShowing is cleared before show() so that show runs its full display path for the new
		// dialog.
		setDialogShowing(quitDialog, false);
		quitDialog.show();
	}

	private void loadNotice() {
		// maxItems is reset before the request is sent.
		AppConfig.maxItems = 0;
		HashMap<String, String> params = new HashMap<String, String>();
		// Asks for the first page, starting at offset 0, with a page size of 10; only the first
		// notice is used.
		params.put("pageSize", "10");
		params.put("start", "0");
		ApiClient.sendSignedRequest(getActivity(), JsonFileNames.sy0011Json,
				params, new ResultListener() {
					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String errorMessage) {
						ToastUtil.showToastOnUi(getActivity(),getString(R.string.net_erro), Toast.LENGTH_SHORT);
					}

					@Override
					public void onSuccess(JSONObject root) {
						try {
							JSONObject body = root.getJSONObject("REP_BODY");
							// Only RSPCOD "000000" counts as success; any other code leaves notice
							// and the banner text unchanged.
							if (body.getString("RSPCOD").equals("000000")) {
								// An empty noticeList makes getJSONObject(0) throw JSONException.
								// The catch below prints it, so no notice is stored.
								JSONObject noticeObj = body
										.getJSONArray("noticeList")
										.getJSONObject(0);
								// The full notice is kept for the detail screen, which the notice
								// banner opens.
								notice = new NoticeBean(noticeObj
										.optString("noticeTitle"), noticeObj
										.optString("noticeBody"), noticeObj
										.optString("noticeId"), noticeObj
										.optString("createDate"));
								// The message carries what 3 and the notice body. It is sent
								// through noticeHandler, which sets the banner text.
								Message msg = quitHandler.obtainMessage();
								msg.what = 3;
								msg.obj = noticeObj.optString("noticeBody");
								noticeHandler.sendMessage(msg);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}

	/**
	 * quitPending is true for 2000 ms after the first back press; quitHandler clears it when the
	 * delayed message arrives.
	 */
	private boolean	quitPending	= false;
	Handler			quitHandler	= new Handler(new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										quitPending = false;
										return false;
									}

								});

	/**
	 * The first press shows a quit toast and opens a 2000 ms window. A second press inside that
	 * window closes the re-certification dialog, with mShowing forced so dismiss works, and then
	 * exits through AppManager.
	 */
	private void handleBackPress() {
		if (!quitPending) {
			quitPending = true;
			Toast.makeText(getActivity(), R.string.quit_app, Toast.LENGTH_SHORT).show();
			quitHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			if (quitDialog != null) {
				setDialogShowing(quitDialog, true);
				quitDialog.dismiss();
			}
			AppManager.getInstance().exitApp(getActivity());
		}
	}

	private void showWenxinTip() {
		// The dialog has one button, which dismisses it and then continues to startPosPay.
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.wenxintishi)
				.setMessage(R.string.wenxin_content)
				.setPositiveButton("知道了",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startPosPay();
							}
						});
		builder.show();
	}

	// Sets Dialog's private mShowing flag, which controls whether dismiss() really closes it
	private void setDialogShowing(Dialog dialog, boolean showing) {
		try {
			// The field is looked up on the direct superclass of the dialog's runtime class, which
			// for AlertDialog is Dialog. Any reflection failure is printed and ignored.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, showing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With showPayBtn true, the expired message is shown with a recharge button that opens
	 * UpdateVipActivity and a cancel button. With false, only an acknowledge button is shown.
	 */
	private void showSvipDialog(final Context context, final boolean showPayBtn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title = context.getResources().getString(dalravex.R.string.app_name);
		String msg = showPayBtn ? getString(R.string.svip_is_out_time) :getString(R.string.svip_is_low);
		String positiveText = showPayBtn? getString(R.string.go_charege): getString(R.string.i_know);

		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(positiveText,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (showPayBtn) {
							context.startActivity(new Intent(context, UpdateVipActivity.class));
						}
					}
				});

		if (showPayBtn) {
			builder.setNegativeButton(context.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		}
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void appendDigit(Button button) {
		String text = button.getText().toString();

		// A leading "00" is ignored, and "00" is also ignored once the builder holds exactly six
		// characters.
		if (amountBuilder.length() == 0 && text.equals("00")) {
			return;
		}
		if (amountBuilder.length() == 6 && text.equals("00")) {
			return;
		}

		// The first digit after the point adds "." to the builder, or "0." when it is empty. A
		// later digit is appended only when exactly one digit follows the point. Pressing 1,
		// point, 2, 5, 7 gives "1.2", then "1.25", and the 7 is dropped.
		if (decimalMode) {
			if (amountBuilder.toString().contains(".")) {
				String str = (new StringBuilder(amountBuilder.toString()))
						.reverse().toString();
				int i = str.indexOf(".");
				if (i == 1) {
					amountBuilder.append(text);
				}

			} else {
				if (amountBuilder.length() == 0) {
					amountBuilder.append("0." + text);
				} else {

					amountBuilder.append("." + text);
				}
			}
		} else {
			amountBuilder.append(text);
		}

		// The builder is reformatted to two decimals on every key. A result of 11 or more
		// characters is not shown, although the builder keeps the digit. "1234567" shows as
		// "1234567.00" (10 characters), but "12345678" would give "12345678.00" (11 characters)
		// and is not shown.
		String amout = amountFormat.format(Double.parseDouble(amountBuilder
				.toString()));
		if (amout.length() < 11) {
			amountEdit.setText(amout);
		}

	}

	private void submitAmount(int requestCode) {
		// Checks run in this order: empty amount, zero fen amount, missing location, amount not
		// above 15, and amount not above 50 when width is 1. PosData already holds the amount by
		// the time the 15 and 50 limits are checked.
		PosData.getInstance().reset();
		amountText = amountEdit.getText().toString().trim();
		if (amountText == null || amountText.length() == 0) {

			Toast.makeText(context,R.string.input_cash_amout,
					Toast.LENGTH_SHORT).show();
			return;
		}else {
			// The limits use a strict greater-than on the yuan value, so 15.00 is rejected and
			// 15.01 passes. needPassword compares against AppConfig.payPwdMoney in the same way.
			amountAbove15 = Double.valueOf(amountText) > 15;
			amountAbove50 = Double.valueOf(amountText) > 50;
			needPassword = Double.valueOf(amountText) > AppConfig.payPwdMoney;
		}
		// From here on amountText is in fen, as returned by yuanToFen; a result of "0" is
		// rejected.
		amountText = AmountFormatter.yuanToFen(amountText);

		if (amountText.equalsIgnoreCase("0")) {

			Toast.makeText(context,R.string.amount_cant_zero,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(SessionHolder.getInstance().getSessionExtra())
				| TextUtils.isEmpty(SessionHolder.getInstance()
						.getSessionKey())) {
			ToastUtil.showShortToast(getString(R.string.open_GPS));
			UmengReportUtil.reportEventWithSubname(getActivity(), "gpsErro",
					"CashInFragment");
			return;
		}
		PosData.getInstance().setAmount(amountText);
		PosData.getInstance().setNeedSign(false);
		PosData.getInstance().setStatus(0);

		if (!amountAbove15) {
			Toast.makeText(context,R.string.trade_amount_bigger_15,
					Toast.LENGTH_SHORT).show();
			AnimationUtils2.shake(amountEdit);
			return;
		}
		if(AppConfig.width == 1&&!amountAbove50){
			ToastUtil.showShortToast(getString(R.string.trade_amount_fisrt_limite));
			return;
		}
		if (requestCode == payRequestCode) {
			checkPosAndPay();
		} else if (requestCode == qrRequestCode) {
			
			// checkAgentBound gates the whole QR path; when it returns false, nothing more happens
			// here.
			if (AppConfigChecker.checkAgentBound(getActivity())) {
				// With quickCardNum 0 the user gets the pay-password or KuaiJie binding dialog. The
				// pay-type choice is shown only when quickCardNum is non-zero.
				if (AppConfig.quickCardNum == 0) {
					// An empty payPwd, or one equal to the fixed string, is treated as no pay
					// password set.
					if (TextUtils.isEmpty(AppConfig.payPwd)
							| AppConfig.payPwd
									.equals("d4703f297aedf447c7dd85db46a3d075")) {
						DialogUtils.showSetPayPwdDialog(getActivity(), true);
					} else {
						DialogUtils.showBindKuaiJieDialog(getActivity());
					}
				} else {
					showPayTypeDialog(getActivity());
				}

			}
		}else if(requestCode==kuaijieRequestCode){
			// Special device mode blocks KuaiJie with both a toast and the approve dialog before
			// any binding checks run.
			if (SystemUtils.isSpecialDeviceMode()) {
				ToastUtil.showShortToastOnUi(getActivity(), getString(R.string.please_update_vip));
				DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));
				return;
			}
				if (AppConfigChecker.checkAgentBound(getActivity())) {
					if (AppConfig.quickCardNum == 0) {
						if (TextUtils.isEmpty(AppConfig.payPwd)
								| AppConfig.payPwd
										.equals("d4703f297aedf447c7dd85db46a3d075")) {
							DialogUtils.showSetPayPwdDialog(getActivity(), true);
						} else {
							DialogUtils.showBindKuaiJieDialog(getActivity());
						}
					} else {
						// Above AppConfig.payPwdMoney a password is needed; if none is set yet, the user
						// is sent to set one first. Otherwise needPWD tells the pay screen whether
						// to ask for it.
						if (needPassword&&(TextUtils.isEmpty(AppConfig.payPwd)|AppConfig.payPwd.equals("d4703f297aedf447c7dd85db46a3d075"))) {
							startActivity(new Intent(getActivity(),IdcardCustPwdVerifyActivity.class).putExtra("firstSetting", true).putExtra("fromtrade", true));
						}else {
							startActivity(new Intent(getActivity(), KuaiJiePayActivity.class).putExtra("needPWD", needPassword));
						}
					}

				}
			
		}else {
			ToastUtil.showLongToastOnUi(getActivity(), "交易类型有误");
		}
	}

	/**
	 * Digit, point and delete keys go to this fragment's onClick. The merchant view, pay, QR,
	 * KuaiJie, notice banner, upgrade view and pay icons go to the debounced clickListener.
	 */
	private void bindViews() {
		noticeTextView = (TextView) rootView.findViewById(R.id.main_tv_notice);
		merchantSelectView = (TextView) rootView.findViewById(R.id.merchant_select);
		merchantSelectView.setOnClickListener(clickListener);
		amountEdit = (EditText) rootView.findViewById(R.id.cashin_amount_edit);
		// Underlines the amount text by setting the paint flag directly on the EditText.
		amountEdit.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		button00 = (Button) rootView.findViewById(R.id.btn00);
		button0 = (Button) rootView.findViewById(R.id.btn0);
		button1 = (Button) rootView.findViewById(R.id.btn1);
		button2 = (Button) rootView.findViewById(R.id.btn2);
		button3 = (Button) rootView.findViewById(R.id.btn3);
		button4 = (Button) rootView.findViewById(R.id.btn4);
		button5 = (Button) rootView.findViewById(R.id.btn5);
		button6 = (Button) rootView.findViewById(R.id.btn6);
		button7 = (Button) rootView.findViewById(R.id.btn7);
		button8 = (Button) rootView.findViewById(R.id.btn8);
		button9 = (Button) rootView.findViewById(R.id.btn9);
		rootView.findViewById(R.id.cashin_kuaijie).setOnClickListener(
				clickListener);
		pointButton = (Button) rootView.findViewById(R.id.btn_point);
		deleteButton = (ImageButton) rootView.findViewById(R.id.btn_del);
		payButton = (Button) rootView.findViewById(R.id.btn_pay);
		qrButton = (Button) rootView.findViewById(R.id.cashin_qr);

		button00.setOnClickListener(this);
		button0.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
		button6.setOnClickListener(this);
		button7.setOnClickListener(this);
		button8.setOnClickListener(this);
		button9.setOnClickListener(this);
		pointButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		payButton.setOnClickListener(clickListener);
		qrButton.setOnClickListener(clickListener);

		noticeLayout = rootView.findViewById(R.id.main_rl_notice);
		noticeLayout.setOnClickListener(clickListener);

		doufuIcon = rootView.findViewById(R.id.main_icon_doufu);
		scanIcon = rootView.findViewById(R.id.main_icon_saoma);
		weixinIcon = rootView.findViewById(R.id.main_icon_weixin);
		alipayIcon = rootView.findViewById(R.id.main_icon_zhifubao);
		doufuIcon.setOnClickListener(clickListener);
		scanIcon.setOnClickListener(clickListener);
		weixinIcon.setOnClickListener(clickListener);
		alipayIcon.setOnClickListener(clickListener);

		payIconViews = new ArrayList<View>();
		payIconViews.add(weixinIcon);
		payIconViews.add(alipayIcon);
		payIconViews.add(scanIcon);
		payIconViews.add(doufuIcon);

		// The icon is marked selected when views are first bound; nothing else in this class
		// changes the selection.
		doufuIcon.setSelected(true);
		updateVipView = (TextView) rootView
				.findViewById(R.id.cashinfragment_tv_updateVIP);
		updateVipView.setOnClickListener(clickListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates with a null parent, so layout parameters from a container are not applied to
		// the root.
		rootView = inflater.inflate(R.layout.fragment_cashin, null);
		context = getActivity();
		bindViews();// 绑定视图
		loadNotice();// 加载公告
		checkSvipStatus();// 检查会员状态
		// Created after bindViews; appendDigit uses it on the first key press.
		amountFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
		gpsEnabled = LocationUtils.isLocationEnabled(context);
		return rootView;
	}

	/**
	 * Each option checks checkAgentBound again and dismisses the dialog only after starting its
	 * screen. The union option is hidden while AppConfig.loaded is false.
	 */
	public void showPayTypeDialog(final Context context) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View view = View.inflate(context, R.layout.cashin_type_dialog, null);
		dialog.setView(view, 0, 0, 0, 0);
		if (!AppConfig.loaded) {
			view.findViewById(R.id.cashin_type_dia_union).setVisibility(
					View.GONE);
		}
		view.findViewById(R.id.cashin_type_dia_zhu).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AppConfigChecker.checkAgentBound(getActivity())) {
							startActivity(new Intent(getActivity(), QRscanActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							dialog.dismiss();
						}
					}

				});
		view.findViewById(R.id.cashin_type_dia_weichat).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AppConfigChecker.checkAgentBound(getActivity())) {
							startActivity(new Intent(getActivity(), QRcodeOrderActivity.class)
									.setAction("WEIXIN"));
							dialog.dismiss();
						}
					}
				});
		view.findViewById(R.id.cashin_type_dia_alipay).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AppConfigChecker.checkAgentBound(getActivity())) {
							startActivity(new Intent(getActivity(), QRcodeOrderActivity.class)
									.setAction("ALIPAY"));
							dialog.dismiss();
						}
					}
				});
		view.findViewById(R.id.cashin_type_dia_union).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AppConfigChecker.checkAgentBound(getActivity())) {
							startActivity(new Intent(getActivity(), UnioncodeOrderActivity.class)
									.putExtra("payWay", "UNION"));
							dialog.dismiss();
						}

					}
				});
		view.findViewById(R.id.cashin_type_dia_dfqr).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (AppConfigChecker.checkAgentBound(getActivity())) {
							// When the approve dialog or the free-password dialog is shown, this
							// pay-type dialog stays open.
							if (SystemUtils.isSpecialDeviceMode()) {
								DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));
							}else {
								if (MApplication.prefs.getBoolean(
										"isfirstSmallFree", true)) {
									DialogUtils.showFreePwdSettingDialog(getActivity());
								} else {
									startActivity(new Intent(getActivity(),
											QRQuickOrderActivity.class).putExtra(
											"QRQUICK_ORDER",
											QRQuickOrderActivity.QUICK_ORDER_TYPE));
									dialog.dismiss();
								}
							}
						}

					}
				});
		dialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Status is loaded here and again in every onResume.
		loadStatus();
		com.githang.statusbar.StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.blue), true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn9:
			appendDigit(button9);
			break;
		case R.id.btn8:
			appendDigit(button8);
			break;
		case R.id.btn7:
			appendDigit(button7);
			break;
		case R.id.btn6:
			appendDigit(button6);
			break;
		case R.id.btn5:
			appendDigit(button5);
			break;
		case R.id.btn4:
			appendDigit(button4);
			break;
		case R.id.btn3:
			appendDigit(button3);
			break;
		case R.id.btn2:
			appendDigit(button2);
			break;
		case R.id.btn1:
			appendDigit(button1);
			break;
		case R.id.btn0:
			appendDigit(button0);
			break;
		case R.id.btn00:
			appendDigit(button00);
			break;
		case R.id.btn_del:
			// Delete clears the whole amount, not just one character, and also leaves decimal
			// mode.
			decimalMode = false;
			amountBuilder.delete(0, amountBuilder.length());
			amountEdit.setText("");
			break;
		case R.id.btn_point:
			// The point key only sets decimal mode; the '.' appears in the builder together with
			// the next digit.
			decimalMode = true;

			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// queryBindList receives merchantSelectView along with the device lookup.
		deviceList = BindDeviceManager.getInstance(getActivity()).queryBindList(
				merchantSelectView);

		loadStatus();
		// The builder starts empty while amountEdit keeps its old text, so the next key press
		// begins a new amount.
		amountBuilder = new StringBuilder();
		amountEdit.setKeyListener(new AmountKeyListener());
		amountEdit.setFocusable(true);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Declares a TYPE_NULL input type to input methods and accepts only digits and '.' as key
	 * characters.
	 */
	public class AmountKeyListener extends NumberKeyListener {

		@Override
		public int getInputType() {
			return InputType.TYPE_NULL;
		}

		@Override
		protected char[] getAcceptedChars() {
			return new char[] { '.', '0', '1', '2', '3', '4', '5', '6', '7',
					'8', '9' };
		}
	}

}
