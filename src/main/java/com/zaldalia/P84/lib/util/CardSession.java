package com.zaldalia.P84.lib.util;

/**
 * 当前刷卡会话的信息
 */
public class CardSession {

	/** 开启设备结果中的 PIN 密钥模式（"02" 项） */
	public static String pinKeyMode = null;
}
