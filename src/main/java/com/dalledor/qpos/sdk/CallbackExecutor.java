/*
 * Wraps a Handler as an Executor and turns each listener call into a Runnable posted to it, so
 * callbacks run on that handler's looper thread in the order they were dispatched. The listener
 * and its arguments are captured when the call is dispatched. BluetoothClient builds it with the
 * main looper's Handler, which makes every callback it sends through here a main-thread call.
 */
package com.dalledor.qpos.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.concurrent.Executor;

public class CallbackExecutor
{
    private Executor executor;


    public CallbackExecutor(final Handler handler)
    {

        executor = new Executor()
        {
            @Override
            public void execute(Runnable runnable)
            {
                handler.post(runnable);
            }
        };
    }

    public void dispatchError(final BluetoothListener listener, final int error)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onError(error);
            }
        });
    }

    public void dispatchConnectionState(final BluetoothListener listener, final BluetoothDevice device, final int state)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onConnectionState(device, state);
            }
        });

    }

    public void dispatchData(final DataListener listener, final byte[] data)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onData(data);
            }
        });
    }
}
