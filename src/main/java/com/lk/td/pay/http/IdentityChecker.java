/*
 * Sends two identity-verification requests through ApiClient.sendRequest and turns each reply into
 * a ResultCallback outcome. Both methods compress the bitmaps to strings, put the identity number
 * under custId, add a fixed syspcType, and wrap the reply in BasicResponse. compareFaces reports
 * the DATA string, and checkPoliceInfo reports a score from DATA's entity. Server-side failures
 * pass on the response detail, and JSON errors become the localized net_erro text.
 */
package com.lk.td.pay.http;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.callback.ResultCallback;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityChecker {
    public static void compareFaces(final Activity activity, Bitmap face1, Bitmap face2, String identityCardNo, final ResultCallback callback) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("face1", ScreenUtils.compressBitmapToString(face1));
        data.put("face2", ScreenUtils.compressBitmapToString(face2));
        data.put("custId", identityCardNo);
        data.put("syspcType", "doupay");

        // Because sendRequest leaves custId alone, the identity number is sent as custId instead
        // of AppConfig's value.
        ApiClient.sendRequest(activity, JsonFileNames.ydbs0002Json, data, new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject object) {
                Logger2.logToFile("COMPARE", object);

                try {

                    BasicResponse response = new BasicResponse(object).process();

                    if (response.isSuccess()) {
                        String sim = response.getBody().optString("DATA");
                        // The first argument is the fixed string "0.5" and the second is the DATA
                        // value as text; optString yields an empty string if DATA is missing.
                        callback.onSuccess("0.5", sim);
                    } else {
                        callback.onError(response.getDetail());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(activity.getString(R.string.net_erro));
                }
            }

            @Override
            public void onError(String msg) {
                // Network failures are logged, shown as a long toast, and passed on with the raw
                // message, whereas checkPoliceInfo passes the localized text.
                Logger2.printWithTag("人脸报错", msg);
                ToastUtil.showLongToast(activity.getString(R.string.net_erro));
                callback.onError(msg);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    public static void checkPoliceInfo(final Activity activity, String personalName, String identityCardNo, Bitmap collectPhoto, final ResultCallback callback) {

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("collectPhotoB64", ScreenUtils.compressBitmapToString(collectPhoto));
        data.put("personalName", personalName);
        data.put("identityCardNo", identityCardNo);
        // The identity number is sent both as identityCardNo and as custId.
        data.put("custId", identityCardNo);
        data.put("syspcType", "doupay");

        ApiClient.sendRequest(activity, JsonFileNames.ydbs0001Json, data, new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(JSONObject object) {
                Logger2.logToFile("POLICE", object);


                try {

                    BasicResponse response = new BasicResponse(object).process();

                    if (response.isSuccess()) {
                        JSONObject body = response.getBody().optJSONObject("DATA");

                        // A DATA object without entity counts as a refusal, with DATA's msg as the
                        // error text.
                        if (body.has("entity")) {
                            JSONObject entity = body.optJSONObject("entity");

                            String score = entity.optString("score");

                            // The first argument is empty and the second is the entity's score as
                            // text.
                            callback.onSuccess("", score);
                        } else {
                            callback.onError(body.optString("msg"));
                        }
                    } else {
                        callback.onError(response.getDetail());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(activity.getString(R.string.net_erro));
                }
            }

            @Override
            public void onError(String msg) {
                // Uses the UI-thread toast variant and reports the localized net_erro text instead
                // of msg.
                ToastUtil.showShortToastOnUi(activity,activity.getString(R.string.net_erro));
                callback.onError(activity.getString(R.string.net_erro));
            }

            @Override
            public void onFinish() {

            }
        });
    }
}
