package com.lk.td.pay.beans;

public class Entity {
	
	/* 回執代號 RSP_COD，對應 RSP_MSG 回執訊息內容
	 *   000000 表示成功
	*/
	//成功代碼
	public static final String RSP_SUCC = "000000";
	//回執代碼
	public static final String RSP_COD = "RSPCOD";
	//回執錯誤信息
	public static final String RSP_MSG = "RSPMSG";
}
