package dalravex.idcard;

import android.graphics.Bitmap;

import dalravex.exocrengine.EXIDCardResult;

/**
 * Stand-in for the OCR engine's recognition of an ID-card photo (outside code that no registry serves):
 * the photo is taken to show the portrait side of the stand-in ID card of the settings.
 */
class IDPhoto {
	EXIDCardResult photoRec(Bitmap bitmap) {
		return bitmap != null && StandInIdCard.readable() ? StandInIdCard.side(true) : null;
	}
}
