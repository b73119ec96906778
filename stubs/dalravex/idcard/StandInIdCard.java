package dalravex.idcard;

import android.graphics.Bitmap;
import android.graphics.Color;

import dalravex.exocrengine.EXIDCardResult;

/**
 * Stand-in for the ID card in front of the OCR engine's camera: its fields are settings (JVM system
 * properties standin.idcard.name, .sex, .nation, .address, .birth (yyyy-MM-dd), .number, .office,
 * .validdate (yyyyMMdd-yyyyMMdd or yyyyMMdd-长期)); standin.idcard.read=fail makes recognition fail.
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
		r.stdCardIm = Bitmap.createBitmap(86, 54, Bitmap.Config.ARGB_8888);
		r.stdCardIm.eraseColor(front ? Color.rgb(200, 220, 240) : Color.rgb(240, 220, 200));
		if (front) {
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
