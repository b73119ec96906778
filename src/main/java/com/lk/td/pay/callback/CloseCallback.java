/*
 * Callback with one parameterless method, invoked to signal a close.
 */
package com.lk.td.pay.callback;

public interface CloseCallback {
    void onClose();
}
