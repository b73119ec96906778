/*
 * Runs a dedicated looper thread whose DecodeHandler decodes barcodes off the UI thread. The
 * constructor builds the ZXing hints. run() creates the handler on this thread and then releases a
 * one-shot latch. Until that happens, getHandler, called from other threads, blocks.
 */
package com.lk.td.pay.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;
import com.lk.td.pay.activity.BaseScanActivity;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

final class DecodeThread extends Thread {

    private BaseScanActivity activity = null;

    private Handler handler;
    /**
     * Count of 1, released once run() has assigned handler, which makes it safe for getHandler to
     * read.
     */
    private final CountDownLatch latch;
    private final Hashtable<DecodeHintType, Object> hints;

    DecodeThread(BaseScanActivity activity,
                 Vector<BarcodeFormat> decodeFormats, String characterSet,
                 ResultPointCallback resultPointCallback) {

        this.activity = activity;
        latch = new CountDownLatch(1);

        hints = new Hashtable<DecodeHintType, Object>(3);

        // When no formats are requested, all are searched: one-dimensional, QR and the remaining
        // formats combined.
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
            decodeFormats.addAll(BarcodeFormats.QR_FORMATS);
            decodeFormats.addAll(BarcodeFormats.OTHER_FORMATS);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Hashtable rejects null values, so resultPointCallback must be non-null or this
        // constructor throws NullPointerException.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                resultPointCallback);
    }

    Handler getHandler() {
        try {
            // If activity was null, run() never counts down and this waits until interrupted. An
            // interrupt ends the wait early, and the returned handler may then be null.
            latch.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {
        // The handler is created after Looper.prepare() on this thread so that its messages are
        // processed here.
        Looper.prepare();
        if (activity != null) {
            handler = new DecodeHandler(activity, hints);
            latch.countDown();
        }
        Looper.loop();
    }
}
