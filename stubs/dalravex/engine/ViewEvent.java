package dalravex.engine;

import dalravex.exocrengine.EXIDCardResult;

/**
 * Stand-in for the OCR engine's custom-view callback (outside code that no registry serves), with the
 * members IDCardManager calls.
 */
public interface ViewEvent {
	void onBack();

	void onCameraDenied();

	void onCardDetected(EXIDCardResult result);

	void onLightChanged(float brightness);

	void onPauseRecognize();

	void onRecoErrorWithWrongSide();

	void onTimeOut();

	void refreshScanViewByRecoContnueWithSide(boolean isFront);
}
