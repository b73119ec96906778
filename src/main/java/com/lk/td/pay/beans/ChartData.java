/*
 * Holds a chart element's color, progress, text color and float flag; it has no setters or
 * constructor, and textColor shows only in toString.
 */
package com.lk.td.pay.beans;

public class ChartData {

	private int color;
	private float progress;
	private int textColor;
	private boolean isFloat;

	public int getColor() {
		return color;
	}

	public float getProgress() {
		return progress;
	}

	public boolean isFloat() {
		return isFloat;
	}

	@Override
	public String toString() {
		return "ChartData [color=" + color + ", progress=" + progress
				+ ", textColor=" + textColor + ", isFloat=" + isFloat + "]";
	}

}
