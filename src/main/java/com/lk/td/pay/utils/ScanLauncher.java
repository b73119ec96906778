/*
 * Starts three capture flows. One is a liveness-detection activity whose result returns to the
 * caller's onActivityResult with the given request code. The other two are bank-card and ID-card
 * recognition, each configured through its manager's getInstance before recognition begins and
 * reporting to the supplied callback.
 */
package com.lk.td.pay.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.livedetect.LiveDetectActivity;

import dalravex.bankcard.BankManager;
import dalravex.bankcard.DataCallBack;
import dalravex.idcard.IDCardManager;

/**
 * 扫描工具类
 */
public class ScanLauncher {
	/**
	 * 开始活体检测
	 */
	public static void startLiveDetect(Activity act, int requestCode) {
		Intent intent = new Intent(act, LiveDetectActivity.class);
		Bundle envidBundle = new Bundle();

		// All detection options travel in one Bundle under the "comprehensive_set" extra. Counts
		// and times are passed as strings and switches as booleans.
		boolean isRandomable = true;
		envidBundle.putBoolean("isRandomable", isRandomable);

		String actions="129";
		envidBundle.putString("actions", actions);

		String selectActionsNum="3";
		envidBundle.putString("selectActionsNum", selectActionsNum);

		String singleActionDectTime="8";
		envidBundle.putString("singleActionDectTime", singleActionDectTime);
		boolean isWaterable =false;
		envidBundle.putBoolean("isWaterable", isWaterable);
		boolean openSound =true;
		envidBundle.putBoolean("openSound", openSound);

		intent.putExtra("comprehensive_set", envidBundle);
		act.startActivityForResult(intent, requestCode);

    }



	/**
	 * 开始银行卡扫描
	 * 
	 * @param callback
	 */
	public static void startBankCardScan(DataCallBack callback, Context mContext ) {
		BankManager.getInstance().setView(null);// 取景框边框图片，可不设置
		BankManager.getInstance().showLogo(true); // 是否展示logo
		BankManager.getInstance().setPackageName("");
		BankManager.getInstance().setRecoSupportOrientation(
				BankManager.supportOrientations.onlyPortrait); // 只支持竖屏
		BankManager.getInstance().setAutoFlash(true); // 是否开启自动闪光灯
		BankManager.getInstance().recognize(callback, mContext);
	}

	
	/**
	 * 开始身份证扫描
	 * @param callback
	 * @param mContext
	 * @param isFront
	 */
	public static void startIdCardScan(IDCardManager.IDCallBack callback, Context mContext, boolean isFront) {
		IDCardManager.getInstance().setScanMode(2);
		IDCardManager.getInstance().setShowLogo(true);
		IDCardManager.getInstance().setPackageName("");
		IDCardManager.getInstance().setAutoFlash(true);
		// isFront is passed straight to recognizeWithSide along with the callback and context.
		IDCardManager.getInstance().recognizeWithSide(callback, mContext, isFront);
	}
}
