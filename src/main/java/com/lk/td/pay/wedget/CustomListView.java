/*
 * A ListView with a header for pull-to-refresh and a footer for load-more. onTouchEvent follows a
 * downward drag that begins at the top and moves the header through its top padding. Releasing
 * past the header height sets REFRESHING and calls the refresh listener, and the page then calls
 * onRefreshComplete. Load-more starts from a footer click or from scrolling that stops at the last
 * row, and it waits for onLoadMoreComplete or showNoMore. No load starts while a refresh runs.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lk.td.pay.wedget.refresh.scrollView.PullToRefreshBase;
import com.lk.td.pay.zxb.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的 ListView。
 * 列表头部固定有一个刷新头，所以第一条数据的 position 是 1；加载更多的脚不可点选为列表项。
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉刷新回调 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/** 加载更多回调 */
	public interface OnLoadListener {
		void onLoad();
	}

	/** 手指下拉距离与头部移动距离之比 */
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImage;
	private ProgressBar headProgress;
	private TextView tipsText;
	private TextView lastUpdatedText;
	private int headHeight;

	private View footView;
	private ProgressBar footProgress;
	private TextView footText;

	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;
	private boolean canRefresh;
	private boolean canLoadMore;

	/**
	 * Drags set PULL_TO_REFRESH or RELEASE_TO_REFRESH, and release turns them into REFRESHING or
	 * DONE. REFRESHING lasts until onRefreshComplete.
	 */
	private int state = PullToRefreshBase.DONE;
	/**
	 * True from startLoadMore until onLoadMoreComplete, which blocks a second load.
	 */
	private boolean loading;
	/** 本次手势是否从列表顶部开始 */
	private boolean recording;
	private float startY;

	public CustomListView(Context context) {
		super(context);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = inflater.inflate(R.layout.refresh_head, this, false);
		arrowImage = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		headProgress = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedText = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured once with unspecified specs to get its natural height before any layout; both
		// the hide offset and the release threshold use this height.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		// A top padding of minus its height pulls the header fully out of view.
		setHeadPadding(-headHeight);
		addHeaderView(headView, null, false);

		footView = inflater.inflate(R.layout.refresh_footer, this, false);
		footProgress = (ProgressBar) footView.findViewById(R.id.loading);
		footText = (TextView) footView.findViewById(R.id.load_more);
		footView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Stays hidden until setCanLoadMore(true) or showNoMore shows it; nothing below hides it
		// again.
		footView.setVisibility(View.GONE);
		addFooterView(footView, null, false);

		setOnScrollListener(this);
	}

	private void setHeadPadding(int top) {
		headView.setPadding(headView.getPaddingLeft(), top, headView.getPaddingRight(), headView.getPaddingBottom());
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	public void setCanRefresh(boolean canRefresh) {
		this.canRefresh = canRefresh;
	}

	/** 是否还能加载更多；能加载时显示"加载更多"的脚 */
	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
		if (canLoadMore) {
			footView.setVisibility(View.VISIBLE);
			// During a load, the footer keeps its loading text.
			if (!loading) {
				footText.setText("点击加载更多");
			}
		}
	}

	/** 没有更多数据：脚上显示提示，不再加载 */
	public void showNoMore() {
		// With canLoadMore false, startLoadMore returns early, so neither footer clicks nor
		// scrolling load again until setCanLoadMore(true).
		canLoadMore = false;
		footView.setVisibility(View.VISIBLE);
		footProgress.setVisibility(View.GONE);
		footText.setText("没有更多数据了");
	}

	/** 刷新结束，收起刷新头 */
	public void onRefreshComplete() {
		state = PullToRefreshBase.DONE;
		lastUpdatedText.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		// With the state DONE, this hides the header again.
		changeHeadState();
	}

	/** 加载更多结束 */
	public void onLoadMoreComplete() {
		loading = false;
		// The progress bar is hidden even when canLoadMore is false, and the text that showNoMore
		// set is left in place.
		footProgress.setVisibility(View.GONE);
		if (canLoadMore) {
			footText.setText("点击加载更多");
		}
	}

	private void startLoadMore() {
		if (!canLoadMore || loading || state == PullToRefreshBase.REFRESHING || loadListener == null) {
			return;
		}
		loading = true;
		footProgress.setVisibility(View.VISIBLE);
		footText.setText("正在加载...");
		// Called last, after the footer shows progress, so a listener that calls
		// onLoadMoreComplete right away leaves the footer in its finished state.
		loadListener.onLoad();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停在最后一项时自动加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			// getCount includes the header and the footer, so this fires when the footer row is in
			// view as scrolling stops.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (canRefresh && state != PullToRefreshBase.REFRESHING && refreshListener != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag only counts if it starts with the header row on screen; otherwise the
				// list scrolls normally.
				recording = getFirstVisiblePosition() == 0;
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Starts following mid-gesture once a list scrolled down returns to the top,
				// taking the current point as the start so the header does not jump.
				if (!recording && getFirstVisiblePosition() == 0) {
					recording = true;
					startY = ev.getY();
				}
				if (recording) {
					// Integer division by RATIO: a 300px drag gives an offset of 100, and with
					// headHeight 90 that sets RELEASE_TO_REFRESH with a top padding of 10.
					int offset = (int) (ev.getY() - startY) / RATIO;
					if (offset > 0) {
						state = offset >= headHeight ? PullToRefreshBase.RELEASE_TO_REFRESH : PullToRefreshBase.PULL_TO_REFRESH;
						changeHeadState();
						setHeadPadding(offset - headHeight);
						// Keeps the list pinned at the top while the header grows.
						setSelection(0);
						// Consumes the move so the ListView does not scroll as well.
						return true;
					} else if (state != PullToRefreshBase.DONE) {
						// Dragging back to or above the start point cancels the pull and hides the
						// header.
						state = PullToRefreshBase.DONE;
						changeHeadState();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				recording = false;
				if (state == PullToRefreshBase.RELEASE_TO_REFRESH) {
					state = PullToRefreshBase.REFRESHING;
					changeHeadState();
					// The header stays open at padding 0, and drags are ignored until
					// onRefreshComplete.
					refreshListener.onRefresh();
				} else if (state == PullToRefreshBase.PULL_TO_REFRESH) {
					state = PullToRefreshBase.DONE;
					changeHeadState();
				}
				break;
			default:
				break;
			}
		}
		// Down and up events, and moves not consumed above, still reach ListView for normal
		// scrolling and clicks.
		return super.onTouchEvent(ev);
	}

	/** 按状态更新刷新头 */
	private void changeHeadState() {
		if (state == PullToRefreshBase.REFRESHING) {
			// Padding 0 shows the header at its natural height; during a drag, onTouchEvent sets
			// the padding.
			setHeadPadding(0);
		} else if (state == PullToRefreshBase.DONE) {
			setHeadPadding(-headHeight);
		}
		PullToRefreshBase.showHeaderState(state, arrowImage, headProgress, tipsText);
	}
}
