package com.livedetect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the liveness-detection SDK's screen (outside code that no registry serves): it answers at
 * once with the result bundle its callers read ("result": check_pass, mMove, mRezion, pic_result), passing
 * or failing as the setting standin.liveness (pass or fail) names.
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
			Bitmap face = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
			face.eraseColor(Color.rgb(230, 190, 160));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			face.compress(Bitmap.CompressFormat.JPEG, 90, out);
			result.putByteArray("pic_result", out.toByteArray());
		}
		setResult(RESULT_OK, new Intent().putExtra("result", result));
		finish();
	}
}
