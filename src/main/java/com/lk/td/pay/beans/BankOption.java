/*
 * Holds one option's label and selected flag, which BankListAdapter reads to build and mark each
 * row.
 */
package com.lk.td.pay.beans;

public class BankOption {
	private String label;
	private boolean selected;
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
}
