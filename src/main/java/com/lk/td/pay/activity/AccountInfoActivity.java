/*
 * Shows the balances of the user's receiving accounts and the default bank card, and lets the user
 * withdraw from one account through a bottom sheet. The balances are kept in static AppConfig
 * fields that later steps read back. On create, loadAccountSummary stores the 银行卡 balances and
 * then, through refreshHandler, starts loadBalances, which fills every other AppConfig balance and
 * the on-screen total; onResume reloads the bank card each time. A withdrawal runs as a chain: a
 * sheet row checks that account's minimum, asks for the password when pwdRequired is set, and for
 * all accounts but 服务费 sends a fee query whose reply opens showWithdrawConfirm. The type code
 * passed to showWithdrawConfirm picks the submit method, which posts the amount in 分 and the
 * channel from AppConfig.queryPage and, on success, finishes the screen.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.DialogUtils.CheckPwdCallback;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited helpers for showLoadingDialog, dismissLoadingDialog, handleRequestError,
 * findView and appContext. Each request below calls showLoadingDialog in onStart and
 * dismissLoadingDialog in onFinish.
 */
public class AccountInfoActivity extends BaseActivity {
	
	/**
	 * The account TextViews are written only by loadBalances. The 银联 view shows unionBalance,
	 * which loadAccountSummary has stored before loadBalances runs.
	 */
	private TextView handAccountView; //手刷 账户
	private TextView qrAccountView;  // 二维码账户
	private TextView posAccountView;   //  终端账户
	private TextView unionAccountView;  //  银联账户
	private TextView quickAccountView;  //快捷账户
	private TextView doufuQrAccountView;  // 斗付码账户
	private TextView rebateView;  //  服务费账户
	/**
	 * Both bank labels are first set from AppConfig.selectedCard in showDefaultBank, then
	 * overwritten by the reply of loadBankCards.
	 */
	private TextView bankNameView;
	private TextView bankCardNoView;
	/**
	 * Shows the sum of the seven display balances, passed through AmountFormatter.formatAmount.
	 */
	private TextView totalMoneyView;
	
	/**
	 * A non-empty value makes the back key, the title back button and each successful withdrawal
	 * start MainTabActivity before finishing; with null or empty the screen only finishes.
	 */
	private String entryAction;//记录从哪个界面进入 提现界面的
	
	/**
	 * Each showWithdrawDialog call replaces this field with a new dialog, so dismissWithdrawDialog
	 * closes only the latest sheet. It does nothing while the field is null.
	 */
	private AlertDialog withdrawDialog;
	private CommonTitleBar titleBar;
	/**
	 * Cards are appended by loadBankCards, which clears them on each successful load.
	 */
	private List<BankCardItem> bankCardList = new ArrayList<>();
	/**
	 * Set from the first card of the last successful loadBankCards reply when that card's isuse is
	 * 1; otherwise it stays null.
	 */
	BankCardItem defaultCard;
	/**
	 * Read once in onCreate from the lockcanusepwd preference, with false as the default. When
	 * true, every account branch of withdrawClickListener waits for DialogUtils.showCheckPwdDialog
	 * and goes on only if the callback reports true.
	 */
	private boolean pwdRequired = false;
	
