/*
 * Writes debug and error messages to the Android log under one tag, but only while the shared flag
 * set by setEnabled is on; the flag starts off.
 */
package com.dalledor.qpos.reader.api;

import android.util.Log;

public class QPosLog {
    private static boolean debugEnabled = false;
    private static final String TAG = "QPos-Test";

    public static void logDebug(String messagae) {
        if (debugEnabled) {
            Log.d(TAG, messagae);
        }
    }

    public static void setEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void logError(String message) {
        if (debugEnabled) {
            Log.e(TAG, message);
        }
    }
}
