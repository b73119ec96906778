/*
 * Wraps an activity's content so that a drag starting in an enabled edge band moves the content
 * off screen and finishes the activity. ViewDragHelper does the dragging. DragCallback captures
 * the content only when the press fell within edgeSize of an enabled edge, clamps movement to that
 * edge's direction, and on release settles the content fully out or back to zero. Each position
 * change updates scrollPercent, which sets the shadow's alpha in drawChild and is passed to the
 * SwipeListener. Nothing can be captured until attachToActivity sets contentView.
 */
package com.lk.td.pay.swingback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lk.td.pay.zxb.R;

/**
 * 滑动返回布局：从设定的边缘（edge_flag：左、右、下）拖动页面内容，
 * 松手时超过三分之一或快速甩出则滑出并关闭页面，否则弹回。
 * 拖动中在内容边上画阴影，并把滚动状态与位置告诉 SwipeListener。
 */
public class SwipeBackLayout extends FrameLayout {

	/** 滑动状态与位置回调 */
	public interface SwipeListener {
		/** 状态变化：ViewDragHelper.STATE_IDLE / STATE_DRAGGING / STATE_SETTLING */
		void onScrollStateChanged(int state);

		/** 开始拖动 */
		void onScrollStarted();

		/**
		 * @param pos 内容偏离原位的像素
		 * @param px 偏离的比例，0 为原位，1 为完全滑出
		 */
		void onScrolled(int pos, float px);
	}

	/**
	 * Same bit values as ViewDragHelper's, so edge_flag can combine them with | and touchedEdge
	 * tests them with &.
	 */
	public static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;
	public static final int EDGE_RIGHT = ViewDragHelper.EDGE_RIGHT;
	public static final int EDGE_BOTTOM = ViewDragHelper.EDGE_BOTTOM;

	/** 松手时滑出的比例门槛 */
	private static final float SCROLL_THRESHOLD = 0.3f;
	/** 阴影宽度 */
	private static final int SHADOW_SIZE_DP = 12;

	private final ViewDragHelper dragHelper;
	private int edgeFlag;
	private int edgeSize;
	private Drawable shadowLeft;
	private Drawable shadowRight;
	private Drawable shadowBottom;
	private int shadowSize;

