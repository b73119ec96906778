/*
 * Feeds a ViewPager from a list of ready-made views. Each page's key object is the view itself,
 * which instantiateItem adds to the container and destroyItem removes again.
 */
package com.lk.td.pay.utils;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 一页一个现成的View的ViewPager适配器
 */
public class ImagePagerAdapter extends PagerAdapter {

	private List<? extends View> views;

	/**
	 * The list is kept by reference, and the context is not stored.
	 */
	public ImagePagerAdapter(List<? extends View> views, Context context) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
