/*
 * Turns numeric status codes into Chinese messages through a static table keyed by Integer.
 * initRespCodeTable must run first, or respcodeArry is null and both lookups throw. The Apdu
 * overload prefers the response payload decoded as GBK and consults the status table only when
 * that payload is null; an unknown code yields the default unknown-code message.
 */
package com.pax.ucswiper.mis;

import com.pax.commonlib.dataformat.Apdu;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class URespCode {

	/**
	 * Stored as a short, so 0x9000 becomes -28672; passed to getRespCodeMsg(int) it widens to
	 * -28672 and misses the 0x9000 key unless masked with 0xFFFF first.
	 */
	public static short SUCCESS = (short) 0x9000;
	public static short WAITFORPIN = (short) 0X8001;
	public static String getRespCodeMsg(int code) {

		String msg = "错误码未知";
		if (respcodeArry.get(code) != null) {

			msg = respcodeArry.get(code);
		}

		return msg;
	}

	public static String getRespCodeMsg(Apdu apdu) {

		String msg = "错误码未知";

		try {
			// A non-null payload wins even for an error status, and an empty payload returns an
			// empty string rather than a table message.
			if (apdu.getRspData() != null) {

				msg = new String(apdu.getRspData(), "GBK");

				return msg;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The mask keeps only the low 16 bits, so a sign-extended 0xFFFF9000 becomes 0x9000 and
		// matches its key.
		if (respcodeArry.get(apdu.getStatus() & 0xFFFF) != null) {

			msg = respcodeArry.get(apdu.getStatus() & 0xFFFF);
		}

		return msg;
	}

	public static Hashtable<Integer, String> respcodeArry;

	public static void initRespCodeTable() {

		respcodeArry = new Hashtable<Integer, String>();
		respcodeArry.put(0x9000, "正确执行");
		respcodeArry.put(0x6581, "内存错误");

		respcodeArry.put(0x9000, "正确执行");
		respcodeArry.put(0x6700, "命令长度错误");
		respcodeArry.put(0x6900, "不能处理");
		respcodeArry.put(0x6985, "使用条件不满足");
		respcodeArry.put(0x6A80, "数据域有误");
		respcodeArry.put(0x6A81, "功能不支持");
		respcodeArry.put(0x6A86, "P1P2参数有误");
		respcodeArry.put(0x6D00, "INS不支持或错误");
		respcodeArry.put(0x6E00, "无效CLA");

		respcodeArry.put(0x6F00, "数据无效");

		respcodeArry.put(0x6F01, "未输入PIN");
		respcodeArry.put(0x6F02, "用户取消");
		respcodeArry.put(0x6F03, "操作超时");
        respcodeArry.put(0x6F04, "FALLBACK");
        respcodeArry.put(0x6F05, "加密处理失败");
		respcodeArry.put(0x6F06, "此卡为IC卡，请插卡");
		respcodeArry.put(0x6FF0, "指令执行异常");
		respcodeArry.put(0x6FFE, "交易拒绝");
		respcodeArry.put(0x6FFF, "交易失败");

		respcodeArry.put(0x9403, "密钥索引不支持");
		respcodeArry.put(0xD001, "连接终端失败");
		respcodeArry.put(0xD002, "与终端通讯失败");
		respcodeArry.put(0xD003, "终端应答数据解析错误");
		respcodeArry.put(0xD004, "不支持的连接类型");
		respcodeArry.put(0xD005, "读取文件失败");
		respcodeArry.put(0xD006, "参数错误");
	}

}
