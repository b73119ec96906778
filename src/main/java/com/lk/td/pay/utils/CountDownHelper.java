/*
 * Adapts CountDownTimer to a CountdownListener, passing on each tick's remaining milliseconds and
 * the finish event. The listener must not be null, since both callbacks call it directly.
 */
package com.lk.td.pay.utils;

import android.os.CountDownTimer;

import com.lk.td.pay.callback.CountdownListener;

public class CountDownHelper extends CountDownTimer{

    private CountdownListener listener;

    public CountDownHelper(long millisInFuture, long countDownInterval,CountdownListener listener) {
        super(millisInFuture, countDownInterval);
        this.listener=listener;
    }

    @Override

    public void onFinish() {
        listener.onFinish();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTick(millisUntilFinished);
    }
}
