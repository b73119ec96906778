/*
 * Plain holder for one home-screen function tile: an id, name, description, order and an image
 * int. Only the name and the image can be read back.
 */
package com.lk.td.pay.beans;

/**
 * 首页功能格子
 */
public class FunctionItem {

	private String id;
	private String name;
	private String des;
	private int order;
	private int image;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setImage(int image) {
		this.image = image;
	}

	public int getImage() {
		return image;
	}
}
