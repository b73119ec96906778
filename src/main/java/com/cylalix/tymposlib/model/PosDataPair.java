/*
 * Mutable holder for two independent strings; each stays null until its setter runs.
 */
package com.cylalix.tymposlib.model;

public class PosDataPair {

	private String part1;
	private String part2;


	public String getPart1() {
		return part1;
	}

	public void setPart1(String part1) {
		this.part1 = part1;
	}

	public String getPart2() {
		return part2;
	}

	public void setPart2(String part2) {
		this.part2 = part2;
	}


}
