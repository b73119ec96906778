/*
 * Plain TextView subclass that adds no behavior; its three constructors only pass their arguments
 * on, so it can be inflated from layouts or created in code.
 */
package com.lk.td.pay.wedget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 对话框里的标题与内容文字，用法同 TextView。
 */
public class HandyTextView extends TextView {

	public HandyTextView(Context context) {
		super(context);
	}

	public HandyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HandyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
