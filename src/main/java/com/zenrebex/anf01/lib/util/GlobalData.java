package com.zenrebex.anf01.lib.util;

/**
 * SDK 内共享的数据
 */
public class GlobalData {

	/** 最近一次开启设备结果中的 "02" 项（PIN 密钥模式） */
	public static String openResult = null;
}
