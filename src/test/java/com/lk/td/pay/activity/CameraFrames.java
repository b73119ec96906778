package com.lk.td.pay.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.lk.td.pay.camera.CameraManager;
import com.lk.td.pay.zxb.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Test glue: the camera's side of a scan screen. The system creates the screen's preview surface, and the
 * camera hands its preview callback a frame (NV21, as the sensor sees it: landscape) in which the user holds
 * a code upright in the viewfinder. Also another phone reading a code a screen shows.
 */
public final class CameraFrames {

	private CameraFrames() {
	}

	/**
	 * Opens a scan screen with this intent: the screen starts and shows, its preview surface comes up and the
	 * camera opens on it.
	 */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		knowBeep();
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		createSurface(activity);
		return activity;
	}

	/** The media player knows the scan screens' beep (200 ms); call before a scan screen shows. */
	public static void knowBeep() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	/** The preview surface of a scan screen comes up (the camera opens on it), as it does once the screen shows. */
	public static void createSurface(Activity activity) {
		SurfaceView view = (SurfaceView) activity.findViewById(R.id.qr_preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * The camera delivers a frame showing this code (upright to the user, in the middle of the viewfinder),
	 * and the main thread runs until the screen has handled what the decoder found.
	 */
	public static void show(String text, BarcodeFormat format) throws Exception {
		Camera camera = openCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		// the picture as the user sees it: portrait, width x height swapped
		int side = Math.min(width, height) / 3;
		BitMatrix code = new MultiFormatWriter().encode(text, format, side,
				format == BarcodeFormat.QR_CODE ? side : side / 2);
		int pw = height;
		int ph = width;
		int left = (pw - code.getWidth()) / 2;
		int top = (ph - code.getHeight()) / 2;
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 0x80);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// the decoder turns the sensor frame a quarter clockwise: sensor (x, y) is picture (pw-1-y, x)
				int px = pw - 1 - y - left;
				int py = x - top;
				boolean dark = px >= 0 && py >= 0 && px < code.getWidth() && py < code.getHeight() && code.get(px, py);
				frame[y * width + x] = dark ? (byte) 0x10 : (byte) 0xF0;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// decoding runs on the decode thread; its answer comes back to the main thread
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Another phone's camera reads the code this screen shows in this image view (drawn on the screen's white). */
	public static String readCode(ImageView view) throws Exception {
		Bitmap code = ((BitmapDrawable) view.getDrawable()).getBitmap();
		Bitmap shown = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shown);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(code, 0, 0, null);
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();
	}

	private static Camera openCamera() throws Exception {
		Field field = CameraManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(CameraManager.get());
		if (camera == null) {
			throw new IllegalStateException("the scan screen has not opened the camera");
		}
		return camera;
	}
}
