package com.cylalix.tymposlib.model;

/**
 * Result codes: 0 is success, failures are negative, and the two positive values report Bluetooth
 * link state rather than errors. Each failure family owns one block of ten, e.g. -41 to -48 for
 * trades, so a new code must stay inside its block.
 */
public class ErrorCode {

	//普通错误码
	public static final int UNKNOW_EXCEPTION = -100;//未知错误
	/**
	 * -1 and the general -100 fall outside every block; -100 also sits below the lone -90 sleep
	 * code.
	 */
	public static final int NO_CONNECTION = -1;//无连接
	public static final int OPERATION_SUCCESSS = 0;//错误码 操作成功
	public static final int BT_DISCONNECTED = 100;//蓝牙连接断开
	public static final int BT_CONNECTED = 101;//蓝牙已连接

	//获取卡错误码
	public static final int GETCARD_COMMAND_TIMEOUT = -11;//获取卡超时
	public static final int GETCARD_INFO_MISS = -12;//获取卡信息缺失
	public static final int GETCARD_CARDNO_READFAIL = -13;//读取卡号失败
	public static final int GETCARD_SWIPE_TIMEOUT = -14;//刷卡超时
	public static final int GETCARD_USER_CANCEL = -15;//取消刷卡
	public static final int GETCARD_COMMANDCONTENT_WRONG = -16;//命令结果错误

	//获取终端信息错误码
	public static final int GETTERMINAL_COMMAND_TIMEOUT = -21;//获取终端ID超时
	public static final int GETTERMINAL_TERMINALID_FAIL = -22;//获取TID失败
	public static final int GETTERMINAL_PSAMID_FAIL = -23;//获取PSAM ID失败
	public static final int GETTERMINAL_UNKNOW_EXCEPTION = -24;//未知错误

	//主密钥错误码
	public static final int MAINKEY_COMMAND_TIMEOUT = -61; 	//主密钥超时
	public static final int MAINKEY_PARAM_ERROR = -62;	 //主密钥参数错误
	public static final int MAINKEY_UPDATE_FAIL = -63; 	//主密钥刷新失败
	public static final int MAINKEY_UNKNOW_EXCEPTION = -64;//主密钥未知错误

	//工作密钥错误码
	public static final int TRANSFERKEY_COMMAND_TIMEOUT = -51; 	//工作密钥超时
	/**
	 * Blocks are not declared in value order (-5x follows -6x here), so check the whole class
	 * before choosing a new value.
	 */
	public static final int TRANSFERKEY_PARAM_ERROR = -52;	 //工作密钥参数错误
	public static final int TRANSFERKEY_UPDATE_FAIL = -53; 	//工作密钥刷新失败
	public static final int TRANSFERKEY_UNKNOW_EXCEPTION = -54;//工作密钥未知错误

	//刷新密钥错误码
	public static final int CHANGEKEY_COMMAND_TIMEOUT = -31; 	//转换密钥超时
	public static final int CHANGEKEY_PARAM_ERROR = -32;	 //转换密钥参数错误
	public static final int CHANGEKEY_UPDATE_TDK_FAIL = -33; 	//转换密钥TDK刷新失败
	public static final int CHANGEKEY_UPDATE_PIK_FAIL = -34;   //转换密钥PIK刷新失败
	public static final int CHANGEKEY_UPDATE_MAK_FAIL = -35;   //转换密钥MAK刷新失败
	public static final int CHANGEKEY_UNKNOW_EXCEPTION = -36; 	//转换密钥未知错误

	//mac计算错误码
	public static final int GET_MAC_COMMAND_TIMEOUT = -71; 	//MAC超时
	public static final int GET_MAC_PARAM_ERROR = -72;	 //MAC参数错误
	public static final int GET_MAC_FAIL = -73; 	//MAC计算失败
	public static final int GET_MAC_UNKNOW_EXCEPTION = -74;//MAC未知错误

	//获取PIN 传入参数不对
	public static final int GET_PIN_BLOCK_PARAM_ERROR = -87;

	//获取PIN 确认输入密码状态超时
	public static final int GET_PIN_BLOCK_COMFIRM_TIMEOUT = -86;

	//获取PIN 超时
	public static final int GET_PIN_BLOCK_TIMEOUT = -85;

	//获取PIN 返回命令异常
	public static final int GET_PIN_BLOCK_COMMAND_WRONG = -84;

	//获取PIN 在获取输入密码状态，设备返回了异常状态
	public static final int GET_PIN_BLOCK_COMMANDCONTENT_WRONG = -83;

	//获取PIN 在获取输入密码状态取消了输入
	public static final int GET_PIN_BLOCK_CANCEL = -82;

	//获取PIN传入的模式错误
	public static final int GET_PIN_BLOCK_MODE_ERROR = -81;

	//休眠时间范围有误
	public static final int SLEEP_TIME_OUT_OF_BOUND = -90;

	//交易错误码
	public static final int TRADE_COMMAND_TIMEOUT = -41; 			//交易超时
	/**
	 * Trade codes run from -41 to -48, with -48 as the catch-all, like -24, -36, -54, -64 and -74
	 * in the other blocks.
	 */
	public static final int TRADE_COMMAND_ITERACTION_FAIL = -42;	//交易交互命令失败
	public static final int TRADE_SWIPE_TIMEOUT = -43; 				//交易刷卡超时
	public static final int TRADE_CONFIRMCARDNO_TIMEOUT = -44;		//交易确认卡号超时
	public static final int TRADE_USER_CANCEL = -45;				//交易用户取消
	public static final int TRADE_INFO_MISS = -46;					//交易信息缺失
	public static final int TRADE_COMMANDCONTENT_WRONG = -47;		//交易命令结果错误
	public static final int TRADE_UNKNOW_EXCEPTION = -48; 			//交易未知错误


}
