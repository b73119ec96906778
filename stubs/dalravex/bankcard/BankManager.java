package dalravex.bankcard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import standin.StandInCard;

/**
 * Stand-in for the OCR engine's bank-card recogniser (outside code that no registry serves): it reads the
 * number of the card its setting names (standin.bankcard.number, else the stand-in reader's card) and hands
 * it back through the callback on the main thread; standin.bankcard.read=fail makes recognition fail.
 */
public class BankManager {
	public enum supportOrientations {
		onlyPortrait, onlyLandscape, allOrientations
	}

	private static final BankManager INSTANCE = new BankManager();

	public static BankManager getInstance() {
		return INSTANCE;
	}

	public void setView(View view) {
	}

	public void showLogo(boolean show) {
	}

	public void setPackageName(String packageName) {
	}

	public void setRecoSupportOrientation(supportOrientations orientation) {
	}

	public void setAutoFlash(boolean autoFlash) {
	}

	public void recognize(final DataCallBack callBack, Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("fail".equals(System.getProperty("standin.bankcard.read"))) {
					callBack.onRecFailed(-1, null);
				} else {
					EXBankCardInfo info = new EXBankCardInfo();
					info.strNumbers = System.getProperty("standin.bankcard.number", StandInCard.pan());
					callBack.onRecSuccess(0, info);
				}
			}
		});
	}
}
