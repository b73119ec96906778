/*
 * Callback reporting success with two strings, or failure with a message.
 */
package com.lk.td.pay.callback;

public interface ResultCallback {
    void onSuccess(String groupNo,String basePath);
    void onError(String msg);
}
