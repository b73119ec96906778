/*
 * A single static flag, off until setEnabled(true), controls all four levels for the whole
 * process, and every message uses one tag. BluetoothClient.setDebug changes this flag, so it
 * affects every client at once.
 */
package com.dalledor.qpos.sdk.util;

import android.util.Log;

/**
 * 日志输出工具类.
 *
 */
public class Logger2
{
    private static final String TAG = "QPos-SDK";
    private static boolean enabled = false;

    public static void debug(String msg)
    {
        if (enabled)
        {
            Log.d(TAG, msg);
        }
    }

    public static void setEnabled(boolean enabled)
    {
        Logger2.enabled = enabled;
    }

    public static void info(String msg)
    {
        if (enabled)
        {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg)
    {
        if (enabled)
        {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg)
    {
        if (enabled)
        {
            Log.e(TAG, msg);
        }
    }
}
