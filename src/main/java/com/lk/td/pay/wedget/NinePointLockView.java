/*
 * Tracks a finger over a 3x3 grid of dots, recording in selected each dot it passes, in order, and
 * inserting any middle dot it skips. onSizeChanged computes dot centres and radius. onTouchEvent
 * drives selectAt while drawing and calls finishPath on release. onDraw paints lines and dots from
 * selected, error and the last touch position. A rejected path stays shown in the error colour
 * until clearRunnable runs or the next touch starts a new path.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码：3x3 个点，按行从左到右编号 0 到 8。
 * 手指抬起时把连过的点的编号按顺序交给 OnDrawPathListener；少于 4 个点时交给它 null。
 * 监听返回 false 时路径显示为错误色，稍后清除。
 */
public class NinePointLockView extends View {

	/** 手势画完的回调 */
	public interface OnDrawPathListener {
		/**
		 * @param lockPaths 连过的点的编号，少于 4 个点时为 null
		 * @return 路径是否被接受
		 */
		boolean onDrawPath(List<Integer> lockPaths);
	}

	/** 至少连接的点数 */
	private static final int MIN_POINTS = 4;
	/** 错误路径保留的时间 */
	private static final long ERROR_SHOW_TIME = 800;

	private static final int COLOR_NORMAL = Color.rgb(200, 200, 200);
	private static final int COLOR_SELECTED = Color.rgb(72, 148, 236);
	private static final int COLOR_ERROR = Color.rgb(236, 72, 72);

	/**
	 * One Paint is reused for lines, rings and dots, so onDraw resets style, width and colour
	 * before each kind of shape.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 九个点的圆心 */
	private final float[] centerX = new float[9];
	private final float[] centerY = new float[9];
	/**
	 * A quarter of the smaller cell side; it also sets the touch hit area and the line and ring
	 * widths.
	 */
	private float radius;

	/**
	 * Dot indexes in the order they were joined; contains checks keep each index in it at most
	 * once.
	 */
	private final List<Integer> selected = new ArrayList<Integer>();
	/**
	 * Set when the listener rejects the path; it switches the path colour until clearPath resets
	 * it.
	 */
	private boolean error;
	/**
	 * True from ACTION_DOWN until UP or CANCEL. MOVE events are ignored otherwise, and onDraw
	 * draws the trailing line to the finger only while it is set.
	 */
	private boolean drawing;
	private float touchX;
	private float touchY;

	private OnDrawPathListener listener;

	private final Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			clearPath();
		}
	};

	public NinePointLockView(Context context) {
		super(context);
	}

	public NinePointLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NinePointLockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnDrawLickPathListener(OnDrawPathListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 正方形
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Height follows width unless it is given exactly, and then the smaller side is used for
		// both: width 600 with an exact height of 500 gives a 500 by 500 view.
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = width;
		}
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Padding is removed before dividing into three cells. Each centre sits in the middle of
		// its cell, in row i / 3 and column i % 3, so index 5 is row 1, column 2.
		float cellWidth = (w - getPaddingLeft() - getPaddingRight()) / 3f;
		float cellHeight = (h - getPaddingTop() - getPaddingBottom()) / 3f;
		radius = Math.min(cellWidth, cellHeight) / 4;
		for (int i = 0; i < 9; i++) {
			centerX[i] = getPaddingLeft() + cellWidth * (i % 3) + cellWidth / 2;
			centerY[i] = getPaddingTop() + cellHeight * (i / 3) + cellHeight / 2;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch cancels the pending clear of a rejected path and starts from an empty
			// path.
			removeCallbacks(clearRunnable);
			clearPath();
			drawing = true;
			selectAt(touchX, touchY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing) {
				selectAt(touchX, touchY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (drawing) {
				drawing = false;
				finishPath();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			drawing = false;
			clearPath();
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	/** 手指落在某个点上时把它加入路径；跳过中间未选的点时一并加入 */
	private void selectAt(float x, float y) {
		for (int i = 0; i < 9; i++) {
			float dx = x - centerX[i];
			float dy = y - centerY[i];
			// A dot is hit when the finger is within radius times the square root of two of its
			// centre.
			if (dx * dx + dy * dy <= radius * radius * 2 && !selected.contains(i)) {
				if (!selected.isEmpty()) {
					int last = selected.get(selected.size() - 1);
					// 同行、同列或对角线上相隔一个点时，中间点的行列是两端的平均
					if ((last / 3 + i / 3) % 2 == 0 && (last % 3 + i % 3) % 2 == 0) {
						// When both the row sum and the column sum are even, the two dots are two
						// apart or level on each axis, so halving gives the middle. From 0 to 8
						// the rows sum to 2 and the columns to 2, giving row 1, column 1, which is
						// index 4. The middle dot is added before the new one to keep the order.
						int middle = (last / 3 + i / 3) / 2 * 3 + (last % 3 + i % 3) / 2;
						if (!selected.contains(middle)) {
							selected.add(middle);
						}
					}
				}
				selected.add(i);
				// Returns after the first unselected dot in range, so one event adds at most one
				// hit dot plus its middle dot.
				return;
			}
		}
	}

	private void finishPath() {
		if (selected.isEmpty()) {
			return;
		}
		boolean accepted = true;
		if (listener != null) {
			// The listener gets a copy, so the list it holds is not emptied by clearPath. With
			// only 2 dots joined it gets null and can reject the path.
			accepted = listener.onDrawPath(selected.size() < MIN_POINTS ? null : new ArrayList<Integer>(selected));
		}
		// With no listener the path counts as accepted and is cleared at once.
		if (accepted) {
			clearPath();
		} else {
			error = true;
			// The rejected path stays drawn in the error colour for 800 ms, and then clearRunnable
			// empties it.
			postDelayed(clearRunnable, ERROR_SHOW_TIME);
		}
	}

	private void clearPath() {
		selected.clear();
		error = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int pathColor = error ? COLOR_ERROR : COLOR_SELECTED;

		// 连线
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 4);
		paint.setColor(pathColor);
		for (int i = 1; i < selected.size(); i++) {
			int from = selected.get(i - 1);
			int to = selected.get(i);
			canvas.drawLine(centerX[from], centerY[from], centerX[to], centerY[to], paint);
		}
		// While the finger is still down, a line runs from the last joined dot to the current
		// touch point.
		if (drawing && !selected.isEmpty()) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(centerX[last], centerY[last], touchX, touchY, paint);
		}

		// 九个点：外圈与实心圆点
		for (int i = 0; i < 9; i++) {
			boolean on = selected.contains(i);
			paint.setColor(on ? pathColor : COLOR_NORMAL);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(radius / 8);
			canvas.drawCircle(centerX[i], centerY[i], radius, paint);
			paint.setStyle(Paint.Style.FILL);
			// Selected dots get a larger filled centre: radius / 2.5 against radius / 4 for the
			// others.
			canvas.drawCircle(centerX[i], centerY[i], on ? radius / 2.5f : radius / 4, paint);
		}
	}
}
