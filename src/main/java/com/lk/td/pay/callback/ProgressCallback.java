/*
 * Callback with one parameterless method, invoked when work has completed.
 */
package com.lk.td.pay.callback;

public interface ProgressCallback {
    void onComplete();
}
