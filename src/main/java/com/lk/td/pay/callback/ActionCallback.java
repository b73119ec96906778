/*
 * Callback with one parameterless method, invoked to signal an action.
 */
package com.lk.td.pay.callback;

public interface ActionCallback {
    void onAction();
}
