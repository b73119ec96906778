package com.livedetect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

import standin.Portrait;

/**
 * Stand-in for the liveness-detection SDK's screen (outside code that no registry serves): it answers at
 * once with the result bundle its callers read ("result": check_pass, mMove, mRezion, pic_result), passing
 * or failing as the setting standin.liveness (pass or fail) names. The photo it takes shows the face before
 * the camera, standin.liveness.face (RRGGBB, see standin.Portrait); by default the face of the stand-in ID
 * card's holder (standin.idcard.face).
 */
public class LiveDetectActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean pass = !"fail".equals(System.getProperty("standin.liveness"));
		Bundle result = new Bundle();
		result.putBoolean("check_pass", pass);
		result.putString("mMove", pass ? "" : "动作不符");
		result.putString("mRezion", pass ? "" : "活体检测未通过");
		if (pass) {
			Bitmap face = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
			Portrait.draw(new Canvas(face), new RectF(0, 0, 480, 640), Portrait.face("standin.liveness.face",
					Portrait.face("standin.idcard.face", Portrait.DEFAULT_FACE)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			face.compress(Bitmap.CompressFormat.JPEG, 90, out);
			result.putByteArray("pic_result", out.toByteArray());
		}
		setResult(RESULT_OK, new Intent().putExtra("result", result));
		finish();
	}
}
