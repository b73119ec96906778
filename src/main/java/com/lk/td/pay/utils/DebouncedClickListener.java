/*
 * Click listener base class that passes a click to onSingleClick only if at least 2000 ms have
 * passed since the last accepted click.
 */
package com.lk.td.pay.utils;

import android.view.View;

/**
 * Debounced click listener that prevents click listener spamming
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
	
	/**
	 * Static, so the window is shared by every instance: an accepted click on one view blocks all
	 * others for two seconds.
	 */
	private static long lastClickTime;
	
	/**
	 * 是否是快速点击
	 */
	protected boolean isFastClick() {
		boolean flag;
		long currentClickTime = System.currentTimeMillis();
		if ((currentClickTime - lastClickTime) < 2000) {
			flag = true;
		} else {
			flag = false;
			lastClickTime = currentClickTime;
		}

		return flag;
	}

	protected abstract void onSingleClick(View v);

	@Override
	public void onClick(View v) {
		// 屏蔽快速点击
		if (!isFastClick()) {
			onSingleClick(v);
		}
	}
}
