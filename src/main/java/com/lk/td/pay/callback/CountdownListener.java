/*
 * Listener with a per-tick hook taking remaining seconds and a finish hook.
 */
package com.lk.td.pay.callback;

public interface CountdownListener {
    void onTick(long secondsLeft);
    void onFinish();
}
