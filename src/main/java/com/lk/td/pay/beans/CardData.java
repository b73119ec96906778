package com.lk.td.pay.beans;

/**
 * 非接读卡（NFC）读到的卡片数据
 */
public class CardData {
	public static String cardNo;
	public static String track;
	public static String transCode;
	public static String terminalId;
	public static String terminalType;
	public static String merchantId;
	public static String issuerAppData;
	public static String appCryptogram;
	public static String appTransactionCounter;
	public static String appInterchangeProfile;
}