	private Activity activity;
	private View contentView;
	private SwipeListener swipeListener;
	/** 本次拖动从哪条边开始 */
	private int trackingEdge;
	/**
	 * 0 at rest and 1 when the content is a full width out (a full height for the bottom edge).
	 */
	private float scrollPercent;
	private int contentLeft;
	private int contentTop;
	/**
	 * Where the last ACTION_DOWN landed; touchedEdge compares it with the edge bands when a
	 * capture is tried.
	 */
	private float downX;
	private float downY;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		dragHelper = ViewDragHelper.create(this, new DragCallback());
		// ViewDragHelper treats a fling slower than this as zero velocity, so a slow release is
		// decided by scrollPercent in onViewReleased.
		dragHelper.setMinVelocity(400 * density);
		shadowSize = (int) (SHADOW_SIZE_DP * density);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeBackLayout, defStyle, 0);
		// The edge band defaults to 20 dp, and the enabled edge defaults to the left one.
		edgeSize = a.getDimensionPixelSize(R.styleable.SwipeBackLayout_edge_size, (int) (20 * density));
		edgeFlag = a.getInt(R.styleable.SwipeBackLayout_edge_flag, EDGE_LEFT);
		shadowLeft = shadowOf(a.getDrawable(R.styleable.SwipeBackLayout_shadow_left), GradientDrawable.Orientation.RIGHT_LEFT);
		shadowRight = shadowOf(a.getDrawable(R.styleable.SwipeBackLayout_shadow_right), GradientDrawable.Orientation.LEFT_RIGHT);
		shadowBottom = shadowOf(a.getDrawable(R.styleable.SwipeBackLayout_shadow_bottom), GradientDrawable.Orientation.TOP_BOTTOM);
		a.recycle();
	}

	/** 布局未给阴影时用由深到透明的渐变 */
	private static Drawable shadowOf(Drawable given, GradientDrawable.Orientation orientation) {
		if (given != null) {
			return given;
		}
		return new GradientDrawable(orientation, new int[] { 0x44000000, 0x00000000 });
	}

	public void setSwipeListener(SwipeListener listener) {
		swipeListener = listener;
	}

	/**
	 * 把页面的内容移进本布局，再把本布局放进 DecorView
	 */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		// The theme's window background resource, or 0 when the theme has none.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
		// 窗口背景会被去掉，内容自己带上原来的背景
		if (background != 0) {
			decorChild.setBackgroundResource(background);
		}
		// A view can have only one parent, so the content must leave the decor before it is added
		// here.
		decor.removeView(decorChild);
		addView(decorChild);
		contentView = decorChild;
		// This layout takes the decor's child slot, so it sits between the window and the page
		// content.
		decor.addView(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Recorded before the helper sees the event, so touchedEdge reads this gesture's press
		// when the helper asks to capture.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		try {
			return dragHelper.shouldInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// 多指触控时 ViewDragHelper 可能找不到指针
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		}
		dragHelper.processTouchEvent(event);
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}

	@Override
	public void computeScroll() {
		// Advances the settle animation one frame at a time until the helper reports it has
		// finished.
		if (dragHelper.continueSettling(true)) {
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result = super.drawChild(canvas, child, drawingTime);
		// The shadow is drawn only next to the content, only after it has moved, and only while a
		// drag or settle is running.
		if (child == contentView && scrollPercent > 0 && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
			// Fades out as the content leaves: scrollPercent 0.25 gives (0.75 × 255) = 191.
			int alpha = (int) ((1 - scrollPercent) * 255);
			if (trackingEdge == EDGE_LEFT) {
				// A strip shadowSize wide, just outside the content's leading edge.
				shadowLeft.setBounds(child.getLeft() - shadowSize, child.getTop(), child.getLeft(), child.getBottom());
				shadowLeft.setAlpha(alpha);
				shadowLeft.draw(canvas);
			} else if (trackingEdge == EDGE_RIGHT) {
				shadowRight.setBounds(child.getRight(), child.getTop(), child.getRight() + shadowSize, child.getBottom());
				shadowRight.setAlpha(alpha);
				shadowRight.draw(canvas);
			} else if (trackingEdge == EDGE_BOTTOM) {
				shadowBottom.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + shadowSize);
				shadowBottom.setAlpha(alpha);
				shadowBottom.draw(canvas);
			}
		}
		return result;
	}

	/** 按下的位置在哪条允许的边上，都不在时为 0 */
	private int touchedEdge() {
		// Checked in the order left, right, bottom, so a press in two bands picks the first one.
		// With edgeSize 20 and width 1080, downX 10 gives LEFT and downX 1070 gives RIGHT when
		// that edge is enabled.
		if ((edgeFlag & EDGE_LEFT) != 0 && downX <= edgeSize) {
			return EDGE_LEFT;
		}
		if ((edgeFlag & EDGE_RIGHT) != 0 && downX >= getWidth() - edgeSize) {
			return EDGE_RIGHT;
		}
		if ((edgeFlag & EDGE_BOTTOM) != 0 && downY >= getHeight() - edgeSize) {
			return EDGE_BOTTOM;
		}
		return 0;
	}

	private class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the content can be captured, and the edge is fixed for the whole drag at
			// capture time.
			if (child != contentView) {
				return false;
			}
			trackingEdge = touchedEdge();
			return trackingEdge != 0;
		}

		@Override
		public void onViewCaptured(View capturedChild, int activePointerId) {
			if (swipeListener != null) {
				swipeListener.onScrollStarted();
			}
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			// A range of 0 tells ViewDragHelper the view cannot move that way, so drags in that
			// direction are not captured.
			return (edgeFlag & (EDGE_LEFT | EDGE_RIGHT)) != 0 ? getWidth() : 0;
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			return (edgeFlag & EDGE_BOTTOM) != 0 ? getHeight() : 0;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			if (trackingEdge == EDGE_LEFT) {
				// Content may only move right, between 0 and its width: with width 1080, a drag to
				// -50 gives 0 and a drag to 1200 gives 1080.
				return Math.min(child.getWidth(), Math.max(left, 0));
			} else if (trackingEdge == EDGE_RIGHT) {
				// Content may only move left, between minus its width and 0.
				return Math.min(0, Math.max(left, -child.getWidth()));
			}
			return 0;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			if (trackingEdge == EDGE_BOTTOM) {
				// Content moves up only, with top between minus its height and 0.
				return Math.min(0, Math.max(top, -child.getHeight()));
			}
			return 0;
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			contentLeft = left;
			contentTop = top;
			if (trackingEdge == EDGE_BOTTOM) {
				// E.g. top -480 with height 1920 gives 0.25.
				scrollPercent = Math.abs((float) top / changedView.getHeight());
			} else {
				scrollPercent = Math.abs((float) left / changedView.getWidth());
			}
			invalidate();
			if (swipeListener != null) {
				swipeListener.onScrolled(trackingEdge == EDGE_BOTTOM ? contentTop : contentLeft, scrollPercent);
			}
			// 完全滑出后关闭页面
			if (scrollPercent >= 1 && activity != null && !activity.isFinishing()) {
				activity.finish();
				// Suppresses the window transition, so no second animation plays after the slide.
				activity.overridePendingTransition(0, 0);
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			int width = releasedChild.getWidth();
			int height = releasedChild.getHeight();
			int left = 0;
			int top = 0;
			if (trackingEdge == EDGE_LEFT) {
				// Any rightward fling slides the content out and any leftward one snaps it back,
				// whatever the distance. With zero velocity, more than SCROLL_THRESHOLD slides it
				// out. The target adds shadowSize (width 1080, shadow 36 gives 1116), so the
				// shadow also leaves the screen and scrollPercent passes 1.
				left = xvel > 0 || (xvel == 0 && scrollPercent > SCROLL_THRESHOLD) ? width + shadowSize : 0;
			} else if (trackingEdge == EDGE_RIGHT) {
				left = xvel < 0 || (xvel == 0 && scrollPercent > SCROLL_THRESHOLD) ? -(width + shadowSize) : 0;
			} else if (trackingEdge == EDGE_BOTTOM) {
				top = yvel < 0 || (yvel == 0 && scrollPercent > SCROLL_THRESHOLD) ? -(height + shadowSize) : 0;
			}
			// Only starts the settle; computeScroll then drives it frame by frame.
			dragHelper.settleCapturedViewAt(left, top);
			invalidate();
		}

		@Override
		public void onViewDragStateChanged(int state) {
			if (swipeListener != null) {
				swipeListener.onScrollStateChanged(state);
			}
		}
	}
}
