package com.lk.td.pay.beans;

import android.graphics.Bitmap;

/**
 * 天使图片：名称、地址、已加载的图片
 */
public class AngelDetailBean {

	private String name;
	private String imgurl;
	private Bitmap imgBitmap;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public Bitmap getImgBitmap() {
		return imgBitmap;
	}

	public void setImgBitmap(Bitmap imgBitmap) {
		this.imgBitmap = imgBitmap;
	}
}
