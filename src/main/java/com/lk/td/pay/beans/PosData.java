/*
 * Process-wide singleton that carries one card-payment trade from step to step. Callers obtain it
 * through getInstance or getPosData, fill it as the trade progresses, and call clear or reset
 * before a new trade. Each value lives in a single private field reached through a group of
 * aliased setters and getters. Writing under any alias therefore replaces what every getter of
 * that group returns. Some aliases cross names: setAccount writes the amount, setTradeType writes
 * the rate type, and setSerialNo writes the card sequence number.
 */
package com.lk.td.pay.beans;

/**
 * 刷卡交易数据：金额、读卡结果、终端信息，各刷卡界面写入，确认、签名、小票界面读取。
 * 各界面以不同的名字写同一个值，同一组的写方法都写同一个字段。
 */
public class PosData {

	/** 刷卡器类型 */
	public enum POSTYPE {
		NORMAL, NEWLAND
	}

	/**
	 * Created on first use and never replaced, so values survive from one screen to the next until
	 * clear runs.
	 */
	private static PosData instance;

	private String amount;
	private String cardNo;
	private String track;
	private String icData;
	private String period;
	private String random;
	private String pinBlock;
	/** 卡序列号，请求中的crdnum */
	private String crdNum;
	/** 读卡方式，请求中的mediaType */
	private String mediaType;
	private String termNo;
	private String termType;
	private String rateType;
	private String channelTip;
	private String prdordNo;
	private String macAddress;
	private String posSn;
	private String merchantCode;
	private String pinKey;
	private POSTYPE posType;
	private String payType;
	private int tradeType;
	private int payChannel;
	private int directPrdStatus;
	private boolean directMer;
	private String zmerNo;
	private String rpStatus;
	// 以下只写不读
	private String cardInfo;
	private String cardExtra;
	private String extraData;
	private String extraInfo;
	private String serviceData;
	private String encryptedData;
	private String ksn;
	private String traceNo;
	private String track2Ext;
	private String transCode;
	private String terminalId;
	private String referenceNo;
	private String remark;
	private String cityCode;
	private String payMode;
	private String tradeStatus;
	private int status;
	private boolean needSign;
	private boolean active;
	private boolean tradeFlag;

	/**
	 * Creates the instance on the first call and returns that same object afterwards. Screens
	 * holding a reference therefore see each other's writes.
	 */
	public static PosData getInstance() {
		if (instance == null) {
			instance = new PosData();
		}
		return instance;
	}

	public static PosData getPosData() {
		return getInstance();
	}

	/** 清空全部数据 */
	public void clear() {
		amount = null;
		cardNo = null;
		track = null;
		icData = null;
		period = null;
		random = null;
		pinBlock = null;
		crdNum = null;
		mediaType = null;
		termNo = null;
		termType = null;
		rateType = null;
		channelTip = null;
		prdordNo = null;
		macAddress = null;
		posSn = null;
		merchantCode = null;
		pinKey = null;
		posType = null;
		payType = null;
		tradeType = 0;
		payChannel = 0;
		directPrdStatus = 0;
		directMer = false;
		zmerNo = null;
		rpStatus = null;
		cardInfo = null;
		cardExtra = null;
		extraData = null;
		extraInfo = null;
		serviceData = null;
		encryptedData = null;
		ksn = null;
		traceNo = null;
		track2Ext = null;
		transCode = null;
		terminalId = null;
		referenceNo = null;
		remark = null;
		cityCode = null;
		payMode = null;
		tradeStatus = null;
		status = 0;
		needSign = false;
		active = false;
		tradeFlag = false;
	}

	/**
	 * Same effect as clear.
	 */
	public void reset() {
		clear();
	}

	// 金额
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setPayAmt(String amount) {
		setAmount(amount);
	}

	public void setPayAmount(String amount) {
		setAmount(amount);
	}

	/**
	 * setAccount and setAccountId write the trade amount, not an account. Calling either one
	 * replaces what getAmount and its aliases return.
	 */
	public void setAccount(String amount) {
		setAmount(amount);
	}

	public void setAccountId(String amount) {
		setAmount(amount);
	}

	public String getAmount() {
		return this.amount;
	}

	public String getPayAmt() {
		return getAmount();
	}

	public String getPayAmount() {
		return getAmount();
	}

	/**
	 * getPayAmt, getPayAmount, getTradeAmount, getAccount and getAccountId all read the one amount
	 * field.
	 */
	public String getTradeAmount() {
		return getAmount();
	}

	public String getAccount() {
		return getAmount();
	}

	public String getAccountId() {
		return getAmount();
	}

	// 卡号
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void setCardNumber(String cardNo) {
		setCardNo(cardNo);
	}

	public void setCardNum(String cardNo) {
		setCardNo(cardNo);
	}

	/**
	 * setCardNumber, setCardNum and setPan all land in the one card number field, so the last
	 * writer wins.
	 */
	public void setPan(String cardNo) {
		setCardNo(cardNo);
	}

	public String getCardNo() {
		return cardNo;
	}

