package com.dalledor.qpos.dfh.api;

/**
 * 部分指令说明 <br> 注意： <br> 指令请认真核对
 */
public class Instruct {

	// -------------------------- QPOS 通用 ----------------------------//

	/**
	 * 获取终端ID
	 */
	public static final byte[] GET_DEVICEID = new byte[] { 0x02, 0x00 };

	/**
	 * 签到,密钥下发
	 */
	public static final byte[] SIGN_IN = new byte[]{13,15};

	/**
	 * 刷卡
	 */
	public static final byte[] DO_TRADE = new byte[] { 2, 8 };

	/**
	 * 取消刷卡
	 */
	public static final byte[] CANCEL_SWIPECARD = new byte[] { 2, -120 };

}
