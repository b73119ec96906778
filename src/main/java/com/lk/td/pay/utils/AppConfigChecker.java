package com.lk.td.pay.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.zxb.R;

/**
 * 业务开通前的检查：是否已绑定代理商、是否已设置支付密码
 */
public class AppConfigChecker {

	/**
	 * The merchant's agent (agentId of the user info) must be known before a payment; without
	 * one the user is told to bind an agent.
	 */
	public static boolean checkAgentBound(Activity activity) {
		if (TextUtils.isEmpty(AppConfig.bankCode)) {
			ToastUtil.showShortToastOnUi(activity, activity.getString(R.string.please_bind_agent));
			return false;
		}
		return true;
	}

	/**
	 * No pay password yet: the user info's payPwd is empty or the digest of an empty password.
	 */
	public static boolean isAppIdMissing() {
		return TextUtils.isEmpty(AppConfig.payPwd) || AppConfig.payPwd.equals(CryptoUtil.encrypt(""));
	}
}
