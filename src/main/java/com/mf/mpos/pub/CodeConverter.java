/*
 * Maps terminal status bytes to SDK enums, and transaction types to the one-byte code sent as tag
 * 9C. Each method is a stateless lookup with a fallback for values it does not list.
 */
package com.mf.mpos.pub;

import com.mf.mpos.pub.CommEnum.POSSTATUS;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;

/**
 * 终端编码与 SDK 枚举之间的转换
 */
public class CodeConverter {

	/**
	 * 启动 EMV 的应答状态：0x00 成功，0x01 脱机批准，0x02 拒绝，0x03 请求联机，其余为失败
	 */
	public static STARTEMVRESULT toEmvResult(byte status) {
		switch (status) {
		case 0x00:
			return STARTEMVRESULT.SUCC;
		case 0x01:
			return STARTEMVRESULT.ACCEPT;
		case 0x02:
			return STARTEMVRESULT.DECLINE;
		case 0x03:
			return STARTEMVRESULT.ONLINE;
		default:
			// Any byte outside 0x00–0x03, including negative ones, counts as failure.
			return STARTEMVRESULT.FAIL;
		}
	}

	/**
	 * 设备信息中的状态字节：0 正常
	 */
	public static POSSTATUS toPosStatus(byte status) {
		// Any nonzero byte maps to UNKNOWN.
		return status == 0 ? POSSTATUS.NORMAL : POSSTATUS.UNKNOWN;
	}

	/**
	 * 交易类型（标签 9C）的编码
	 */
	public static byte toTransTypeCode(TRANSTYPE tt) {
		switch (tt) {
		case FUNC_BALANCE:
			return 0x31;
		case FUNC_PREAUTH:
			return 0x03;
		case FUNC_EC_LOAD:
			return 0x60;
		case FUNC_EC_NOT_BIND_IN:
			return 0x62;
		case FUNC_EC_LOAD_CASH:
			return 0x63;
		case FUNC_EC_VOID_LOAD_CASH:
			return 0x17;
		// Types without a listed code, FUNC_SALE among them, are sent as 0x00.
		default:
			return 0x00;
		}
	}
}
