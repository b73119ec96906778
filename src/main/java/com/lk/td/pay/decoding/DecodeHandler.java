/*
 * Decodes camera preview frames on the looper of the decode thread. Each decode message carries
 * raw bytes plus a width and height. The bytes are rotated a quarter turn, wrapped as a
 * CameraFrame, binarized, and passed to ZXing's MultiFormatReader. The outcome goes back to the
 * scanning activity's handler as decode_succeeded, with the Result and a frame bitmap, or as
 * decode_failed. A quit message stops the looper that DecodeThread started.
 */
package com.lk.td.pay.decoding;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lk.td.pay.camera.CameraFrame;
import com.lk.td.pay.camera.CameraManager;
import com.lk.td.pay.activity.BaseScanActivity;

import dalravex.R;

import java.util.Hashtable;

final class DecodeHandler extends Handler {

    private static final String TAG = DecodeHandler.class.getSimpleName();

    private final MultiFormatReader multiFormatReader;
    private BaseScanActivity activity = null;

    DecodeHandler(BaseScanActivity activity,
                  Hashtable<DecodeHintType, Object> hints) {
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.decode:
                // arg1 and arg2 carry the frame width and height, and obj holds the raw byte
                // array.
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case R.id.quit:
                // Ends Looper.loop() in DecodeThread.run, so the thread finishes and no further
                // messages are handled.
                Looper.myLooper().quit();
                break;
        }
    }

    private void decode(byte[] data, int width, int height) {

        long start = System.currentTimeMillis();

        // 旋转data数据得新数据
        byte[] data_rotate = new byte[data.length];

        // Quarter-turn clockwise rotation: pixel (x, y) of a width-wide image lands in row x,
        // column height-1-y of a height-wide image. With width 4 and height 3, index 0 (x 0, y 0)
        // goes to 0*3+3-0-1 = 2, the end of the first output row. Only the first width*height
        // bytes are rewritten, and any bytes past that stay zero.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data_rotate[(x * height + height - y - 1)] = data[(x + y
                        * width)];
            }
        }

        // 创建相机帧
        CameraFrame cameraFrame = CameraManager.get().buildFrame(data_rotate,
                height, width);

        BinaryBitmap bitmap = new BinaryBitmap(
                new HybridBinarizer(cameraFrame));

        Result rawResult = null;
        try {
            // A ReaderException only means no code was found in this frame; rawResult stays null
            // and decode_failed is sent below.
            rawResult = multiFormatReader.decodeWithState(bitmap);

        } catch (ReaderException re) {
            // continue
        } finally {
            // Runs whether or not decoding succeeded, so the reader starts clean for the next
            // frame.
            multiFormatReader.reset();
        }

        // With no activity the outcome is dropped without any message.
        if (activity != null) {
            if (rawResult != null) {
                long end = System.currentTimeMillis();
                Message message = Message.obtain(activity.getHandler(),
                        R.id.decode_succeeded, rawResult);
                Bundle bundle = new Bundle();
                // The rotated frame travels with the result as a bitmap under the barcode_bitmap
                // key.
                bundle.putParcelable("barcode_bitmap",
                        cameraFrame.toBitmap());
                message.setData(bundle);
                message.sendToTarget();
            } else {
                Message message = Message.obtain(activity.getHandler(),
                        R.id.decode_failed);
                message.sendToTarget();
            }
        }
    }
}
