package standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Stand-in for a person's face as the phone's cameras see it (the ID card's photo, the liveness camera): a face
 * of the person's colour (RRGGBB, a setting) on a light ground. The faces of the stand-in world differ by their
 * colour alone, so whoever compares two photos compares the colours of their middles.
 */
public final class Portrait {
	/** The face of the default stand-in ID card's holder. */
	public static final int DEFAULT_FACE = 0xE0B48C;

	private Portrait() {
	}

	/** The face colour (RRGGBB) a setting names, else the fallback. */
	public static int face(String property, int fallback) {
		String v = System.getProperty(property);
		return v == null || v.isEmpty() ? fallback : Integer.parseInt(v, 16);
	}

	/** Draws the portrait of a face of this colour into this box of the canvas. */
	public static void draw(Canvas canvas, RectF box, int face) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(236, 240, 244));
		canvas.drawRect(box, paint);
		paint.setColor(0xFF000000 | face);
		float rx = box.width() * 0.42f, ry = box.height() * 0.45f;
		canvas.drawOval(new RectF(box.centerX() - rx, box.centerY() - ry, box.centerX() + rx, box.centerY() + ry),
				paint);
	}
}
