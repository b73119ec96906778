/*
 * Serializable notice whose title, message, id and date are set once in the constructor. The
 * title, message and date are readable; the id is not.
 */
package com.lk.td.pay.beans;

import java.io.Serializable;

/**
 * 公告：标题、内容、编号、日期
 */
public class NoticeBean implements Serializable {

	private String title;
	private String message;
	private String id;
	private String date;

	public NoticeBean(String title, String message, String id, String date) {
		this.title = title;
		this.message = message;
		this.id = id;
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getDate() {
		return date;
	}
}
