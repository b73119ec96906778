package com.lk.td.pay.signature;

/**
 * Represents a cubic Bezier curve.
 */
public class BezierCurve {

	/**
	 * The starting anchor point of the curve.
	 */
	public TimedPoint start;

	/**
	 * The control point of the starting anchor.
	 */
	public TimedPoint control1;

	/**
	 * The control point of the ending anchor.
	 */
	public TimedPoint control2;

	/**
	 * The ending anchor point of the curve.
	 */
	public TimedPoint end;

	public BezierCurve(TimedPoint s, TimedPoint c1, TimedPoint c2, TimedPoint e) {

		this.start = s;
		this.control1 = c1;
		this.control2 = c2;
		this.end = e;

	}

	public double cubicBezier(float t, float start, float c1, float c2, float end) {

		return start * (1.0 - t) * (1.0 - t) * (1.0 - t) + 3.0 * c1 * (1.0 - t) * (1.0 - t) * t + 3.0 * c2 * (1.0 - t)
				* t * t + end * t * t * t;

	}

	/**
	 * Calculates the length of the curve.
	 * 
	 * @return Length of the curve.
	 */
	public float curveLength() {

		float length = 0;
		double px = 0;
		double py = 0;

		for (int i = 0; i <= 10; i++) {

			float t = i / 10f;
			double x = cubicBezier(t, start.x, control1.x, control2.x, end.x);
			double y = cubicBezier(t, start.y, control1.y, control2.y, end.y);

			if (i > 0) {

				double xDiff = x - px;
				double yDiff = y - py;

				length += Math.sqrt(xDiff * xDiff + yDiff * yDiff);

			}

			px = x;
			py = y;

		}

		return length;

	}

}
