package dalravex.exocrengine;

import android.graphics.Bitmap;

/**
 * Stand-in for the OCR engine's ID-card result (the engine is outside code that no registry serves):
 * type 1 is the portrait side, 2 the emblem side.
 */
public class EXIDCardResult {
	public int type;
	public Bitmap stdCardIm;
	public String name;
	public String sex;
	public String nation;
	public String address;
	/** yyyy-MM-dd */
	public String birth;
	public String cardnum;
	public String office;
	/** yyyyMMdd-yyyyMMdd, or yyyyMMdd-长期 */
	public String validdate;
}
