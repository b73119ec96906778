/*
 * Maps status word values to readable messages; initRespCodeTable must run before getRespCodeMsg,
 * because until then respcodeArry is null and any lookup throws a NullPointerException.
 */
package com.pax.haike.d121.mis;

import java.util.Hashtable;

public class RespCode {

	public static Hashtable<Integer, String> respcodeArry;

	/**
	 * The cast stores -28672, the signed short holding the bit pattern 0x9000.
	 */
	public static short SUCCESS = (short) 0x9000;

	public static String getRespCodeMsg(int respCode) {
		// Codes missing from the table, for example 0x1234, get the fixed unknown-message text,
		// while 0x6F03 returns its timeout message.
		return respcodeArry.get(respCode) != null ? respcodeArry.get(respCode) : "未知消息";
	}

	public static void initRespCodeTable() {
		respcodeArry = new Hashtable<Integer, String>();
		respcodeArry.put(0x9000, "正确执行");
		respcodeArry.put(0x6581, "内存错误");
		respcodeArry.put(0x9000, "正确执行");
		respcodeArry.put(0x6700, "命令长度错误");
		respcodeArry.put(0x6900, "不能处理");
		respcodeArry.put(0x6985, "使用条件不满足");
		respcodeArry.put(0x6A00, "数据域有误");
		respcodeArry.put(0x6A01, "功能不支持");
		respcodeArry.put(0x6A06, "P1P2参数有误");
		respcodeArry.put(0x6D00, "INS不支持或错误");
		respcodeArry.put(0x6E00, "无效CLA");
		respcodeArry.put(0x6F00, "数据无效");
		respcodeArry.put(0x6F01, "未输入PIN");
		respcodeArry.put(0x6F02, "用户取消");
		respcodeArry.put(0x6F03, "操作超时");
		respcodeArry.put(0x6F04, "FALLBACK");
		respcodeArry.put(0x6F05, "加密处理失败");
		respcodeArry.put(0x6FF0, "指令执行异常");
		respcodeArry.put(0x6FFE, "交易拒绝");
		respcodeArry.put(0x6FFF, "交易失败");
		respcodeArry.put(0x9403, "密钥索引不支持");
		respcodeArry.put(0xD001, "连接终端失败");
		respcodeArry.put(0xD002, "与终端通讯失败");
		respcodeArry.put(0xD003, "终端应答数据解析错误");
	}

}
