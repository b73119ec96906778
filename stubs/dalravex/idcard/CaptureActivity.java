package dalravex.idcard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the OCR engine's capture screen (outside code that no registry serves): it "recognises" the
 * side it is asked for ("isFont") from the stand-in ID card of the settings, hands the result to
 * IDCardManager as the engine does, and closes.
 */
public class CaptureActivity extends Activity {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	Handler getmHandler() {
		return mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean front = getIntent().getBooleanExtra("isFont", true);
		IDCardManager manager = IDCardManager.getInstance();
		manager.setmContext(this);
		if (StandInIdCard.readable()) {
			manager.setResult(StandInIdCard.side(front));
			manager.setStatus(0);
		} else {
			manager.setResult(null);
			manager.setStatus(-1);
		}
		manager.onCardDectected();
		manager.setmContext(null);
		finish();
	}
}
