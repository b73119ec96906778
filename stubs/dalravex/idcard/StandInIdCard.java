package dalravex.idcard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import dalravex.exocrengine.EXIDCardResult;
import standin.Portrait;

/**
 * Stand-in for the ID card in front of the OCR engine's camera: its fields are settings (JVM system
 * properties standin.idcard.name, .sex, .nation, .address, .birth (yyyy-MM-dd), .number, .office,
 * .validdate (yyyyMMdd-yyyyMMdd or yyyyMMdd-长期), .face (the holder's face in the photo, RRGGBB, see
 * standin.Portrait)); standin.idcard.read=fail makes recognition fail. The card's image is 856 x 540, the
 * photo on the portrait side where an ID card has it (from 5/8 of the width and 1/7 of the height, a third of
 * the width wide and 3/5 of the height high).
 */
final class StandInIdCard {
	private StandInIdCard() {
	}

	static boolean readable() {
		return !"fail".equals(System.getProperty("standin.idcard.read"));
	}

	static EXIDCardResult side(boolean front) {
		EXIDCardResult r = new EXIDCardResult();
		r.type = front ? 1 : 2;
		r.stdCardIm = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
		r.stdCardIm.eraseColor(front ? Color.rgb(200, 220, 240) : Color.rgb(240, 220, 200));
		if (front) {
			Portrait.draw(new Canvas(r.stdCardIm), new RectF(535, 77, 820, 401),
					Portrait.face("standin.idcard.face", Portrait.DEFAULT_FACE));
			r.name = System.getProperty("standin.idcard.name", "张三");
			r.sex = System.getProperty("standin.idcard.sex", "男");
			r.nation = System.getProperty("standin.idcard.nation", "汉");
			r.address = System.getProperty("standin.idcard.address", "北京市东城区东华门街道1号");
			r.birth = System.getProperty("standin.idcard.birth", "1990-01-01");
			r.cardnum = System.getProperty("standin.idcard.number", "110101199001011234");
		} else {
			r.office = System.getProperty("standin.idcard.office", "北京市公安局东城分局");
			r.validdate = System.getProperty("standin.idcard.validdate", "20200101-20400101");
		}
		return r;
	}
}
