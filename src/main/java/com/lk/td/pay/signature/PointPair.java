/*
 * Holds two TimedPoint references together as one mutable pair.
 */
package com.lk.td.pay.signature;

/**
 * Represents two points.
 */
public class PointPair {

	public TimedPoint first;
	public TimedPoint second;

	public PointPair(TimedPoint f, TimedPoint s) {

		first = f;
		second = s;

	}

}
