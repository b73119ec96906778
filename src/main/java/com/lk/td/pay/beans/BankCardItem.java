/*
 * Serializable holder for one bank card's details. Many setters are aliases that write the same
 * private field, and several getters read that field back under other names. For example,
 * setIssno, setIssuerNo and setMccName all change what getBankCode, getIssNo, getBankImgCode and
 * getImageName return. The default flag is kept as an int, and the boolean setters and isDefault
 * convert to and from it. setDebitCard stores the inverse of its argument into the credit flag.
 */
package com.lk.td.pay.beans;

import java.io.Serializable;

/**
 * 银行卡（结算卡、快捷支付卡）。各界面以不同的名字写同一个值，同一组的写方法都写同一个字段。
 */
public class BankCardItem implements Serializable {

	private String bankName;
	private String cardName;
	private String cardNo;
	private String cnapsCode;
	/** 银行代码（issno），也是图片文件名 */
	private String bankCode;
	private String phoneNo;
	private String idCardNo;
	private String validDate;
	private String cvn2;
	private String singleLimit;
	private String dayLimit;
	/** 1为默认卡 */
	private int defaultFlag;
	private boolean creditCard;
	/** 服务端的isuse：1默认，0可用，-1不可用 */
	private int useState;
	private boolean usable;
	private String iconPath;
	private String description;
	private boolean kuaiJie;

	public BankCardItem() {
	}

	// 银行名称
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setName(String bankName) {
		setBankName(bankName);
	}

	public String getBankName() {
		return bankName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public String getCardName() {
		return cardName;
	}

	// 卡号
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardNo() {
		return cardNo;
	}

	public String getCardNumber() {
		return cardNo;
	}

	public void setCnapsCode(String cnapsCode) {
		this.cnapsCode = cnapsCode;
	}

	// 银行代码
	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public void setIssno(String bankCode) {
		setBankCode(bankCode);
	}

	public void setIssuerNo(String bankCode) {
		setBankCode(bankCode);
	}

	/** 商户列表以类别名作图片文件名 */
	public void setMccName(String bankCode) {
		setBankCode(bankCode);
	}

	public String getBankCode() {
		return bankCode;
	}

	public String getIssNo() {
		return bankCode;
	}

	public String getBankImgCode() {
		return bankCode;
	}

	public String getImageName() {
		return bankCode;
	}

	// 预留手机号
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	/**
	 * setCardPhoneNo and setMobileNo forward here. Whichever of the three runs last decides what
	 * getPhoneNo, getCardPhoneNo and getPhone return.
	 */
	public void setCardPhoneNo(String phoneNo) {
		setPhoneNo(phoneNo);
	}

	public void setMobileNo(String phoneNo) {
		setPhoneNo(phoneNo);
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public String getCardPhoneNo() {
		return phoneNo;
	}

	public String getPhone() {
		return phoneNo;
	}

	// 身份证号
	public void setIdCardNo(String idCardNo) {
		this.idCardNo = idCardNo;
	}

	/**
	 * setCardIdNo and setIdNo forward here, replacing any earlier value.
	 */
	public void setCardIdNo(String idCardNo) {
		setIdCardNo(idCardNo);
	}

	public void setIdNo(String idCardNo) {
		setIdCardNo(idCardNo);
	}

	public String getIdCardNo() {
		return idCardNo;
	}

	public String getCardIdNo() {
		return idCardNo;
	}

	// 有效期
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	public void setValidate(String validDate) {
		setValidDate(validDate);
	}

	public String getValidDate() {
		return validDate;
	}

	public String getValidate() {
		return validDate;
	}

	public void setCvn2(String cvn2) {
		this.cvn2 = cvn2;
	}

	public String getCvn2() {
		return cvn2;
	}

	public void setSingleLimit(String singleLimit) {
		this.singleLimit = singleLimit;
	}

	public String getSingleLimit() {
		return singleLimit;
	}

	public void setDayLimit(String dayLimit) {
		this.dayLimit = dayLimit;
	}

	public String getDayLimit() {
		return dayLimit;
	}

	// 默认卡
	public void setDefaultFlag(int defaultFlag) {
		this.defaultFlag = defaultFlag;
	}

	public void setIsDefault(int defaultFlag) {
		setDefaultFlag(defaultFlag);
	}

	/**
	 * Stores true as 1 and false as 0. setDefaultCard and setSelected forward here, so marking a
	 * card selected also makes isDefault true.
	 */
	public void setDefault(boolean isDefault) {
		setDefaultFlag(isDefault ? 1 : 0);
	}

	public void setDefaultCard(boolean isDefault) {
		setDefault(isDefault);
	}

	public void setSelected(boolean isDefault) {
		setDefault(isDefault);
	}

	public int getDefaultFlag() {
		return defaultFlag;
	}

	public boolean isDefault() {
		return defaultFlag == 1;
	}

	// 信用卡/储蓄卡
	public void setCreditCard(boolean creditCard) {
		this.creditCard = creditCard;
	}

	public void setCredit(boolean creditCard) {
		setCreditCard(creditCard);
	}

	/**
	 * Inverts its argument: setDebitCard(true) makes isCreditCard() return false, and
	 * setDebitCard(false) makes it return true.
	 */
	public void setDebitCard(boolean debitCard) {
		setCreditCard(!debitCard);
	}

	public boolean isCreditCard() {
		return creditCard;
	}

	// 使用状态
	public void setUseState(int useState) {
		this.useState = useState;
	}

	public void setIsUse(int useState) {
		setUseState(useState);
	}

	public int getUseState() {
		return useState;
	}

	public int getIsUse() {
		return useState;
	}

	public int getState() {
		return useState;
	}

	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	/**
	 * Writes the usable flag; it does not touch any view visibility.
	 */
	public void setVisible(boolean usable) {
		setUsable(usable);
	}

	// 银行图标
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * Writes the same field that getBankLogoUrl returns.
	 */
	public void setImageUrl(String iconPath) {
		setIconPath(iconPath);
	}

	public String getBankLogoUrl() {
		return iconPath;
	}

	/** 商户列表的交易时间说明 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the text stored by setDescription.
	 */
	public String getTime() {
		return description;
	}

	public void setKuaiJie(boolean kuaiJie) {
		this.kuaiJie = kuaiJie;
	}
}
