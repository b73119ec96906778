/*
 * Shares a Bitmap to WeChat as an image message through the open SDK, registering the app id when
 * constructed. shareImage first scales the image down when it holds over 2 MB of pixel data. It
 * then builds the message with a JPEG thumbnail from compressThumb and also passes a second
 * thumbnail from scaleAndCompressThumb to setThumbImage. The mainWindow flag chooses the target
 * scene.
 */
package com.lk.td.pay.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class WxImageSharer {

	private IWXAPI wxApi;
	private Activity activity;

	public WxImageSharer(Activity context) {
		this.activity = context;
		wxApi = WXAPIFactory.createWXAPI(activity,
				"YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	private Bitmap compressToLimit(Bitmap bitmap) {
		int maxLength = 32 * 1024; // 32k
		int maxQuality = 100;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 先以80压缩，超出限制时从100开始逐级降低质量重新压缩
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		while (baos.toByteArray().length > maxLength) {
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, maxQuality, baos);
			maxQuality -= 10;
		}
		// Decodes the compressed JPEG back into a Bitmap, so the result keeps the input's pixel
		// size but carries JPEG loss.
		return BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
	}

	private String buildTransaction(final String type) {
		// Appends the millisecond clock to the type, e.g. "img" followed by the current millis, so
		// requests built in different milliseconds get distinct transaction ids.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private byte[] compressThumb(Bitmap bitmap, float limitSize) {
		// The scale is the square root of the byte ratio because byte count grows with width times
		// height: a 128 KB bitmap gives ratio 4, scale 2, and halves each side to about 32 KB.
		if (bitmap.getByteCount() > (32 * 1024)) {
			double scale = (double) bitmap.getByteCount()
					/ (32 * 1024);
			scale = Math.sqrt(scale);
			bitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() / scale),
					(int) (bitmap.getHeight() / scale), true);
		}
		int scale = 100;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		// Starts at quality 50, then tries 90, 80 … 10 while the JPEG exceeds limitSize KB; when
		// quality reaches 0 the loop stops after reset and an empty array is returned.
		while (baos.toByteArray().length / 1024f > limitSize) {
			baos.reset();
			scale = scale - 10;
			if (scale <= 0) {
				break;
			}
			bitmap.compress(Bitmap.CompressFormat.JPEG, scale, baos);
		}
		return baos.toByteArray();
	}

	private Bitmap scaleAndCompressThumb(Bitmap bitmap) {
		if (bitmap.getByteCount() > (32 * 1024)) {
			double scale = (double) bitmap.getByteCount()
					/ (32 * 1024);
			scale = Math.sqrt(scale);
			bitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() / scale),
					(int) (bitmap.getHeight() / scale), true);
		}
		return compressToLimit(bitmap);
	}

	public void shareImage(Bitmap bitmap, boolean mainWindow) {
		if (bitmap == null) {
			return;
		}
		// Same square-root scaling against 2 MB: an 8 MB bitmap has ratio 4 and scale 2, so width
		// and height halve.
		if (bitmap.getByteCount() > (2 * 1024 * 1024)) {
			double scale = (double) bitmap.getByteCount()
					/ (2 * 1024 * 1024);
			scale = Math.sqrt(scale);
			bitmap = Bitmap.createScaledBitmap(bitmap,
					(int) (bitmap.getWidth() / scale),
					(int) (bitmap.getHeight() / scale), true);
		}
		WXImageObject imageObj = new WXImageObject(bitmap);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObj;
		msg.thumbData = compressThumb(bitmap, 32);
		msg.setThumbImage(scaleAndCompressThumb(bitmap));

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// True sends to a chat session, false to the timeline.
		req.scene = mainWindow ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;

		wxApi.sendReq(req);
	}

}
