/*
 * A TextView whose constructors each call setTypeFace. That method has an empty body, so the view
 * keeps its default typeface, and the cache and fontName fields are never read.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.TextView;

/**
 * 自定义字体textview
 * 
 * 
 */
public class CustomTextView extends TextView {
	private static final LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(
			6);
	private final String fontName = "fonts";

	public CustomTextView(Context context) {
		super(context);
		this.setTypeFace(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeFace(context);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTypeFace(context);
	}

	/**
	 * Runs from each constructor after the superclass is built; it leaves the typeface unchanged.
	 */
	public void setTypeFace(Context context) {
	}

}
