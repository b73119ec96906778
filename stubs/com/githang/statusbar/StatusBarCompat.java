package com.githang.statusbar;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the status bar colour library (not served by a registry): sets the window's status bar
 * colour, with dark icons when asked.
 */
public class StatusBarCompat {
	public static void setStatusBarColor(Activity activity, int color, boolean lightStatusBar) {
		if (activity == null) {
			return;
		}
		activity.getWindow().setStatusBarColor(color);
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		decor.setSystemUiVisibility(lightStatusBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				: flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
