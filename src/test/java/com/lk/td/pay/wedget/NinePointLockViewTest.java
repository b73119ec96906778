/*
 * Drives NinePointLockView with touch gestures and records every path it hands to its draw-path
 * listener. The tests check three things: the reported cell order, that a cell lying between two
 * touched cells is added to the path, and that a three-cell path is reported as null.
 */
package com.lk.td.pay.wedget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NinePointLockViewTest {

	private NinePointLockView lockView;
	private final List<List<Integer>> reported = new ArrayList<List<Integer>>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		lockView = new NinePointLockView(activity);
		activity.setContentView(lockView);
		lockView.measure(0, 0);
		// The fixed 300 by 300 layout gives the view 100-pixel cells, which the centre formula in
		// draw relies on. Cell 5, for example, is touched at (250, 150).
		lockView.layout(0, 0, 300, 300);
		lockView.setOnDrawLickPathListener(new NinePointLockView.OnDrawPathListener() {
			@Override
			public boolean onDrawPath(List<Integer> lockPaths) {
				reported.add(lockPaths);
				// The listener returns true only for a non-null path, but the tests look only at
				// what was recorded in reported.
				return lockPaths != null;
			}
		});
	}

	/** 手指依次经过这些格子（格子 i 的中心在 (50 + 100 * (i % 3), 50 + 100 * (i / 3))） */
	private void draw(int... cells) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			float x = 50 + 100 * (cells[i] % 3);
			float y = 50 + 100 * (cells[i] / 3);
			// Every event shares the same down time, so the view sees one gesture. Moves step 20
			// ms apart, and the final up comes 10 ms after the last move at the same point.
			lockView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x, y, 0));
			if (i == cells.length - 1) {
				lockView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	@Test
	public void reportsTheCellsDrawnInOrder() {
		// 从 0 直接划到 2 时经过的 1 也算连上
		draw(0, 2, 5, 4, 8);
		assertEquals(1, reported.size());
		assertEquals(Arrays.asList(0, 1, 2, 5, 4, 8), reported.get(0));
	}

	@Test
	public void reportsNullForFewerThanFourCells() {
		draw(3, 4, 5);
		assertEquals(1, reported.size());
		assertNull(reported.get(0));
	}
}
