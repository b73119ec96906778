/*
 * Two chart styles, FANSHAPE and ANNULAR, each built with a fixed integer code.
 */
package com.lk.td.pay.wedget;

public enum ChartStyle {
	
	FANSHAPE(0), ANNULAR(1);

	private int value;

	private ChartStyle(int value) {
		this.value = value;
	}

}
