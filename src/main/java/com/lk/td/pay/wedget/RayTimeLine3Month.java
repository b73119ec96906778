/*
 * Draws a horizontal progress timeline with three labeled dots at evenly spaced points, for values
 * between a minimum and maximum that default to 0 and 180. onMeasure stores the track ends, width
 * and dot spacing in fields that onDraw reads, so drawing depends on a prior measure pass. onDraw
 * paints a grey track and colors each dot yellow when it lies at or left of the progress position.
 * It then overlays the selected stretch up to the thumb and places a thumb image there. setMax
 * runs normalize, which orders and clamps the range and progress before a redraw is posted, while
 * setProgress stores its value as given.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.graphics.Bitmap;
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

public class RayTimeLine3Month extends View {
    private int textSize;
    /**
     * Label text keyed by dot index from 0 to segmentCount; onMeasure and onDraw read entries 0
     * and segmentCount without a null check, so both must be present.
     */
    private SparseArray<String> labels;
    /**
     * X position of the thumb in pixels, recomputed from progress on each draw while thumbLocked
     * is false.
     */
    private float thumbX;
    private boolean thumbLocked = false;
    private float minValue;
    private float maxValue;
    /**
     * maxValue minus minValue, set in normalize; onDraw divides trackWidth by it to turn a value
     * into pixels.
     */
    private float range;
    private float progress;
    private Paint paint;
    private int lineWidth;
    private int dotRadius;
    private int trackStart;
    private int dotSize;
    private int labelColor;
    private int greyColor;
    private int yellowColor;
    private float lineStart;
    private float lineEnd;
    private float trackWidth;
    private boolean showLabels;
    /**
     * Number of gaps between dots, so 2 gives three dots at indices 0, 1 and 2.
     */
    private int segmentCount = 2;
    /**
     * Pixel gap between neighbouring dots, trackWidth / segmentCount, set in onMeasure.
     */
    private float segmentWidth;
    private float segmentProgress;
    private int labelOffset;
    private boolean dirty = false;
    private Rect textBounds;
    /**
     * Set in normalize; until then onDraw skips the dots and labels.
     */
    private boolean initialized = false;
    private int minStep = 1;
    private int selectColor;

    public RayTimeLine3Month(Context context) {
        this(context, null);
    }

    public RayTimeLine3Month(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RayTimeLine3Month(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.labels = new SparseArray();
        this.minValue = 0.0F;
        this.maxValue = 180.0F;
        this.progress = this.minValue;
        this.paint = new Paint();
        this.lineWidth = DimensionUtils.dpToPx(2);
        // If dpToPx(2) returns 2, these lines give lineWidth 2, dotRadius 4, trackStart 6 and
        // dotSize 8 pixels.
        this.dotRadius = this.lineWidth + DimensionUtils.dpToPx(2);
        this.trackStart = this.dotRadius + DimensionUtils.dpToPx(2);
        this.dotSize = this.dotRadius * 2;
        this.greyColor = this.getResources().getColor(R.color.timeline_grey);
        this.yellowColor = this.getResources().getColor(R.color.timeline_yellow);
        this.selectColor = this.yellowColor;
        this.showLabels = true;
        this.textSize = DimensionUtils.spToPx(14);
        this.labelColor = this.greyColor;
        this.paint.setAntiAlias(true);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.textBounds = new Rect();
        this.labelOffset = DimensionUtils.dpToPx(2);
        // normalize must run after the sizes above are set, since it checks them against each
        // other, and its final setProgress posts a redraw.
        this.normalize();
    }

    private float roundOneDecimal(float value) {
        // Goes through double and BigDecimal and rounds half up to one decimal, so 12.25 gives
        // 12.3.
        return BigDecimal.valueOf((double)value).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    private void normalize() {
        // Equal bounds would make range zero, which onDraw divides by, so they fall back to
        // 0..180; setMax(0) with minValue 0 resets maxValue to 180.
        if(this.minValue == this.maxValue) {
            this.minValue = 0.0F;
            this.maxValue = 180.0F;
        }

        if(this.minValue > this.maxValue) {
            float temp = this.maxValue;
            this.maxValue = this.minValue;
            this.minValue = temp;
        }

        // Progress is clamped into the ordered range; with max 90 a stored progress of 120 becomes
        // 90.
        if(this.progress < this.minValue) {
            this.progress = this.minValue;
        }

        if(this.progress > this.maxValue) {
            this.progress = this.maxValue;
        }

        // These three checks restore the size relations set in the constructor when they no longer
        // hold.
        if(this.dotRadius < this.lineWidth) {
            this.dotRadius = this.lineWidth + DimensionUtils.dpToPx(2);
        }

        if(this.trackStart <= this.dotRadius) {
            this.trackStart = this.dotRadius + DimensionUtils.dpToPx(2);
        }

        if(this.dotSize <= this.dotRadius) {
            this.dotSize = this.dotRadius * 2;
        }

        this.range = this.maxValue - this.minValue;
        // Progress per segment, e.g. 90 over 2 segments gives 45.
        this.segmentProgress = this.progress / (float)this.segmentCount;
        this.initialized = true;
        if(this.minStep < 1) {
            this.minStep = 1;
        }

        this.initLabels();
        // Re-storing progress posts an invalidate so the view redraws with the new range.
        this.setProgress(this.progress);
    }

    private void initLabels() {
        // Keys 0 to 2 match the dots drawn for segmentCount 2; put replaces an existing key, so
        // repeated normalize calls keep three entries.
        this.labels.put(0, "开始");

        this.labels.put(1, "3个月");
        this.labels.put(2, "6个月");
    }

    private float getProgressValue() {
        return this.progress;
    }

    // Draws the drawable as a square of the given size centered on (x, y).
    public void drawCentered(Canvas canvas, Drawable image, int x, int y, int paddingAroundImage) {
        // Integer halving trims odd sizes: x 100 and size 9 give bounds 96 to 104, 8 pixels wide.
        image.setBounds(x - paddingAroundImage / 2, y - paddingAroundImage / 2, x + paddingAroundImage / 2, y + paddingAroundImage / 2);
        image.draw(canvas);
    }


    public int getProgress() {
        // Rounds to the nearest whole value with halves going up, so 89.5 gives 90.
        return Math.round(this.getProgressValue());
    }

    public float getProgressFloat() {
        return this.roundOneDecimal(this.getProgressValue());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // labelY serves as the x origin of the track and labelTextHeight as the y of the track
        // line and dots, one dot size below the top padding.
        float labelY = (float)this.getPaddingLeft();
        float labelTextHeight = (float)(this.getPaddingTop() + this.dotSize);
        if(this.showLabels) {
            this.paint.setColor(this.labelColor);
            this.paint.setTextSize((float)this.textSize);
            String tickMarkString = "0123456789";
            this.paint.getTextBounds(tickMarkString, 0, tickMarkString.length(), this.textBounds);
            String text = this.labels.get(0);
            this.paint.getTextBounds(text, 0, text.length(), this.textBounds);
            // With labels shown the origin moves to lineStart, which onMeasure inset to leave room
            // for the end labels.
            labelY = this.lineStart;
            text = this.labels.get(this.segmentCount);
            this.paint.getTextBounds(text, 0, text.length(), this.textBounds);
        }

        if(this.initialized) {
            this.paint.setTextSize((float)this.textSize);
            String tickMarkString = "0123456789";
            this.paint.getTextBounds(tickMarkString, 0, tickMarkString.length(), this.textBounds);
            // The label baseline sits below the track by the digit height measured just above, one
            // dot size and labelOffset.
            float adjustedY = labelTextHeight + (float) this.textBounds.height() + (float) this.dotSize;
            adjustedY += (float)this.labelOffset;
            // Drawn dot radius is (dotSize - 2dp) / 2, e.g. (8 - 2) / 2 = 3 pixels when dpToPx(2)
            // is 2.
            float dotRadius = ((float)this.dotSize - (float)DimensionUtils.dpToPx(2)) / 2.0F;

            for(int x = 0; x <= this.segmentCount; ++x) {
                float cx = labelY + (float)x * this.segmentWidth;
                // Pixel x of the progress; with min 0, trackWidth 300, range 180 and progress 90
                // it is lineStart + 150, so dots 0 and 1 turn yellow and dot 2 stays grey.
                float selectLineXciu = this.lineStart + (this.trackWidth / this.range * Math.abs(this.progress - this.minValue));
                this.paint.setColor(cx <= selectLineXciu?this.yellowColor:this.greyColor);
                canvas.drawCircle(cx, labelTextHeight, dotRadius, this.paint);

                this.paint.setColor(this.getResources().getColor(R.color.white));

                // Labels are drawn in white and only once progress is non-zero.
                if(this.labels.get(x, (String)null) != null && this.progress != 0.0F) {
                    canvas.drawText(this.labels.get(x), cx, adjustedY, this.paint);
                }
            }
        }

        if(!this.thumbLocked) {
            this.thumbX = this.trackWidth / this.range * (this.progress - this.minValue) + labelY;
        }

        this.paint.setColor(this.greyColor);
        this.paint.setStrokeWidth((float)this.lineWidth);
        // The full grey track goes down first so the selected stretch drawn last covers it.
        canvas.drawLine(labelY, labelTextHeight, this.lineEnd, labelTextHeight, this.paint);
        this.paint.setColor(this.yellowColor);
        this.paint.setStrokeWidth((float)this.lineWidth);
        // The thumb image, decoded from resources on every draw, is placed at thumbX only when
        // progress is non-zero.
        if(this.progress != 0.0F) {
            this.paint.setColor(this.selectColor);
            float rd = this.thumbX;
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.timeline_select);
            Drawable drawable = new BitmapDrawable(bitmap);
            this.drawCentered(canvas, drawable, (int)rd, (int)labelTextHeight, this.dotSize);
        }

        // Selected stretch from thumbX plus half the line width back to the origin, in selectColor
        // when progress is non-zero and yellow otherwise.
        canvas.drawLine(this.thumbX + (float)(this.lineWidth / 2), labelTextHeight, labelY, labelTextHeight, this.paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is two dot sizes plus the bounds height of the letter j at the label text size,
        // then labelOffset above and below.
        int height = this.dotSize * 2;
        this.paint.setTextSize((float)this.textSize);
        String currentMaxString = "j";
        this.paint.getTextBounds(currentMaxString, 0, 1, this.textBounds);
        height = Math.max(height, this.dotSize * 2 + this.textBounds.height());
        height += this.labelOffset * 2;
        // Width asks for 180dp, which resolveSize adjusts to the parent's measure spec.
        this.setMeasuredDimension(this.resolveSize(DimensionUtils.dpToPx(180), widthMeasureSpec), height);
        this.lineStart = (float)(this.getPaddingLeft() + this.dotSize);
        this.lineEnd = (float)(this.getMeasuredWidth() - this.getPaddingRight() - this.dotSize);
        if(this.showLabels) {
            float labelLargestWidth = 0.0F;
            this.paint.setTextSize((float)this.textSize);
            String text = this.labels.get(0);
            this.paint.getTextBounds(text, 0, text.length(), this.textBounds);
            // Each end is inset by the larger of dotSize and half the end label's width, plus
            // labelOffset, so a label centered on an end dot stays inside the padding.
            labelLargestWidth = Math.max((float)this.dotSize, (float)this.textBounds.width() / 2.0F);
            this.lineStart = (float)this.getPaddingLeft() + labelLargestWidth + (float)this.labelOffset;
            text = this.labels.get(this.segmentCount);
            this.paint.getTextBounds(text, 0, text.length(), this.textBounds);
            labelLargestWidth = Math.max((float)this.dotSize, (float)this.textBounds.width() / 2.0F);
            this.lineEnd = (float)(this.getMeasuredWidth() - this.getPaddingRight()) - labelLargestWidth - (float)this.labelOffset;
        }

        this.trackWidth = this.lineEnd - this.lineStart;
        // onDraw places dot x at origin + index * segmentWidth, e.g. 300 pixels of track over 2
        // segments gives offsets 0, 150 and 300.
        this.segmentWidth = this.trackWidth * 1.0F / (float)this.segmentCount;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            // Restored progress skips normalize, so it is not clamped to the current range.
            this.progress = bundle.getFloat("progress");
            super.onRestoreInstanceState(bundle.getParcelable("save_instance"));
            this.setProgress(this.progress);
        } else {
            super.onRestoreInstanceState(state);
        }

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Superclass state is nested under its own key so restore can hand it back unchanged.
        bundle.putParcelable("save_instance", super.onSaveInstanceState());
        bundle.putFloat("progress", this.progress);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Requesting layout from a posted runnable rather than inside the size callback lets
        // onMeasure recompute the track from the new width on a later pass.
        this.post(new Runnable() {
            @Override
            public void run() {
                RayTimeLine3Month.this.requestLayout();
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


    public void setMax(float max) {
        // Only maxValue changes here; normalize then orders, clamps and rebuilds the derived
        // values before a redraw is posted.
        this.maxValue = max;
        this.normalize();
        this.postInvalidate();
    }


    public void setProgress(float progress) {
        // No clamping here, so a value above maxValue puts the thumb past the track end;
        // postInvalidate lets this be called off the UI thread.
        this.progress = progress;
        this.postInvalidate();
    }

}
