/*
 * Works as a scratch card. Text is drawn centred on the view and covered by a mask bitmap, which
 * onMeasure builds from a rounded grey rectangle with an image on top. Touch moves add segments to
 * erasePath, and each onDraw strokes the whole path onto the mask with DST_OUT, which clears those
 * pixels. When the finger lifts, a background thread counts the transparent mask pixels. Above
 * 50%, it sets scratchedOut so the mask is no longer drawn, and calls ScratchListener on the UI
 * thread. The mask state comes from onMeasure, and onDraw and the thread share maskBitmap and
 * scratchedOut.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lk.td.pay.zxb.R;

public class GuaGuaKa extends View{

    // 刮刮卡蒙版bitmap
    private Bitmap maskBitmap;

    /**
     * Collects every stroke since creation and is never reset, so each redraw erases the full
     * scratched trail again.
     */
    private Path erasePath;
    /**
     * The same paint fills the mask in onMeasure and erases it in eraseOnMask, so each use sets
     * its style first.
     */
    private Paint erasePaint = new Paint();
    private Canvas maskCanvas;
    private int lastX;
    private int lastY;
    // 标识是否透明图
    private boolean scratchedOut;

    // 文字
    private Paint textPaint = new Paint();
    private Rect textBounds = new Rect();
    private String text = "减免手续费";

    public GuaGuaKa(Context context) {
	this(context, null);
    }

    public GuaGuaKa(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public GuaGuaKa(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    private void init() {
	erasePath = new Path();
	initErasePaint();
	initTextPaint();
    }

    private void initTextPaint() {
	textPaint.setStyle(Paint.Style.FILL);
	textPaint.setTextScaleX(2.0f);
	textPaint.setColor(0xffff0000);
	textPaint.setTextSize(getResources().getDimension(R.dimen.redticket));
	textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    private void initErasePaint() {
	erasePaint.setColor(Color.parseColor("#879491"));
	erasePaint.setAntiAlias(true);
	erasePaint.setDither(true);
	erasePaint.setStyle(Paint.Style.STROKE);
	erasePaint.setStrokeJoin(Paint.Join.BEVEL);
	erasePaint.setStrokeCap(Paint.Cap.ROUND);
	// A 30 px stroke with round caps gives each scratch a rounded finger-wide trail.
	erasePaint.setStrokeWidth(30);
    }

    private void eraseOnMask() {
    	erasePaint.setStyle(Paint.Style.STROKE);
	// DST_OUT removes mask pixels wherever the path is stroked, making them transparent so the
	// text below shows through.
	erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	maskCanvas.drawPath(erasePath, erasePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
		// 将文字绘制在底层画布的中央
		canvas.drawText(text, getWidth() / 2 - textBounds.width() / 2, getHeight() / 2 + textBounds.height() / 2, textPaint);
		if (!scratchedOut) {
		    // 将蒙版绘制在底层画布上(gua)
		    eraseOnMask();
		    canvas.drawBitmap(maskBitmap, 0, 0, null);
		}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height= getMeasuredHeight();
		// A new mask is created on every measure pass, so any earlier scratching is lost.
		maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas(maskBitmap);
		erasePaint.setStyle(Paint.Style.FILL);
		maskCanvas.drawRoundRect(new RectF(0, 0, width, height), 30, 30, erasePaint);
	
		Bitmap stencil = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	
		// The image is stretched across the full mask over the grey rectangle; together they form
		// the cover that gets erased.
		maskCanvas.drawBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.guagua_title), null, new RectF(0, 0, width,height), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
		int action = event.getAction();
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		    lastX = x;
		    lastY = y;
		    // Each touch starts a new subpath at the finger, so separate strokes are not joined by
		    // a line.
		    erasePath.moveTo(lastX, lastY);
		    break;
		case MotionEvent.ACTION_UP:
		    // Each lift starts a new thread that scans the whole mask, so repeated lifts can
		    // overlap scans.
		    new Thread(checkRunnable).start();
		    break;
	
		case MotionEvent.ACTION_MOVE:
		    int dx = Math.abs(x - lastX);
		    int dy = Math.abs(y - lastY);
	
		    // A segment is added only for moves of more than 3 px on either axis. lastX and lastY
		    // still advance on every move, so each event is compared with the one before it.
		    if (dx > 3 || dy > 3) {
		    erasePath.lineTo(x, y);
		    }
	
		    lastX = x;
		    lastY = y;
		    break;
		}
	
		invalidate();
		// Returning true claims the gesture, so the later MOVE and UP events for it are delivered
		// here.
		return true;
    }
    
    private ScratchListener scratchListener;
    
    public void setGuaguaCallBack(ScratchListener guaguaListener){
    	scratchListener = guaguaListener;
    }
    
    /**
     * Single callback, fired once when the cleared area first passes half the card.
     */
    public interface ScratchListener{
    	public void onScratched();
    }

    private Runnable checkRunnable = new Runnable() {

		private int[] pixels;

		@Override
		public void run() {
		    int w = getWidth();
		    int h = getHeight();
	
		    float wipeArea = 0;
		    float totalArea = w * h;
	
		    Bitmap bitmap = maskBitmap;
	
		    // Allocated again on each run, with one int per mask pixel.
		    pixels = new int[w * h];
	
		    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
	
		    for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
			    int index = i + j * w;
			    // Counts only fully transparent pixels with zero colour, which is what DST_OUT
			    // leaves where it erases.
			    if (pixels[index] == Color.TRANSPARENT) {
				wipeArea++;
			    }
			}
		    }
	
		    if (wipeArea > 0 && totalArea > 0) {
			// Integer percentage, truncated: on a 400x200 card, 41000 cleared of 80000 gives 51
			// and triggers, while 50.9% gives 50 and doesn't.
			int percent = (int) (wipeArea * 100 / totalArea);
	
			Log.e("TAG", percent + "");
	
			if (percent > 50 && !scratchedOut) {
				Log.e("TAG", "清除区域达到50%，下面自动清除");
			    scratchedOut = true;
			    postInvalidate();
			    // Called once, on the UI thread; the listener must be set before the first finger
			    // lift.
			    post(new Runnable() {
				@Override
				public void run() {
				    scratchListener.onScratched();
				}
			    });
			}
		    }
		}
    };

}
