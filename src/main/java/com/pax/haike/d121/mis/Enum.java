package com.pax.haike.d121.mis;

/**
 * Inside this package the simple name Enum resolves to this class, not java.lang.Enum.
 */
public class Enum {

	public enum CardType {
		MAGNETIC_CARD // 磁条卡
		, IC_CARD // IC卡
		, MAGNETIC_IC_CARD // 磁条卡和IC卡
	}

	public enum CmdType {
		GET_DEVICE_INFO // 获取设备信息
		, LOAD_MASTER_KEY // 终端主密钥灌装
		, LOAD_WORKING_KEY // 终端工作密钥灌装
		, WAITING_CARD // 等待插卡
		, MAG_CARD_PROCESS // 磁条卡密文处理
		, START_PBOC // 启动EMV流程
		, PBOC_ONLINE_PROCESS // 联机处理
		, GET_CARD_NUMBER // 获取卡号
	}

}
