/*
 * Plain holder for one bank card entry: branch, bank code, bank name and card number, all null
 * until set; AppConfig.bankList holds a list of these.
 */
package com.lk.td.pay.beans;

public class BankBean {

	private String branch;
	private String bankCode;
	private String bankName;
	private String cardNo;

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getBankName() {
		return bankName;
	}
}
