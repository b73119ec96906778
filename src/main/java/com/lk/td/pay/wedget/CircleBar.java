/*
 * Draws a square ring gauge with two lines of text centred in it: a full grey background ring, a
 * progress arc that grows clockwise from twelve o'clock, a label loaded from a string resource,
 * and below it the textUse value in blue. onMeasure squares the view and fills arcBounds, which
 * onDraw depends on. The arc's target comes from setSweepAngle, but it only shows once setText or
 * setTextUse restarts SweepAnimation. That animation then copies a growing fraction of sweepAngle
 * into currentSweep on each frame and asks for a redraw.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.lk.td.pay.zxb.R;

public class CircleBar extends View {

    // 拓展区域
    private RectF arcBounds = new RectF();
    // 圆环外曲线画笔
    private Paint progressPaint;
    // 圆环背景画笔
    private Paint backgroundPaint;
    // 信息提示文字
    private Paint valuePaint;
private Paint textPaint;
    // 圆环的宽度
    private float strokeWidth;
    // 圆环宽度与圆环 笔触边框的间隙
    private float strokePadding;
    // 圆环大小
    private float ringSize;

    // 画笔尺寸
    private int textSize;

    // 进度值
    private String text;
    private String textUse;
    // 进度条角度
    private float sweepAngle;
    // 进度条角度
    private float currentSweep;
	/**
	 * Two-second animation, created in init, that drives currentSweep; it is replayed by
	 * startSweepAnimation, setText and setTextUse.
	 */
	SweepAnimation animation;
    private Context context;

    public CircleBar(Context context) {
        super(context);
        // Only this constructor sets context before init; that is harmless, because init reads
        // getContext() and context is first used in onDraw.
        this.context=context;
        init(null, 0);
    }

    public CircleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
        this.context = context;
    }

    public CircleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
        this.context = context;
    }

    public void startSweepAnimation() {
        startAnimation(animation);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 2 dip at density 2.75
     * gives 5.5 + 0.5 = 6 px.
     */
    public static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    private void init(AttributeSet attrs, int defStyle) {
        strokeWidth = dipToPx(getContext(), 20);
        strokePadding = dipToPx(getContext(), 2);

        // 文字大小
        textSize = dipToPx(getContext(), 14);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(0xFF5AC52B);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0xFFEEEFEF);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        valuePaint.setColor(0xFF333333);
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTextSize(textSize);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(0xFF666666);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);

        text = "0";
        textUse="0";
        sweepAngle = 0;
        animation = new SweepAnimation();
        animation.setDuration(2000);
    }

    /**
     * interpolatedTime runs from 0 to 1, so with sweepAngle 180 the arc is 90 degrees halfway
     * through; at the end it is pinned to exactly sweepAngle.
     */
    public class SweepAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (interpolatedTime < 1.0f) {
                currentSweep = sweepAngle * interpolatedTime;
            } else {
                currentSweep = sweepAngle;
            }
            // postInvalidate schedules onDraw so that the new currentSweep is shown.
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 自定义圆弧背景
        canvas.drawArc(arcBounds, -90, 360, false, backgroundPaint);
        // 自定义圆弧(角度不累加)
        canvas.drawArc(arcBounds, -90, currentSweep, false, progressPaint);
        // 信息字体
        Rect bounds = new Rect();
String str =context.getString(R.string.shengyu_edu);
        valuePaint.getTextBounds(str, 0, str.length(), bounds);
        // The label is centred horizontally, with its baseline one text height above the ring's
        // centre.
        canvas.drawText(str,
                arcBounds.centerX() - valuePaint.measureText(str) / 2,
                arcBounds.centerY() - bounds.height(), valuePaint);

        textPaint.getTextBounds(textUse, 0, textUse.length(), bounds);
        textPaint.setColor(context.getResources().getColor(R.color.blue));
        // The value line is drawn in blue at a fixed 60 px, with its baseline one measured text
        // height below the centre.
        textPaint.setTextSize(60);
        canvas.drawText(textUse,
                arcBounds.centerX() - textPaint.measureText(textUse) / 2,
                arcBounds.centerY() + bounds.height(), textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int defaultWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Taking the smaller side makes the view square, e.g. 400x300 becomes 300x300.
        int size = Math.min(defaultWidth, defaultHeight);
        setMeasuredDimension(size, size);
        // 圆形大小
        ringSize = size - strokeWidth - strokePadding;
        // 构建一个矩形
        arcBounds.set(strokePadding + strokeWidth, strokePadding + strokeWidth, ringSize, ringSize);
    }

    @Override
    public void setPressed(boolean pressed) {
        // 按下非按下样式效果
        if (pressed) {
            // While pressed, both rings grow thicker by strokePadding and the label shrinks by the
            // same amount.
            progressPaint.setColor(0xFF165DA6);
            valuePaint.setColor(0xFF070707);
            progressPaint.setStrokeWidth(strokeWidth + strokePadding);
            backgroundPaint.setStrokeWidth(strokeWidth + strokePadding);
            valuePaint.setTextSize(textSize - strokePadding);
        } else {
            // The released colour differs from the green set in init, so after the first press the
            // arc keeps this colour.
            progressPaint.setColor(0xFF29A6F6);
            valuePaint.setColor(0xFF333333);
            progressPaint.setStrokeWidth(strokeWidth);
            backgroundPaint.setStrokeWidth(strokeWidth);
            valuePaint.setTextSize(textSize);
        }
        super.setPressed(pressed);
        invalidate();
    }

    public void setSweepAngle(float sweepAngle) {
        // No redraw here; the new angle only shows when the animation runs again.
        this.sweepAngle = sweepAngle;
    }

    public void setText(String text) {
        this.text = text;
        // Replays the sweep from zero.
        startAnimation(animation);

    }
    public void setTextUse(String textUse){
    	// Replaces the lower text line and replays the sweep from zero.
    	this.textUse=textUse;
    	 startAnimation(animation);
    }

}
