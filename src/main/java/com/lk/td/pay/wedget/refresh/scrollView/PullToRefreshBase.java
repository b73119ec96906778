/*
 * Stacks a refresh header above a view created by the subclass, and lets a downward drag that
 * starts while isReadyForPull holds pull the header into sight. onInterceptTouchEvent decides when
 * to take the gesture from the child, onTouchEvent moves the header and steps through the states,
 * and setState both moves the header and updates its icon and text. Once the state is REFRESHING,
 * drags are ignored until the caller invokes onRefreshComplete.
 */
package com.lk.td.pay.wedget.refresh.scrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lk.td.pay.zxb.R;

/**
 * 下拉刷新容器：上面是刷新头，下面是可刷新的视图 T。
 * 可刷新视图在顶部时下拉，松手超过刷新头高度即开始刷新并回调 OnRefreshListener，
 * 刷新结束后调用 onRefreshComplete 收起。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 下拉刷新回调 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/** 手指下拉距离与刷新头移动距离之比 */
	private static final float RATIO = 2f;

	/** 刷新头的状态（CustomListView 的刷新头也用） */
	public static final int DONE = 0;
	public static final int PULL_TO_REFRESH = 1;
	public static final int RELEASE_TO_REFRESH = 2;
	public static final int REFRESHING = 3;

	private View headerView;
	private ImageView arrowImage;
	private ProgressBar progressBar;
	private TextView tipsText;
	/**
	 * Measured once in the constructor. It sets how far the header is hidden and how far a drag
	 * must go to reach RELEASE_TO_REFRESH.
	 */
	private int headerHeight;

	private T refreshableView;
	private OnRefreshListener refreshListener;
	private int state = DONE;
	private int touchSlop;
	/**
	 * Y of the last ACTION_DOWN; both touch methods measure the drag from here.
	 */
	private float startY;
	/**
	 * Set once the intercept logic takes the gesture. onInterceptTouchEvent returns it, so it
	 * stays true until the next DOWN or the end of the gesture.
	 */
	private boolean pulling;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headerView = LayoutInflater.from(context).inflate(R.layout.pull_header, this, false);
		arrowImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
		progressBar = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
		tipsText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
		// Measured with no limits before layout, so its natural height is known now.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// A negative top margin of the full height places the header above the visible area.
		headerParams.topMargin = -headerHeight;
		addView(headerView, headerParams);

		refreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 lets the refreshable view fill all the space below the header.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	/** 创建可刷新的视图 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 可刷新视图已在顶部，可以下拉 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** 刷新结束，收起刷新头 */
	public void onRefreshComplete() {
		setState(DONE, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Takes the gesture only for a downward move longer than the touch slop, while not
			// refreshing and while the child is at its top. Upward and short moves stay with the
			// child.
			if (state != REFRESHING && ev.getY() - startY > touchSlop && isReadyForPull()) {
				pulling = true;
			}
			break;
		default:
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			// When no child consumes the DOWN it arrives here. Returning false unless a pull is
			// possible lets the rest of the gesture go elsewhere.
			return isReadyForPull() && state != REFRESHING;
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING) {
				return false;
			}
			// The header moves half the finger distance: a 200-pixel drag shows 100 pixels, which
			// reaches RELEASE_TO_REFRESH when the header is 100 pixels tall or less. Upward drags
			// are clamped to 0.
			int offset = (int) Math.max(0, (ev.getY() - startY) / RATIO);
			setState(offset >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH, offset);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reset so the next gesture must pass the intercept checks again.
			pulling = false;
			if (state == RELEASE_TO_REFRESH) {
				// The header is left fully shown while refreshing.
				setState(REFRESHING, headerHeight);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				// DONE needs no change, and REFRESHING keeps its header until onRefreshComplete.
				setState(DONE, 0);
			}
			return true;
		default:
			return false;
		}
	}

	/** 切换状态，并让刷新头露出 shown 像素 */
	private void setState(int newState, int shown) {
		state = newState;
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		// shown 0 hides the header completely, and shown equal to headerHeight shows all of it.
		// Larger values push the header and the view below further down.
		params.topMargin = shown - headerHeight;
		headerView.setLayoutParams(params);
		showHeaderState(newState, arrowImage, progressBar, tipsText);
	}

	/** 按状态设置刷新头的箭头、进度圈和提示文字 */
	public static void showHeaderState(int state, ImageView arrow, ProgressBar progress, TextView tips) {
		// Static and given the views, so any header with these three views can show the same
		// states. The arrow flips 180 degrees in RELEASE_TO_REFRESH and gives way to the progress
		// circle in REFRESHING.
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == RELEASE_TO_REFRESH) {
			tips.setText("松开刷新");
		} else if (state == REFRESHING) {
			tips.setText("正在刷新...");
		} else {
			tips.setText("下拉刷新");
		}
	}
}