	// 磁道
	public void setTrack(String track) {
		this.track = track;
	}

	public void setTrackData(String track) {
		setTrack(track);
	}

	public void setTracks(String track) {
		setTrack(track);
	}

	/**
	 * Encrypted or plain track data is stored as given, with no conversion. getTrack returns
	 * whichever alias wrote last.
	 */
	public void setEncTrack(String track) {
		setTrack(track);
	}

	public void setEncTracks(String track) {
		setTrack(track);
	}

	public void setTrack2Data(String track) {
		setTrack(track);
	}

	public String getTrack() {
		return track;
	}

	// IC卡55域
	public void setIcData(String icData) {
		this.icData = icData;
	}

	public void setIccData(String icData) {
		setIcData(icData);
	}

	/**
	 * setIccData, setField55, setIcCardData, setIcdata and setEmvData all store into the same IC
	 * data field.
	 */
	public void setField55(String icData) {
		setIcData(icData);
	}

	public void setIcCardData(String icData) {
		setIcData(icData);
	}

	public void setIcdata(String icData) {
		setIcData(icData);
	}

	public void setEmvData(String icData) {
		setIcData(icData);
	}

	public String getIcData() {
		return icData;
	}

	public String getIcdata() {
		return getIcData();
	}

	// 有效期
	public void setPeriod(String period) {
		this.period = period;
	}

	/**
	 * setExpiryDate, setExpiry, setExpDate and setExpireDate all replace the same period value.
	 */
	public void setExpiryDate(String period) {
		setPeriod(period);
	}

	public void setExpiry(String period) {
		setPeriod(period);
	}

	public void setExpDate(String period) {
		setPeriod(period);
	}

	public void setExpireDate(String period) {
		setPeriod(period);
	}

	public String getPeriod() {
		return period;
	}

	// 随机数
	public void setRandom(String random) {
		this.random = random;
	}

	public void setRandomNum(String random) {
		setRandom(random);
	}

	public void setRandomNumber(String random) {
		setRandom(random);
	}

	public String getRandom() {
		return random;
	}

