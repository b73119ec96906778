/*
 * Runs the pre-payment check on a card and sends the user to the next step. checkWhiteCard sends a
 * signed kb0002 request with the card, customer, amount and flags. Depending on the response code
 * it opens the signature pad, offers bank-card authentication or a limit raise in a dialog, or
 * shows a message. In each dialog "no" finishes the calling activity, and "yes" starts the next
 * activity for a result, using a request code from the static fields. It reads shared state from
 * AppConfig (custId, statusCode, idcardImgExist, upgrade) and from PosData.
 */
package com.lk.td.pay.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.lk.td.pay.activity.AddMoneyActivity;
import com.lk.td.pay.activity.CreditCheckSMSActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthDialogUtil {


    /**
     * Request codes for startActivityForResult. ADD_MONEY_REQUEST and SIGNATURE_REQUEST hold the
     * same value, 1211, so a result handler sees both as one code.
     */
    public static int ADD_MONEY_REQUEST = 1211;
    public static int CREDIT_CHECK_REQUEST = 1212;
    public static int WHITE_CARD_REQUEST = 1210;
    public static int SIGNATURE_REQUEST = 1211;
    public static boolean signatureEnabled = false;
    public static boolean bluetoothEnabled = false;

    /**
     * Asks whether to raise the limit. "Yes" opens AddMoneyActivity for a result with FROMSWING
     * set, and "no" closes the calling screen.
     */
    public static void showAddLimitDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.prompt));
        builder.setMessage(R.string.auth_self_addlimit);

        builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Finishing the activity drops the payment screen that raised the dialog.
                activity.finish();
            }
        });
        builder.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {


                Intent intent = new Intent(activity, AddMoneyActivity.class);
                intent.putExtra("FROMSWING", true);
                activity.startActivityForResult(intent, ADD_MONEY_REQUEST);

            }
        });
        // Window attributes can only be changed once the dialog exists, so they are set between
        // create and show. An alpha of 1 keeps the dialog fully opaque.
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams l = window.getAttributes();
        l.alpha = 1;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(l);

        dialog.show();
    }

    /**
     * 是否需要去进行银行卡认证
     */
    public static void showBankCardAuthDialog(final Activity activity, final String cardnum, final String amt) {
        // Built the same way as showAddLimitDialog, but the dialog sits at the bottom of the
        // screen.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(activity.getString(R.string.prompt));
        dialog.setMessage(R.string.go_bankcard_authentication);

        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
            }
        });
        // Card number and amount travel on so CreditCheckSMSActivity can carry on the same
        // payment; USER_LEVEL is AppConfig.upgrade as text.
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent intent = new Intent(activity,
                        CreditCheckSMSActivity.class);
                intent.putExtra("FROMSWING", true);
                intent.putExtra("USER_LEVEL", "" + AppConfig.upgrade);
                intent.putExtra("cardNo", cardnum);
                intent.putExtra("amount", amt);
                activity.startActivityForResult(intent, CREDIT_CHECK_REQUEST);
                // The dialog is dismissed after the next activity has been started.
                dialogInterface.dismiss();

            }
        });
        AlertDialog alertDialog = dialog.create();

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams l = window.getAttributes();
        l.alpha = 1;
        window.setGravity(Gravity.BOTTOM);

        window.setAttributes(l);
        alertDialog.show();

    }


    /**
     * The request is sent asynchronously and every outcome arrives through the listener. disCount
     * is sent as mediaType, and isBluetooth is only passed on to the signature pad.
     */
    public static void checkWhiteCard(final Activity activity, final String cardNum, final String amt, String disCount, final boolean isBluetooth) {
        HashMap<String, String> map = new HashMap<>();
        map.put("cardNo", cardNum);
        map.put("custId", AppConfig.custId);
        map.put("payAmt", amt);
        map.put("mediaType", disCount);
        // isEasy is sent only when statusCode is 2 and idcardImgExist is 0; otherwise the key is
        // absent.
        if (AppConfig.statusCode == 2 && AppConfig.idcardImgExist == 0) {
            map.put("isEasy", "1");
        }
        // Any direct product status other than 0 is sent as "1".
        map.put("directPrdStatus", PosData.getInstance().getDirectPrdStatus() == 0 ? "0" : "1");
        ApiClient.sendSignedRequest(activity, JsonFileNames.kb0002Json, map, new ResultListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(String message) {
                // On a network failure the user only gets a toast, and the activity stays open.
                ToastUtil.showLongToastOnUi(activity, MApplication.instance.getString(R.string.net_erro));
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The full response is written to the log file before it is parsed.
                Logger2.logToFile("ISWHITECARD", response);
                try {
                    JSONObject body = response.getJSONObject("REP_BODY");
                    // A missing REP_BODY or RSPCOD throws here and ends in the catch with nothing
                    // shown. "1" goes on to the signature pad; "0" and "000270" offer card
                    // authentication or a limit raise only when idcardImgExist is 1, else the VIP
                    // update message.
                    if (body.getString("RSPCOD").equals("1")) {
                        // This leaves the payment check: the signature pad replaces the current
                        // activity.
                        openSignaturePad(activity, isBluetooth);
                    } else if (body.getString("RSPCOD").equals("0")) {
                        if (AppConfig.idcardImgExist == 1) {
                            showBankCardAuthDialog(activity, cardNum, amt);

                        } else
                            DialogUtils.showMessage(activity, activity.getResources().getString(R.string.please_update_vip));
                    } else if (body.optString("RSPCOD").equals("000270")) {
                        if (AppConfig.idcardImgExist == 1) {
                            showAddLimitDialog(activity);
                        } else
                            DialogUtils.showMessage(activity, activity.getResources().getString(R.string.please_update_vip));
                    } else if (body.optString("RSPCOD").equals("000265")) {
                        DialogUtils.showMessage(activity, activity.getString(R.string.code000265));
                    } else if (body.optString("RSPCOD").equals("000266")) {
                        DialogUtils.showMessage(activity, activity.getString(R.string.code000266));
                    } else if (body.optString("RSPCOD").equals("000271")) {
                        DialogUtils.showMessage(activity, activity.getString(R.string.code000271));
                    } else if (body.optString("RSPCOD").equals("000801")) {
                        DialogUtils.showMessage(activity, activity.getString(R.string.system_wrong_trade_fail));
                    } else if (body.optString("RSPCOD").equals("000277")) {
                        DialogUtils.showMessage(activity, activity.getString(R.string.code000277));
                    } else {
                        // Any other code shows the server's own RSPMSG text.
                        DialogUtils.showMessage(activity, body.optString("RSPMSG"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
            }


        });
    }

    /**
     * Starts the pad without waiting for a result, then finishes the caller so it leaves the back
     * stack.
     */
    public static void openSignaturePad(Activity activity, boolean isBluetooth) {
        Intent intent = new Intent(activity, SignaturePadActivity.class);
        intent.putExtra("isBluetooth", isBluetooth);
        activity.startActivity(intent);
        activity.finish();
    }
}
