/*
 * Shows a liveness-check failure message on a TextView by comparing the tip against a chain of
 * values and setting the string resource of the first branch that matches. TextUtils.equals
 * accepts null arguments. When no branch matches, the view keeps its current text.
 */
package com.lk.td.pay.utils;

import android.text.TextUtils;
import android.widget.TextView;

import com.lk.td.pay.zxb.R;

/**
 * 活体检测tip转换
 */
public class LivenessTipUtils {
	public static void showLivenessFailTip(TextView tv, String tip) {

		// Only the first equal branch runs, so order decides which message a value gets.
		if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_default);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_noface);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_moreface);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_notlive);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_badmovementtype);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_timeout);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_pgp_fail);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_3d);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_badcolor);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_badcontinuity);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_fail_remind_abnormality);
		} else if (TextUtils.equals(tip, "")) {
			tv.setText(R.string.htjc_guide_time_out);
		}

	}

}
