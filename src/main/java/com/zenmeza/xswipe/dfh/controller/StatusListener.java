package com.zenmeza.xswipe.dfh.controller;

/**
 * 状态回调
 * 由 POSManage 回传事件 
 *
 */
public interface StatusListener {
	/**
	 * 设备上线
	 */
	void onPlugIn();

	/**
	 * 设备下线
	 */
	void onPlugOut();

	/**
	 * 设备刷卡
	 * 
	 * @param cardNumber
	 *            卡号
	 * @param serviceNo
	 *            服务代码
	 */
	void onCardNum(String cardNumber,String serviceNo);

	/**
	 * 设备刷卡
	 * 
	 * @param Trail2Data
	 *            卡二磁道数据
	 * @param Trail3Data
	 *            卡三磁道数据
	 * @param randNum
	 *            随机数
	 */
	void onCardData(String Trail2Data, String Trail3Data, String randNum);

	/**
	 * 插入IC卡
	 */
	void onDetectICCard();

	/**
	 * 获取IC卡号
	 * 
	 * @param icCardNumber
	 *            IC卡号
	 */
	void onICCard(String icCardNumber);

	/**
	 * 获取IC卡55域数据
	 * 
	 * @param iCardData
	 *            IC卡55域数据
	 */
	void onGetICData55(String iCardData);

	/**
	 * 获取IC卡非55域数据
	 * 
	 * @param cardNumber
	 *            卡号
	 * @param serialNo
	 *            磁道数据
	 * @param CardSerialNumber
	 *            卡序列号
	 * @param cardExpiredDate
	 *            卡有效期
	 * @param randomFactor
	 *            随机因子
	 */
	void onGetICDataNo55(String cardNumber,String serialNo,String CardSerialNumber,String cardExpiredDate,String randomFactor);

	/**
	 * 错误事件
	 * 
	 * @param errorCode
	 *            错误代码
	 */
	void onError(int errorCode);

	/**
	 * 开始检测设备是否需要适配
	 */
	void onStartAdapte();

	/**
	 * 结束设备是否需要适配
	 * 
	 * @param isFinish
	 *            适配结果
	 */
	void onFinishAdapte(boolean isFinish);
}
