package com.lk.td.pay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

/**
 * 截屏与图片处理：控件截图、按尺寸解码、压缩成Base64字符串上传
 */
public class ScreenUtils {

	/**
	 * Draws the view as it is laid out now on a white background.
	 */
	public static Bitmap captureView(Context context, View view) {
		return drawView(view, view.getWidth(), view.getHeight());
	}

	/**
	 * Draws the whole content of a scroll view, also the part scrolled out of sight.
	 */
	public static Bitmap captureScrollView(Context context, ViewGroup scrollView) {
		int height = 0;
		for (int i = 0; i < scrollView.getChildCount(); i++) {
			height += scrollView.getChildAt(i).getHeight();
		}
		return drawView(scrollView, scrollView.getWidth(), height);
	}

	private static Bitmap drawView(View view, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * JPEG at 60 % quality, Base64 encoded, as the server takes pictures.
	 */
	public static String compressBitmapToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	public static Bitmap decodeByteArray(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Decodes the file at the largest power-of-two reduction that still covers width x height.
	 */
	public static Bitmap decodeSampledFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width
				&& options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Like decodeSampledFile, then scaled down, keeping its proportions, to fit in width x height.
	 */
	public static Bitmap decodeScaledFile(String path, int width, int height) {
		Bitmap bitmap = decodeSampledFile(path, width, height);
		if (bitmap == null || width <= 0 || height <= 0
				|| bitmap.getWidth() <= width && bitmap.getHeight() <= height) {
			return bitmap;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
	}
}
