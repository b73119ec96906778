/*
 * Wraps the legacy camera for barcode scanning. init keeps one static instance per context, and
 * openDriver opens the camera with a preview size matched to the screen's shape. startPreview and
 * stopPreview switch streaming on and off. A decoder asks for frames one at a time with
 * requestPreviewFrame and receives each as a Handler message; requestAutoFocus likewise delivers a
 * delayed message. getFramingRect gives a centred square on screen, getFramingRectInPreview maps
 * it into frame coordinates, and buildFrame crops a frame to it. The expected call order is init,
 * get, openDriver, startPreview, the requests, then closeDriver.
 */
package com.lk.td.pay.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * 相机管理：打开相机、预览，把预览帧交给解码线程，并给出扫描框的位置
 */
public final class CameraManager {

    /**
     * Bounds, in screen pixels, for the side of the scanning square.
     */
    private static final int MIN_FRAME_SIZE = 240;
    private static final int MAX_FRAME_SIZE = 720;
    // 自动对焦的间隔
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    /**
     * Replaced by init whenever a different context object is passed in.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private final Point screenResolution;
    private Camera camera;
    private Point cameraResolution;
    /**
     * Cached on first use; the square depends only on the fixed screen size.
     */
    private Rect framingRect;
    /**
     * Depends on the preview size, so openDriver clears it for recomputation.
     */
    private Rect framingRectInPreview;
    private boolean previewing;

    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    /**
     * 预览帧：交给 requestPreviewFrame 指定的 handler，宽高为相机的预览尺寸
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = previewHandler;
            // Clearing the handler before sending means each request gets at most one frame. The
            // next frame needs another requestPreviewFrame call.
            previewHandler = null;
            if (handler != null && cameraResolution != null) {
                // arg1 and arg2 carry the preview width and height chosen at open time, and obj
                // carries the raw frame bytes.
                handler.obtainMessage(previewMessage, cameraResolution.x,
                        cameraResolution.y, data).sendToTarget();
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Handler handler = autoFocusHandler;
            // One request yields one message, sent after AUTO_FOCUS_INTERVAL_MS (1.5 s). The
            // receiver can then request the next focus at that pace.
            autoFocusHandler = null;
            if (handler != null) {
                handler.sendMessageDelayed(handler.obtainMessage(autoFocusMessage, success),
                        AUTO_FOCUS_INTERVAL_MS);
            }
        }
    };

    public static void init(Context context) {
        // Contexts are compared by identity. A different object replaces the instance and drops
        // any camera it held, so that camera should be closed first.
        if (cameraManager == null || cameraManager.context != context) {
            cameraManager = new CameraManager(context);
        }
    }

    /**
     * Returns null until init has run.
     */
    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 打开相机并把预览显示在 holder 上；竖屏显示，预览尺寸取与屏幕比例最接近的一个
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        // Does nothing when a camera is already open, so repeated calls keep the first holder and
        // settings.
        if (camera == null) {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none. That case is reported as an IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            cameraResolution = findPreviewSize(parameters);
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
            camera.setParameters(parameters);
            // Rotates the on-screen preview by 90 degrees; the byte order of frames delivered to
            // onPreviewFrame is not changed by this call.
            camera.setDisplayOrientation(90);
            framingRectInPreview = null;
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // Stops the preview first so pending callbacks and handlers are cleared before the
            // camera is released.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Removes the one-shot callback and both pending handlers, so requests made before the
            // stop produce no message.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            autoFocusHandler = null;
            previewing = false;
        }
    }

    /**
     * 下一帧预览交给 handler，消息为 message，arg1/arg2 为帧的宽高
     */
    public void requestPreviewFrame(Handler handler, int message) {
        // Ignored unless the camera is open and previewing; in that case the caller receives no
        // message.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusHandler = handler;
            autoFocusMessage = message;
            // If autoFocus throws, the handler is cleared so no focus message follows.
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                // 不支持自动对焦的相机
                autoFocusHandler = null;
            }
        }
    }

    /**
     * 屏幕上的扫描框，居中的正方形；相机未打开时为 null
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            if (camera == null) {
                return null;
            }
            // The side is three quarters of the shorter screen side, clamped to 240..720 and then
            // capped at the shorter side. On a 1080x1920 screen, 810 clamps to 720, giving left
            // 180, top 600 and a square from (180,600) to (900,1320).
            int size = Math.min(screenResolution.x, screenResolution.y) * 3 / 4;
            size = Math.max(MIN_FRAME_SIZE, Math.min(size, MAX_FRAME_SIZE));
            size = Math.min(size, Math.min(screenResolution.x, screenResolution.y));
            int left = (screenResolution.x - size) / 2;
            int top = (screenResolution.y - size) / 2;
            framingRect = new Rect(left, top, left + size, top + size);
        }
        return framingRect;
    }

    /**
     * 扫描框在旋转成竖屏的预览帧中的位置（帧宽为预览高，帧高为预览宽）
     */
    Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect frame = getFramingRect();
            if (frame == null) {
                return null;
            }
            Rect rect = new Rect(frame);
            // Horizontal edges scale by preview height over screen width, and vertical edges by
            // preview width over screen height. This matches a frame turned to portrait. With a
            // 1280x720 preview and the 1080x1920 square above, the result is (120,400) to
            // (600,880), because integer division rounds each edge down.
            rect.left = rect.left * cameraResolution.y / screenResolution.x;
            rect.right = rect.right * cameraResolution.y / screenResolution.x;
            rect.top = rect.top * cameraResolution.x / screenResolution.y;
            rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /**
     * 由旋转后的预览帧构造解码用的帧，只取扫描框内的部分
     */
    public CameraFrame buildFrame(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            // With no camera open there is no crop, so the whole frame is handed to the decoder.
            return new CameraFrame(data, width, height, 0, 0, width, height);
        }
        // The rect's right edge can reach the preview height and its bottom the preview width.
        // width and height must therefore describe the portrait-rotated frame, or CameraFrame
        // rejects the crop.
        return new CameraFrame(data, width, height, rect.left, rect.top,
                rect.width(), rect.height());
    }

    /**
     * Picks the supported size whose long-to-short ratio is closest to the screen's, with the
     * larger area winning ties. The current size is kept only when no list or an empty list is
     * reported. A 1080x1920 screen has a ratio of about 1.78, so 1280x720 (1.78) wins over 640x480
     * (1.33).
     */
    private Point findPreviewSize(Camera.Parameters parameters) {
        Camera.Size current = parameters.getPreviewSize();
        Point best = new Point(current.width, current.height);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null) {
            return best;
        }
        // 预览是横向的，屏幕是竖向的：比较长边与短边之比
        float screenRatio = (float) Math.max(screenResolution.x, screenResolution.y)
                / Math.min(screenResolution.x, screenResolution.y);
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float ratio = (float) Math.max(size.width, size.height)
                    / Math.min(size.width, size.height);
            float diff = Math.abs(ratio - screenRatio);
            if (diff < bestDiff || (diff == bestDiff && size.width * size.height > best.x * best.y)) {
                bestDiff = diff;
                best = new Point(size.width, size.height);
            }
        }
        return best;
    }
}
