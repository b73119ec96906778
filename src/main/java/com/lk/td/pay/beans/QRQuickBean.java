/*
 * Serializable entry for a selectable list: title, subtitle, code, image URL and a selected flag.
 * The flag starts false and changes only through setSelected; nothing here keeps the selection
 * unique across items.
 */
package com.lk.td.pay.beans;

import java.io.Serializable;

public class QRQuickBean implements Serializable {
	private String title;
	private String subtitle;
	private boolean selected;
	private String code;
	private String imageUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
