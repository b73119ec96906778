package com.lk.td.pay.signature;

/**
 * Represents a point in space and time.
 */
public class TimedPoint {

	public final float x;
	public final float y;
	public final long timeMillis;

	public TimedPoint(float x, float y) {

		this.x = x;
		this.y = y;
		this.timeMillis = System.currentTimeMillis();

	}

	/**
	 * Calculates the speed from one point to another.
	 * 
	 * @param p Point to be measured from.
	 * 
	 * @return Speed between the two points. Speed is represented in pixels per millisecond.
	 */
	public float speedTo(TimedPoint p) {

		float speed = distanceTo(p) / (timeMillis - p.timeMillis);
		if (Float.isNaN(speed) || Float.isInfinite(speed)) {
			speed = 0;
		}

		return speed;

	}

	/**
	 * Calculates the distance between two TimedPoints
	 * 
	 * @param p Point to be measured from.
	 * 
	 */
	public float distanceTo(TimedPoint p) {

		return (float)Math.sqrt(Math.pow(p.x - this.x, 2) + Math.pow(p.y - this.y, 2));

	}

}
