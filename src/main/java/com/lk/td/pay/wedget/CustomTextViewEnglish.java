/*
 * Gives a TextView the asset font english.ttf from every constructor. The Typeface is read from
 * assets once, then reused from a static cache shared by all instances of this class. That cache
 * is separate from the ones in the other custom text widgets.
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
public class CustomTextViewEnglish extends TextView {
	/**
	 * Static and per class: up to six entries, of which this class uses the single key fontName.
	 */
	private static final LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(
			6);
	private final String fontName = "english";

	public CustomTextViewEnglish(Context context) {
		super(context);
		this.setTypeFace(context);
	}

	public CustomTextViewEnglish(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeFace(context);
	}

	public CustomTextViewEnglish(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTypeFace(context);
	}

	public void setTypeFace(Context context) {
		Typeface tf = null;
		try {
			tf = typefaceCache.get(fontName);
			// Only a cache miss reads the asset; the loaded Typeface is then stored for later
			// views.
			if (tf == null) {
				tf = Typeface.createFromAsset(context.getAssets(), fontName
						+ ".ttf");
				typefaceCache.put(fontName, tf);
			}

			this.setTypeface(tf);
		} catch (Exception e) {
			// If loading fails, the stack trace is printed and the view keeps its default
			// typeface.
			e.printStackTrace();
		}
	}

}
