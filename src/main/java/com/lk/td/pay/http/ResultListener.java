/*
 * Request lifecycle hooks: start, success with JSON or error text, then finish.
 */
package com.lk.td.pay.http;

import org.json.JSONObject;

public interface ResultListener {
    public void onStart();
    public void onSuccess(JSONObject object);
    public void onError(String msg);
    public void onFinish();
}
