/*
 * Shows a clear icon in the right compound drawable slot only while the field has focus and holds
 * text, and a tap released over that icon empties the field. init picks the icon once at
 * construction. onFocusChanged and onTextChanged both recompute its visibility through
 * setClearIconVisible, so the icon follows both focus and content. shake runs a one-second
 * sideways wobble.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.lk.td.pay.zxb.R;

/**
 * 带清除按钮的输入框：有内容且获得焦点时右侧显示清除图标，点击清空；输入有误时可抖动提示。
 */
public class EditTextWithClear extends EditText {

	/** 清除图标 */
	private Drawable clearDrawable;

	public EditTextWithClear(Context context) {
		super(context);
		init();
	}

	public EditTextWithClear(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextWithClear(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 布局里设置了右侧图标时用它，否则用默认的清除图标
		clearDrawable = getCompoundDrawables()[2];
		// Index 2 is the right-hand drawable. Whichever icon is chosen stays in clearDrawable even
		// while it is taken off the view, so it can be put back later.
		if (clearDrawable == null) {
			clearDrawable = getResources().getDrawable(R.drawable.edittext_cancle);
		}
		// setCompoundDrawables draws with the bounds already set on each drawable, so the
		// intrinsic size must be set here or the icon would not show.
		clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// Only the right slot is replaced; the left, top and bottom drawables are passed back
		// unchanged.
		setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 抬起的位置落在清除图标上时清空内容
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// Only the x coordinate is tested. With width 400, right padding 20 and a 40-pixel
			// icon, a release at x from 340 to 380 clears the text, and returning true keeps
			// EditText from handling that release.
			int right = getWidth() - getPaddingRight();
			int left = right - clearDrawable.getIntrinsicWidth();
			if (event.getX() >= left && event.getX() <= right) {
				setText("");
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		setClearIconVisible(focused && length() > 0);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// 父类构造时也会调用，此时图标尚未创建
		if (clearDrawable != null) {
			// The setText("") in onTouchEvent comes back through here and hides the icon, because
			// the text is then empty.
			setClearIconVisible(hasFocus() && text.length() > 0);
		}
	}

	/**
	 * 左右抖动输入框
	 * @param counts 一秒内抖动的次数
	 */
	public void shake(int counts) {
		// CycleInterpolator(counts) turns the 0-to-10 pixel move into counts sine cycles over 1000
		// ms, so the view swings between 10 pixels right and 10 pixels left and ends where it
		// started.
		TranslateAnimation animation = new TranslateAnimation(0, 10, 0, 0);
		animation.setInterpolator(new CycleInterpolator(counts));
		animation.setDuration(1000);
		startAnimation(animation);
	}
}
