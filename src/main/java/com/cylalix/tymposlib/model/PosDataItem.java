/*
 * Mutable holder for one string, null until setPart1 runs.
 */
package com.cylalix.tymposlib.model;

public class PosDataItem {

	private String part1;


	public String getPart1() {
		return part1;
	}

	public void setPart1(String part1) {
		this.part1 = part1;
	}


}
