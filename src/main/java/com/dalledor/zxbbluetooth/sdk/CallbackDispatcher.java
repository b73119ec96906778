/*
 * Wraps a Handler as an Executor and posts each callback onto it, so listener code runs on the
 * handler's thread, in posting order. Each dispatch captures its arguments in a Runnable. A null
 * callback or listener fails only when that Runnable runs, not at dispatch time.
 */
package com.dalledor.zxbbluetooth.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * 调度并执行回调事件
 */
public class CallbackDispatcher {

    private Executor executor;

    /**
     * 构造器
     * @param handler 事件处理器
     */
    public CallbackDispatcher(final Handler handler) {
        executor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                // Handler.post returns false when the looper is exiting; that result is ignored,
                // so such runnables are silently dropped.
                handler.post(runnable);
            } };
    }

    /**
     * 派发异常错误
     */
    public void dispatchError(final BluetoothCallback callback, final int code) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(code);
            } });
    }

    /**
     * 派发远程蓝牙设备连接状态
     */
    public void dispatchConnectionState(final BluetoothCallback callback,
                                        final BluetoothDevice device, final int state) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionState(device, state);
            } });
    }

    /**
     * 派发远程蓝牙设备返回数据
     */
    public void dispatchData(final DataListener listener, final byte[] data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The same array object is handed over, so the listener receives the array built
                // by the reader thread.
                listener.onData(data);
            } });
    }

}
