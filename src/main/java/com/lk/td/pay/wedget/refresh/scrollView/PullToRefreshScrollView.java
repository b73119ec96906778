/*
 * Supplies a plain ScrollView as the refreshable content and allows a pull to start only while
 * that view is scrolled to its very top.
 */
package com.lk.td.pay.wedget.refresh.scrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可下拉刷新的 ScrollView，内容加到 getRefreshableView() 里。
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		// A scroll offset of 0 means the top; any scroll down, even one pixel, blocks the pull.
		return getRefreshableView().getScrollY() == 0;
	}
}
