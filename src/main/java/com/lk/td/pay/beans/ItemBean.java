/*
 * Generic holder for a name, value, code and extra string, with plain getters and setters; nothing
 * is validated and each field is null until set.
 */
package com.lk.td.pay.beans;

public class ItemBean {
	private String name;
	private String value;
	private String code;
	private String extra;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
