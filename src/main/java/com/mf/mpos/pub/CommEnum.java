/*
 * Holds the SDK's shared enums. Several are read by ordinal, so reordering their constants changes
 * what a terminal code means. Each single-constant enum carries the byte sent to the terminal
 * through toByte.
 */
package com.mf.mpos.pub;

/**
 * SDK 公用枚举。
 *
 * 常量顺序即协议编码：MessageReader 以应答码（两位数字）取 COMMRET 的下标，
 * openCard 以应答字节取 SWIPECARDTYPE 的下标，界面取 CONNECTMODE 的第一个常量。
 */
public class CommEnum {

	/**
	 * 通讯结果，下标即终端应答码（"00" 为成功）
	 */
	public enum COMMRET {
		/**
		 * Ordinal 0 must stay NOERROR to match reply code "00"; inserting a constant shifts every
		 * later code by one.
		 */
		NOERROR("成功"), TIMEOUT("超时"), CANCEL("用户取消"), CONNFAIL("连接失败"), CONNDISCONNECT(
				"连接断开"), OTHERERR("其他错误");

		private final String message;

		COMMRET(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * Same text as getMessage, for callers that ask for a description.
		 */
		public String getDescription() {
			return getMessage();
		}
	}

	/**
	 * 通讯方式，第一个为蓝牙
	 */
	public enum CONNECTMODE {
		BLUETOOTH, AUDIO
	}

	/**
	 * 交易类型
	 */
	public enum TRANSTYPE {
		FUNC_SALE, FUNC_BALANCE, FUNC_PREAUTH, FUNC_INSTALMENT, FUNC_BONUS_IIS_SALE, FUNC_BONUS_ALLIANCE, FUNC_QPBOC, FUNC_EC_PURCHASE, FUNC_EC_LOAD, FUNC_EC_LOAD_CASH, FUNC_EC_NOT_BIND_IN, FUNC_EC_VOID_LOAD_CASH, FUNC_EMV_SCRIPE, FUNC_REVERSAL, FUNC_TC
	}

	/**
	 * 刷卡结果，下标即终端应答的卡类型字节
	 */
	public enum SWIPECARDTYPE {
		/**
		 * Reply byte 0 is a stripe card, 1 a chip card, and so on; adding or moving a constant
		 * changes how every later byte is read.
		 */
		MAGCARD("磁条卡"), ICCARD("IC卡"), RFCARD("RIID卡"), FORCEIC("强制使用IC卡"), TIMEOVER("超时"), CHECKERROR("校验错误");

		private final String description;

		SWIPECARDTYPE(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		public String getTypeName() {
			return getDescription();
		}
	}

	/**
	 * 电子现金：禁止
	 */
	public enum ECASHPERMIT {
		FORBIT(0x00);

		private final int code;

		ECASHPERMIT(int code) {
			this.code = code;
		}

		/**
		 * The int code is narrowed to a byte, so a code above 0x7F would appear negative in Java.
		 */
		public byte toByte() {
			return (byte) code;
		}
	}

	/**
	 * EMV 流程：完整流程
	 */
	public enum EMVEXECTYPE {
		FULL(0x01);

		private final int code;

		EMVEXECTYPE(int code) {
			this.code = code;
		}

		public byte toByte() {
			return (byte) code;
		}
	}

	/**
	 * 强制联机
	 */
	public enum FORCEONLINE {
		YES(0x01);

		private final int code;

		FORCEONLINE(int code) {
			this.code = code;
		}

		public byte toByte() {
			return (byte) code;
		}
	}

	/**
	 * 开启的读卡方式，按位：0x01 磁条，0x02 IC
	 */
	public enum OPENCARDTYPE {
		/**
		 * 0x03 sets both bits, opening the stripe and chip readers together.
		 */
		COMBINED(0x03);

		private final int code;

		OPENCARDTYPE(int code) {
			this.code = code;
		}

		public byte toByte() {
			return (byte) code;
		}
	}

	/**
	 * 卡号屏蔽方式：不屏蔽
	 */
	public enum PANMASK {
		NOMASK(0x00);

		private final int code;

		PANMASK(int code) {
			this.code = code;
		}

		public byte toByte() {
			return (byte) code;
		}
	}

	/**
	 * 读取的磁道：二、三磁道，明文
	 */
	public enum READCARDTRACK {
		COMBINED_N(0x06);

		private final int code;

		READCARDTRACK(int code) {
			this.code = code;
		}

		public byte toByte() {
			return (byte) code;
		}
	}

	/**
	 * 启动 EMV 的结果
	 */
	public enum STARTEMVRESULT {
		SUCC, ACCEPT, DECLINE, ONLINE, FAIL
	}

	/**
	 * 终端状态
	 */
	public enum POSSTATUS {
		NORMAL, UNKNOWN
	}
}
