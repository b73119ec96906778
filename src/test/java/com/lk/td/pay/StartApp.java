package com.lk.td.pay;

import android.app.Activity;

import com.lk.td.pay.activity.GuidePageActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): brings up the backend stand-in, launches the launcher activity under Robolectric,
 * lets it reach its first resting screen, prints that screen's activity and visible texts and saves a
 * screenshot to target/start.png. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver();
		try {
			Activity screen = app.launch();
			if (screen instanceof GuidePageActivity) {
				// first start: page through the guide and tap its last page, as a user does
				System.out.println("Screen: " + screen.getClass().getName());
				screen = app.finishGuide();
			}
			System.out.println("Screen: " + screen.getClass().getName());
			for (String text : app.visibleTexts()) {
				System.out.println("  " + text);
			}
			File shot = new File("target/start.png");
			app.screenshot(shot);
			System.out.println("Screenshot: " + shot.getAbsolutePath());
		} finally {
			app.stop();
		}
	}
}
