/*
 * Draws a horizontal timeline: a grey track with segmentCount + 1 round stops, a coloured bar from
 * the left end to a thumb image placed at the current progress, and a text label under each stop.
 * The constructor runs clampValues, which normalises the bounds, progress and sizes, fills the
 * label map and posts a redraw. onMeasure derives startX, endX, trackLength and stepWidth from
 * padding, dot size and the widths of the first and last labels. onDraw reads those fields, so its
 * pixel positions only make sense after a measure pass. onSizeChanged posts a requestLayout so
 * measuring runs again at the new size, and progress is carried across state saves in a Bundle.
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
import android.util.SparseArray;
import android.view.View;

import com.lk.td.pay.utils.DimensionUtils;
import com.lk.td.pay.zxb.R;

import java.math.BigDecimal;

public class RayTimeLine6Month extends View {
    /***
     * 设置分为几个阶段
     */
    private int segmentCount = 4;

    // ===========================================================
    // Fields
    private float endX;
    /**
     * maxValue - minValue, the divisor that maps progress to pixels; set by clampValues and
     * setMax.
     */
    private float range;
    private float unitProgress;
    /**
     * Pixel x of the thumb centre, recomputed on every draw unless thumbFixed is true.
     */
    private float thumbX;
    /**
     * endX - startX, set in onMeasure.
     */
    private float trackLength;
    /**
     * Pixel distance between neighbouring stops; a 400 px track with 4 segments gives 100.
     */
    private float stepWidth;
    private float startX;
    /**
     * 标记滑块位置是否固定
     */
    private boolean thumbFixed = false;
    //标签集合
    private SparseArray<String> labels = new SparseArray<String>();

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
     * dotSize is the stop diameter, the thumb size and the track's offset from the top padding.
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

    //是否绘制标签
    private boolean labelsEnabled = true;
    /**
     * Gap kept between the outer labels and the view edges, and added twice to the measured
     * height.
     */
    private int labelOffset;
    private int labelTextSize = DimensionUtils.toSp(14);
    private int labelColor = greyColor;

    /**
     * 返回值保留一位小数
     */
    private float roundToOneDecimal(float f) {
        // valueOf goes through the double form of the float, then rounds half up to one place:
        // 12.34 gives 12.3, 7.06 gives 7.1.
        return BigDecimal.valueOf(f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    private int minStep = 1;
    /**
     * 标记布局是否已经全部起作用
     */
    private boolean pending = false;
    /**
     * 标记界面布局是否已准备好
     */
    private boolean layoutReady = false;
    /**
     * One Paint is shared by every draw call, so colour, stroke width and text size are set again
     * before each use.
     */
    private Paint paint = new Paint();
    //文字绘制的直角边框
    private Rect textBounds;

    // ===========================================================
    // Constructors

    public RayTimeLine6Month(Context context) {
        this(context, null);
    }

    public RayTimeLine6Month(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Round caps shape the line ends; centred alignment makes each label's x the centre of its
     * stop.
     */
    public RayTimeLine6Month(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextAlign(Paint.Align.CENTER);
        textBounds = new Rect();

        labelOffset = DimensionUtils.toPx(2);

        // With the defaults this leaves min 0, max 120 and progress 0.
        clampValues();
    }

    /**
     * 这边控制最大值最小值的范围
     */
    private void clampValues() {
        // Equal bounds would give range 0 and a division by zero in onDraw, so they fall back to
        // 0..120.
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

        // Progress is kept inside [minValue, maxValue].
        if (this.progress < this.minValue)
            this.progress = this.minValue;

        if (this.progress > this.maxValue)
            this.progress = this.maxValue;

        // Restores the size chain if a size was changed to an inconsistent value.
        if (this.radius < this.lineWidth)
            this.radius = this.lineWidth + DimensionUtils.toPx(2);
        if (this.minGap <= this.radius)
            this.minGap = this.radius + DimensionUtils.toPx(2);
        if (this.dotSize <= this.radius)
            this.dotSize = this.radius * 2;

        this.range = this.maxValue - this.minValue;
        this.unitProgress = this.progress / this.segmentCount;
        // onDraw only draws the stops and labels once this is true.
        this.layoutReady = true;

        if (this.minStep < 1)
            this.minStep = 1;

        initLabels();
        setProgress(this.progress);
    }

    /**
     * Fills keys 0 to 4 with fixed label strings; onMeasure and onDraw read keys 0 and
     * segmentCount without a null check, so both keys must be present.
     */
    private void initLabels() {
        labels.put(0, "\u5f00\u59cb");
        labels.put(1, "3\u4e2a\u6708");
        labels.put(2, "6\u4e2a\u6708");
        labels.put(3, "9\u4e2a\u6708");
        labels.put(4, "12\u4e2a\u6708");
    }

    // ===========================================================
    // Methods
    private float currentProgress() {
        return this.progress;
    }

    /**
     * Draws in order: stops with labels, the full grey track, then the thumb and the coloured bar
     * over them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float _startX = getPaddingLeft();
        // Vertical centre of the track and stops: top padding plus one dot size.
        float _y = getPaddingTop() + dotSize;

        if (labelsEnabled) {
            paint.setColor(labelColor);
            paint.setTextSize(labelTextSize);
            paint.getTextBounds("0123456789", 0, "0123456789".length(), textBounds);

            String label = labels.get(0);
            paint.getTextBounds(label, 0, label.length(), textBounds);
            // With labels, the track and stops start at the label-aware startX from onMeasure, not
            // at the bare left padding.
            _startX = startX;

            label = labels.get(segmentCount);
            paint.getTextBounds(label, 0, label.length(), textBounds);
        }

        float thumbY;
        float multiScale;
        float thumbRadius;
        boolean segmentActive;
        float thumbPosition;
        String text;

        if (layoutReady) {
            paint.setTextSize(labelTextSize);
            paint.getTextBounds("0123456789", 0, "0123456789".length(), textBounds);
            // Label baseline sits below the track by the digit text height, one dot size and
            // labelOffset.
            thumbY = _y + textBounds.height() + dotSize + labelOffset;
            thumbRadius = (dotSize - DimensionUtils.toPx(2)) / 2.0F;
            // Maps progress to pixels: trackLength 400, range 120 and progress 60 give startX +
            // 200.
            thumbPosition = trackLength / range * Math.abs(progress - this.minValue) + startX;

            for (int i = 0; i <= segmentCount; i++) {
                // Stop i sits at _startX + i * stepWidth; with stepWidth 100, stop 2 lies at
                // startX + 200 and, in the example above, is coloured as active.
                multiScale = _startX + i * stepWidth;
                segmentActive = (multiScale <= thumbPosition);

                paint.setColor(segmentActive ? yellowColor : greyColor);
                canvas.drawCircle(multiScale, _y, thumbRadius, paint);

                // 绘制文本
                paint.setColor(getResources().getColor(R.color.white));
                // Labels are drawn in white, and none at all while progress is 0.
                if (labels.get(i, null) != null) {
                    text = labels.get(i);
                    if (this.progress != 0)
                        canvas.drawText(text, multiScale, thumbY, paint);
                }

            }
        }

        if (!thumbFixed) {
            // Same mapping as thumbPosition but from _startX, which equals startX only when labels
            // are enabled.
            thumbX = trackLength / range * (progress - minValue) + _startX;
        }

        // we always draw the inactive line
        paint.setColor(greyColor);
        paint.setStrokeWidth(lineWidth);
        // The grey track always spans from _startX to endX.
        canvas.drawLine(_startX, _y, endX, _y, paint);

        // and selected bar
        paint.setColor(yellowColor);
        paint.setStrokeWidth(lineWidth);
        // The thumb image is decoded and drawn only when progress is non-zero; the paint's colour
        // then becomes selectedColor for the bar below.
        if (this.progress != 0) {
            paint.setColor(selectedColor);
            drawThumb(canvas, new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                            R.drawable.timeline_select)), (int) thumbX, (int) _y, dotSize);
        }
        // The coloured bar runs back from just past the thumb centre to the track start.
        canvas.drawLine(thumbX + lineWidth / 2, _y, _startX, _y, paint);
    }

    /**
     * Bounds are a square of side size centred on (x, y); integer halving makes an odd size one
     * pixel smaller, so 9 gives bounds 8 wide.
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

    /**
     * Width defaults to toPx(180) unless the spec forces another; height is max(text height + 2 *
     * dotSize, 2 * dotSize) + 2 * labelOffset, so text 20 and dotSize 12 give 44 + 2 *
     * labelOffset.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measureHeight = dotSize * 2;
        paint.setTextSize(labelTextSize);
        paint.getTextBounds("j", 0, 1, textBounds);
        measureHeight = textBounds.height() + dotSize * 2;
        measureHeight = Math.max(2 * dotSize, measureHeight);
        measureHeight += 2 * labelOffset;
        setMeasuredDimension(resolveSize(DimensionUtils.toPx(180), widthMeasureSpec), measureHeight);

        //startX要根据标签的长度以及滑块半径的位置进行判定
        startX = getPaddingLeft() + dotSize;
        endX = getMeasuredWidth() - getPaddingRight() - dotSize;

        if (labelsEnabled) {
            paint.setTextSize(labelTextSize);
            String label = labels.get(0);
            paint.getTextBounds(label, 0, label.length(), textBounds);
            // The first label is centred on the first stop, so the start is moved in by half its
            // width when that exceeds dotSize.
            startX = getPaddingLeft() + Math.max(dotSize, textBounds.width() / 2f)
                    + labelOffset;

            label = labels.get(segmentCount);
            paint.getTextBounds(label, 0, label.length(), textBounds);
            endX = getMeasuredWidth() - getPaddingRight()
                    - Math.max(dotSize, textBounds.width() / 2f) - labelOffset;
        }

        trackLength = this.endX - this.startX;

        stepWidth = (trackLength) * 1f / segmentCount;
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
     * The posted runnable runs after the current layout pass, so the new onMeasure sees the new
     * size.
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

    public void setMax(float num) {
        // Stores the bound, recomputes range and redraws. Progress clamping keeps its value from
        // clampValues.
        this.maxValue = num;
        this.range = this.maxValue - this.minValue;
        postInvalidate();
    }

    /**
     * Stores the value without clamping and posts a redraw, which may be done off the UI thread.
     */
    public void setProgress(float num) {
        this.progress = num;
        postInvalidate();
    }

    /**
     * Rounds half up to the nearest whole value: 59.5 gives 60.
     */
    public int getProgress() {
        return Math.round(currentProgress());
    }

    public float getProgressFloat() {
        return roundToOneDecimal(currentProgress());
    }

}
