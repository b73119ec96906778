/*
 * Main-thread side of scanning, driven by a three-value state. The constructor starts the decode
 * thread and the preview, then asks for the first frame. After that, handleMessage reacts to the
 * decode thread's replies: a failure requests the next frame, and a success hands the Result and
 * optional bitmap to the activity. Auto-focus keeps re-arming only while the state is PREVIEW.
 * quitSynchronously sets DONE, stops the camera and tells the decode thread to quit.
 */
package com.lk.td.pay.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.lk.td.pay.activity.BaseScanActivity;
import com.lk.td.pay.camera.CameraManager;

import dalravex.R;

import java.util.Vector;

/**
 * 扫描界面的主线程 handler：开始预览，把预览帧交给解码线程，解码成功后把结果交给界面
 */
public final class CaptureActivityHandler extends Handler {

    private final BaseScanActivity activity;
    private final DecodeThread decodeThread;
    /**
     * Touched only from handleMessage, the constructor and quitSynchronously, so all of its reads
     * and writes happen on the handler's thread.
     */
    private State state;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    public CaptureActivityHandler(final BaseScanActivity activity,
                                  Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet,
                new ResultPointCallback() {
                    @Override
                    public void foundPossibleResultPoint(ResultPoint point) {
                        activity.getViewfinderView().addPossibleResultPoint(point);
                    }
                });
        decodeThread.start();
        // Starts at SUCCESS so that the guard in restartPreviewAndDecode passes and the first
        // frame and focus request go out.
        state = State.SUCCESS;
        // 开始预览并解码
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case R.id.auto_focus:
                // 预览中持续对焦
                if (state == State.PREVIEW) {
                    // Each focus callback re-queues the next one while previewing. Once the state
                    // leaves PREVIEW, the loop stops on the next callback.
                    CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
                }
                break;
            case R.id.decode_succeeded:
                // Stops the focus loop. No new frame is requested here, and
                // restartPreviewAndDecode is called only from the constructor, so decoding pauses
                // after one result.
                state = State.SUCCESS;
                Bundle bundle = message.getData();
                Bitmap barcode = bundle == null ? null
                        : (Bitmap) bundle.getParcelable("barcode_bitmap");
                activity.handleDecode((Result) message.obj, barcode);
                break;
            case R.id.decode_failed:
                // 没有识别出来，取下一帧再解码
                state = State.PREVIEW;
                // Failure moves the state back to PREVIEW, and this request keeps one frame in
                // flight.
                CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
                break;
        }
    }

    public void quitSynchronously() {
        // Set first so that an auto-focus message still in the queue does nothing.
        state = State.DONE;
        CameraManager.get().stopPreview();
        Message quit = Message.obtain(decodeThread.getHandler(), R.id.quit);
        quit.sendToTarget();
        try {
            // Waits at most 500 ms for the decode thread. On timeout or interrupt it goes on
            // anyway.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Drops replies the decode thread queued before quitting, so the activity gets no decode
        // result after quit.
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            activity.drawViewfinder();
        }
    }
}
