/*
 * Renders text as a QR code Bitmap. ZXing encodes the UTF-8 content into a 660 by 660 BitMatrix.
 * Each set module becomes one pixel of a fixed ARGB value, and each unset module stays 0, which is
 * fully transparent in ARGB_8888. A WriterException from encoding passes to the caller.
 */
package com.lk.td.pay.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class QrCodeUtil {

	public static Bitmap createQrCode(String content) throws WriterException {
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new MultiFormatWriter().encode(content,
				BarcodeFormat.QR_CODE, 660, 660, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y))
					pixels[y * width + x] = -16777216;
			}
		}
		Bitmap qrCodeBitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		qrCodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return qrCodeBitmap;
	}

}
