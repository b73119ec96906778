/*
 * Checks two things about CommonTitleBar inside a Robolectric activity. First, the title set
 * through the chained setters is shown, and the back button finishes the host activity. Second,
 * the help icon stays hidden until a click listener is attached to it.
 */
package com.lk.td.pay.wedget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonTitleBarTest {

	@Test
	public void backButtonFinishesItsActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CommonTitleBar titleBar = new CommonTitleBar(activity);
		activity.setContentView(titleBar);
		// setTitleText returns the bar itself, so setBackButton can be chained on it. The activity
		// passed here is the one whose isFinishing is checked before and after the click.
		titleBar.setTitleText("设置手势密码").setBackButton(activity, true);

		assertEquals("设置手势密码", titleBar.getTv_name().getText().toString());
		assertFalse(activity.isFinishing());
		titleBar.getBtn_back().performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpIconShowsOnceAScreenListensToIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CommonTitleBar titleBar = new CommonTitleBar(activity);
		assertEquals(View.GONE, titleBar.getHelpIcon().getVisibility());
		titleBar.getHelpIcon().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		assertEquals(View.VISIBLE, titleBar.getHelpIcon().getVisibility());
	}
}
