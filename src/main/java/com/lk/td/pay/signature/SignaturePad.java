/*
 * Touch-driven view that draws each stroke into an off-screen bitmap as points arrive. onDraw only
 * copies that bitmap to the screen. Points pass through a sliding window in addPoint: every point
 * after the third yields one cubic segment, with control points from controlPoints and end width
 * from a smoothed speed, painted by drawCurve as a run of circles. On lift, drawPolyline finishes
 * the stroke. getSignatureBitmap flattens the ink onto white, and clear drops the bitmap and
 * resets the width and speed state.
 */
package com.lk.td.pay.signature;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 签名板：手写轨迹用三次贝塞尔曲线连接（BezierCurve），控制点由相邻三点求出（PointPair），
 * 笔画粗细随书写速度变化（TimedPoint 的速度，按 velocityFilterWeight 平滑）：越快越细。
 * 第一笔写完回调 onSigned，清空后回调 onCleared。
 */
public class SignaturePad extends View {

	/** 签名状态回调 */
	public interface OnSignedListener {
		void onSigned();

		void onCleared();
	}

	/**
	 * Holds at most three points between touch events, because addPoint removes the oldest as soon
	 * as a fourth arrives.
	 */
	private final List<TimedPoint> points = new ArrayList<TimedPoint>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float minWidth;
	private float maxWidth;
	/**
	 * Share of the newest speed in the smoothed speed; 0.9 by default, with the other 0.1 taken
	 * from lastVelocity.
	 */
	private float velocityFilterWeight;

	private float lastVelocity;
	/**
	 * Carried from one segment to the next, so each segment starts at the width the previous one
	 * ended with.
	 */
	private float lastWidth;
	/**
	 * Gates the callbacks: onSigned fires once when the first stroke ends, and onCleared fires
	 * only if something had been signed.
	 */
	private boolean empty = true;
	private OnSignedListener onSignedListener;

