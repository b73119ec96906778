/*
 * Draws a single timeline with no stops or labels: a grey track, a coloured bar from the left
 * padding to the thumb, and a thumb image at the current progress. The constructor runs
 * clampValues to normalise bounds, progress and sizes. onMeasure sets startX, endX and
 * trackLength, which onDraw uses to map progress to a pixel x. setMax runs clampValues again, so
 * changing the maximum also re-clamps progress. onSizeChanged posts a requestLayout, and progress
 * survives state saves in a Bundle.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.lk.td.pay.utils.DimensionUtils;
import com.lk.td.pay.zxb.R;

import java.math.BigDecimal;

public class SingleTimeLine extends View {

    // ===========================================================
    // Fields
    private float startX;
    private float endX;
    /**
     * maxValue - minValue, the divisor when progress is mapped to pixels.
     */
    private float trackRange;
    /**
     * Pixel x of the thumb centre, recomputed on every draw unless thumbFixed is true.
     */
    private float thumbX;
    /**
     * endX - startX, set in onMeasure.
     */
    private float trackLength;
    /**
     * 标记滑块位置是否固定
     */
    private boolean thumbFixed = false;

    /**
     * 滑动条最大最小值
     */
    private float minValue = 0, maxValue = 120;
    /**
     * 当前值
     */
    private float progress = minValue;

    /**
     * Sizes chain: radius = lineWidth + toPx(2), minGap = radius + toPx(2), dotSize = 2 * radius;
     * dotSize is the thumb size and the track's offset from the top padding.
     */
    private int lineWidth = DimensionUtils.toPx(2);
    //滑块半径
    private int radius = lineWidth + DimensionUtils.toPx(2);
    //线与滑块间距
    private int minGap = radius + DimensionUtils.toPx(2);
    //点的大小
    private int dotSize = radius * 2;

    //滑块选中的颜色
    private int selectedColor = getResources().getColor(R.color.timeline_yellow);
    private int greyColor = getResources().getColor(R.color.timeline_grey);
    private int yellowColor = getResources().getColor(R.color.timeline_yellow);

    /**
     * Extra height added above and below the track in onMeasure.
     */
    private int padding;
    /**
     * Shared by every draw call, so colour and stroke width are set again before each use.
     */
    private Paint paint = new Paint();
    //文字绘制的直角边框
    private Rect textBounds;

    // ===========================================================
    // Constructors

    public SingleTimeLine(Context context) {
        this(context, null);
    }

    public SingleTimeLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleTimeLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);
        textBounds = new Rect();

        padding = DimensionUtils.toPx(2);

        clampValues();
    }

    /**
     * 返回值保留一位小数
     */
    private float roundToOneDecimal(float f) {
        // Rounds half up to one decimal place after widening to double: 12.34 gives 12.3.
        return BigDecimal.valueOf(f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * 这边控制最大值最小值的范围
     */
    private void clampValues() {
        // Equal bounds would make trackRange 0 and break the mapping in onDraw, so they fall back
        // to 0..120.
        if (this.minValue == this.maxValue) {
            /* there would be no line */
            this.minValue = 0;
            this.maxValue = 120;
        }

        /*
         * in case of mix/max switched: swap it here
         */
        if (this.minValue > this.maxValue) {
            float swap = this.maxValue;
            this.maxValue = this.minValue;
            this.minValue = swap;
        }

        // Keeps progress inside [minValue, maxValue].
        if (this.progress < this.minValue)
            this.progress = this.minValue;

        if (this.progress >= this.maxValue)
            this.progress = this.maxValue;

        // Restores the size chain if a size was changed to an inconsistent value.
        if (this.radius < this.lineWidth)
            this.radius = this.lineWidth + DimensionUtils.toPx(2);
        if (this.minGap <= this.radius)
            this.minGap = this.radius + DimensionUtils.toPx(2);
        if (this.dotSize <= this.radius)
            this.dotSize = this.radius * 2;

        this.trackRange = this.maxValue - this.minValue;
        // Posts a redraw with the clamped value.
        setProgress(this.progress);
    }

    // ===========================================================
    // Methods
    private float currentProgress() {
        return this.progress;
    }

    public int getProgress() {
        // Rounds half up to the nearest whole value: 29.5 gives 30.
        return Math.round(currentProgress());
    }

    public float getProgressFloat() {
        return roundToOneDecimal(currentProgress());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float _startX = getPaddingLeft();
        // Vertical centre of the track: top padding plus one dot size.
        float _y = getPaddingTop() + dotSize;

        if (!thumbFixed) {
            // e.g. trackLength 400, trackRange 120, progress 30 gives startX + 100. The offset
            // uses startX, the same origin the track length is measured from.
            thumbX = trackLength / trackRange * (progress - minValue) + startX;
        }

        // we always draw the inactive line
        paint.setColor(greyColor);
        paint.setStrokeWidth(lineWidth);
        // The grey track and the coloured bar both begin at the left padding, while the thumb is
        // placed from startX.
        canvas.drawLine(_startX, _y, endX, _y, paint);

        // and selected bar
        paint.setColor(yellowColor);
        paint.setStrokeWidth(lineWidth);
        // The thumb image is decoded and drawn only when progress is non-zero; the paint's colour
        // then becomes selectedColor for the bar.
        if (this.progress != 0) {
            paint.setColor(selectedColor);
            drawThumb(canvas, new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                            R.drawable.timeline_select)), (int) thumbX, (int) _y, dotSize);
        }
        // The coloured bar runs back from just past the thumb centre to the left padding.
        canvas.drawLine(thumbX + lineWidth / 2, _y, _startX, _y, paint);
    }

    /**
     * Bounds are a square of side size centred on (x, y); an odd size loses a pixel to integer
     * halving.
     */
    public void drawThumb(Canvas canvas, Drawable drawable, int x, int y, int size) {
        drawable.setBounds(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
        drawable.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measureHeight = dotSize * 2;
        // textBounds is only ever a new empty Rect in this class, so its height is 0 and the
        // height comes to 2 * dotSize + 2 * padding; dotSize 12 and padding 2 give 28.
        measureHeight = textBounds.height() + dotSize * 2;
        measureHeight = Math.max(2 * dotSize, measureHeight);
        measureHeight += 2 * padding;
        // Width defaults to toPx(180) unless the measure spec forces another.
        setMeasuredDimension(resolveSize(DimensionUtils.toPx(180), widthMeasureSpec), measureHeight);

        // The track ends are inset by one dot size so the thumb image fits at either end.
        startX = getPaddingLeft() + dotSize;
        endX = getMeasuredWidth() - getPaddingRight() - dotSize;

        trackLength = this.endX - this.startX;

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Reads the Bundle built by onSaveInstanceState; the keys here must match the ones written
        // there.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            this.progress = bundle.getFloat("progress");
            super.onRestoreInstanceState(bundle.getParcelable("save_instance"));
            setProgress(progress);
            return;
        } else {
            super.onRestoreInstanceState(state);
            return;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("save_instance", super.onSaveInstanceState());
        bundle.putFloat("progress", progress);
        return bundle;
    }

    /**
     * The posted runnable runs after the current pass, so the new onMeasure sees the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 放入主线程，触发再一次重新布局
        post(new Runnable() {
            @Override
            public void run() {
                // invoke onMeasure again
                requestLayout();
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * clampValues re-checks the new bound: equal to min resets to 0..120, below min swaps the two,
     * and progress is clamped; with min 0 and progress 90, setMax(60) leaves progress 60.
     */
    public void setMax(float num) {
        this.maxValue = num;
        clampValues();
        postInvalidate();
    }

    /**
     * Stores the value without clamping and posts a redraw, which may be done off the UI thread.
     */
    public void setProgress(float num) {
        this.progress = num;
        postInvalidate();
    }

}
