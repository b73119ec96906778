/*
 * Builds a ViewPager and a row of indicator dots in code, fills both from setImageUris, and
 * advances one page every 4 seconds through a Runnable that reposts itself on a main-thread
 * Handler. Autoplay runs only while there is more than one image and the view is attached to a
 * window. Touching pauses it until the finger lifts, and detaching stops it. A page change
 * listener keeps the highlighted dot in step with the page shown, and each image reports its list
 * position to the click listener.
 */
package com.lk.td.pay.wedget.flashview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lk.td.pay.toast.ImageLoaderHelper;
import com.lk.td.pay.wedget.flashview.listener.OnPageClickListener;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：按 setImageUris 给出的图片地址逐页显示，自动翻页，底部圆点指示当前页，点击回调页码。
 * 翻页效果 effect：0 平移，1 淡入淡出，2 缩放，3 旋转。
 */
public class FlashView extends FrameLayout {

	/** 自动翻页间隔 */
	private static final long INTERVAL = 4000;

	private ViewPager viewPager;
	private LinearLayout dotLayout;
	private final List<ImageView> imageViews = new ArrayList<ImageView>();
	private final List<ImageView> dots = new ArrayList<ImageView>();
	private OnPageClickListener pageClickListener;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Wraps to the first page after the last: with 3 images, page 2 goes to page 0. It posts
	 * itself again only while there is more than one image.
	 */
	private final Runnable nextPage = new Runnable() {
		@Override
		public void run() {
			if (imageViews.size() > 1) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size(), true);
				handler.postDelayed(this, INTERVAL);
			}
		}
	};

	public FlashView(Context context) {
		this(context, null);
	}

	public FlashView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		viewPager = new ViewPager(context);
		viewPager.setAdapter(new ImagePagerAdapter());
		// Dots follow every page change, whether it comes from a swipe or from autoplay.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateDots(position);
			}
		});
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		dotLayout = new LinearLayout(context);
		dotLayout.setOrientation(LinearLayout.HORIZONTAL);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		dotLayout.setPadding(padding, padding, padding, padding);
		// The dot row is added after the pager so it is drawn on top, centred at the bottom.
		addView(dotLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		// Reads the effect attribute from XML, defaulting to 0, which keeps the pager's plain
		// slide.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlashView, defStyle, 0);
		setEffect(a.getInteger(R.styleable.FlashView_effect, 0));
		a.recycle();
	}

	/** 设置翻页效果：0 平移，1 淡入淡出，2 缩放，3 旋转 */
	public void setEffect(int effect) {
		ViewPager.PageTransformer transformer;
		switch (effect) {
		case 1:
			transformer = new ViewPager.PageTransformer() {
				@Override
				public void transformPage(View page, float position) {
					// 页面原地不动，只改变透明度
					page.setTranslationX(-position * page.getWidth());
					// Translating by -position times the width cancels the pager's own slide, so
					// pages stay in place and only fade: at position 0.5 the page has alpha 0.5.
					page.setAlpha(Math.max(0, 1 - Math.abs(position)));
				}
			};
			break;
		case 2:
			transformer = new ViewPager.PageTransformer() {
				@Override
				public void transformPage(View page, float position) {
					// A page one full position away shrinks to 0.85 and fades to 0.5 alpha; the
					// max calls hold pages further out at those values.
					float scale = Math.max(0.85f, 1 - Math.abs(position) * 0.15f);
					page.setScaleX(scale);
					page.setScaleY(scale);
					page.setAlpha(Math.max(0.5f, 1 - Math.abs(position) * 0.5f));
				}
			};
			break;
		case 3:
			transformer = new ViewPager.PageTransformer() {
				@Override
				public void transformPage(View page, float position) {
					// 绕底边中点转动
					page.setPivotX(page.getWidth() / 2f);
					page.setPivotY(page.getHeight());
					// A page one position off-screen is turned 15 degrees, clockwise on the right
					// and counter-clockwise on the left.
					page.setRotation(position * 15);
				}
			};
			break;
		default:
			// A null transformer leaves the default slide with no per-page changes.
			transformer = null;
			break;
		}
		// Passing false keeps the normal drawing order of the pages.
		viewPager.setPageTransformer(false, transformer);
	}

	public void setOnPageClickListener(OnPageClickListener listener) {
		pageClickListener = listener;
	}

	/** 设置要轮播的图片地址，从第一张开始显示 */
	public void setImageUris(List<String> imageUris) {
		// Autoplay is stopped first so the old Runnable never pages through a list that is being
		// rebuilt.
		handler.removeCallbacks(nextPage);
		imageViews.clear();
		dots.clear();
		dotLayout.removeAllViews();
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < imageUris.size(); i++) {
			// Copied to a final local so each click listener reports its own index.
			final int position = i;
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pageClickListener != null) {
						pageClickListener.onPageClick(position);
					}
				}
			});
			// Each image loads into its own view. An empty list leaves the pager with no pages and
			// no dots.
			ImageLoaderHelper.getInstance(getContext()).displayImage(imageUris.get(i), imageView);
			imageViews.add(imageView);

			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			dotLayout.addView(dot, params);
			dots.add(dot);
		}
		// 只有一张时不显示圆点
		dotLayout.setVisibility(imageViews.size() > 1 ? View.VISIBLE : View.GONE);
		// Because getItemPosition returns POSITION_NONE, this makes the pager drop its old pages
		// and rebuild them from imageViews.
		viewPager.getAdapter().notifyDataSetChanged();
		viewPager.setCurrentItem(0, false);
		updateDots(0);
		// If the view is not attached yet, startPlay posts nothing, and onAttachedToWindow starts
		// the timer later.
		startPlay();
	}

	private void updateDots(int current) {
		for (int i = 0; i < dots.size(); i++) {
			dots.get(i).setImageResource(i == current ? R.drawable.flash_view_dot_light : R.drawable.flash_view_dot_white);
		}
	}

	private void startPlay() {
		handler.removeCallbacks(nextPage);
		// Removing first keeps at most one nextPage pending, so repeated calls never speed up
		// paging.
		if (imageViews.size() > 1 && getWindowToken() != null) {
			handler.postDelayed(nextPage, INTERVAL);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 手指按住时暂停自动翻页
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			handler.removeCallbacks(nextPage);
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// Lifting the finger restarts the full 4-second wait rather than resuming the old one.
			startPlay();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startPlay();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removed before detaching so the Handler does not keep paging a view that is off screen.
		handler.removeCallbacks(nextPage);
		super.onDetachedFromWindow();
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The pager gets the same ImageView objects kept in imageViews, which are added to and
			// removed from its container as pages come and go.
			ImageView imageView = imageViews.get(position);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// 换了一组图片时让 ViewPager 重建所有页
			return POSITION_NONE;
		}
	}
}
