/*
 * Drives the VIP upgrade screen. It shows the remaining membership days as a progress timeline and
 * shows a shipping panel when goods are out for delivery. It also lets the user buy one of two VIP
 * tiers or confirm receipt of goods. Every click goes through one listener: detail links open a
 * description page, and purchases refresh user info, ask the server whether buying is allowed,
 * then open a payment sheet for the default quick-pay card. That card is reloaded on every resume
 * and kept in bankCard, which the purchase path reads.
 */
package com.lk.td.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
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
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.RayTimeLine6Month;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the payment sheet's listener in showPayDetail, so onPayFinished runs when a
 * payment started from this screen completes.
 */
public class UpdateVipActivity extends BaseActivity implements PayDetailFragment.OnPayDoneListener {

    private CommonTitleBar titleBar;
    private LinearLayout doufuLayout, vip99Layout, vip199Layout, wuliuLayout;
    private RayTimeLine6Month expiryTimeline;
    private TextView expiryText, deliveryStatusText, orderIdText;

    /**
     * Default quick-pay card from the latest card-list response, or null when no entry is flagged
     * default. Purchases are refused with a toast while it is null.
     */
    private BankCardItem bankCard;

    /**
     * Must run after setContentView because every lookup here reads that layout. clickListener is
     * set by a field initializer, so it already exists when the listeners are attached.
     */
    private void initViews() {
        wuliuLayout = findViewById(R.id.ll_show_wuliu);
        deliveryStatusText = findViewById(R.id.tv_fahuo_status);
        orderIdText = findViewById(R.id.tv_fahuo_orderid);
        findViewById(R.id.btn_confirm_sign).setOnClickListener(clickListener);
        findViewById(R.id.ll_see_wuliu).setOnClickListener(clickListener);
        // An express status of "0" hides the shipping panel. Any other value shows it, filled with
        // the ship date and tracking number held in AppConfig.
        if (AppConfig.expressStatus.equals("0")) {
            wuliuLayout.setVisibility(View.GONE);
        } else {
            wuliuLayout.setVisibility(View.VISIBLE);
            deliveryStatusText.setText("已发货(" + AppConfig.expressDate + ")");
            orderIdText.setText("单号:" + AppConfig.expressId);
        }
        doufuLayout = findViewById(R.id.update_vip_ll_doufu);
        vip99Layout = findViewById(R.id.update_vip_ll_vip99);
        vip199Layout = findViewById(R.id.update_vip_ll_vip199);
        titleBar = findViewById(R.id.titlebar_update_vip);
        findViewById(R.id.update_vip_buy198).setOnClickListener(clickListener);
        findViewById(R.id.update_vip_buy298).setOnClickListener(clickListener);
        findViewById(R.id.update_vip_tv_198_detail).setOnClickListener(clickListener);
        findViewById(R.id.update_vip_tv_298_detail).setOnClickListener(clickListener);
        expiryText = findViewById(R.id.update_vip_tv_daoqi);
        expiryTimeline = findViewById(R.id.update_vip_mtimeline);
        // Draws the timeline and day count from the cached membership days at startup.
        // onPayFinished repeats this after user info is refreshed.
        refreshExpiry(AppConfig.cacheTtl);
    }

