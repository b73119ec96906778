/*
 * Converts dp and sp to whole pixels using the system display metrics; toPx, dipToPx and toSp only
 * forward to the two converters.
 */
package com.lk.td.pay.utils;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * dp、sp 换算成像素，按系统屏幕密度
 */
public class DimensionUtils {

	public static int dpToPx(float dp) {
		// The cast truncates, so 2.75 px becomes 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				Resources.getSystem().getDisplayMetrics());
	}

	public static int toPx(float dp) {
		return dpToPx(dp);
	}

	public static int dipToPx(float dp) {
		return dpToPx(dp);
	}

	public static int spToPx(float sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				Resources.getSystem().getDisplayMetrics());
	}

	public static int toSp(float sp) {
		return spToPx(sp);
	}
}
