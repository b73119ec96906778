/*
 * Checks SignaturePad on its own inside a bare activity. Touch events draw a wavy stroke, and a
 * listener counts its signed and cleared callbacks. The resulting bitmap is sampled for white and
 * dark pixels, and clear must wipe it.
 */
package com.lk.td.pay.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignaturePadTest {

	/**
	 * Each is incremented by the listener and expected to be exactly 1.
	 */
	private int signed;
	private int cleared;

	@Test
	public void reportsSignedAndGivesTheStrokesAsABitmap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SignaturePad pad = new SignaturePad(activity, null);
		activity.setContentView(pad);
		// The layout gives the pad its 400×200 size, which the bitmap must match.
		pad.layout(0, 0, 400, 200);
		pad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onSigned() {
				signed++;
			}

			@Override
			public void onCleared() {
				cleared++;
			}
		});

		// 一笔从左到右的波浪线
		long down = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 100, 0));
		for (int i = 1; i <= 30; i++) {
			// x runs from 32 to 380 in steps of 12, and y stays within 50 of 100, so the stroke
			// stays inside the pad.
			float x = 20 + i * 12;
			float y = 100 + (float) (50 * Math.sin(i / 4.0));
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 15, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_UP, 380, 100, 0));

		assertEquals(1, signed);
		Bitmap bitmap = pad.getSignatureBitmap();
		assertEquals(400, bitmap.getWidth());
		assertEquals(200, bitmap.getHeight());
		// Row 10 is above the stroke's lowest y of about 50, so it must stay white.
		assertEquals(Color.WHITE, bitmap.getPixel(200, 10));
		int dark = 0;
		// Every second pixel in both directions gives 200×100 = 20000 samples; a red value below
		// 100 counts as dark.
		for (int x = 0; x < 400; x += 2) {
			for (int y = 0; y < 200; y += 2) {
				if (Color.red(bitmap.getPixel(x, y)) < 100) {
					dark++;
				}
			}
		}
		assertTrue("strokes drawn: " + dark, dark > 100);

		pad.clear();
		assertEquals(1, cleared);
		assertEquals(Color.WHITE, pad.getSignatureBitmap().getPixel(200, 100));
	}
}