	// 密码密文
	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}

	public String getPinBlock() {
		return pinBlock;
	}

	/**
	 * Same value as getPinBlock.
	 */
	public String getPinblk() {
		return getPinBlock();
	}

	// 卡序列号
	public void setCrdNum(String crdNum) {
		this.crdNum = crdNum;
	}

	public void setCrdnum(String crdNum) {
		setCrdNum(crdNum);
	}

	public void setCardSequence(String crdNum) {
		setCrdNum(crdNum);
	}

	public void setCardSeq(String crdNum) {
		setCrdNum(crdNum);
	}

	public void setCardSeqNum(String crdNum) {
		setCrdNum(crdNum);
	}

	public void setCardSeqNo(String crdNum) {
		setCrdNum(crdNum);
	}

	public void setIcSeq(String crdNum) {
		setCrdNum(crdNum);
	}

	public void setPanSeqNo(String crdNum) {
		setCrdNum(crdNum);
	}

	public void setSequenceNo(String crdNum) {
		setCrdNum(crdNum);
	}

	/**
	 * Despite its name, setSerialNo writes the card sequence number, not the device serial. The
	 * device serial is set through setPosSn, setPosSerial or setDeviceSn.
	 */
	public void setSerialNo(String crdNum) {
		setCrdNum(crdNum);
	}

	public String getCrdNum() {
		return crdNum;
	}

	public String getCrdnum() {
		return getCrdNum();
	}

	// 读卡方式（刷卡界面以这些名字存入，又作为mediaType上送）
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * This and every setter down to setTrackMode overwrite mediaType, so the last call wins. For
	 * example, setCardType("1") followed by setIcFlag("2") leaves getMediaType() returning "2".
	 */
	public void setCardType(String mediaType) {
		setMediaType(mediaType);
	}

	public void setCardFlag(String mediaType) {
		setMediaType(mediaType);
	}

	public void setCardMode(String mediaType) {
		setMediaType(mediaType);
	}

	public void setCardInputMode(String mediaType) {
		setMediaType(mediaType);
	}

	public void setCardCategory(String mediaType) {
		setMediaType(mediaType);
	}

	public void setSwipeType(String mediaType) {
		setMediaType(mediaType);
	}

	public void setSwipeMode(String mediaType) {
		setMediaType(mediaType);
	}

	public void setEntryMode(String mediaType) {
		setMediaType(mediaType);
	}

	public void setReadMode(String mediaType) {
		setMediaType(mediaType);
	}

	public void setInputMode(String mediaType) {
		setMediaType(mediaType);
	}

	public void setIcFlag(String mediaType) {
		setMediaType(mediaType);
	}

	public void setTrackMode(String mediaType) {
		setMediaType(mediaType);
	}

	public String getMediaType() {
		return mediaType;
	}

	// 终端号
	public void setTermNo(String termNo) {
		this.termNo = termNo;
	}

	public String getTermNo() {
		return termNo;
	}

	public String getPosTermNo() {
		return getTermNo();
	}

	// 终端类型
	public void setTermType(String termType) {
		this.termType = termType;
	}

	public void setTerminalType(String termType) {
		setTermType(termType);
	}

	public void setDeviceType(String termType) {
		setTermType(termType);
	}

	public void setReaderType(String termType) {
		setTermType(termType);
	}

	public void setDeviceCode(String termType) {
		setTermType(termType);
	}

	public void setDeviceMode(String termType) {
		setTermType(termType);
	}

	/**
	 * setChannelType and setMode also write the terminal type, so a channel or mode set here
	 * replaces the value from setTermType.
	 */
	public void setChannelType(String termType) {
		setTermType(termType);
	}

	public void setMode(String termType) {
		setTermType(termType);
	}

	public String getTermType() {
		return termType;
	}

	// 费率类型
	public void setRateType(String rateType) {
		this.rateType = rateType;
	}

	/**
	 * Writes the rate type, not the int trade category. That category is set with setTradeMode and
	 * read with getTradeType.
	 */
	public void setTradeType(String rateType) {
		setRateType(rateType);
	}

	public void setTransType(String rateType) {
		setRateType(rateType);
	}

	public String getRateType() {
		return rateType;
	}

	public void setChannelTip(String channelTip) {
		this.channelTip = channelTip;
	}

	public String getChannelTip() {
		return channelTip;
	}

	// 订单号
	public void setPrdordNo(String prdordNo) {
		this.prdordNo = prdordNo;
	}

	/**
	 * setOrderNo writes prdordNo. getPrdOrdNo and getOrderNo read it back.
	 */
	public void setOrderNo(String prdordNo) {
		setPrdordNo(prdordNo);
	}

	public String getPrdordNo() {
		return prdordNo;
	}

	public String getPrdOrdNo() {
		return getPrdordNo();
	}

	public String getOrderNo() {
		return getPrdordNo();
	}

	// 蓝牙地址
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * Reads the address stored by setMacAddress.
	 */
	public String getDeviceAddress() {
		return macAddress;
	}

	// 机具序列号
	public void setPosSn(String posSn) {
		this.posSn = posSn;
	}

	public void setPosSerial(String posSn) {
		setPosSn(posSn);
	}

	public void setDeviceSn(String posSn) {
		setPosSn(posSn);
	}

	public String getPosSn() {
		return posSn;
	}

	public String getTerminalSerial() {
		return getPosSn();
	}

	/**
	 * Stores into merchantCode, which getMerchantCode returns.
	 */
	public void setMerchantId(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	// 密码工作密钥
	public void setPinKey(String pinKey) {
		this.pinKey = pinKey;
	}

	/**
	 * savePinKey and setPinWorkKey replace the same key field. The key is kept in memory only and
	 * is dropped by clear.
	 */
	public void savePinKey(String pinKey) {
		setPinKey(pinKey);
	}

	public void setPinWorkKey(String pinKey) {
		setPinKey(pinKey);
	}

	public String getPinKey() {
		return pinKey;
	}

	public void setPosType(POSTYPE posType) {
		this.posType = posType;
	}

	/**
	 * Same effect as setPosType.
	 */
	public void setPostype(POSTYPE posType) {
		setPosType(posType);
	}

	public POSTYPE getPosType() {
		return posType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPayType() {
		return payType;
	}

	/** 交易类别，1为升级会员的交易 */
	public void setTradeMode(int tradeType) {
		this.tradeType = tradeType;
	}

	/**
	 * Returns the category set by setTradeMode, where 1 marks a member-upgrade trade.
	 * setTradeType(String) does not change it.
	 */
	public int getTradeType() {
		return tradeType;
	}

	/**
	 * Parses the text as a decimal int, so "3" stores 3. Null or non-numeric text throws
	 * NumberFormatException and leaves the previous channel in place.
	 */
	public void setPayChannel(String payChannel) {
		this.payChannel = Integer.parseInt(payChannel);
	}

	public int getPayChannel() {
		return payChannel;
	}

	public int getDirectPrdStatus() {
		return directPrdStatus;
	}

	public boolean isDirectMer() {
		return directMer;
	}

	public String getZmerNo() {
		return zmerNo;
	}

	public String getRpStatus() {
		return rpStatus;
	}

	public void setCardInfo(String cardInfo) {
		this.cardInfo = cardInfo;
	}

	public void setCardExtra(String cardExtra) {
		this.cardExtra = cardExtra;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setServiceData(String serviceData) {
		this.serviceData = serviceData;
	}

	public void setEncryptedData(String encryptedData) {
		this.encryptedData = encryptedData;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public void setTrack2Ext(String track2Ext) {
		this.track2Ext = track2Ext;
	}

	public void setTransCode(String transCode) {
		this.transCode = transCode;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public void setPayMode(String payMode) {
		this.payMode = payMode;
	}

	public void setTradeStatus(String tradeStatus) {
		this.tradeStatus = tradeStatus;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setNeedSign(boolean needSign) {
		this.needSign = needSign;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setTradeFlag(boolean tradeFlag) {
		this.tradeFlag = tradeFlag;
	}
}
