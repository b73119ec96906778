package com.lk.td.pay.activity.pay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lk.td.pay.AppDriver;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.zxb.R;

import org.robolectric.RuntimeEnvironment;

import standin.backend.Merchants.Merchant;

/**
 * Test glue for the pay screens: the session a log-in leaves (the merchant's id, mobile and name, the
 * password-free amount the user info reports), and a user's taps, which the screens' debounced buttons take
 * only two seconds apart.
 */
public final class Session {
	private Session() {
	}

	/** The app (a fresh phone's) as log-in and the user info leave it for this merchant. */
	public static void logIn(Merchant m) {
		PosData.getInstance().clear();
		AppConfig.loaded = true;
		AppConfig.custId = m.custId;
		AppConfig.custLogin = m.mobile;
		AppConfig.custName = m.name;
		AppConfig.idcardNo = m.idNo;
		AppConfig.payPwd = m.payPwd;
		AppConfig.payPwdMoney = 500;
	}

	public static void tap(View view) throws InterruptedException {
		AppDriver.tap(view);
	}

	/** Keys the amount in on the collection screen of this action (WeChat, Alipay, UnionPay) and asks for its code. */
	public static Activity enterAmount(AppDriver app, String action, String yuan) throws InterruptedException {
		Activity input = app.start(new Intent(RuntimeEnvironment.getApplication(), UnionAndQRInputMoneyActivity.class)
				.setAction(action));
		((EditText) input.findViewById(R.id.et_union_money)).setText(yuan);
		tap(input.findViewById(R.id.activity_qrcode_qr_btn));
		return app.settle();
	}
}
