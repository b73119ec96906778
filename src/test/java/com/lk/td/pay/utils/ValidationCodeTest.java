/*
 * Reads the captcha the ValidationCode view draws, as text recorded by the canvas shadow, and
 * checks that the view accepts that text. After a click the test checks that the old code is
 * refused and the new one accepted. The view must be measured and laid out before drawing, because
 * the bitmap takes the view's size.
 */
package com.lk.td.pay.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidationCodeTest {

	/** 像用户一样读出画在图上的验证码 */
	private static String readDrawnCode(ValidationCode view) {
		// A zero width or height would make createBitmap throw, hence the layout in the test.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		// The shadow records each drawText call in order, so joining them rebuilds the code.
		ShadowCanvas shadow = Shadows.shadowOf(canvas);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			sb.append(shadow.getDrawnTextEvent(i).text);
		}
		return sb.toString();
	}

	@Test
	public void acceptsTheCodeItDrawsAndRefusesAnother() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ValidationCode view = new ValidationCode(activity);
		// Both measure specs are 0, which is UNSPECIFIED, so the view picks its own size.
		view.measure(0, 0);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

		String shown = readDrawnCode(view);
		assertEquals(4, shown.length());
		// The lower-cased text is still accepted.
		assertTrue(view.verify(shown.toLowerCase()));

		// 点一下换一张：旧的码不再有效，新画出的码有效
		view.performClick();
		String next = readDrawnCode(view);
		// A new code may repeat the old one by chance, so the old one is only checked as refused
		// when they differ.
		if (!next.equals(shown)) {
			assertFalse(view.isCodeMatch(shown));
		}
		assertTrue(view.isCorrect(next));
		// A fifth character or an empty entry is refused.
		assertFalse(view.isCodeValid(next + "1"));
		assertFalse(view.verify(""));
	}
}
