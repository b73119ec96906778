/*
 * A title bar that inflates its own layout into itself and keeps four child views: the back
 * button, the title, the right-hand text and the help icon. Pages wire it through bindActivity or
 * one of its many aliases with the same arguments, then set the title and reach the child views
 * through getter aliases. Methods that return the bar can be chained. The nested HelpIcon ties its
 * visibility to whether a click listener is set.
 */
package com.lk.td.pay.wedget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lk.td.pay.zxb.R;

/**
 * 通用标题栏：左侧返回按钮，居中标题，右侧文字按钮与帮助图标。
 * 各页面用不同的方法名调用同一功能，每组别名都落到同一个视图上。
 */
public class CommonTitleBar extends RelativeLayout {

	/** 返回按钮（箭头与"返回"文字） */
	private LinearLayout backLayout;
	/** 标题 */
	private TextView titleText;
	/** 右侧文字按钮，页面不设文字时为空 */
	private TextView moreText;
	/** 右侧帮助图标，设置点击监听后显示 */
	private ImageView helpIcon;

	public CommonTitleBar(Context context) {
		super(context);
		init(context);
	}

	public CommonTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CommonTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// attachToRoot true makes the inflated views children of this RelativeLayout, so the
		// findViewById calls below search inside it. A layout that lacks one of these ids leaves
		// that field null.
		LayoutInflater.from(context).inflate(R.layout.common_title_layout, this, true);
		backLayout = (LinearLayout) findViewById(R.id.common_title_back);
		titleText = (TextView) findViewById(R.id.common_title_name);
		moreText = (TextView) findViewById(R.id.common_title_more);
		helpIcon = (ImageView) findViewById(R.id.common_title_iv_help);
	}

	/**
	 * 绑定返回按钮到页面：canFinish 为 true 时点击返回等同按下返回键（页面的 onBackPressed 负责清理并关闭），
	 * 为 false 时不改动返回按钮，由页面自己设置点击事件。
	 */
	public CommonTitleBar bindActivity(final Activity activity, boolean canFinish) {
		// Shows the back button even when canFinish is false, which undoes an earlier
		// hideBackButton.
		backLayout.setVisibility(View.VISIBLE);
		if (canFinish) {
			backLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Goes through onBackPressed rather than finish, so an activity that overrides
					// it treats this button the same as the system back key.
					activity.onBackPressed();
				}
			});
		}
		return this;
	}

	/**
	 * Each method from here down to setBackHandler takes the same arguments and only forwards to
	 * bindActivity.
	 */
	public CommonTitleBar setCanClickDestory(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar setActivity(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar setBackButton(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	/**
	 * This public overload is told apart from the private init(Context) by its second parameter,
	 * and it inflates nothing.
	 */
	public CommonTitleBar init(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar setBackAction(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar bindBackButton(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar attachActivity(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar setBackActivity(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar initBackButton(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar setBackEnabled(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar setBackListener(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar setup(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	public CommonTitleBar setBackHandler(Activity activity, boolean canFinish) {
		return bindActivity(activity, canFinish);
	}

	/** 隐藏返回按钮 */
	public CommonTitleBar hideBackButton() {
		// Uses GONE so the layout gives up the space; bindActivity makes the button visible again.
		backLayout.setVisibility(View.GONE);
		return this;
	}

	/** 设置标题 */
	public CommonTitleBar setTitleText(String title) {
		titleText.setText(title);
		return this;
	}

	/**
	 * setTitle and setActName only forward to setTitleText.
	 */
	public CommonTitleBar setTitle(String title) {
		return setTitleText(title);
	}

	public CommonTitleBar setActName(String title) {
		return setTitleText(title);
	}

	/**
	 * The raw child views are handed out so pages can set their own text and listeners directly.
	 */
	public LinearLayout getBtn_back() {
		return backLayout;
	}

	public TextView getTv_name() {
		return titleText;
	}

	public TextView getTitleView() {
		return titleText;
	}

	/** 右侧文字按钮（默认隐藏，页面需要时设为可见） */
	public TextView getTv_more() {
		return moreText;
	}

	/**
	 * Each getter from here down to getTitleMore returns the same moreText view.
	 */
	public TextView getMoreText() {
		return moreText;
	}

	public TextView getMoreTextView() {
		return moreText;
	}

	public TextView getMoreView() {
		return moreText;
	}

	public TextView getMoreButton() {
		return moreText;
	}

	public TextView getRightButton() {
		return moreText;
	}

	public TextView getRightText() {
		return moreText;
	}

	public TextView getRightTextView() {
		return moreText;
	}

	public TextView getBtn_more() {
		return moreText;
	}

	public TextView getTitleMore() {
		return moreText;
	}

	/** 显示右侧文字按钮并返回它 */
	public TextView showTvMore() {
		// Only changes visibility; the caller sets the text and the click listener on the returned
		// view.
		moreText.setVisibility(View.VISIBLE);
		return moreText;
	}

	public TextView showMore() {
		return showTvMore();
	}

	public TextView showMoreButton() {
		return showTvMore();
	}

	/** 帮助图标 */
	public ImageView getHelpIcon() {
		return helpIcon;
	}

	/**
	 * getHelpView, getHelpButton and getHelpImageView return the same helpIcon as getHelpIcon.
	 */
	public ImageView getHelpView() {
		return helpIcon;
	}

	public ImageView getHelpButton() {
		return helpIcon;
	}

	public ImageView getHelpImageView() {
		return helpIcon;
	}

	/**
	 * 帮助图标：页面设置点击监听后才显示，未设置的页面不显示。
	 */
	public static class HelpIcon extends ImageView {

		/**
		 * Only the two-argument constructor is defined, and it is the one layout inflation uses.
		 */
		public HelpIcon(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setOnClickListener(OnClickListener l) {
			super.setOnClickListener(l);
			// A null listener hides the icon, and any other listener shows it.
			setVisibility(l == null ? View.GONE : View.VISIBLE);
		}
	}
}