	/**
	 * Any message reloads the balances, whatever its what value. loadAccountSummary is the only
	 * code here that sends one, and only after it has stored the 银行卡 balances.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadBalances();
		}
	};

	/**
	 * One listener serves the main withdraw button and every row of the account sheet. Each
	 * account case closes the sheet before its minimum check, so the sheet is already gone when
	 * the check fails and a toast shows instead.
	 */
	private DebouncedClickListener withdrawClickListener = new DebouncedClickListener() {
		@Override
		protected void onSingleClick(View paramView) {
			
			// 收款账户的提现
			switch (paramView.getId()) {
			case R.id.account_info_rebate://服务费
				// 直接弹出提现确认
				dismissWithdrawDialog();
				try {
					// The 服务费 account needs at least 100 元, while the other accounts need more
					// than 10 元. A rebateBalance string that is not numeric is caught below and only
					// printed.
					if (Double.valueOf(AppConfig.rebateBalance) >= 100) {
						if (pwdRequired) {
							// A false result from the password check ends the flow here, and this
							// listener shows nothing.
							DialogUtils.showCheckPwdDialog(AccountInfoActivity.this, new CheckPwdCallback() {
								@Override
								public void onVerified(boolean isVerifiedPwdFlag) {
									if (isVerifiedPwdFlag) {
										try {
											// The 服务费 account skips the fee query. It goes
											// straight to confirmation with fee 0 and type 7, so
											// the dialog shows the whole rebateBalance as the
											// amount received.
											showWithdrawConfirm(AppConfig.rebateBalance, 0.0, 7);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							});
						} else {
							try {
								showWithdrawConfirm(AppConfig.rebateBalance, 0.0, 7);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						ToastUtil.showLongToastOnUi(AccountInfoActivity.this,
								getString(R.string.withdrawal_amount_is_more_than100));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				return;
			case R.id.ll_kj_withdraw:// 快接 的提现
				dismissWithdrawDialog();

				// The balance must be strictly above 10: a quickT0Balance of exactly 10.00 shows
				// the toast. There is no catch around parseDouble in this case, so the string must
				// be numeric.
				if (Double.parseDouble(AppConfig.quickT0Balance) > 10) {
					if (pwdRequired) {
						// Inside the callback the static balance is read again when the password
						// check returns, not at the time of the click, so a reload in between
						// changes the amount that is used.
						DialogUtils.showCheckPwdDialog(AccountInfoActivity.this, new CheckPwdCallback() {
							@Override
							public void onVerified(boolean isVerifiedPwdFlag) {
								if (isVerifiedPwdFlag) {
									queryKuaijieFee(AppConfig.quickT0Balance);
								}
							}
						});
					} else {
						queryKuaijieFee(AppConfig.quickT0Balance);
					}
				} else {
					ToastUtil.showLongToastOnUi(AccountInfoActivity.this,
							getString(R.string.withdrawal_amount_is_more_than10));
				}
				return;
			// 快捷扫码 withdraws dfQrT0Balance from the dfQRAccount object through queryQuickFee,
			// which then passes type 6 to the confirmation.
			case R.id.account_info_qrquick:  // 快捷扫码 的提现
				dismissWithdrawDialog();

				if (Double.parseDouble(AppConfig.dfQrT0Balance) > 10) {
					if (pwdRequired) {
						DialogUtils.showCheckPwdDialog(AccountInfoActivity.this, new CheckPwdCallback() {
							@Override
							public void onVerified(boolean isVerifiedPwdFlag) {
								if (isVerifiedPwdFlag) {
									queryQuickFee(AppConfig.dfQrT0Balance);
								}
							}
						});
					} else {
						queryQuickFee(AppConfig.dfQrT0Balance);
					}
				} else {
					ToastUtil.showLongToastOnUi(AccountInfoActivity.this,
							getString(R.string.withdrawal_amount_is_more_than10));
				}
				return;
			// 终端的提现
			case R.id.account_info_posti:
				dismissWithdrawDialog();
				// The 终端 balance must exceed 10. Unlike the others, queryPosFee does not send this
				// amount; it only carries the amount on to the confirmation.
				if (Double.parseDouble(AppConfig.posT0Balance) > 10) {
					if (pwdRequired) {
						DialogUtils.showCheckPwdDialog(AccountInfoActivity.this, new CheckPwdCallback() {
							@Override
							public void onVerified(boolean isVerifiedPwdFlag) {
								if (isVerifiedPwdFlag) {
									queryPosFee(AppConfig.posT0Balance);
								}
							}
						});
					} else {
						queryPosFee(AppConfig.posT0Balance);
					}
				} else {
					ToastUtil.showLongToastOnUi(AccountInfoActivity.this,
							getString(R.string.withdrawal_amount_is_more_than10));
				}
				return;
			// 手刷 的提现
			case R.id.user_withdraw_ll_shou://手刷
				dismissWithdrawDialog();//隐藏弹出的账户选择的框

				// 手刷 checks cardT0Balance, the acT0 value, while the main screen shows
				// cardBalance, the acBal value. Type 0 later calls submitStandardWithdraw.
				if (Double.parseDouble(AppConfig.cardT0Balance) > 10) {
					if (pwdRequired) {
						DialogUtils.showCheckPwdDialog(AccountInfoActivity.this, new CheckPwdCallback() {
							@Override
							public void onVerified(boolean isVerifiedPwdFlag) {
								if (isVerifiedPwdFlag) {
									queryStandardFee(AppConfig.cardT0Balance);//查询手刷账户的手续费
								}
							}
						});
					} else {
						queryStandardFee(AppConfig.cardT0Balance);//查询手刷账户的手续费
					}
				} else {
					ToastUtil.showLongToastOnUi(AccountInfoActivity.this, getString(R.string.withdrawal_amount_is_more_than10));
				}

				// break and return end the click in the same way here, since no code follows the
				// switch.
				break;
			// 二维码 的提现
			case R.id.user_withdraw_ll_qr://二维码
				dismissWithdrawDialog();

				// Double.valueOf and Double.parseDouble treat these strings alike: both throw on
				// text that is not a number, and this case catches neither.
				if (Double.valueOf(AppConfig.qrT0Balance) > 10) {
					if (pwdRequired) {
						DialogUtils.showCheckPwdDialog(AccountInfoActivity.this, new CheckPwdCallback() {
							@Override
							public void onVerified(boolean isVerifiedPwdFlag) {
								if (isVerifiedPwdFlag) {
									queryQrFee(AppConfig.qrT0Balance);
								}
							}
						});
					} else {
						queryQrFee(AppConfig.qrT0Balance);
					}
				} else {
					ToastUtil.showLongToastOnUi(AccountInfoActivity.this,
							getString(R.string.withdrawal_amount_is_more_than10));
				}
				;
				break;
			// 斗付码  的提现
			case R.id.user_withdraw_ll_widget://斗付码
				dismissWithdrawDialog();

				// The 斗付码 check reads ezfT0Balance from the ezfAccount object; its fee query leads
				// to type 3 and submitDirectWithdraw.
				if (Double.valueOf(AppConfig.ezfT0Balance) > 10) {
					if (pwdRequired) {
						DialogUtils.showCheckPwdDialog(AccountInfoActivity.this, new CheckPwdCallback() {
							@Override
							public void onVerified(boolean isVerifiedPwdFlag) {
								if (isVerifiedPwdFlag) {
									queryWidgetFee(AppConfig.ezfT0Balance);
								}
							}
						});
					} else {
						queryWidgetFee(AppConfig.ezfT0Balance);
					}
				} else {
					ToastUtil.showLongToastOnUi(AccountInfoActivity.this,
							getString(R.string.withdrawal_amount_is_more_than10));
				}
				// There is no break here. After the 斗付码 branch runs, control continues into the
				// 银行卡 case, so the unionT0Balance check and queryUnionFee also run.
				;
				// 继续执行下方银行卡的提现
			case R.id.ll_union_withdraw://银行卡 的提现
				// The 银行卡 row in the sheet is made visible only when AppConfig.loaded is true. Its
				// balance check uses unionT0Balance as stored by loadAccountSummary.
				dismissWithdrawDialog();

				if (Double.parseDouble(AppConfig.unionT0Balance) > 10) {
					if (pwdRequired) {
						DialogUtils.showCheckPwdDialog(AccountInfoActivity.this, new CheckPwdCallback() {
							@Override
							public void onVerified(boolean isVerifiedPwdFlag) {
								if (isVerifiedPwdFlag) {
									queryUnionFee(AppConfig.unionT0Balance);
								}
							}
						});
					} else {
						queryUnionFee(AppConfig.unionT0Balance);
					}
				} else {
					ToastUtil.showLongToastOnUi(AccountInfoActivity.this,
							getString(R.string.withdrawal_amount_is_more_than10));
				}
				return;
			// The main button only opens the sheet. No balance check, password prompt or request
			// happens until a row in the sheet is chosen.
			case R.id.account_info_withdraw://账户提现
				showWithdrawDialog();
				return;
			default:
				break;
			}
		}
	};


	/**
	 * 终端 的提现接口
	 */
	private void submitAgentWithdraw(String amount) {
		// Posts the 终端 withdrawal with the amount in 分, casType 1, the agency code from
		// AppConfig.bankCode and the channel type.
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount)); //金额转单位，由元转为分  string
		params.put("casType", "1");
		params.put("agentId", AppConfig.bankCode); // 机构号
		params.put("directType", AppConfig.queryPage + ""); // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.pos0002Json,params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				try {
					BasicResponse resp = new BasicResponse(json).process();
					// A reply that is not a success ends here: this method shows nothing, the
					// screen stays open, and onFinish still closes the loading dialog. The other
					// submit methods handle their replies the same way.
					if (resp.isSuccess()) {
						// 提现成功
						ToastUtil.showSuccessToastWithDuration(AccountInfoActivity.this,
								getString(R.string.have_committed), 3500);
						if (!TextUtils.isEmpty(entryAction)) {
							startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
						}
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}


	// type 决定确认后调用哪个提现接口
	private void showWithdrawConfirm(final String amt, double fee, final int type) throws Exception {
			// Long.valueOf below parses this string, so yuanToFen must return a whole number. A
			// NumberFormatException leaves through throws Exception and is caught by the fee-query
			// callbacks or by the 服务费 branch.
			String txAmt = AmountFormatter.yuanToFen(amt);
			// The fee arrives in 分 and is truncated toward zero by the int cast. A fee of 200.7
			// becomes 200, and a NaN from a missing fee field becomes 0.
			Long fw = Long.valueOf((int) fee + "");
			// Worked example: amt "100.00" gives txAmt 10000; with fee 200 the result sj is 9800,
			// which is shown in 元 as the amount received. A fee larger than the amount gives a
			// negative sj.
			Long sj = Long.valueOf(txAmt) - fw;
			String txAmtReal = AmountFormatter.fenLongToYuan(sj);
			AlertDialog.Builder xx = new AlertDialog.Builder(this);

			xx.setTitle(getString(R.string.prompt));
			// The fee line formats the raw double fee, while the received amount is computed from
			// the truncated fee.
			xx.setMessage("是否进行提现\n\n\t" + "可提现金额：" + amt + "  元\n\t" + "提现手续费：" + AmountFormatter.fenToYuan(fee + "") + "  元\n\t"
					+ "实际到账：" + txAmtReal + "  元");
			// The type codes map to submit methods as follows: 0 手刷, 1 终端, 2 二维码, 3 斗付码, 4 银行卡, 5
			// 快接, 6 快捷扫码, 7 服务费. Any other code makes the confirm button do nothing beyond closing
			// the dialog.
			xx.setPositiveButton(getString(R.string.comfirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (type == 0) {
						submitStandardWithdraw(amt);
					} else if (type == 1) {
						submitAgentWithdraw(amt);
					} else if (type == 2) {
						submitQrWithdraw(amt);
					} else if (type == 3) {
						submitDirectWithdraw(amt);
					} else if (type == 4) {
						submitBankWithdraw(amt);
					}else if (type == 5){
						submitKuaijieWithdraw(amt);
					}else if (type == 6){
						submitQuickQrWithdraw(amt);
					}else if(type == 7){
						submitRebateWithdraw(amt);
					}
				}
			});
			// Cancel only closes the dialog. The fee query has run, but no withdrawal request has
			// been sent yet.
			xx.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			AlertDialog ad = xx.create();
			// The confirmation is centered, unlike the account sheet, which is placed at the
			// bottom.
			ad.getWindow().setGravity(Gravity.CENTER);
			ad.show();
	}



	/**
	 * Sends the same txamt, casType, rateType and directType values as queryStandardFee. The two
	 * requests differ only in the request file they use.
	 */
	private void submitStandardWithdraw(String amount) {
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount));//金额转单位，由元转为分  string
		params.put("casType", "1");
		params.put("rateType", "4");		  // 扣率类型
		params.put("directType", AppConfig.queryPage + ""); // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.py0004Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				// The raw reply is logged before it is parsed, so a reply that fails to parse is
				// still logged.
				Logger2.logToFile("WITHFRAW_" + "account_info", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						// 提现成功
						ToastUtil.showSuccessToastWithDuration(AccountInfoActivity.this,
								getString(R.string.have_committed), 3500);
						if (!TextUtils.isEmpty(entryAction)) {
							startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
						}
						finish();
					}
				} catch (JSONException e) {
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
	 * 二维码 withdrawal (type 2). It sends only the amount in 分 and the channel type.
	 */
	private void submitQrWithdraw(String amount) {
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount));//金额转单位，由元转为分  string
		params.put("directType", AppConfig.queryPage + "");  // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.qrpy0004Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("QR" + "WITHDRAW", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						// 提现成功
						ToastUtil.showSuccessToastWithDuration(AccountInfoActivity.this,
								getString(R.string.have_committed), 3500);
						if (!TextUtils.isEmpty(entryAction)) {
							startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
						}
						finish();
					}
				} catch (JSONException e) {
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
	 * 银行卡 withdrawal (type 4). It sends the full unionT0Balance in 分 and the channel type.
	 */
	private void submitBankWithdraw(String amount) {
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount)); //金额转单位，由元转为分  string
		params.put("directType", AppConfig.queryPage + ""); // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.union0004Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						// 提现成功
						ToastUtil.showSuccessToastWithDuration(AccountInfoActivity.this,
								getString(R.string.have_committed), 3500);
						if (!TextUtils.isEmpty(entryAction)) {
							startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
						}
						finish();
					}
				} catch (JSONException e) {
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
	 * 快接 withdrawal (type 5), sent after queryKuaijieFee has returned a fee and the user has
	 * confirmed.
	 */
	private void submitKuaijieWithdraw(String amount) {
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount));//金额转单位，由元转为分  string
		params.put("directType", AppConfig.queryPage + "");  // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.quick0004Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("KUAIJIE_" + "WITHDRAW", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						// 提现成功
						ToastUtil.showSuccessToastWithDuration(AccountInfoActivity.this,
								getString(R.string.have_committed), 3500);
						if (!TextUtils.isEmpty(entryAction)) {
							startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
						}
						finish();
					}
				} catch (JSONException e) {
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
	 * 快捷扫码 withdrawal (type 6), reached from queryQuickFee. It sends the dfQrT0Balance amount.
	 */
	private void submitQuickQrWithdraw(String amount) {
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount));//金额转单位，由元转为分  string
		params.put("directType", AppConfig.queryPage + ""); // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.qr_quick0004Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("QRQUICK_" + "WITHDRAW", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						// 提现成功
						ToastUtil.showSuccessToastWithDuration(AccountInfoActivity.this,
								getString(R.string.have_committed), 3500);
						if (!TextUtils.isEmpty(entryAction)) {
							startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
						}
						finish();
					}
				} catch (JSONException e) {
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
	 * Builds a new sheet from account_dialog on each call. Each row is filled with the AppConfig
	 * value that its click handler later checks: the T0 balances, plus rebateBalance for 服务费. Each
	 * row is wired to withdrawClickListener.
	 */
	private void showWithdrawDialog() {
		withdrawDialog = new AlertDialog.Builder(this).create();
		Window window = withdrawDialog.getWindow();
		// The dialog window is given the application window type before it is shown.
		window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
		LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.account_dialog, null);
        
		TextView withdrawDialogShouMoneyNumTv = (TextView) textEntryView.findViewById(R.id.user_withdraw_tv_shou);//手刷
		TextView withdrawDialogTerminalMoneyNumTv = (TextView)textEntryView.findViewById(R.id.user_withdraw_tv_POS);//终端
		TextView withdrawDialogQrMoneyNumTv = (TextView)textEntryView.findViewById(R.id.user_withdraw_tv_qr);//二维码
		TextView withdrawDialogUnionMoneyNumTv = (TextView)textEntryView.findViewById(R.id.user_withdraw_tv_union);//银行卡
		TextView withdrawDialogKjMoneyNumTv = (TextView)textEntryView.findViewById(R.id.user_withdraw_tv_kj);//快接
		TextView withdrawDialogQrquickMoneyNumTv = (TextView)textEntryView.findViewById(R.id.user_withdraw_tv_qrquick);//快捷扫码
		TextView withdrawDialogRebateMoneyNumTv = (TextView)textEntryView.findViewById(R.id.user_withdraw_tv_rebate);//服务费
		
		// A positive queryPage hides the 服务费 row here, just as initViews hides
		// account_info_ll_fanli on the main screen.
		if(AppConfig.queryPage > 0) {
			textEntryView.findViewById(R.id.account_info_rebate).setVisibility(View.GONE);
		}
		withdrawDialogShouMoneyNumTv.setText(AppConfig.cardT0Balance); //手刷
		withdrawDialogTerminalMoneyNumTv.setText(AppConfig.posT0Balance);//终端
		withdrawDialogQrMoneyNumTv.setText(AppConfig.qrT0Balance); //二维码
		withdrawDialogKjMoneyNumTv.setText(AppConfig.quickT0Balance); //快接
		withdrawDialogQrquickMoneyNumTv.setText(AppConfig.dfQrT0Balance);//快捷扫码
		withdrawDialogRebateMoneyNumTv.setText(AppConfig.rebateBalance); //服务费
		withdrawDialogUnionMoneyNumTv.setText(AppConfig.unionT0Balance);//银行卡
		
	
		textEntryView.findViewById(R.id.user_withdraw_ll_shou).setOnClickListener(withdrawClickListener); //手刷账户的提现点击事件
		textEntryView.findViewById(R.id.account_info_posti).setOnClickListener(withdrawClickListener); //终端账户的提现点击事件
		textEntryView.findViewById(R.id.user_withdraw_ll_qr).setOnClickListener(withdrawClickListener); //二维码账户的提现点击事件
		textEntryView.findViewById(R.id.ll_union_withdraw).setOnClickListener(withdrawClickListener); //银行卡账户的提现点击事件
		textEntryView.findViewById(R.id.ll_kj_withdraw).setOnClickListener(withdrawClickListener); //快接账户的提现点击事件
		textEntryView.findViewById(R.id.account_info_qrquick).setOnClickListener(withdrawClickListener); //快捷扫码账户的提现点击事件
		textEntryView.findViewById(R.id.account_info_rebate).setOnClickListener(withdrawClickListener); //服务费账户的提现点击事件

		// The 终端 and 银行卡 rows are made visible only under these flags; otherwise they keep the
		// visibility set in account_dialog.
		if (AppConfig.retryCount == 1) {
			textEntryView.findViewById(R.id.account_info_posti).setVisibility(View.VISIBLE);
		}
		if (AppConfig.loaded) {
			textEntryView.findViewById(R.id.ll_union_withdraw).setVisibility(View.VISIBLE);
		}

		
		// getWindow returns the same window as before. Bottom gravity and the dialog_anim style
		// are set before show.
		Window window3 = withdrawDialog.getWindow();
		window3.setGravity(Gravity.BOTTOM);
		window3.setWindowAnimations(R.style.dialog_anim);
		// The inflated layout is placed with zero spacing on all four sides.
		withdrawDialog.setView(textEntryView, 0, 0, 0, 0);
		withdrawDialog.show();
	}

	private void dismissWithdrawDialog() {
		// The dialog is dismissed only when it exists and is showing, so calling this before the
		// first sheet or after a dismiss is harmless.
		if (withdrawDialog != null && withdrawDialog.isShowing())
			withdrawDialog.dismiss();
	}

	@Override
	public boolean dispatchKeyEvent(android.view.KeyEvent event) {
		boolean returnVal = true;
		// Only the down event of the back key is handled here. The screen finishes at once, the
		// event is not passed on, and false is returned. Every other event, including the back
		// key's up event, goes to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(!TextUtils.isEmpty(entryAction)) {
				startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
			}
			finish();
			returnVal = false;
		} else {
			returnVal = super.dispatchKeyEvent(event);
		}
		return returnVal;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_info);
		// entryAction must be set before initViews, which reads it to choose the title bar's back
		// handler.
		entryAction = getIntent().getAction();
		this.pwdRequired = MApplication.preferences.getBoolean("lockcanusepwd", false);
		initViews();
	}
	
	private void initViews() {
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_withdraw);     // 账户提现标题栏
		// setBackAction installs the default back handling; the block below replaces the click
		// listener only when there is an entry action.
		titleBar.setTitleText(getString(R.string.my_account)).setBackAction(this,true);
		
		if(!TextUtils.isEmpty(entryAction)) {
			titleBar.getBtn_back().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
					finish();					
				}
			});
		}

		handAccountView = (TextView) findViewById(R.id.account_info_tv_shou);//手刷
		posAccountView = (TextView) findViewById(R.id.account_info_tv_pos); //终端
		qrAccountView = (TextView) findViewById(R.id.account_info_tv_qrcode);//二维码
		unionAccountView = (TextView) findViewById(R.id.account_info_tv_union);//银行卡
		quickAccountView = (TextView) findViewById(R.id.account_info_tv_quick);//快捷
		doufuQrAccountView = (TextView) findViewById(R.id.account_info_tv_doufuqr);//斗付码
		rebateView = (TextView) findViewById(R.id.account_info_tv_rebate);//服务费
		bankNameView = (TextView) findViewById(R.id.tv_info_bank_name);//银行
		bankCardNoView = (TextView) findViewById(R.id.tv_info_bcno);//银行卡
		totalMoneyView = (TextView) findViewById(R.id.tv_info_all_money);//账户总额
		
		findViewById(R.id.account_info_withdraw).setOnClickListener(withdrawClickListener); //账户提现

		// Either flag makes the 终端 block on the main screen visible; when neither is set, it keeps
		// its layout visibility.
		if (AppConfig.retryCount == 1) {
			findView(R.id.account_info_ll_pos).setVisibility(View.VISIBLE);
		}
		
		if (AppConfig.loaded) {
			findView(R.id.account_info_ll_pos).setVisibility(View.VISIBLE);
		}
		
		if(AppConfig.queryPage > 0) {
			findViewById(R.id.account_info_ll_fanli).setVisibility(View.INVISIBLE);			
		}
		// Starts the load chain. The summary comes first, then the balances through
		// refreshHandler, so unionBalance is in place before it is added into the total.
		loadAccountSummary();
	}

	private void showDefaultBank() {
		// When a card is cached it is shown at once. loadBankCards then runs on every call and
		// replaces both labels if its reply is a success.
		if(AppConfig.selectedCard != null) {
			bankNameView.setText(AppConfig.selectedCard.getBankName());
			bankCardNoView.setText(getString(R.string.tail_number) + StringUtils.getLastFourDigits(AppConfig.selectedCard.getCardNo()));
		}
		loadBankCards();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so on first start the bank card request goes out
		// alongside loadAccountSummary.
		showDefaultBank();
	}
	
    /**
     * 服务费账户的提现
     */
	private void submitRebateWithdraw(String txamt) {
		// Called with the whole rebateBalance, because the 服务费 path has no fee query and fee 0 was
		// shown in the confirmation.
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(txamt));//金额转单位，由元转为分  string
		params.put("directType", AppConfig.queryPage + ""); // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.svip0002Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("REBATE_" + "WITHDRAW", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						// 提现成功
						ToastUtil.showSuccessToastWithDuration(AccountInfoActivity.this,
								getString(R.string.have_committed), 3500);
						if (!TextUtils.isEmpty(entryAction)) {
							startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
						}
						finish();
					}
				} catch (JSONException e) {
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
	 * 斗付码 withdrawal (type 3), reached after queryWidgetFee. It sends the ezfT0Balance amount in
	 * 分.
	 */
	private void submitDirectWithdraw(String amount) {
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount)); //金额转单位，由元转为分  string
		params.put("directType", AppConfig.queryPage + ""); // 通道类型

		ApiClient.sendSignedRequest(this, JsonFileNames.ezf0004Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						// 提现成功
						ToastUtil.showSuccessToastWithDuration(AccountInfoActivity.this,
								getString(R.string.have_committed), 3500);
						if (!TextUtils.isEmpty(entryAction)) {
							startActivity(new Intent(AccountInfoActivity.this, MainTabActivity.class));
						}
						finish();
					}
				} catch (JSONException e) {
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
     * 查询手刷账户的手续费接口
     */
	private void queryStandardFee(final String amount) {
		// amount stays in 元 for the confirmation dialog; only this request carries it in 分.
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount));//交易金额
		params.put("casType", "1");
		params.put("rateType", "4"); // 扣率类型
		params.put("directType", AppConfig.queryPage + ""); // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.gb0002Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}
			@Override
			public void onError(String error) {
				handleRequestError();
				// Network failures are also reported to Umeng, under the tag given, with a fixed
				// message.
				UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算网络失败");
			}
			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("CALC_" + "FEE", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						// optDouble returns NaN when fee is missing, which showWithdrawConfirm
						// turns into a fee of 0 分.
						double fee = resp.getBody().optDouble("fee");
						showWithdrawConfirm(amount, fee, 0);

					} else {
						UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + resp.getMessage());
						ToastUtil.showShortToast(resp.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				} catch (Exception e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * 计算二维码手续费
	 */
	private void queryQrFee(final String amount) {
		// Same flow as queryStandardFee, but it uses the QR request file, sends no casType or
		// rateType, and passes type 2.
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount)); //金额转单位，由元转为分
		params.put("directType", AppConfig.queryPage + ""); // 通道类型

		ApiClient.sendSignedRequest(this, JsonFileNames.qrgb0002Json,params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
				UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算网络失败");
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("QR" + "GB0002", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						double fee = resp.getBody().optDouble("fee");
						showWithdrawConfirm(amount, fee, 2);
					} else {
						UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + resp.getMessage());
						ToastUtil.showShortToast(resp.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				} catch (Exception e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * 计算快接手续费
	 */
	private void queryKuaijieFee(final String amount) {
		// 快接 fee query. It sends the amount in 分 and the channel type, and a success opens the
		// confirmation with type 5.
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount));//金额转单位，由元转为分  string
		params.put("directType", AppConfig.queryPage + ""); // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.quick0008Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
				UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算网络失败");
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("KUAIJIE_" + "FEE", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						double fee = resp.getBody().optDouble("fee");
						showWithdrawConfirm(amount, fee, 5);
					} else {
						UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + resp.getMessage());
						ToastUtil.showShortToast(resp.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				} catch (Exception e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}
	
    /**
     * 获取用户的银行卡列表
     * 查的第一个银行卡
     */
	private void loadBankCards() {
		// Sends an empty parameter map. Only the first entry of the reply's bankCardList is read,
		// so bankCardList holds at most one card afterwards.
		HashMap<String, String> kvs = new HashMap<>();
		ApiClient.sendSignedRequest(this, JsonFileNames.sy0015Json ,kvs,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				Logger2.logError("GET_BANKCARD_LIST", error);
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("GET_BANKCARD_LIST", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						// The list and defaultCard are reset only on a success reply. An error or
						// failure reply leaves the previous list and labels as they were.
						bankCardList.clear();
						defaultCard = null;
						JSONArray arr = resp.getBody().optJSONArray("bankCardList");
						// A missing or empty array leaves the list empty, which shows the
						// not-bound text. One card with isuse 0 shows the not-set text in both
						// labels.
						if(arr != null && arr.length() > 0) {
							JSONObject item = arr.getJSONObject(0);
							BankCardItem card = new BankCardItem();
							card.setBankName(item.optString("issnam"));
							card.setCardNo(item.optString("cardNo"));
							card.setIsUse(item.optInt("isuse"));
							card.setCnapsCode(item.optString("cnapsCode"));
							// A card becomes the default only when isuse is 1. If it is not,
							// defaultCard stays null.
							if (card.getIsUse() == 1) {
								defaultCard = card;
							}
							bankCardList.add(card);
						}
						if (bankCardList.size() > 0) {
							if(defaultCard != null) {
								bankNameView.setText(defaultCard.getBankName());
								bankCardNoView.setText(getString(R.string.tail_number) + StringUtils.getLastFourDigits(defaultCard.getCardNo()));
							} else {
								bankNameView.setText(getString(R.string.didnt_set_default_bankcard));
								bankCardNoView.setText(getString(R.string.didnt_set_default_bankcard));
							}
						} else {
							bankNameView.setText(getString(R.string.didnt_bind_default_bankcard));
							bankCardNoView.setText(getString(R.string.didnt_bind_default_bankcard));
						}
					}
				} catch (JSONException e) {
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
     * 计算快捷扫码手续费
     */
	private void queryQuickFee(final String amount) {
		// Uses the same quick0008 request file and log tag as queryKuaijieFee. Only the type 6
		// passed on makes confirm call submitQuickQrWithdraw instead of submitKuaijieWithdraw.
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount));//金额转单位，由元转为分  string
		params.put("directType", AppConfig.queryPage + ""); // 通道类型

		ApiClient.sendSignedRequest(this, JsonFileNames.quick0008Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
				UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算网络失败");
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("KUAIJIE_" + "FEE", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						double fee = resp.getBody().optDouble("fee");
						showWithdrawConfirm(amount, fee, 6);
					} else {
						UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + resp.getMessage());
						ToastUtil.showShortToast(resp.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				} catch (Exception e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}
	
	/**
	 * 获取各种收款账户余额
	 */
	private void loadBalances() {
		// Sends an empty map. Each success reply overwrites the shared AppConfig balances, which
		// the sheet and the click checks read later.
		ApiClient.sendSignedRequest(this, JsonFileNames.gb0001Json, new HashMap<String, String>(), new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("QUERY_" + "BALANCE", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						
						String tmp = "";
						JSONObject bodyJson = resp.getBody();

						// Top-level amounts come in 分 and are stored in 元 through fenToYuan.
						AppConfig.cardT0Balance = AmountFormatter.fenToYuan(bodyJson.optString("acT0"));
						AppConfig.cardT1Balance = AmountFormatter.fenToYuan(bodyJson.optString("acT1"));
						AppConfig.cardT1YBalance = AmountFormatter.fenToYuan(bodyJson.optString("acT1Y"));
						// acBal is read as a double, with 0 when it is missing, so the string
						// passed on has a decimal part, for example 12345.0.
						AppConfig.cardBalance = AmountFormatter.fenToYuan(String.valueOf(bodyJson.optDouble("acBal", 0)));
						AppConfig.exedFee = AmountFormatter.fenToYuan(bodyJson.optString("exedFee"));
						AppConfig.exingFee = AmountFormatter.fenToYuan(bodyJson.optString("exingFee"));
						AppConfig.exedAmt = AmountFormatter.fenToYuan(bodyJson.optString("exedAmt"));
						AppConfig.exingAmt = AmountFormatter.fenToYuan(bodyJson.optString("exingAmt"));
						AppConfig.rebateBalance = AmountFormatter.fenToYuan(bodyJson.optString("custFissionBal"));

						tmp = bodyJson.optString("qrAccount");
						// An account is zeroed when its key is missing or holds JSON null, whose
						// optString value is the text null.
						if ("null".equals(tmp) || !bodyJson.has("qrAccount")) {
							AppConfig.qrBalance = "0";
							AppConfig.qrT0Balance = "0";
						} else {
							JSONObject acJson = bodyJson.optJSONObject("qrAccount");
							// Sub-account amounts are parsed as doubles and cast to int 分,
							// dropping any fraction: 12345.9 becomes 12345 before fenToYuan. A
							// missing acBal gives an empty string, which parseDouble rejects.
							int d_acBal = (int) (Double.parseDouble(acJson.optString("acBal")));
							int d_acT0 = (int) (Double.parseDouble(acJson.optString("acT0Bal")));
							AppConfig.qrBalance = AmountFormatter.fenToYuan(d_acBal+"");
							AppConfig.qrT0Balance = AmountFormatter.fenToYuan(d_acT0+"");
						}

						tmp = bodyJson.optString("quickAccount");
						if ("null".equals(tmp) || !bodyJson.has("quickAccount")) {
							AppConfig.quickBalance = "0";
							AppConfig.quickT0Balance = "0";
						} else {
							JSONObject acJson = bodyJson.optJSONObject("quickAccount");
							int d_acBal = (int) (Double.parseDouble(acJson.optString("acBal")));
							int d_acT0 = (int) (Double.parseDouble(acJson.optString("acT0Bal")));
							AppConfig.quickBalance = AmountFormatter.fenToYuan(d_acBal+"");
							AppConfig.quickT0Balance = AmountFormatter.fenToYuan(d_acT0+"");
						}   
						
						tmp = bodyJson.optString("ezfAccount");
						if ("null".equals(tmp) || !bodyJson.has("ezfAccount")) {
							AppConfig.ezfBalance = "0";
							AppConfig.ezfT0Balance = "0";
						} else {
							JSONObject acJson = bodyJson.optJSONObject("ezfAccount");
							int d_acBal = (int) (Double.parseDouble(acJson.optString("acBal")));
							int d_acT0 = (int) (Double.parseDouble(acJson.optString("acT0Bal")));
							AppConfig.ezfBalance = AmountFormatter.fenToYuan(d_acBal+"");
							AppConfig.ezfT0Balance = AmountFormatter.fenToYuan(d_acT0+"");
						}

						tmp = bodyJson.optString("posAccount");
						if ("null".equals(tmp) || !bodyJson.has("posAccount")) {
							AppConfig.posBalance = "0";
							AppConfig.posT0Balance = "0";
						} else {
							JSONObject acJson = bodyJson.optJSONObject("posAccount");
							int d_acBal = (int) (Double.parseDouble(acJson.optString("acBal")));
							// The posAccount object carries its T0 amount under acT0, not under
							// acT0Bal as the other sub-accounts do.
							int d_acT0 = (int) (Double.parseDouble(acJson.optString("acT0")));
							AppConfig.posBalance = AmountFormatter.fenToYuan(d_acBal+"");
							AppConfig.posT0Balance = AmountFormatter.fenToYuan(d_acT0+"");
						}

						tmp = bodyJson.optString("dfQRAccount");
						if ("null".equals(tmp) || !bodyJson.has("dfQRAccount")) {
							AppConfig.dfQrBalance = "0";
							AppConfig.dfQrT0Balance = "0";
						} else {
							JSONObject acJson = bodyJson.optJSONObject("dfQRAccount");
							int d_acBal = (int) (Double.parseDouble(acJson.optString("acBal")));
							int d_acT0 = (int) (Double.parseDouble(acJson.optString("acT0Bal")));
							AppConfig.dfQrBalance = AmountFormatter.fenToYuan(d_acBal+"");
							AppConfig.dfQrT0Balance = AmountFormatter.fenToYuan(d_acT0+"");
						}  // 斗付码

						handAccountView.setText(AppConfig.cardBalance);  // 手刷
						qrAccountView.setText(AppConfig.qrBalance); // 二维码
						posAccountView.setText(AppConfig.posBalance);  // 终端
						unionAccountView.setText(AppConfig.unionBalance); // 银联
						quickAccountView.setText(AppConfig.quickBalance); //快接收
						doufuQrAccountView.setText(AppConfig.dfQrBalance); //斗付码
						rebateView.setText(AppConfig.rebateBalance);  //服务费
						// Every field summed here must hold a numeric string, or parseDouble
						// throws, and only JSONException is caught. unionBalance comes from
						// loadAccountSummary, not from this response.
						String dblStr = String.valueOf(AmountFormatter.formatAmount(Double.parseDouble(AppConfig.cardBalance) + Double.parseDouble(AppConfig.qrBalance) + 
								Double.parseDouble(AppConfig.posBalance) + Double.parseDouble(AppConfig.unionBalance) + 
								Double.parseDouble(AppConfig.quickBalance) + Double.parseDouble(AppConfig.dfQrBalance) + Double.parseDouble(AppConfig.rebateBalance)));
						totalMoneyView.setText(dblStr); // 手刷 + 二维码 + 终端 + 银联 + 快接收 + 斗付码  + 服务费	
						// frozBalance falls back to the text 0.0 when it is empty or missing; this
						// screen does not display it.
						if (!TextUtils.isEmpty(bodyJson.optString("frozBalance"))) {
							AppConfig.frozenBalance = AmountFormatter.fenToYuan(bodyJson.optString("frozBalance"));
						}else{
							AppConfig.frozenBalance =  "0.0";
						}
						
					}
				} catch (JSONException e) {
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
     * 计算银联提现手续费
     */
	private void queryUnionFee(final String amount) {
		// 银行卡 fee query leading to type 4. Unlike the first three fee queries, a network error
		// here is not reported to Umeng.
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount));//金额转单位，由元转为分  string
		params.put("directType", AppConfig.queryPage + ""); // 通道类型

		ApiClient.sendSignedRequest(this, JsonFileNames.unigb0002Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("UNION" + "_WITHDRAEFEE", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						double fee = resp.getBody().optDouble("fee");
						showWithdrawConfirm(amount, fee, 4);
					} else {
						UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + resp.getMessage());
						ToastUtil.showShortToast(resp.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				} catch (Exception e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * 获取账户汇总
	 */
	private void loadAccountSummary() {
		// Only a success reply stores the union balances and triggers loadBalances. After an error
		// or failure reply, the other balances are not loaded during this visit.
		ApiClient.sendSignedRequest(this, JsonFileNames.unigb0001Json, new HashMap<String, String>(), new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						JSONObject bodyJson = resp.getBody();
						// These are the 银行卡 balances. unionT0Balance is the withdrawable T0 amount checked
						// before queryUnionFee, and unionBalance is the display balance added into
						// the total.
						AppConfig.unionT0Balance = AmountFormatter.fenToYuan(bodyJson.optString("acT0Bal"));
						AppConfig.unionBalance = AmountFormatter.fenToYuan(bodyJson.optString("acBal"));
						// This call must stay after the two assignments above. loadBalances adds
						// AppConfig.unionBalance into the total, so it only runs once this summary
						// has stored a numeric string there. The handler posts the reload to the
						// main looper instead of calling it directly.
						refreshHandler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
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
	 * 计算终端提现手续费
	 */
	private void queryPosFee(final String amount) {
		// Sends the agent level, agentId and channel type, but no amount. The fee is read from
		// txFee instead of fee.
		HashMap params = new HashMap();
		params.put("agentDgr", AppConfig.agentDgr + "");  // 用户级别
		params.put("agentId", AppConfig.bankCode + ""); // 机构号
		params.put("directType", AppConfig.queryPage + ""); // 通道类型
		ApiClient.sendSignedRequest(this, JsonFileNames.pos0006Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("POSFEE", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						double fee = resp.getBody().optDouble("txFee");
						// Type 1 makes confirm call submitAgentWithdraw, which sends the amount
						// together with the same agentId.
						showWithdrawConfirm(amount, fee, 1);
					} else {
						UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + resp.getMessage());
						ToastUtil.showShortToast(resp.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				} catch (Exception e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}
	
    /**
     * 计算斗付码提现手续费
     */
	private void queryWidgetFee(final String amount) {
		// 斗付码 fee query. A success passes type 3 to the confirmation; network errors are not
		// reported to Umeng here.
		HashMap params = new HashMap();
		params.put("txamt", AmountFormatter.yuanToFen(amount));//金额
		params.put("directType", AppConfig.queryPage + "");
		ApiClient.sendSignedRequest(this, JsonFileNames.ezfgb0002Json, params,new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String error) {
				handleRequestError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger2.logToFile("WIDGET_WITHDRAW" + "_FEE", json);
				try {
					BasicResponse resp = new BasicResponse(json).process();
					if (resp.isSuccess()) {
						double fee = resp.getBody().optDouble("fee");
						showWithdrawConfirm(amount, fee, 3);
					} else {
						UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + resp.getMessage());
						ToastUtil.showShortToast(resp.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				} catch (Exception e) {
					e.printStackTrace();
					UmengReportUtil.reportErrorMessage(appContext, "SalesSlipActivity", " 手续费计算失败:" + e);
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}

}
