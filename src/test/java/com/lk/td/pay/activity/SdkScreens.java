package com.lk.td.pay.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.activity.pay.Session;
import com.lk.td.pay.zxb.R;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import standin.Portrait;

/**
 * Test glue for the screens that open another one for the user: a tap that opens a stand-in SDK's screen (the ID
 * card scanner, the liveness check) runs that screen and hands its result back, as Android does; a tap that opens
 * the system camera is answered with a photo; and what a toast said.
 */
final class SdkScreens {
	private SdkScreens() {
	}

	/** Taps a view as the user does, and runs the scanner or liveness screen it opens. */
	static void tap(Activity screen, View view) throws Exception {
		Session.tap(view);
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult forResult = shadowOf(screen).getNextStartedActivityForResult();
		Intent started = forResult != null ? forResult.intent : shadowOf(screen).getNextStartedActivity();
		if (started == null || started.getComponent() == null) {
			return;
		}
		Activity other = Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		if (forResult != null) {
			shadowOf(screen).receiveResult(started, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity screen, int id) throws Exception {
		tap(screen, screen.findViewById(id));
	}

	/** Taps a view that opens the system camera, and answers it with a photo of a face of this colour (RRGGBB). */
	static void photograph(Activity screen, int id, int face) throws Exception {
		Session.tap(screen.findViewById(id));
		IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
		Portrait.draw(new Canvas(photo), new RectF(0, 0, 600, 800), face);
		try (FileOutputStream file = new FileOutputStream(new File(out.getPath()))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the last toast (a plain one, or one with the success toast's view). */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		View view = t.getView() == null ? null : t.getView().findViewById(R.id.toast_txt);
		return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view).getText().toString();
	}
}
