/*
 * Holds device-wide values: the Android release string and two directory paths under the external
 * storage root, all computed once when the class loads.
 */
package com.lk.td.pay.golbal;

import android.os.Build;
import android.os.Environment;

public class AppPaths {
	public static final String androidRelease = Build.VERSION.RELEASE;
	public static String cachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/.dfangel/cache/";
	public static String myDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/.dfangel/mydir/";
}
