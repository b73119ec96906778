/*
 * Posts form-encoded JSON requests through OkHttp. Each send fills the caller's map with device,
 * version and timestamp fields and encrypts password fields. It then signs the JSON of the map and
 * wraps it as REQ_BODY, with a REQ_HEAD holding SIGN, inside one REQ_MESSAGE form field. Calls run
 * asynchronously, and ResponseCallback relays the outcome to the ResultListener on the main
 * thread.
 */
package com.lk.td.pay.http;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.AppPaths;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.utils.JsonUtil;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.TerminalUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.FormBody;

public class ApiClient {

    private static OkHttpClient client;
    /**
     * Holds only the most recent call; each send overwrites it, so cancelRequest cancels just that
     * one.
     */
    private static Call call;

    public static void cancelRequest(){
        if (call!=null){
            call.cancel();
        }
    }

    /**
     * Mutates the caller's map in place, so the map must be modifiable and keeps the added fields
     * afterwards.
     */
    public static void sendSignedRequest(Context context, String actionName, Map<String, String> item, ResultListener listener) {

        if (item.containsKey("custPwd")) {

            // custPwd is sent unchanged when loginType is LCODE or the value is exactly 32
            // characters long; a 6-character value, for example, goes through CryptoUtil.encrypt.
            if (!TextUtils.isEmpty(item.get("loginType")) && item.get("loginType").equals("LCODE")){
                item.put("custPwd", item.get("custPwd"));
            }else{
                if (item.get("custPwd").length()==32){
                    item.put("custPwd", item.get("custPwd"));
                }else{
                    item.put("custPwd", CryptoUtil.encrypt(item.get("custPwd")));
                }
            }
        }

        if (item.containsKey("newPwd")) {
            item.put("newPwd", CryptoUtil.encrypt(item.get("newPwd")));
        }

        item.put("sysType", "Android");
        item.put("sysVersion", AppPaths.androidRelease);
        item.put("appVersion", SystemUtils.getVersionName(context));
        item.put("sysTerNo", TerminalUtil.getTerminalNo(context));
        item.put("txnDate", SystemUtils.formatCurrentTime("yyMMdd"));
        item.put("txnTime", SystemUtils.formatCurrentTime("HHmmss"));
        item.put("MODEL", Build.MODEL);
        item.put("MANUFACTURER", Build.MANUFACTURER);
        item.put("ip", SystemUtils.getLocalIpAddress(context));

        // When AppConfig is loaded but has no custId, the request is abandoned before
        // listener.onStart, so the listener gets no callback at all. Before loading, custId is
        // sent empty, and custMobile falls back to AppConfig.custLogin only when the caller left
        // it empty.
        if (AppConfig.loaded) {
            if (TextUtils.isEmpty(AppConfig.custId)){
                return;
            }
            item.put("custId", AppConfig.custId);
            if (TextUtils.isEmpty(item.get("custMobile"))) {
                item.put("custMobile", AppConfig.custLogin);
            }
        }else{
            item.put("custId", "");
        }

        if (AppConfig.loaded && TextUtils.isEmpty(AppConfig.custId)){
            return;
        }

        Gson gson = new GsonBuilder().serializeNulls().create();

        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, Object> head = new HashMap<String, Object>();
        // The signature covers the map after every field above is added; anything put into item
        // later would be sent but not signed.
        head.put("SIGN", CryptoUtil.sign(JsonUtil.toJsonString(item)));
        params.put("REQ_BODY", item);
        params.put("REQ_HEAD", head);

        // A new client is built per call, with 20-second connect, write and read timeouts and no
        // retry on connection failure.
        client = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS).retryOnConnectionFailure(false)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        FormBody requestBody = new FormBody.Builder()
                .add("REQ_MESSAGE", gson.toJson(params)).build();

        Request request = new Request.Builder()
                .url("http://203.0.113.1:8080/mpcctp/"+actionName)
                .post(requestBody)
                .build();

        // onStart fires synchronously on the calling thread before queueing; the remaining
        // callbacks arrive later through ResponseCallback.
        listener.onStart();
        try {
            // An exception here is only printed, and the listener then has received onStart but
            // nothing after it.
            ResponseCallback callback = new ResponseCallback(listener);
            call = client.newCall(request);
            call.enqueue(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pipeline as sendSignedRequest, but custPwd is encrypted regardless of length or login
     * type, and custId and custMobile stay as the caller set them. It posts to a different service
     * path, and queueing errors propagate to the caller.
     */
    public static void sendRequest(Context context, String actionName, Map<String, String> item, ResultListener listener) {
        if (item.containsKey("custPwd")) {
            item.put("custPwd", CryptoUtil.encrypt(item.get("custPwd")));
        }

        if (item.containsKey("newPwd")) {
            item.put("newPwd", CryptoUtil.encrypt(item.get("newPwd")));
        }

        item.put("sysType", "Android");
        item.put("sysVersion", AppPaths.androidRelease);
        item.put("appVersion", SystemUtils.getVersionName(context));
        item.put("sysTerNo", TerminalUtil.getTerminalNo(context));
        item.put("txnDate", SystemUtils.formatCurrentTime("yyMMdd"));
        item.put("txnTime", SystemUtils.formatCurrentTime("HHmmss"));
        item.put("MODEL", Build.MODEL);
        item.put("MANUFACTURER", Build.MANUFACTURER);
        item.put("ip", SystemUtils.getLocalIpAddress(context));

        // Gives no listener callback at all when AppConfig is loaded without a custId.
        if (AppConfig.loaded && TextUtils.isEmpty(AppConfig.custId)){
            return;
        }

        Gson gson = new GsonBuilder().serializeNulls().create();

        HashMap<String, Object> params = new HashMap<String, Object>();
        HashMap<String, Object> head = new HashMap<String, Object>();
        head.put("SIGN", CryptoUtil.sign(JsonUtil.toJsonString(item)));
        params.put("REQ_BODY", item);
        params.put("REQ_HEAD", head);

        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        FormBody requestBody = new FormBody.Builder()
                .add("REQ_MESSAGE", gson.toJson(params))
                .build();
        Request request = new Request.Builder()
                .url("http://203.0.113.2:8080/mpservice/"+actionName)
                .post(requestBody)
                .build();

        listener.onStart();
        ResponseCallback callback = new ResponseCallback(listener);
        call = client.newCall(request);
        call.enqueue(callback);
    }
}
