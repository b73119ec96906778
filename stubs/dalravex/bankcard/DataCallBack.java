package dalravex.bankcard;

import android.graphics.Bitmap;

/**
 * Stand-in for the OCR engine's bank-card callback (outside code that no registry serves).
 */
public interface DataCallBack {
	void onCameraDenied();

	void onRecFailed(int status, Bitmap bitmap);

	void onRecSuccess(int status, EXBankCardInfo info);

	void onRecCanceled(int status);
}
