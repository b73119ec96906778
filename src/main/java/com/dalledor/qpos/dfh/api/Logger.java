/*
 * Sends log messages to android.util.Log under one fixed tag, but only while a single static debug
 * flag is on. setDebug sets that flag for the whole process, and it starts off, so nothing is
 * logged until setDebug(true) is called.
 */
package com.dalledor.qpos.dfh.api;

import android.util.Log;

/**
 * Logger
 *
 */
public class Logger {
    private static final String TAG = "QPos-Test";
    private static boolean sDebug   = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void v(String msg) {
        if (sDebug){
            Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (sDebug){
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (sDebug){
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (sDebug){
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (sDebug){
            Log.e(TAG, msg);
        }
    }

}
