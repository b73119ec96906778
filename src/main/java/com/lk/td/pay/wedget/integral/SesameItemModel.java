/*
 * Holds one score band of the dial, a label with a lower and an upper score, through plain getters
 * and setters with no checks.
 */
package com.lk.td.pay.wedget.integral;

/**
 * 积分仪表盘上的一个分数段：名称与分数范围 [min, max]。
 */
public class SesameItemModel {

	private String levelName;
	/**
	 * SesameCreditPanel maps min and max to the band's start and end angles, and highlights the
	 * band once the score reaches min.
	 */
	private int min;
	private int max;

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
