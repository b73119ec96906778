package com.zaldalia.P84.lib.cdc;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;

import java.util.List;
import java.util.Map;

/**
 * 刷卡交易处理状态监听，CdcSwipeController 在主线程回调
 */
public interface SwipeListener {

	/** 已连接 */
	void onConnected();

	/** 已断开（连接状态 0，连接失败时也是此状态） */
	void onDisconnected();

	/** 设备未连接时请求了操作 */
	void onDeviceNotConnected();

	/** 连接中断 */
	void onConnectionInterrupted();

	/** 扫描到的设备 */
	void onDevicesFound(List<DcBleDevice> devices);

	/** 扫描结束 */
	void onScanFinished();

	/** 开始等待刷卡/插卡 */
	void onWaitingForCard();

	/** 已识别卡类型 */
	void onCardDetected();

	/** 卡信息：CARDNUMBER、TRACK2、TRACK3、ICDATA、CRDSQN、EXPIRED、RANDOM、ICCARDFLAG 等 */
	void onCardInfo(Map<String, String> cardInfo);

	/** 附加信息 */
	void onExtraInfo(Map<String, String> extraInfo);

	/** 返回码 0002 */
	void onResetFailed();

	/** 返回码 0005 */
	void onInputPin();

	/** 卡类型 4，或 PIN 结果状态为 00 */
	void onPbocLog();

	/** PIN 密文 */
	void onPinBlock(String pinBlock);

	/** 错误码 */
	void onError(int errorCode);
}
