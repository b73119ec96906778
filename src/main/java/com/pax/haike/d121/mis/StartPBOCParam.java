/*
 * Collects four text inputs for starting the card transaction flow: date and time, authorized
 * amount, other amount and transaction type.
 */
package com.pax.haike.d121.mis;

public class StartPBOCParam {

	/**
	 * None of the four values is parsed or checked here, so amounts and dates reach callers in
	 * exactly the format they were set.
	 */
	private String dateTime;
	private String authAmount;
	private String otherAmount;
	private String transType;

	public String getAuthAmount() {
		return authAmount;
	}

	public String getDateTime() {
		return dateTime;
	}

	public String getOtherAmount() {
		return otherAmount;
	}

	public String getTransType() {
		return transType;
	}

	/**
	 * 
	 * @param authAmount
	 *            授权金额
	 */
	public void setAuthAmount(String authAmount) {
		this.authAmount = authAmount;
	}

	/**
	 * 
	 * @param dateTime
	 *            日期时间
	 */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	/**
	 * 
	 * @param otherAmount
	 *            其他金额
	 */
	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}

	/**
	 * 
	 * @param transType
	 *            交易类型
	 */
	public void setTransType(String transType) {
		this.transType = transType;
	}

}
