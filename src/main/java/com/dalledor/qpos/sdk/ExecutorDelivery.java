/*
 * Runs listener callbacks on the thread of a given Handler; BluetoothController passes a
 * main-looper Handler, so all posted events reach the UI thread. Each post method wraps one
 * listener call in a Runnable, and runnables run in posting order.
 */
package com.dalledor.qpos.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * 蓝牙数据包转发处理类
 *
 */

public class ExecutorDelivery {
    /** Used to post responses, errors, and notifications back to the main thread. */
    private Executor mResponsePoster;

    /**
     * The executor only forwards to handler.post, so callbacks run in the order they were posted.
     */
    public ExecutorDelivery(final Handler handler) {
        mResponsePoster = new Executor() {
            @Override
            public void execute(@NonNull Runnable command) {
                handler.post(command);
            }
        };
    }

    /**
     * The array is passed on as given, without copying.
     */
    public void postResponse(final DataListener listener,final byte[] response) {
        mResponsePoster.execute(new Runnable(){
            @Override
            public void run() {
                listener.onData(response);
            }
        });
    }

    public void postConnectStateChanged(final BluetoothListener listener,final BluetoothDevice device,final int state){
        mResponsePoster.execute(new Runnable(){
            @Override
            public void run() {
                listener.onConnectionState(device, state);
            }
        });
    }

    /**
     * Codes come from BluetoothController: -1 socket creation, -2 connect failure, -3 not
     * connected, -4 busy.
     */
    public void postError(final BluetoothListener listener, final int error){
        mResponsePoster.execute(new Runnable(){
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
