/*
 * Serializable record of one transaction for lists and receipts, holding the amount, fee, card
 * number and type, terminal and product numbers, customer fields and several ord* reference
 * fields. All of these are strings except sameCardNum, isShou and queryBy. payWay is the only
 * field given an initial value; the others start null, 0 or false. Several fields can be written
 * but not read back through this class (tranDay, ordTime, queryBy), and id has no accessor at all,
 * so toString is where some of them surface.
 */
package com.lk.td.pay.beans;

import java.io.Serializable;

/**
 * 交易信息
 * 
 */
public class TradeBean implements Serializable {

	/**
	 * No method here assigns id; it only appears in toString.
	 */
	private String id;
	private String busType;
	private String tranAmt;
	private String agentId;
	private String bankCardNo;
	/**
	 * Starts as "01" rather than null, so getPayWay returns that code until setPayWay replaces it,
	 * and a null check cannot detect an unset pay way.
	 */
	private String payWay = "01";
	/**
	 * The tarnTime spelling is shared by its getter, setter and toString key, so renaming it
	 * changes all three.
	 */
	private String tarnTime;
	private String tranState;
	private String terNo;
	private String tranDay;
	private String prdNo;
	private String fee;
	private String payReceipt;
	private String cardType;
	private String custName;
	private String custNo;
	private String ordseqNo;
	private String ordTseqNo;
	private String ordAutcod;
	private String ordTrsvdat;
	private String ordExpdat;
	private String ordTrspdt;
	private String issNam;
	private String custId;
	private boolean queryBy;
	/**
	 * These setters sit above the fields they write; Java resolves fields at class level, so their
	 * position has no effect.
	 */
	public void setSameCardNum(int sameCardNum) {
		this.sameCardNum = sameCardNum;
	}

	public void setOrdTime(String ordTime) {
		this.ordTime = ordTime;
	}

	/**
	 * The setter is named setShou while the field and getter use isShou, following the boolean
	 * getter convention.
	 */
	public void setShou(boolean shou) {
		isShou = shou;
	}

	private String ordRemark;
	private String ordTime;
	
	/**
	 * Defaults to 0, which cannot be told apart from an explicit setSameCardNum(0).
	 */
	private int sameCardNum;
	private boolean isShou;
	private String paySignImg;
	
	public boolean isShou() {
		return isShou;
	}

	public int getSameCardNum() {
		return sameCardNum;
	}
	
	public void setIssNam(String issNam) {
		this.issNam = issNam;
	}

	public String getIssNam() {
		return issNam;
	}

	public void setPayReceipt(String payReceipt) {
		this.payReceipt = payReceipt;
	}

	public String getPayReceipt() {
		return payReceipt;
	}

	public void setCustName(String custName) {
		this.custName = custName;
	}

	public String getCustName() {
		return custName;
	}

	public void setCustNo(String custNo) {
		this.custNo = custNo;
	}

	public String getCustNo() {
		return custNo;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getFee() {
		return fee;
	}

	/**
	 * tranDay has only this setter; toString is the only place it is read.
	 */
	public void setTranDay(String tranDay) {
		this.tranDay = tranDay;
	}

	public String getBusType() {
		return busType;
	}

	public void setBusType(String busType) {
		this.busType = busType;
	}

	public String getTranAmt() {
		return tranAmt;
	}

	public void setTranAmt(String tranAmt) {
		this.tranAmt = tranAmt;
	}

	public String getBankCardNo() {
		return bankCardNo;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getPayWay() {
		return payWay;
	}

	public void setBankCardNo(String bankCardNo) {
		this.bankCardNo = bankCardNo;
	}

	public String getTarnTime() {
		return tarnTime;
	}

	public void setPayWay(String payWay) {
		this.payWay = payWay;
	}

	public String getTranState() {
		return tranState;
	}

	public void setTarnTime(String tarnTime) {
		this.tarnTime = tarnTime;
	}

	public String getTerNo() {
		return terNo;
	}

	public void setTranState(String tranState) {
		this.tranState = tranState;
	}

	public String getPrdNo() {
		return prdNo;
	}

	public void setTerNo(String terNo) {
		this.terNo = terNo;
	}

	public String getPaySignImg() {
		return paySignImg;
	}

	public void setPrdNo(String prdNo) {
		this.prdNo = prdNo;
	}

	public String getOrdseqNo() {
		return ordseqNo;
	}

	public void setPaySignImg(String paySignImg) {
		this.paySignImg = paySignImg;
	}

	public String getOrdTseqNo() {
		return ordTseqNo;
	}

	public void setOrdseqNo(String ordseqNo) {
		this.ordseqNo = ordseqNo;
	}

	public String getOrdAutcod() {
		return ordAutcod;
	}

	public void setOrdTseqNo(String ordTseqNo) {
		this.ordTseqNo = ordTseqNo;
	}

	public String getOrdTrsvdat() {
		return ordTrsvdat;
	}

	public void setOrdAutcod(String ordAutcod) {
		this.ordAutcod = ordAutcod;
	}

	@Override
	public String toString() {
		// Prints every field except cardType, custId, ordRemark and queryBy; fee appears under the
		// key FEE and paySignImg under pay_sign_img, so log searches must use those keys.
		return "TradeBean{" +
				"id='" + id + '\'' +
				", busType='" + busType + '\'' +
				", tranAmt='" + tranAmt + '\'' +
				", agentId='" + agentId + '\'' +
				", bankCardNo='" + bankCardNo + '\'' +
				", payWay='" + payWay + '\'' +
				", tarnTime='" + tarnTime + '\'' +
				", tranState='" + tranState + '\'' +
				", terNo='" + terNo + '\'' +
				", tranDay='" + tranDay + '\'' +
				", prdNo='" + prdNo + '\'' +
				", FEE='" + fee + '\'' +
				", payReceipt='" + payReceipt + '\'' +
				", custName='" + custName + '\'' +
				", custNo='" + custNo + '\'' +
				", ordseqNo='" + ordseqNo + '\'' +
				", ordTseqNo='" + ordTseqNo + '\'' +
				", ordAutcod='" + ordAutcod + '\'' +
				", ordTrsvdat='" + ordTrsvdat + '\'' +
				", ordExpdat='" + ordExpdat + '\'' +
				", ordTrspdt='" + ordTrspdt + '\'' +
				", issNam='" + issNam + '\'' +
				", ordTime='" + ordTime + '\'' +
				", sameCardNum=" + sameCardNum +
				", isShou=" + isShou +
				", pay_sign_img='" + paySignImg + '\'' +
				'}';
	}

	public String getOrdExpdat() {
		return ordExpdat;
	}

	public void setOrdTrsvdat(String ordTrsvdat) {
		this.ordTrsvdat = ordTrsvdat;
	}

	public String getOrdTrspdt() {
		return ordTrspdt;
	}

	public void setOrdExpdat(String ordExpdat) {
		this.ordExpdat = ordExpdat;
	}

	public String getOrdRemark() {
		return ordRemark;
	}

	public void setOrdTrspdt(String ordTrspdt) {
		this.ordTrspdt = ordTrspdt;
	}

	public String getCustId() {
		return custId;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setOrdRemark(String ordRemark) {
		this.ordRemark = ordRemark;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}

	/**
	 * 小票上显示的卡号：列表写入的是bankCardNo
	 */
	public String getAgentId() {
		return bankCardNo;
	}

	public String getCardType() {
		return cardType;
	}

	public void setQueryBy(boolean queryBy) {
		// queryBy has no getter and is left out of toString, so a value set here is not read
		// anywhere in this class.
		this.queryBy = queryBy;
	}
}
