/*
 * Turns the server's reply to a cash-in payment into the next screen, dialog or toast for the
 * calling activity. The JSON is first wrapped and processed by BasicResponse. On success the
 * branch depends on the shared PosData trade type and the body's whiteCardFlag. On failure it
 * depends on the body's RSPCOD, or on the response code for the card-unlock case. Any
 * JSONException ends in a generic parse-failure message.
 */
package com.lk.td.pay.toast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.MainTabActivity;
import com.lk.td.pay.activity.NameIDcardCheckActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.activity.UnlockBlackListActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.utils.TradeRecordHelper;
import com.lk.td.pay.utils.UmengReportUtil;

import dalravex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CashInHandler {

    /**
     * Either button finishes the activity: "yes" first opens the unlock screen with the card
     * number, and "no" first shows a failure toast.
     */
    private static void showUnlockDialog(Activity activity, final String cardNo) {
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name)).setMessage("是否解锁银行卡")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(activity, UnlockBlackListActivity.class).putExtra("cardNo", cardNo));
                        activity.finish();
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ToastUtil.showShortToast("交易失败");
                        activity.finish();
                    }
                }).show();
    }

    public static void handleCashInResponse(BaseActivity baseActivity, final Activity activity, JSONObject response) {
        try {
            BasicResponse mBasicResponse = new BasicResponse(response).process();
            JSONObject mPayBody = mBasicResponse.getBody();
            if (mBasicResponse.isSuccess()) {
                // Trade type 1 ends here with a success toast, before whiteCardFlag is looked at.
                if (PosData.getInstance().getTradeType() == 1) {
                    ToastUtil.showShortSuccessToast(activity, activity.getString(com.lk.td.pay.zxb.R.string.update_success));
                    activity.finish();
                } else if (mPayBody.has("whiteCardFlag")) {
                    if (mPayBody.optInt("whiteCardFlag") == 1) {
                        // Inside this branch the flag is always 1, so queryTradeRecord always
                        // receives 1.
                        int flag = mPayBody.optInt("whiteCardFlag");
                        TradeRecordHelper trademHelper = new TradeRecordHelper();
                        trademHelper.queryTradeRecord(activity, baseActivity, true, PosData.getInstance().getOrderNo(), flag, PosData
                                .getInstance().getTradeAmount());
                    } else {
                        Intent intent = new Intent(activity, ShowMsgActivity.class);
                        intent.setAction("ACTION_CASH_IN");
                        // This is always true here, because the outer branch only runs on success.
                        intent.putExtra("code", mBasicResponse.isSuccess());
                        intent.putExtra("prdordNo", PosData.getInstance().getPrdordNo());
                        intent.putExtra("msg", mBasicResponse.getMessage());
                        intent.putExtra("PAY_FLAG", true);
                        intent.putExtra("isWhiteCard", false);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                } else {
                    // This is the only branch that posts its UI through runOnUiThread. The others
                    // show dialogs, toasts and activities from the calling thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShortToast(activity.getString(com.lk.td.pay.zxb.R.string.trade_finish_no_whitecard));
                        }
                    });
                }
            } else {
                // getString throws JSONException when RSPCOD is missing, which skips every branch
                // below and lands in the catch block.
                if (mPayBody.getString("RSPCOD").equals("000252")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getResources().getString(R.string.app_name));
                    builder.setMessage(com.lk.td.pay.zxb.R.string.card_certification_to_the_excess);
                    builder.setNegativeButton(activity.getString(com.lk.td.pay.zxb.R.string.cancel), new DialogInterface.OnClickListener() {
                        // Unlike the unlock dialog, neither button here finishes the current
                        // activity; both only start another screen.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(activity, MainTabActivity.class));
                        }
                    });
                    // The verification screen receives AppConfig.upgrade as a string, for example
                    // "" + 2 gives "2".
                    builder.setPositiveButton(activity.getString(com.lk.td.pay.zxb.R.string.comfirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(activity, NameIDcardCheckActivity.class).putExtra
                                    ("USER_LEVEL", "" + AppConfig.upgrade));
                        }
                    });
                    builder.create().show();
                } else if (mPayBody.getString("RSPCOD").equals("000270")) {
                    UmengReportUtil.reportErrorMessage(activity, "CashInConfirmActivity", "支付失败,请提升额度:" +
                            mPayBody.getString("RSPCOD"));
                    baseActivity.showFailureMessage(activity, mBasicResponse.getMessage());
                } else if (mPayBody.getString("RSPCOD").equals("000277")) {
                    UmengReportUtil.reportErrorMessage(activity, "CashInConfirmActivity", "支付失败,可用额度不足,交易失败:" +
                            mPayBody.getString("RSPCOD"));
                    baseActivity.showFailureMessage(activity, mBasicResponse.getMessage());
                } else if (mPayBody.getString("RSPCOD").equals("000272")) {
                    ToastUtil.showShortToast(activity.getString(com.lk.td.pay.zxb.R.string.trade_fail_authentication));
                    activity.startActivity(new Intent(activity, NameIDcardCheckActivity.class).putExtra("USER_LEVEL",
                            "" + AppConfig.upgrade));
                } else if (mBasicResponse.getCode().equals("000281")) {
                    showUnlockDialog(activity, PosData.getInstance().getCardNo());
                } else {
                    UmengReportUtil.reportErrorMessage(activity, "CashInConfirmActivity", "支付失败:" + mBasicResponse
                            .getMessage() + mPayBody.getString("RSPCOD"));
                    baseActivity.showFailureMessage(activity, mBasicResponse.getMessage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            UmengReportUtil.reportErrorMessage(activity, "CashInConfirmActivity", "支付失败:" + e);
            baseActivity.showFailureMessage(activity, activity.getString(com.lk.td.pay.zxb.R.string.data_analytical_failure));
        }
    }
}
