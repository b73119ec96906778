/*
 * Shows two guide images in a ViewPager. Only the last page reacts to taps, opening LoginActivity
 * and closing the guide.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lk.td.pay.zxb.R;

/**
 * 引导页：首次启动时显示，翻到最后一页点击进入登录
 */
public class GuidePageActivity extends BaseActivity {
	/**
	 * Page order and count come from this array; adding an image moves the login tap to the new
	 * last page.
	 */
	private final int[] pages = { R.drawable.guide_01, R.drawable.guide_02 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_page);
		ViewPager viewPager = findView(R.id.viewPager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, final int position) {
				// Each page is a fresh ImageView that is returned as its own key. That is why
				// isViewFromObject compares by identity and destroyItem removes the object itself.
				ImageView page = new ImageView(GuidePageActivity.this);
				page.setScaleType(ImageView.ScaleType.FIT_CENTER);
				page.setImageResource(pages[position]);
				if (position == pages.length - 1) {
					page.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(GuidePageActivity.this, LoginActivity.class));
							finish();
						}
					});
				}
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
