/*
 * Draws the barcode scanner overlay around the framing rectangle taken from CameraManager. The
 * area outside the frame is shaded. Inside it shows either a result bitmap or green corner marks,
 * a scan line that moves down, a hint text and candidate points. Points added through
 * addPossibleResultPoint between frames are drawn large on the next frame and small on the frame
 * after it. While no result bitmap is set, each draw schedules a redraw of the frame area 10 ms
 * later, which drives the animation.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.lk.td.pay.camera.CameraManager;

import dalravex.R;

import java.util.Collection;
import java.util.HashSet;

/***
 * 扫描框视图，绘制遮罩、边角、扫描线和可能的结果点
 */
public final class ViewfinderView extends View {

    /**
     * Static, so every new instance overwrites it for all instances.
     */
    private static float density;
    private Paint paint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int resultColor;
    private final int pointColor;
    /**
     * cornerLength is 20 dp in pixels; scanLineY is the current y of the scan line.
     */
    private int cornerLength, scanLineY, frameBottom;
    /**
     * Points gathered since the last frame; replaced by a new set each time they are drawn.
     */
    private Collection<ResultPoint> possiblePoints;
    /**
     * Points drawn in the previous frame, or null when that frame had none.
     */
    private Collection<ResultPoint> lastPossiblePoints;
    /**
     * The scan line's starting y is taken from the first non-null frame.
     */
    boolean rectInitialized;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        density = context.getResources().getDisplayMetrics().density;
        //将dp转换成像素
        cornerLength = (int) (20 * density);

        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        pointColor = resources.getColor(R.color.possible_result_points);
        possiblePoints = new HashSet<ResultPoint>(5);
    }

    /**
     * Clearing the bitmap returns the next draw to the animated mode, which restarts the redraw
     * loop.
     */
    public void clearResultBitmap() {
        resultBitmap = null;
        invalidate();
    }

    public void addPossibleResultPoint(ResultPoint point) {
        possiblePoints.add(point);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        // Without a frame nothing is drawn and no further redraw is scheduled.
        if (frame == null) {
            return;
        }
        if (!rectInitialized) {
            rectInitialized = true;
            scanLineY = frame.top;
            frameBottom = frame.bottom;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(resultBitmap != null ? resultColor : maskColor);

        // Four bands above, left of, right of and below the frame; the +1 offsets keep the shade
        // off the frame's edge pixels.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            paint.setAlpha(255);
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            paint.setColor(Color.GREEN);
            // Each corner is two bars, cornerLength long and 10 px thick, one along each edge.
            canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + 10, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + 10, frame.top + cornerLength, paint);
            canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + 10, paint);
            canvas.drawRect(frame.right - 10, frame.top, frame.right, frame.top + cornerLength, paint);
            canvas.drawRect(frame.left, frame.bottom - 10, frame.left + cornerLength, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + 10, frame.bottom, paint);
            canvas.drawRect(frame.right - cornerLength, frame.bottom - 10, frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - 10, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

            // Moves 5 px per frame and wraps: with top 100 and bottom 400, y runs 105, 110 up to
            // 395, then 400 resets to 100.
            scanLineY += 5;
            if (scanLineY >= frame.bottom) {
                scanLineY = frame.top;
            }
            canvas.drawRect(frame.left + 5, scanLineY - 3, frame.right - 5, scanLineY + 3, paint);//绘制中间的线,每次刷新界面，中间的线往下移动5个像素

            paint.setColor(Color.WHITE);
            paint.setTextSize(16 * density);
            // Alpha set after setColor, so the hint text is drawn at a quarter opacity.
            paint.setAlpha(0x40);
            paint.setTypeface(Typeface.create("System", Typeface.BOLD));
            // Hint text is placed at the frame's left edge, 30 dp below its bottom.
            canvas.drawText(getResources().getString(com.lk.td.pay.zxb.R.string.scan_text), frame.left, (frame.bottom + (float) 30 * density), paint);

            // Swaps buffers: new points go to a fresh set while the drawn set becomes the previous
            // frame's points.
            Collection<ResultPoint> currentPossible = possiblePoints;
            Collection<ResultPoint> currentLast = lastPossiblePoints;
            if (currentPossible.isEmpty()) {
                lastPossiblePoints = null;
            } else {
                possiblePoints = new HashSet<ResultPoint>(5);
                lastPossiblePoints = currentPossible;
                paint.setAlpha(255);
                paint.setColor(pointColor);
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
                }
            }
            if (currentLast != null) {
                paint.setAlpha(127);
                paint.setColor(pointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f, paint);
                }
            }

            // Request another update, but only repaint the frame area,
            // not the entire viewfinder mask.
            postInvalidateDelayed(10L, frame.left, frame.top, frame.right, frame.bottom);
        }
    }
}
