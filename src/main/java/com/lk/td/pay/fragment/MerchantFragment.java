/*
 * Shows the merchant account screen: name, masked login, total balance, points, real-name and POS
 * audit labels, and a grid of entries that open other screens. A refresh starts when the view is
 * built, on each resume, on pull-down, and on a matching activity result. It runs the union
 * account query, or a zero default when AppConfig.loaded is false, then message 0 starts the
 * balance query, which sums the stored account balances into the balance label. When the union
 * request finishes, the POS account query and app init each post message 10 to redraw the status
 * labels. All figures and flags pass through static AppConfig fields, so the order of these calls
 * decides which values the total and the labels see.
 */
package com.lk.td.pay.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lk.td.pay.activity.AccountBankListActivity;
import com.lk.td.pay.activity.AccountInfoActivity;
import com.lk.td.pay.activity.AddMoneyActivity;
import com.lk.td.pay.activity.AgentFeeActivity;
import com.lk.td.pay.activity.ChatActivity;
import com.lk.td.pay.activity.HelpListActivity;
import com.lk.td.pay.activity.IntegralAccountActivity;
import com.lk.td.pay.activity.KuaiJieBankListActivity;
import com.lk.td.pay.activity.POSInfoMainActivity;
import com.lk.td.pay.activity.PaymentsActivity;
import com.lk.td.pay.activity.RealNameAuthenticationMessageActivity;
import com.lk.td.pay.activity.SettingActivity;
import com.lk.td.pay.activity.ShareCodeActivity;
import com.lk.td.pay.activity.TradeListActivity;
import com.lk.td.pay.activity.UpdateSVipActivity;
import com.lk.td.pay.activity.UpdateVipActivity;
import com.lk.td.pay.activity.pay.GatheringCodeActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.callback.ProgressCallback;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AppConfigChecker;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.PosAccountUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.wedget.refresh.scrollView.PullToRefreshBase;
import com.lk.td.pay.wedget.refresh.scrollView.PullToRefreshScrollView;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantFragment extends BaseFragment {
    /**
     * This request and result code pair is what onActivityResult compares against; only a result
     * carrying both values starts a refresh.
     */
    private final int requestCode = 2;
    private final int resultCode = 3;
    /**
     * Both the pull-down gesture and onActivityResult go through this listener, so they run the
     * same refresh chain as onResume.
     */
    PullToRefreshBase.OnRefreshListener refreshListener = new PullToRefreshBase.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }
    };
    /**
     * The inflated content placed inside the scroll view. The menu entries are looked up from it,
     * so it must exist before updateMenuVisibility runs; initViews sets it before its own refresh
     * call.
     */
    private View refreshLayout;
    private PullToRefreshScrollView refreshScrollView;
    private ScrollView scrollView;
    private TextView nameText;
    private TextView accountText;
    private TextView balanceText;
    private TextView jifenText;
    private TextView contactText;
    private TextView posTypeText;
    private ImageView settingIcon;
    /**
     * One instance is attached to every clickable entry in onCreateView and initViews, and
     * onSingleClick picks the action by view id. An id with no case here does nothing.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.merchant_user_pos_in: {

                    // Special device mode is checked before noTerminalBound and whiteCount and returns early, so
                    // those checks never apply in that mode.
                    if (SystemUtils.isSpecialDeviceMode()) {
                        if (AppConfig.idcardImgExist == 1 && AppConfig.whiteCount == 0) {
                            ToastUtil.showLongToastOnUi((Activity) getActivity(), getString(R.string.increased_limit));
                            startActivity(new Intent(getActivity(), AddMoneyActivity.class).putExtra("custidName", AppConfig.custName).putExtra("identifyNo", AppConfig.idcardNo).putExtra("FROMSWING", false));
                        } else {
                            DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));

                            ToastUtil.showLongToastOnUi((Activity) getActivity(), getString(R.string.please_update_vip));
                        }
                        // Nothing follows the switch, so this return has the same effect as a
                        // break.
                        return;
                    }

                    //POS管理
                    if (!AppConfig.noTerminalBound) {
                        // Outside special mode, a bound terminal with whiteCount 0 goes to
                        // AddMoneyActivity after a toast. Any other count opens the POS info
                        // screen, so noTerminalBound false with whiteCount 3 opens
                        // POSInfoMainActivity. Without a bound terminal only a toast is shown.
                        if (AppConfig.whiteCount == 0) {
                            ToastUtil.showLongToastOnUi((Activity) getActivity(), getString(R.string.increased_limit));
                            startActivity(new Intent(getActivity(), AddMoneyActivity.class).putExtra("custidName", AppConfig.custName).putExtra("identifyNo", AppConfig.idcardNo).putExtra("FROMSWING", false));
                        } else {
                            startActivity(new Intent(getActivity(), POSInfoMainActivity.class));
                        }
                    } else {
                        ToastUtil.showLongToastOnUi((Activity) getActivity(), getString(R.string.please_bind_pos_term));
                    }
                    break;
                }
                case R.id.merchant_payments: {

                    Intent intent = new Intent(getActivity(), PaymentsActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.merchant_ll_realname: {
                    // This passes only when custStatus is not 2 and not (custStatus 1 with statusCode
                    // other than 2). So custStatus 2, or custStatus 1 with any statusCode but 2, does
                    // nothing.
                    if (!(AppConfig.statusCode != 2 && AppConfig.custStatus == 1 || AppConfig.custStatus == 2)) {

                        // Inside the guard, custStatus 1 can only occur together with statusCode
                        // 2. So this branch is taken exactly when custStatus is 1, and custStatus
                        // 0, 3 or any other value falls through to the real-name screen.
                        if (AppConfig.statusCode == 2 && AppConfig.custStatus == 1) {
                            ToastUtil.showLongToast("审核中，请等待审核");
                        } else {
                            if (SystemUtils.isSpecialDeviceMode()) {
                                ToastUtil.showLongToast("请进行实名认证");
                                // The special-mode variant passes the session extra and key as
                                // city and province, with action ACTION_REGISTER_SIMPLE. The
                                // return keeps the normal-mode start below from also running.
                                startActivity(new Intent(getActivity(), RealNameAuthenticationMessageActivity.class).putExtra("city", SessionHolder.getInstance().getSessionExtra()).putExtra("province", SessionHolder.getInstance().getSessionKey()).putExtra("mobile", AppConfig.custLogin).setAction("ACTION_REGISTER_SIMPLE").putExtra("id", 2));
                                return;
                            }
                            ToastUtil.showLongToast("请进行实名认证");
                            // The normal-mode variant is started through the host activity, with
                            // action ACTION_IS_REGISTER. Both variants pass the login as mobile
                            // and id 2.
                            getActivity().startActivity(new Intent(getActivity(), RealNameAuthenticationMessageActivity.class).putExtra("mobile", AppConfig.custLogin).putExtra("id", 2).setAction("ACTION_IS_REGISTER"));
                        }
                    }
                    break;
                }
                case R.id.merchant_ll_gathering_code:
                    // In special mode the collection-code screen is never opened; only the
                    // approval dialog is shown.
                    if (SystemUtils.isSpecialDeviceMode()) {
                        DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));
                        return;
                    }
                    startActivity(new Intent(getActivity(), GatheringCodeActivity.class));
                    break;
                case R.id.merchant_ll_bankcard:
                    startActivity(new Intent(getActivity(), AccountBankListActivity.class));
                    break;
                case R.id.merchant_ll_kuaije_bankcard:
                    // Quick-pay bank cards are reachable only while AppConfig.debugMode is set.
                    // Otherwise a coming-soon toast is shown whatever the device mode.
                    if (AppConfig.debugMode) {
                        if (SystemUtils.isSpecialDeviceMode()) {
                            DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));
                            ToastUtil.showShortToastOnUi((Activity) getActivity(), getString(R.string.please_update_vip));
                        } else {
                            startActivity(new Intent(getActivity(), KuaiJieBankListActivity.class));
                        }
                    } else {
                        ToastUtil.showShortToastOnUi((Activity) getActivity(), getString(R.string.coming_soon));
                    }
                    break;
                case R.id.merchant_ll_trade_recode:
                    Intent intent = new Intent(getActivity(), TradeListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.merchant_ll_update_vip:

                    // With queryPage greater than 0 outside special mode, the SVip screen opens
                    // and the break ends the case. In special mode control falls to the test
                    // below, which shows the approval dialog. For example, queryPage 2 in normal
                    // mode opens UpdateSVipActivity, while queryPage 0 in normal mode opens
                    // UpdateVipActivity.
                    if (AppConfig.queryPage > 0) {
                        if (!SystemUtils.isSpecialDeviceMode()) {
                            Intent upVipsIntent = new Intent(getActivity(), UpdateSVipActivity.class);
                            startActivity(upVipsIntent);
                            break;
                        }
                    }

                    if (!SystemUtils.isSpecialDeviceMode()) {
                        Intent upVipIntent = new Intent(getActivity(), UpdateVipActivity.class);
                        startActivity(upVipIntent);
                        break;
                    } else {
                        DialogUtils.showApproveDialog(getActivity(), getString(R.string.please_update_vip_approve));
                        ToastUtil.showLongToastOnUi((Activity) getActivity(), getString(R.string.please_update_vip));
                        break;
                    }

                case R.id.merchant_ll_share_code:
                    // Only statusCode 4 opens the share-code screen; every other value gets the
                    // need-VIP toast.
                    if (AppConfig.statusCode == 4) {
                        startActivity(new Intent(getActivity(), ShareCodeActivity.class));
                    } else {
                        ToastUtil.showLongToastOnUi((Activity) getActivity(), getString(R.string.need_vip));
                    }
                    break;
                case R.id.merchant_help_layout:
                    startActivity(new Intent(getActivity(), HelpListActivity.class));
                    break;
                case R.id.merchant_agent_fee_layout:
                    // The agent fee screen opens only when AppConfigChecker.checkAgentBound
                    // returns true.
                    if (AppConfigChecker.checkAgentBound(getActivity())) {
                        startActivity(new Intent(getActivity(), AgentFeeActivity.class));
                    }
                    break;
                case R.id.merchant_ll_share:
                    shareApp();
                    break;
                case R.id.merchant_iv_service:
                    startActivity(new Intent(getActivity(), ChatActivity.class));
                    break;
                case R.id.merchant_iv_setting:
                    // Clearing this preference makes updateMenuVisibility draw the plain setting
                    // icon from the next refresh on. Its default of true shows the _p icon until
                    // the first tap.
                    MApplication.prefs.putBoolean("merchant_icon_setting", false);
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                    break;
                case R.id.merchant_account_layout:
                    startActivity(new Intent(getActivity(), AccountInfoActivity.class));
                    break;
                case R.id.merchant_account_amount:
                    // The balance view and the account layout both open the same account info
                    // screen.
                    startActivity(new Intent(getActivity(), AccountInfoActivity.class));
                    break;
                case R.id.merchant_account_jifen:
                    startActivity(new Intent(getActivity(), IntegralAccountActivity.class));
                    break;
            }
        }
    };
    /**
     * Message 0 starts the balance query and message 10 redraws the status labels. Both run on the
     * thread that owns this handler, and neither once the fragment has left its activity (an answer
     * that comes after the user left). Returning false leaves the message unhandled by the callback.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isAdded()) {
                return false;
            }
            // Any other what value is ignored.
            switch (msg.what) {
                case 0:
                    queryBalance();
                    break;
                case 10:
                    updateStatusViews();
                    break;
            }
            return false;
        }
    });

    /**
     * The order of the branches matters. custStatus 1 with idcardImgExist 0 is tested before plain
     * custStatus 1. statusCode 2 with idcardImgExist 0 takes precedence over custStatus 2 and 3. Any
     * other custStatus or auditStatus value leaves the label's previous text unchanged.
     */
    private void updateStatusViews() {
        // Worked cases: custStatus 1 with idcardImgExist 0 shows try_version. custStatus 2 with
        // statusCode 2 and idcardImgExist 0 also shows try_version, not passed. custStatus 2 with
        // idcardImgExist 1 shows passed.
        if (AppConfig.custStatus == 0) {
            contactText.setText(getString(R.string.unautherized));
        } else if (AppConfig.custStatus == 1 && AppConfig.idcardImgExist == 0) {
            contactText.setText(getString(R.string.try_version));
        } else if (AppConfig.custStatus == 1) {
            contactText.setText(getString(R.string.auditing_purposes));
        } else if (AppConfig.statusCode == 2 && AppConfig.idcardImgExist == 0) {
            contactText.setText(getString(R.string.try_version));
        } else if (AppConfig.custStatus == 2) {
            contactText.setText(getString(R.string.passed));
        } else if (AppConfig.custStatus == 3) {
            contactText.setText(getString(R.string.no_pass));
        }


        if (AppConfig.auditStatus == 0) {
            posTypeText.setText(getString(R.string.audit_not_pass));
        } else if (AppConfig.auditStatus == 1) {
            posTypeText.setText(getString(R.string.auditing_purposes));
        } else if (AppConfig.auditStatus == 2) {
            posTypeText.setText(getString(R.string.audit_pass));
        } else if (AppConfig.auditStatus == 3) {
            posTypeText.setText(getString(R.string.check_pending));//待审核
        } else if (AppConfig.auditStatus == 4) {
            posTypeText.setText(getString(R.string.upload_failed));
        } else if (AppConfig.auditStatus == 5) {
            posTypeText.setText(getString(R.string.not_in));
        }

        // The points label is refreshed from AppConfig.integral on each message 10, using the
        // string form of the value.
        jifenText.setText(AppConfig.integral + "");
    }

    /**
     * Runs on every refresh, right away, so it reads the AppConfig flags as they stand before the
     * new responses arrive.
     */
    private void updateMenuVisibility() {
        if (MApplication.prefs.getBoolean("merchant_icon_setting", true)) {
            settingIcon.setImageResource(R.drawable.merchant_icon_setting_p);
        } else {
            settingIcon.setImageResource(R.drawable.merchant_icon_setting);
        }

        // Entries hidden here are never set visible again by this method, apart from the queryPage
        // case below. So if vipEntryFlag later becomes 1, the share-code entry stays hidden for
        // the life of this view.
        if (AppConfig.vipEntryFlag != 1) {
            refreshLayout.findViewById(R.id.merchant_ll_share_code).setVisibility(View.GONE);
            refreshLayout.findViewById(R.id.merchant_ll_update_vip).setVisibility(View.GONE);
        }

        // This check runs after the flag check, so queryPage greater than 0 shows the update entry
        // even when vipEntryFlag is not 1. For example, vipEntryFlag 0 with queryPage 1 hides
        // share code but shows update VIP.
        if (AppConfig.queryPage > 0) {
            refreshLayout.findViewById(R.id.merchant_ll_update_vip).setVisibility(View.VISIBLE);
        }

    }

    private void shareApp() {
        Intent textIntent = new Intent(Intent.ACTION_SEND);
        textIntent.setType("image/*");
        textIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        textIntent.putExtra(Intent.EXTRA_TEXT, "嗨! 我正在使用" + getResources().getString(dalravex.R.string.app_name) + "客户端,你也来一起玩哈!");
        textIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(textIntent, getActivity().getTitle()));
        getActivity().overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    private void initApp() {
        // Reached from the POS account query's completion callback. The guard skips app init once
        // the fragment has no activity to pass.
        if (!isAdded()) {
            return;
        }
        MApplication.initApp(getActivity(), new MApplication.InitCallback() {
            @Override
            public void onComplete() {
                // When init completes, the labels are redrawn with whatever AppConfig values init
                // left.
                messageHandler.sendEmptyMessage(10);
            }
        });
    }

    /**
     * Called from the union query's onFinish, so it runs whether that request succeeded or failed.
     * It redraws the labels after the POS account query and again after app init, and the second
     * redraw shows the init values.
     */
    private void refreshAfterCheck() {
        if (!isAdded()) {
            return;
        }
        PosAccountUtils.queryPosAccount(getActivity(), new ProgressCallback() {
            @Override
            public void onComplete() {
                messageHandler.sendEmptyMessage(10);
                initApp();
            }
        });
    }

    /**
     * Runs only from message 0, which is sent once AppConfig.unionBalance has been set, so the total
     * below always sees the union balance from the current refresh or the not-logged-in default.
     */
    private void queryBalance() {
        // Signed request with an empty parameter map. onStart shows the loading dialog, and
        // onFinish dismisses it and stops the pull-down animation even after an error. On error
        // the balance label keeps its previous text.
        ApiClient.sendSignedRequest(getActivity(), JsonFileNames.gb0001Json, new HashMap<String, String>(), new ResultListener() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String error) {
                Logger2.logError("QUERY_BALANCE_onFailure", error);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Logger2.logToFile("QUERY_BALANCE", jsonObject);
                try {
                    // Only a successful response updates AppConfig and the label; a failed one
                    // changes nothing here, and a JSONException is printed.
                    BasicResponse bodyObj = new BasicResponse(jsonObject).process();
                    if (bodyObj.isSuccess()) {
                        JSONObject body = bodyObj.getBody();
                        AppConfig.cardT0Balance = AmountFormatter.formatAmount((body.optString("acT0")));
                        AppConfig.cardT1Balance = AmountFormatter.formatAmount((body.optString("acT1")));
                        AppConfig.cardT1YBalance = AmountFormatter.formatAmount((body.optString("acT1Y")));
                        // optDouble falls back to 0 when acBal is absent, so cardBalance becomes the
                        // formatted "0.0" rather than an empty string.
                        AppConfig.cardBalance = AmountFormatter.formatAmount(body.optDouble("acBal", 0) + "");

                        AppConfig.rebateBalance = AmountFormatter.formatAmount(body.optString("custFissionBal"));
                        // When the QR account object is absent, both of its balances become "0".
                        // This keeps the total below parseable.
                        if (body.optString("qrAccount") == "null" | !body.has("qrAccount")) {
                            AppConfig.qrBalance = "0";
                            AppConfig.qrT0Balance = "0";
                        } else {
                            JSONObject jsonqrAccount = body.optJSONObject("qrAccount");
                            // The balances are in fen: the cast drops only a fraction of a fen, e.g.
                            // "1275.5" becomes 1275. A missing or empty balance reads as 0.
                            int balance = (int) jsonqrAccount.optDouble("acBal", 0);
                            int t0Balance = (int) jsonqrAccount.optDouble("acT0Bal", 0);
                            AppConfig.qrBalance = "" + AmountFormatter.formatAmount(balance + "");
                            AppConfig.qrT0Balance = "" + AmountFormatter.formatAmount(t0Balance + "");
                        }

                        // The same rule as for the QR account applies to the df QR and quick
                        // accounts: missing means both balances are "0", otherwise both are
                        // truncated to whole units and formatted.
                        if (body.optString("dfQRAccount") == "null" | !body.has("dfQRAccount")) {
                            AppConfig.dfQrBalance = "0";
                            AppConfig.dfQrT0Balance = "0";
                        } else {
                            JSONObject jsondfQRAccount = body.optJSONObject("dfQRAccount");
                            int balance = (int) jsondfQRAccount.optDouble("acBal", 0);
                            int t0Balance = (int) jsondfQRAccount.optDouble("acT0Bal", 0);
                            AppConfig.dfQrBalance = "" + AmountFormatter.formatAmount(balance + "");
                            AppConfig.dfQrT0Balance = "" + AmountFormatter.formatAmount(t0Balance + "");
                        }
                        if (body.optString("quickAccount") == "null" | !body.has("quickAccount")) {
                            AppConfig.quickBalance = "0";
                            AppConfig.quickT0Balance = "0";
                        } else {
                            JSONObject jsonquickAccount = body.optJSONObject("quickAccount");
                            int balance = (int) jsonquickAccount.optDouble("acBal", 0);
                            int t0Balance = (int) jsonquickAccount.optDouble("acT0Bal", 0);
                            AppConfig.quickBalance = "" + AmountFormatter.formatAmount(balance + "");
                            AppConfig.quickT0Balance = "" + AmountFormatter.formatAmount(t0Balance + "");
                        }

                        // The POS account reads its T0 figure from acT0, not acT0Bal, parses it
                        // with Double.parseDouble and truncates it; an empty value gives 0.
                        if (body.optString("posAccount") == "null" | !body.has("posAccount")) {
                            AppConfig.posBalance = "0";
                            AppConfig.posT0Balance = "0";
                        } else {
                            JSONObject jsonposAccount = body.optJSONObject("posAccount");
                            int balance = (int) jsonposAccount.optDouble("acBal", 0);
                            int t0Balance = 0;

                            if (!TextUtils.isEmpty(jsonposAccount.optString("acT0"))) {
                                t0Balance = (int) Double.parseDouble(jsonposAccount.optString("acT0"));
                                AppConfig.posT0Balance = "" + AmountFormatter.formatAmount(t0Balance + "");
                            } else {
                                AppConfig.posT0Balance = "0";
                            }

                            // posT0Balance is written again below from t0Balance. This replaces
                            // the value set in the branch above, so an empty acT0 ends up as the
                            // formatted 0 rather than the raw "0".
                            AppConfig.posBalance = "" + AmountFormatter.formatAmount(balance + "");
                            AppConfig.posT0Balance = "" + AmountFormatter.formatAmount(t0Balance + "");
                        }

                        // 总余额：各账户余额之和
                        String jsontotalSum = AmountFormatter.formatSum(Double.parseDouble(AppConfig.cardBalance) + Double.parseDouble(AppConfig.qrBalance) + Double.parseDouble(AppConfig.posBalance) + Double.parseDouble(AppConfig.unionBalance) + Double.parseDouble(AppConfig.quickBalance) + Double.parseDouble(AppConfig.dfQrBalance) + Double.parseDouble(AppConfig.rebateBalance)) + "";

                        balanceText.setText("" + jsontotalSum);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
                // Both the balance and the union callbacks end the pull-down animation, so it
                // stops as soon as either request finishes.
                refreshScrollView.onRefreshComplete();
            }
        });
    }

    /**
     * This is the first step of a refresh. The union query runs before the balance query because
     * the total needs AppConfig.unionBalance.
     */
    private void queryUnionAccount() {

        // When not loaded, no union request is sent: the union balance becomes "0.0" and the
        // balance query starts at once. refreshAfterCheck is not run in this branch, so the status
        // labels are only redrawn by the POS and init calls of an earlier loaded refresh.
        if (!AppConfig.loaded) {
            AppConfig.unionBalance = "0.0";
            messageHandler.sendEmptyMessage(0);
        } else {
            // When loaded, the union query runs first. Whatever its result, onFinish dismisses the
            // dialog, starts the POS account check and ends the pull-down animation.
            ApiClient.sendSignedRequest(getActivity(), JsonFileNames.unigb0001Json, new HashMap<String, String>(), new ResultListener() {
                @Override
                public void onStart() {
                    showLoadingDialog();
                }

                @Override
                public void onError(String error) {
                    Logger2.logError("UNION_QUERYACCOUNT_onFailure", error);
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    Logger2.logToFile("银联余额查询", jsonObject);
                    try {
                        BasicResponse bodyObj = new BasicResponse(jsonObject).process();
                        if (bodyObj.isSuccess()) {
                            JSONObject body = bodyObj.getBody();
                            // The union T0 balance is stored for other screens but is not part of
                            // the total below.
                            AppConfig.unionT0Balance = AmountFormatter.formatAmount(body.optString("acT0Bal"));
                            AppConfig.unionBalance = AmountFormatter.formatAmount(body.optString("acBal"));
                            // If the union request fails, unionBalance keeps its value from the
                            // previous refresh and the balance query is not started from here.
                            messageHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {
                    dismissLoadingDialog();
                    // Started here rather than on success, so a failed union request still
                    // refreshes the POS account and the status labels.
                    refreshAfterCheck();
                    refreshScrollView.onRefreshComplete();
                }
            });
        }
    }

    private void initViews(LayoutInflater inflater) {
        // The content is inflated with no parent and added to the scroll view. scrollView must
        // already be set, which onCreateView does before calling this method.
        refreshLayout = inflater.inflate(R.layout.merchant_refresh_layout, null);
        scrollView.addView(refreshLayout);

        // Each entry gets the shared click listener. The agent, help and share entries live in
        // this content, while the header views are wired in onCreateView.
        refreshLayout.findViewById(R.id.merchant_ll_gathering_code).setOnClickListener(clickListener);
        refreshLayout.findViewById(R.id.merchant_ll_trade_recode).setOnClickListener(clickListener);
        refreshLayout.findViewById(R.id.merchant_ll_realname).setOnClickListener(clickListener);
        refreshLayout.findViewById(R.id.merchant_ll_bankcard).setOnClickListener(clickListener);
        refreshLayout.findViewById(R.id.merchant_ll_kuaije_bankcard).setOnClickListener(clickListener);
        refreshLayout.findViewById(R.id.merchant_user_pos_in).setOnClickListener(clickListener);

        refreshLayout.findViewById(R.id.merchant_help_layout).setOnClickListener(clickListener);

        refreshLayout.findViewById(R.id.merchant_agent_fee_layout).setOnClickListener(clickListener);
        refreshLayout.findViewById(R.id.merchant_ll_share).setOnClickListener(clickListener);
        refreshLayout.findViewById(R.id.merchant_ll_update_vip).setOnClickListener(clickListener);
        refreshLayout.findViewById(R.id.merchant_ll_share_code).setOnClickListener(clickListener);
        refreshLayout.findViewById(R.id.merchant_ll_bankcard);

        // These two labels exist only in the inflated content, so updateStatusViews depends on
        // this lookup having run before message 10 arrives.
        contactText = (TextView) refreshLayout.findViewById(R.id.merchant_contact_text);
        posTypeText = (TextView) refreshLayout.findViewById(R.id.merchant_pos_type_text);

        // Starts the first data load as soon as the view is built. onResume then calls refresh
        // again, so a newly shown fragment queries twice.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merchant, container, false);
        // Header views come from the fragment layout itself. scrollView is assigned before
        // initViews because that method adds the content to it.
        refreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
        settingIcon = (ImageView) view.findViewById(R.id.merchant_iv_setting);
        settingIcon.setOnClickListener(clickListener);
        view.findViewById(R.id.merchant_iv_service).setOnClickListener(clickListener);
        view.findViewById(R.id.merchant_account_layout).setOnClickListener(clickListener);
        view.findViewById(R.id.merchant_account_jifen).setOnClickListener(clickListener);
        view.findViewById(R.id.merchant_account_amount).setOnClickListener(clickListener);
        nameText = (TextView) view.findViewById(R.id.tv_uname);
        // Name and masked login are set once from AppConfig when the view is created; a refresh
        // does not update them.
        nameText.setText(AppConfig.custName);
        jifenText = (TextView) view.findViewById(R.id.tv_jifen);
        accountText = (TextView) view.findViewById(R.id.tv_uaccount);
        accountText.setText(StringUtils.maskPhoneNumber(AppConfig.custLogin));
        balanceText = (TextView) view.findViewById(R.id.tv_uaccount_balance);
        refreshScrollView.setOnRefreshListener(refreshListener);
        scrollView = refreshScrollView.getRefreshableView();
        initViews(inflater);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The parameters shadow the fields, so this.requestCode and this.resultCode compare
        // against the stored 2 and 3.
        if (requestCode == this.requestCode && resultCode == this.resultCode) {
            refreshListener.onRefresh();
        }
    }

    public void refresh() {
        // The union query starts the asynchronous chain that ends in the balance query and label
        // redraws. The menu update below does not wait for it.
        queryUnionAccount();
        updateMenuVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes every time the fragment resumes, such as on return from any screen opened from
        // this menu.
        refresh();
    }
}
