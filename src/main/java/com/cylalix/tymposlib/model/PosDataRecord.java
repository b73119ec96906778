/*
 * Mutable holder of twelve independent string slots, part1 to part12, each read and written only
 * through its own getter and setter. No setter checks its argument, so null or empty values are
 * stored as given, and every slot is null on a new instance.
 */
package com.cylalix.tymposlib.model;

public class PosDataRecord {

	/**
	 * Plain fields with no defaults; nothing ties one slot's value to another.
	 */
	private String part1;
	private String part2;
	private String part3;
	private String part4;
	private String part5;
	private String part6;
	private String part7;
	private String part8;
	private String part9;
	private String part10;
	private String part11;
	private String part12;

	public String getPart2() {
		return part2;
	}
	public void setPart2(String part2) {
		this.part2 = part2;
	}
	public String getPart3() {
		return part3;
	}
	public void setPart3(String part3) {
		this.part3 = part3;
	}
	public String getPart4() {
		return part4;
	}
	public void setPart4(String part4) {
		this.part4 = part4;
	}
	public String getPart5() {
		return part5;
	}
	public void setPart5(String part5) {
		this.part5 = part5;
	}
	public String getPart6() {
		return part6;
	}
	public void setPart6(String part6) {
		this.part6 = part6;
	}
	public String getPart7() {
		return part7;
	}
	public void setPart7(String part7) {
		this.part7 = part7;
	}
	public String getPart8() {
		return part8;
	}
	public void setPart8(String part8) {
		this.part8 = part8;
	}
	public String getPart9() {
		return part9;
	}
	public void setPart9(String part9) {
		this.part9 = part9;
	}
	/**
	 * part1's accessors sit after part9's rather than first; declaration order has no effect on
	 * behaviour.
	 */
	public String getPart1() {
		return part1;
	}
	public void setPart1(String part1) {
		this.part1 = part1;
	}
	/**
	 * part10 to part12 follow the same pattern as the others.
	 */
	public String getPart10() {
		return part10;
	}
	public void setPart10(String part10) {
		this.part10 = part10;
	}
	public String getPart11() {
		return part11;
	}
	public void setPart11(String part11) {
		this.part11 = part11;
	}
	public String getPart12() {
		return part12;
	}
	public void setPart12(String part12) {
		this.part12 = part12;
	}



}
