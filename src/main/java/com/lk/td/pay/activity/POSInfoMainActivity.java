/*
 * Shows the POS account screen, whose rows, labels and status texts all come from static AppConfig
 * fields. Each onResume calls loadData, which runs the account query and then refreshViews, so
 * values changed by the screens opened from here show up on return. One debounced listener handles
 * every row: most rows open another activity, while the two mode rows ask for confirmation and
 * then call changeDefault, which sets AppConfig.modeSelective and reloads. refreshViews needs the
 * fields bound by initViews, and it caches auditStatus in posStatus for the click handler to read.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.callback.ProgressCallback;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.PosAccountUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class POSInfoMainActivity extends BaseActivity{

	private CommonTitleBar titleBar;
	/**
	 * Copy of AppConfig.auditStatus taken at the latest refreshViews; the entry-row click reads
	 * this copy, so it is only as current as the last refresh.
	 */
	private int posStatus;

	// 布局
	private LinearLayout posInLayout, selfLayout, changeLayout,gudingLayout, paymentsLayout, paytypeLayout, wifiLayout, billingLayout;
	// title文字
	private TextView paymentsText, paytypeText, billingText;
	// 其他text
	private TextView posInStatusText, changeSelfText,changeDefaultText,changeFixedText, changeSelfDetailText;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_pos_info_main);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_input_info);
		titleBar.bindActivity(POSInfoMainActivity.this,true);
		titleBar.setTitleText(getString(R.string.pos_main));
		// The help icon shares the row listener; its id is handled by the common_title_iv_help
		// case, which shows the photo dialog.
		titleBar.getHelpView().setOnClickListener(clickListener);
		// initViews ends with a refreshViews call, so the rows reflect the current AppConfig
		// values before the query started in onResume has finished.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs when returning from the payments, billing, pay type and other screens
		// opened here, so each return triggers a fresh query and redraw.
		loadData();
	}
	/**
	 * Builds a centred confirm dialog whose message is the given text; OK passes b on to
	 * changeDefault and closes, and Cancel only closes.
	 */
	private void showConfirmDialog(String title,final boolean b) {

		AlertDialog.Builder builder = new AlertDialog.Builder(POSInfoMainActivity.this);
		builder.setTitle(getString(R.string.wenxintishi));
		// The leading newline puts a blank line between the dialog title and the message.
		builder.setMessage("\n"+title);
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {

						if (b){
							changeDefault(b);
						}else {
							changeDefault(b);
						}
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		Window win = alertDialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// Gravity is set on the window before show so the dialog appears centred horizontally.
		win.setGravity(Gravity.CENTER_HORIZONTAL);
		win.setAttributes(lp);
		alertDialog.show();

	}

	/**
	 * Sends an empty signed request where the endpoint alone picks the mode: true uses pos0013Json
	 * and false uses posFixedModeJson; the loading dialog covers the time from onStart to
	 * onFinish.
	 */
	private void changeDefault(final boolean b) {

		HashMap<String, String> postParams = new HashMap<String, String>();
		ApiClient.sendSignedRequest(this, b ? JsonFileNames.pos0013Json : JsonFileNames.posFixedModeJson, postParams, new ResultListener() {

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String msg) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject response) {
				Logger2.logToFile("POS_CHANGEDEFAULT", response);
				try {
					// A null response skips both the mode update and the reload, so the screen
					// keeps its old state.
					if (response != null) {
						BasicResponse bs = new BasicResponse(response).process();
						if (bs.isSuccess()) {
							// The local modeSelective is set so the mode labels match the new mode at
							// once. In the modeFlag 5 layout, 1 shows the default and fixed
							// labels, and 3 shows only the fixed label.
							if (b){
								AppConfig.modeSelective = 1;
							}else {
								AppConfig.modeSelective = 3;
							}
						}
						// The reload runs on success and on a non-success reply, so the rows match
						// the server's answer either way.
						loadData();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handleRequestError();
					loadData();
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}

		});

	}
	/**
	 * Every field refreshViews touches is bound here, which is why refreshViews is called only
	 * after these lookups.
	 */
	private void initViews() {
		posInLayout = (LinearLayout) findViewById(R.id.merchant_user_pos_in);
		selfLayout = (LinearLayout) findViewById(R.id.merchant_user_pos_self);
		changeLayout = (LinearLayout) findViewById(R.id.merchant_user_pos_change);
		paymentsLayout = (LinearLayout) findViewById(R.id.merchant_payments);
		paytypeLayout = (LinearLayout) findViewById(R.id.merchant_paytype);
		wifiLayout = (LinearLayout) findViewById(R.id.merchant_wifi);
		billingLayout = (LinearLayout) findViewById(R.id.merchant_pos_billing);
		gudingLayout = (LinearLayout) findViewById(R.id.merchant_user_pos_guding);

		paymentsText = (TextView) findViewById(R.id.merchant_payments_text);
		paytypeText = (TextView) findViewById(R.id.merchant_paytype_text);
		billingText = (TextView) findViewById(R.id.merchant_posbilling_text);

		posInStatusText = (TextView) findViewById(R.id.tv_pos_in_status);
		changeSelfText = (TextView) findViewById(R.id.tv_change_self);
		changeSelfDetailText = (TextView) findViewById(R.id.tv_change_self_detail);
		changeDefaultText = (TextView) findViewById(R.id.tv_change_default);
		changeFixedText = (TextView) findViewById(R.id.tv_change_guding);

		// Eight rows share one listener, which picks its action by view id; a row missing from
		// this list would not respond to clicks.
		findViewById(R.id.merchant_user_pos_in).setOnClickListener(clickListener);
		findViewById(R.id.merchant_user_pos_self).setOnClickListener(clickListener);
		findViewById(R.id.merchant_payments).setOnClickListener(clickListener);
		findViewById(R.id.merchant_pos_billing).setOnClickListener(clickListener);
		findViewById(R.id.merchant_paytype).setOnClickListener(clickListener);
		findViewById(R.id.merchant_wifi).setOnClickListener(clickListener);
		findViewById(R.id.merchant_user_pos_change).setOnClickListener(clickListener);
		findViewById(R.id.merchant_user_pos_guding).setOnClickListener(clickListener);

		refreshViews();
	}

	/**
	 * Visibility depends on posFlag and modeFlag. With posFlag 1 only the entry row is
	 * shown. Other posFlag values, or a modeFlag not handled below, leave the rows as the
	 * layout or the last pass set them.
	 */
	private void refreshViews() {

		// 刷新布局
		if (AppConfig.posFlag == 1) {
			posInLayout.setVisibility(View.VISIBLE);
			selfLayout.setVisibility(View.GONE);
			changeLayout.setVisibility(View.GONE);
             paytypeLayout.setVisibility(View.GONE);
             wifiLayout.setVisibility(View.GONE);
             billingLayout.setVisibility(View.GONE);
			paymentsLayout.setVisibility(View.GONE);
			gudingLayout.setVisibility(View.GONE);
		} else if (AppConfig.posFlag == 2) {
			// Under posFlag 2, modeFlag 0 and 1 give the same layout as posFlag 1: only the entry
			// row is visible.
			if (AppConfig.modeFlag == 0 || AppConfig.modeFlag == 1) {
				posInLayout.setVisibility(View.VISIBLE);
				selfLayout.setVisibility(View.GONE);
				changeLayout.setVisibility(View.GONE);
                paymentsLayout.setVisibility(View.GONE);
                paytypeLayout.setVisibility(View.GONE);
                wifiLayout.setVisibility(View.GONE);
                wifiLayout.setVisibility(View.GONE);
                billingLayout.setVisibility(View.GONE);
				gudingLayout.setVisibility(View.GONE);
			} else if (AppConfig.modeFlag == 2) {
				// modeFlag 2 hides the entry row and shows the management rows together with the
				// change row, but not the fixed row.
				posInLayout.setVisibility(View.GONE);
				selfLayout.setVisibility(View.VISIBLE);
				changeLayout.setVisibility(View.VISIBLE);
				paymentsLayout.setVisibility(View.VISIBLE);
				paytypeLayout.setVisibility(View.VISIBLE);
				wifiLayout.setVisibility(View.VISIBLE);
				billingLayout.setVisibility(View.VISIBLE);
				gudingLayout.setVisibility(View.GONE);
				// A modeSelective outside 0–2 leaves both labels as they were.
				if (AppConfig.modeSelective == 0){
					changeSelfText.setVisibility(View.GONE);
					changeDefaultText.setVisibility(View.GONE);
				}else if (AppConfig.modeSelective == 1){
					changeSelfText.setVisibility(View.GONE);
					changeDefaultText.setVisibility(View.VISIBLE);
				}else if (AppConfig.modeSelective == 2){
					changeSelfText.setVisibility(View.VISIBLE);
					changeDefaultText.setVisibility(View.GONE);
				}
			} else if (AppConfig.modeFlag == 3) {
				// modeFlag 3 matches modeFlag 2 without the change row; only the self label
				// depends on modeSelective, and it is visible only for 2.
				posInLayout.setVisibility(View.GONE);
				selfLayout.setVisibility(View.VISIBLE);
				changeLayout.setVisibility(View.GONE);
				paymentsLayout.setVisibility(View.VISIBLE);
				paytypeLayout.setVisibility(View.VISIBLE);
				wifiLayout.setVisibility(View.VISIBLE);
				billingLayout.setVisibility(View.VISIBLE);
				gudingLayout.setVisibility(View.GONE);
				if (2 == AppConfig.modeSelective) {
					changeSelfText.setVisibility(View.VISIBLE);
				}else {
					changeSelfText.setVisibility(View.GONE);
				}
			}else if (AppConfig.modeFlag == 5) {
				// modeFlag 5 shows only the payments, wifi and billing rows. Its label choice
				// covers modeSelective 0 to 3; for example 2 shows only the self label.
				posInLayout.setVisibility(View.GONE);
				selfLayout.setVisibility(View.GONE);
				changeLayout.setVisibility(View.GONE);
				paymentsLayout.setVisibility(View.VISIBLE);
				paytypeLayout.setVisibility(View.GONE);
				wifiLayout.setVisibility(View.VISIBLE);
				billingLayout.setVisibility(View.VISIBLE);
				gudingLayout.setVisibility(View.GONE);
				if (AppConfig.modeSelective == 0){
					changeSelfText.setVisibility(View.GONE);
					changeDefaultText.setVisibility(View.GONE);
					changeFixedText.setVisibility(View.GONE);
				}else if (AppConfig.modeSelective == 1){
					changeSelfText.setVisibility(View.GONE);
					changeDefaultText.setVisibility(View.VISIBLE);
					changeFixedText.setVisibility(View.VISIBLE);
				}else if (AppConfig.modeSelective == 2){
					changeSelfText.setVisibility(View.VISIBLE);
					changeDefaultText.setVisibility(View.GONE);
					changeFixedText.setVisibility(View.GONE);
				}else if (AppConfig.modeSelective == 3){
					changeSelfText.setVisibility(View.GONE);
					changeDefaultText.setVisibility(View.GONE);
					changeFixedText.setVisibility(View.VISIBLE);
				}
			}
		}
		// This must run after the branches above, because it reads posInLayout's visibility and
		// overrides selfLayout. Example: posFlag 2, modeFlag 5, paraCodeFlag 0 hides the entry
		// row, so the self row is shown even though the modeFlag 5 branch hid it.
		updateStandardVisibility();
		posStatus = AppConfig.auditStatus;
		// maxRetry 0 and 1 each pick a label; any other value leaves the payments text unchanged.
		if (AppConfig.maxRetry == 0){
			paymentsText.setText(getString(R.string.miaoshua));
		}else if (AppConfig.maxRetry == 1){
			paymentsText.setText(getString(R.string.doufu));
		}

		// 进件状态
		if (posStatus == 0) {
			// 审核未通过
			posInStatusText.setText(getString(R.string.audit_not_pass));
		} else if (posStatus == 1) {
			// 审核中
			posInStatusText.setText(getString(R.string.auditing_purposes));
		} else if (posStatus == 2) {
			// 审核通过
			posInStatusText.setText(getString(R.string.audit_pass));
		}else if (posStatus == 3) {
			// 待检测
			posInStatusText.setText(getString(R.string.check_pending));
		}else if (posStatus == 4) {
			// 上传资料失败
			posInStatusText.setText(getString(R.string.upload_failed));
		}else if (posStatus == 5) {
			// 未进件
			posInStatusText.setText(getString(R.string.not_in));
		}

		//账单
		if (AppConfig.billingType ==0){
			// billingType 0 selects one label, and any other value, negative ones included,
			// selects the other.
			billingText.setText(getString(R.string.convenience_class));
		}else {
			billingText.setText(getString(R.string.perfect_class));
		}

		if (changeSelfDetailText != null) {
			// nullToEmpty makes a null appName show as empty text.
			changeSelfDetailText.setText(StringUtils.nullToEmpty(AppConfig.appName));
		}
	}

	// 标准类型显示逻辑
	private void updateStandardVisibility() {

		// A null defaultChannel is treated like any channel other than 001.
		try {
			// The literal is the receiver of equals, so a null channel takes the else branch. Only
			// the paytype label set here lasts, because selfLayout is set again below.
			if ("001".equals(AppConfig.defaultChannel)) {
				selfLayout.setVisibility(View.VISIBLE);
				paytypeText.setText(getString(R.string.standard_class));
			} else {
				selfLayout.setVisibility(View.GONE);
				paytypeText.setText(getString(R.string.preferential_class));
			}

			// This check sets selfLayout's final state. The row is shown only when paraCodeFlag is 0
			// and the entry row is hidden.
			if (AppConfig.paraCodeFlag == 0 && posInLayout.getVisibility() == View.GONE){
				selfLayout.setVisibility(View.VISIBLE);
			}else {
				selfLayout.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			// Any exception is only printed, and the remaining steps in the try block are skipped.
			e.printStackTrace();
		}
	}

	// 初始化数据
	private void loadData() {
		// The query is bound to currentActivity; refreshViews re-reads AppConfig only when the
		// callback's onComplete fires.
		PosAccountUtils.queryPosAccount(currentActivity, new ProgressCallback() {

			@Override
			public void onComplete() {
				refreshViews();
			}
		});

	}

	// 点击事件
	private DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		protected void onSingleClick(View v) {

			switch (v.getId()) {
			// 未进件入口
			case R.id.merchant_user_pos_in:
				// posStatus 3 or 5 opens the info form, 0 opens it with the extra "fix" set to
				// true, and 1, 2, 4 or any other value shows the waiting message instead.
				if (posStatus == 3 || posStatus == 5) {
					startActivity(new Intent(POSInfoMainActivity.this, POSInfoMsgActivity.class));
				}else if (posStatus == 0){
					startActivity(new Intent(POSInfoMainActivity.this, POSInfoMsgActivity.class).putExtra("fix", true));
				}
				 else {
					showMessage(getString(R.string.you_has_in_wait));
				}
				break;
			// 修改信息出款卡
			case R.id.merchant_user_pos_self:
				startActivity(new Intent(POSInfoMainActivity.this, POSInfoChangeSelfSteptwoActivity.class));
				break;
			// 修改为便民分润出款卡
			case R.id.merchant_user_pos_change:
				// isShown is true only when the label and all its ancestors are visible; while the
				// default label shows, the click does nothing, and otherwise it asks to confirm
				// changeDefault(true).
				if (changeDefaultText.isShown()){
				}else {
					showConfirmDialog(getString(R.string.change_back_default),true);
				}
				break;
			// 修改为固定出款模式
			case R.id.merchant_user_pos_guding:
				// Same rule for the fixed label: while it shows, the click does nothing, and
				// otherwise it asks to confirm changeDefault(false).
				if (changeFixedText.isShown()){
				}else {
					showConfirmDialog(getString(R.string.change_default_yingye),false);
				}
				break;
			// 修改结算方式
			case R.id.merchant_payments:
				startActivity(new Intent(POSInfoMainActivity.this, PaymentsActivity.class));
				break;
			case R.id.merchant_paytype:
				startActivity(new Intent(POSInfoMainActivity.this, PosPayTypeActivity.class));
				break;
			case R.id.merchant_pos_billing:
				startActivity(new Intent(POSInfoMainActivity.this, ChangeBillingTpyeActivity.class));
				break;
			case R.id.merchant_wifi:
				startActivity(new Intent(POSInfoMainActivity.this, PosWifiActivity.class));
				break;
			case R.id.common_title_iv_help:
				// Shows the image dialog using the pos_dialog_pwd drawable.
				DialogUtils.showPhotoDialog(POSInfoMainActivity.this, R.drawable.pos_dialog_pwd, true, null);
				break;
			default:
				break;
			}

		}
	};

}
