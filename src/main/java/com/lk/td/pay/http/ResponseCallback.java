/*
 * Adapts OkHttp's background-thread callbacks to a ResultListener on the main thread. Every
 * outcome is posted to a main-looper Handler. Each outcome that reaches the Handler ends with a
 * single onFinish, preceded by onSuccess or onError where one applies.
 */
package com.lk.td.pay.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class ResponseCallback implements Callback{

    private Handler handler;
    private ResultListener listener;

    public ResponseCallback(ResultListener listener){
        this.listener = listener;
        // Bound to the main looper, so listener methods run on the UI thread whichever thread
        // OkHttp uses.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Failures whose text contains "closed" skip onError and produce only onFinish.
                if (!e.toString().contains("closed")){
                    listener.onError(e.getMessage());
                }
                listener.onFinish();
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        // The body is read on OkHttp's thread because reading it performs network I/O; only the
        // resulting string crosses to the main thread.
        final String body = response.body().string();
        handler.post(new Runnable() {
            @Override
            public void run() {
                parseResponse(body);
            }
        });
    }

    private void parseResponse(Object result){

        // Empty or whitespace-only bodies report an error and finish here, outside the try, so
        // onFinish is not called twice.
        if (result == null || result.toString().trim().equals("")) {
            listener.onError("请求结果是空的");
            listener.onFinish();
            return;
        }

        try {
            JSONObject object = new JSONObject(result.toString());
            // Both REP_HEAD and REP_BODY must be present; a reply with only one is reported as
            // abnormal data.
            if (object.has("REP_HEAD") && object.has("REP_BODY")){
                listener.onSuccess(object);
            }else{
                listener.onError("返回数据异常");
            }
        }catch (Exception ex){
            // Also reached when listener.onSuccess itself throws; that exception is then reported
            // through onError before onFinish.
            listener.onError(ex.getMessage());
        }finally {
            listener.onFinish();
        }
    }
}