    /**
     * Reports receipt of the goods by sending express status "2" with the current tracking number.
     * The panel is hidden only when the response reports success, and a request error shows the
     * shared error message.
     */
    private void confirmDelivery() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("expressStatus", "2");
        params.put("expressId", AppConfig.expressId);
        ApiClient.sendSignedRequest(this,
                JsonFileNames.sy0036Json, params,
                new ResultListener() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Logger2.logToFile("COMFIRM_GOODS", jsonObject);
                        try {
                            BasicResponse response = new BasicResponse(jsonObject).process();
                            if (response.isSuccess()) {
                                // The view change is posted to the main thread so it works
                                // whichever thread delivers the callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        wuliuLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (JSONException e_) {
                            e_.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        showRequestError();
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onStart() {
                    }
                });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_vip);
        // The back button is set on this local reference. initViews looks the same view up again
        // into the field.
        CommonTitleBar titleBar = findViewById(R.id.titlebar_update_vip);
        titleBar.setBackButton(this, true);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up a default card the user may have just bound or
        // changed on another screen.
        loadDefaultCard();
    }

    /**
     * Fetches the user's quick-pay cards and keeps the one flagged default. onStart and onFinish
     * are empty, so no loading dialog appears for this request.
     */
    public void loadDefaultCard() {
        HashMap<String, String> params = new HashMap<>();
        ApiClient.sendSignedRequest(this,
                JsonFileNames.quick0007Json, params,
                new ResultListener() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            BasicResponse response = new BasicResponse(jsonObject).process();
                            if (response.isSuccess()) {
                                // Cleared before scanning, so a list without a default card leaves
                                // null rather than a card from an earlier load. On a failed
                                // response the previous value is kept.
                                bankCard = null;
                                JSONArray array = response.getBody().optJSONArray("cardList");
                                // The loop does not stop at the first match, so if several entries
                                // have isDefault 1 the last one wins. Entries without isDefault
                                // count as non-default, and a missing cardList skips the loop.
                                for (int k = 0; array != null && k < array.length(); k++) {
                                    JSONObject object = array.getJSONObject(k);
                                    if (object.optInt("isDefault", 0) == 1) {
                                        bankCard = new BankCardItem();
                                        bankCard.setCardName(object.optString("cardName"));
                                        bankCard.setBankName(object.optString("bankName"));
                                        bankCard.setIssno(object.optString("issno"));
                                        bankCard.setCardNo(object.optString("cardNo"));
                                        bankCard.setCnapsCode((object.optString("cnapsCode")));
                                        bankCard.setIssuerNo(object.optString("issno"));
                                        bankCard.setPhoneNo(object.optString("cardPhoneNo"));
                                        bankCard.setCvn2((object.optString("cvn2")));
                                        bankCard.setValidDate((object.optString("validate")));
                                        bankCard.setIdCardNo(object.optString("cardIdNo"));
                                        bankCard.setSingleLimit((AmountFormatter.format(object.optString("singleLimit"))));
                                        bankCard.setDayLimit((AmountFormatter.format(object.optString("dayLimit"))));
                                        // Card type "02" marks a credit card. Any other value,
                                        // including a missing one, marks it as not credit.
                                        boolean iszhi = "02".equals(object.optString("cardType")) ? true : false;
                                        bankCard.setCreditCard(iszhi);
                                    }
                                }
                            }
                        } catch (JSONException e_) {
                            e_.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        showRequestError();
                    }

                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onStart() {
                    }
                });

    }

    /**
     * Maps remaining days to progress at 10 per full 30 days. For example, 95 days gives 95/30 = 3
     * and progress 30, while 29 days gives 0. Zero or negative days also land in the month < 1
     * branch and give 0.
     */
    private void refreshExpiry(int cacheTtl) {
        // 每满30天进度增加10
        int month = cacheTtl / 30;
        if (month < 1) {
            expiryTimeline.setProgress(0.0F);
        } else {
            expiryTimeline.setProgress(month * 10);
        }
        // A positive day count shows the days left. Zero or fewer shows the prompt to upgrade to
        // membership instead.
        if (cacheTtl > 0) {
            expiryText.setText("距离到期还有" + AppConfig.cacheTtl + "天");
        } else {
            expiryText.setText("你还不是会员请先升级");
        }
    }

    /**
     * Closes the screen first, then re-fetches user info and redraws the expiry view once
     * AppConfig has been updated.
     */
    @Override
    public void onPayFinished() {
        finish();
        MApplication.refreshUserInfo(UpdateVipActivity.this, new MApplication.InitCallback() {

            @Override
            public void onInitialized() {
                refreshExpiry(AppConfig.cacheTtl);
            }
        });
    }

    /**
     * Dispatches clicks by view id for every view wired in initViews. Ids not listed fall to the
     * default case and do nothing.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {

        @Override
        protected void onSingleClick(View view) {
            switch (view.getId()) {
                // The is198 extra selects which tier's text VIPDetailActivity shows: true here,
                // false for the other detail link.
                case R.id.update_vip_tv_198_detail:
                    startActivity(new Intent(context, VIPDetailActivity.class)
                            .putExtra("is198", true));
                    break;

                case R.id.update_vip_buy198:
                    // User info is refreshed first so the check reads a current
                    // AppConfig.sessionTtl. Only a value of 1 lets the purchase go on; otherwise a
                    // toast tells the user the service is unavailable and to contact the agent.
                    MApplication.refreshUserInfo(UpdateVipActivity.this, new MApplication.InitCallback() {

                        @Override
                        public void onInitialized() {
                            boolean mva = AppConfig.sessionTtl == 1;
                            if (mva) {
                                purchaseVip("198");
                            } else {
                                ToastUtil.show((Activity) UpdateVipActivity.this, (CharSequence) "您不支持该业务,请联系代理商");
                            }
                        }
                    });
                    break;
                case R.id.update_vip_tv_298_detail:
                    startActivity(new Intent(context, VIPDetailActivity.class)
                            .putExtra("is198", false));
                    break;

                case R.id.update_vip_buy298:
                    MApplication.refreshUserInfo(UpdateVipActivity.this, new MApplication.InitCallback() {

                        @Override
                        public void onInitialized() {
                            boolean mva = AppConfig.sessionTtl == 1;
                            if (mva) {
                                // Same flow as the first tier, with "298" passed as the tier and
                                // payment amount.
                                purchaseVip("298");
                            } else {
                                ToastUtil.show((Activity) UpdateVipActivity.this, (CharSequence) "您不支持该业务,请联系代理商");
                            }
                        }
                    });
                    break;
                case R.id.ll_see_wuliu:
                    // Opens the tracking page in a web view, passing the ship date and tracking
                    // number from AppConfig as query parameters.
                    startActivity(new Intent(context, WebviewActivity.class)
                            .putExtra("wb_url", "https://m.kuaidi100.com/index_all.html?type=" + AppConfig.expressDate + "&postid=" + AppConfig.expressId).putExtra("title", "快递详情"));
                    break;
                case R.id.btn_confirm_sign:
                    // Receipt is confirmed through a yes/no dialog. Only the positive button calls
                    // confirmDelivery, and both buttons close the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(UpdateVipActivity.this);
                    builder.setTitle(getResources().getString(R.string.wenxintishi));
                    builder.setMessage("是否确认收货?");
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmDelivery();
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Asks the server, with AppConfig.bankCode sent as agentId, whether this user may buy. The
     * flag inside the response's type object picks the next step. A loading dialog covers the
     * request from onStart to onFinish.
     */
    private void purchaseVip(final String vipType) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("agentId", AppConfig.bankCode);
        ApiClient.sendSignedRequest(this,
                JsonFileNames.tjsvip0001Json, params,
                new ResultListener() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Logger2.logToFile("CHARGE_BUYPOS", jsonObject);
                        try {
                            BasicResponse response = new BasicResponse(jsonObject).process();
                            if (response.isSuccess()) {
                                JSONObject obj = response.getBody().optJSONObject("type");
                                // A missing flag reads as 0. With flag 0, the user is prompted to
                                // apply for or bind a terminal. Flag 1 continues toward payment,
                                // flag 2 shows the server's msg, and any other value does nothing.
                                int flag = obj.optInt("flag", 0);
                                final String msg = obj.optString("msg");
                                if (flag == 0) {
                                    UpdateVipActivity.this.promptTerminalBinding();
                                } else if (flag == 1) {
                                    // With no quick cards bound, the user is sent to set a pay
                                    // password when AppConfigChecker.isAppIdMissing is true, and
                                    // otherwise to bind a quick-pay card. With cards bound,
                                    // payment opens only if loadDefaultCard found a default card.
                                    if (AppConfig.quickCardNum == 0) {
                                        if (AppConfigChecker.isAppIdMissing()) {
                                            DialogUtils.showSetPayPwdDialog(UpdateVipActivity.this, true);
                                        } else {
                                            DialogUtils.showBindKuaiJieDialog((Context) UpdateVipActivity.this);
                                        }
                                    } else {
                                        if (bankCard != null) {
                                            showPayDetail(vipType);
                                        } else {
                                            ToastUtil.show(activity, (CharSequence) "请设置默认快捷卡片");
                                        }
                                    }
                                } else if (flag == 2) {
                                    showMessageDialog(msg);
                                }
                            }
                        } catch (JSONException e_) {
                            e_.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        showRequestError();
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }
                });
    }

    /**
     * Opens the payment sheet for an amount such as "198". The amount is stored on the PosData
     * singleton, not in the bundle; the bundle carries the default card and an isZHI flag of
     * false.
     */
    private void showPayDetail(String money) {
        PosData.getInstance().setAmount(money);
        PayDetailFragment fragment = new PayDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isZHI", false);
        bundle.putSerializable("data", bankCard);
        fragment.setArguments(bundle);
        fragment.setPayListener((PayDetailFragment.OnPayDoneListener) this);
        fragment.show(getSupportFragmentManager(), "CreditRepaymentDetailActivity");
    }

    /**
     * Offers two routes when no terminal is bound. The negative button opens the terminal
     * application screen, and the positive one opens the device screen with action "UpdateVip".
     */
    private void promptTerminalBinding() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("\n是否已有终端\n需绑定终端后进行会员升级\n");
        builder.setNegativeButton("去申请", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpdateVipActivity.this.startActivity(new Intent(UpdateVipActivity.this.context, TerminalApplicationActivity.class));
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UpdateVipActivity.this.startActivity(new Intent(UpdateVipActivity.this, TabDeviceActivity.class).setAction("UpdateVip"));
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
