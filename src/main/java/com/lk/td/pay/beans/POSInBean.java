/*
 * Process-wide static store for the merchant data in a POS network application. Any code can set
 * and read the public fields without passing an object around. clear sets all twenty fields back
 * to null.
 */
package com.lk.td.pay.beans;

/**
 * POS入网申请的商户资料，入网界面填写并提交
 */
public class POSInBean {
	public static String licNo;
	public static String licName;
	public static String tel;
	public static String address;
	public static String countryFlag;
	public static String agentId;
	public static String terminalNo;
	public static String terminalCom;
	public static String provinceName;
	public static String cityName;
	public static String legalName;
	public static String legalPhone;
	public static String legalIdNo;
	public static String mcc;
	/** 是否结算 */
	public static String isSettlement;
	public static String auditFailReason;
	public static String posInfo1;
	public static String posInfo2;
	public static String posInfo3;
	public static String posInfo4;

	/**
	 * A field added to the class must also be nulled here. Otherwise its value carries over into
	 * the next application.
	 */
	public static void clear() {
		licNo = null;
		licName = null;
		tel = null;
		address = null;
		countryFlag = null;
		agentId = null;
		terminalNo = null;
		terminalCom = null;
		provinceName = null;
		cityName = null;
		legalName = null;
		legalPhone = null;
		legalIdNo = null;
		mcc = null;
		isSettlement = null;
		auditFailReason = null;
		posInfo1 = null;
		posInfo2 = null;
		posInfo3 = null;
		posInfo4 = null;
	}
}
