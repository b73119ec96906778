/*
 * Starts an ACTION_SEND intent that carries a JPEG file and text, so the user picks the app and
 * the recipient. The text is sent both as sms_body and as EXTRA_TEXT.
 */
package com.lk.td.pay.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 用短信（彩信）发送签购单：图片加文字，由用户选收件人
 */
public class SmsUtil {

	public static void sendSms(Activity activity, String imagePath, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		intent.putExtra("sms_body", text);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);
	}
}