	/** 已写下的笔迹 */
	private Bitmap signatureBitmap;
	private Canvas signatureCanvas;

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SignaturePad, 0, 0);
		// The defaults are in dp and scaled by density. At density 2.0 they become 6 px and 14 px.
		minWidth = a.getDimension(R.styleable.SignaturePad_minWidth, 3 * density);
		maxWidth = a.getDimension(R.styleable.SignaturePad_maxWidth, 7 * density);
		paint.setColor(a.getColor(R.styleable.SignaturePad_penColor, Color.BLACK));
		velocityFilterWeight = a.getFloat(R.styleable.SignaturePad_velocityFilterWeight, 0.9f);
		a.recycle();
		lastWidth = (minWidth + maxWidth) / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnSignedListener(OnSignedListener listener) {
		onSignedListener = listener;
	}

	/** 清空签名 */
	public void clear() {
		points.clear();
		lastVelocity = 0;
		lastWidth = (minWidth + maxWidth) / 2;
		// The bitmap is dropped rather than erased. ensureCanvas makes a new one at the current
		// view size on the next stroke.
		signatureBitmap = null;
		signatureCanvas = null;
		invalidate();
		if (!empty) {
			empty = true;
			if (onSignedListener != null) {
				onSignedListener.onCleared();
			}
		}
	}

	/** 白底的签名图片 */
	public Bitmap getSignatureBitmap() {
		// createBitmap rejects a zero width or height, which is what the view reports before
		// layout, so each side is at least 1.
		Bitmap result = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		if (signatureBitmap != null) {
			canvas.drawBitmap(signatureBitmap, 0, 0, null);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Disabled: the event is not consumed and can go to other views.
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// 签名时不让外层（如 ScrollView）拦截滑动
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// Per-stroke reset, so the speed and width of the last stroke do not carry into this
			// one.
			points.clear();
			lastVelocity = 0;
			lastWidth = (minWidth + maxWidth) / 2;
			addPoint(new TimedPoint(x, y));
			break;
		case MotionEvent.ACTION_MOVE:
			addPoint(new TimedPoint(x, y));
			break;
		case MotionEvent.ACTION_UP:
			addPoint(new TimedPoint(x, y));
			// 点数太少画不出曲线（如点一下）时，按折线画出
			if (points.size() < 4) {
				drawPolyline();
			}
			// addPoint trims the list to three, so the size is always under 4 at this point and
			// the polyline always runs. For a tap (down plus up, two points) it draws a dot. After
			// drawn curves, it redraws the last segment and closes the tail to the lift point.
			points.clear();
			// Fires only on the first completed stroke after construction or clear.
			if (empty) {
				empty = false;
				if (onSignedListener != null) {
					onSignedListener.onSigned();
				}
			}
			break;
		default:
			// Other actions, such as ACTION_CANCEL, are neither consumed nor redrawn. Leftover
			// points are cleared by the next ACTION_DOWN.
			return false;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until the first stroke creates the bitmap.
		if (signatureBitmap != null) {
			canvas.drawBitmap(signatureBitmap, 0, 0, null);
		}
	}

	private void addPoint(TimedPoint point) {
		points.add(point);
		if (points.size() > 3) {
			// 用第 1、2 点之间的一段曲线：控制点分别取自 (0,1,2) 与 (1,2,3) 三点
			PointPair first = controlPoints(points.get(0), points.get(1), points.get(2));
			PointPair second = controlPoints(points.get(1), points.get(2), points.get(3));
			BezierCurve curve = new BezierCurve(points.get(1), first.second, second.first, points.get(2));

			// Exponential smoothing. With weight 0.9, a new speed of 2 and lastVelocity 1: 0.9 × 2
			// + 0.1 × 1 = 1.9.
			float velocity = velocityFilterWeight * curve.end.speedTo(curve.start)
					+ (1 - velocityFilterWeight) * lastVelocity;
			// Faster gives thinner. With maxWidth 14 and minWidth 6: speed 0 gives 14, speed 0.5
			// gives about 9.33, and speed 1.9 gives about 4.83, which is raised to 6.
			float width = Math.max(maxWidth / (velocity + 1), minWidth);
			drawCurve(curve, lastWidth, width);
			lastVelocity = velocity;
			lastWidth = width;
			// Slides the window, so the next point draws the following segment.
			points.remove(0);
		}
	}

	/**
	 * 求中间点 s2 前后的两个控制点：取两段中点的连线，按两段长度比例找到连线上的点，
	 * 把连线平移到 s2 上，两端即为控制点。
	 */
	private PointPair controlPoints(TimedPoint s1, TimedPoint s2, TimedPoint s3) {
		// Example: s1 (0,0), s2 (2,0), s3 (2,2). The midpoints are (1,0) and (2,1), and both
		// lengths are 2, so k = 0.5. Then cm = (1.5,0.5), the shift is (0.5,-0.5), and the
		// controls are (1.5,-0.5) and (2.5,0.5).
		float m1x = (s1.x + s2.x) / 2, m1y = (s1.y + s2.y) / 2;
		float m2x = (s2.x + s3.x) / 2, m2y = (s2.y + s3.y) / 2;
		float l1 = s1.distanceTo(s2);
		float l2 = s2.distanceTo(s3);
		// Three repeated points give lengths 0 and 0. Taking 0.5 avoids dividing by zero and puts
		// both controls on s2.
		float k = l1 + l2 == 0 ? 0.5f : l2 / (l1 + l2);
		float cmx = m2x + (m1x - m2x) * k;
		float cmy = m2y + (m1y - m2y) * k;
		float tx = s2.x - cmx;
		float ty = s2.y - cmy;
		return new PointPair(new TimedPoint(m1x + tx, m1y + ty), new TimedPoint(m2x + tx, m2y + ty));
	}

	/** 沿曲线逐点画，线宽从 startWidth 渐变到 endWidth */
	private void drawCurve(BezierCurve curve, float startWidth, float endWidth) {
		Canvas canvas = ensureCanvas();
		float widthDelta = endWidth - startWidth;
		// About one circle per unit of curve length, at least 1. A length of 10.2 gives 11 steps
		// and 12 circles at t = 0, 1/11, …, 1.
		int steps = (int) Math.max(1, Math.ceil(curve.curveLength()));
		// The shared paint is switched to FILL because the line is built from filled circles.
		// drawPolyline sets STROKE back before it draws.
		paint.setStyle(Paint.Style.FILL);
		for (int i = 0; i <= steps; i++) {
			float t = (float) i / steps;
			float x = (float) curve.cubicBezier(t, curve.start.x, curve.control1.x, curve.control2.x, curve.end.x);
			float y = (float) curve.cubicBezier(t, curve.start.y, curve.control1.y, curve.control2.y, curve.end.y);
			// The radius is half the width, interpolated linearly from startWidth to endWidth
			// along t.
			canvas.drawCircle(x, y, (startWidth + t * widthDelta) / 2, paint);
		}
	}

	private void drawPolyline() {
		Canvas canvas = ensureCanvas();
		paint.setStyle(Paint.Style.STROKE);
		// Uses the width the last curve ended with, or the midpoint width for a tap, so the tail
		// matches the stroke.
		paint.setStrokeWidth(lastWidth);
		TimedPoint previous = points.get(0);
		canvas.drawPoint(previous.x, previous.y, paint);
		for (int i = 1; i < points.size(); i++) {
			TimedPoint p = points.get(i);
			canvas.drawLine(previous.x, previous.y, p.x, p.y, paint);
			previous = p;
		}
	}

	private Canvas ensureCanvas() {
		// Made once, at the view's size when first drawn after construction or clear. Later
		// strokes draw into the same bitmap.
		if (signatureBitmap == null) {
			signatureBitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
					Bitmap.Config.ARGB_8888);
			signatureCanvas = new Canvas(signatureBitmap);
		}
		return signatureCanvas;
	}
}
