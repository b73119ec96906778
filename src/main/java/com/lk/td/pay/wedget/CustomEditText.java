/*
 * Gives an EditText the asset font luoliti.ttf in every constructor. The Typeface is loaded from
 * assets only on the first call and then reused from a static cache shared by all instances.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.EditText;

/**
 * 自定义字体EditText
 *
 */
public class CustomEditText extends EditText {
	/**
	 * Static, so every CustomEditText shares it; it holds up to six entries, but this class only
	 * ever stores the one key fontName.
	 */
	private  static final LruCache<String, Typeface> typefaceCache
			= new LruCache<String, Typeface>(6);
	private final String fontName = "luoliti";
	
	public CustomEditText(Context context) {
		super(context);
		this.setTypeFace(context);
	}
	
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setTypeFace(context);
	}
	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setTypeFace(context);
	}
	
	public void setTypeFace(Context context){
		Typeface tf;
		try {
			tf = typefaceCache.get(fontName);
			// A cache miss loads the font from assets and stores it, so later views skip the asset
			// read.
			if (tf == null) {
				tf = Typeface.createFromAsset(context.getAssets(), fontName + ".ttf");
				typefaceCache.put(fontName, tf);
			}
			
			this.setTypeface(tf);
		} catch (Exception e) {
			// If the asset can't be loaded, the exception is printed and the view keeps its
			// default typeface.
			e.printStackTrace();
		}
	}

}
