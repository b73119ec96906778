package com.cylalix.tymposlib.ahjinter;

import android.content.Context;

import java.util.ArrayList;

/** 
 * @说明: 定义和POS的交互接口和业务
 */
public interface MPosManager {
	/**
	 * 作用: 注销蓝牙广播接收器 参数: 无 返回值: 无
	 */
	public void Destroy();

	/**
	 * 作用: 打开本机蓝牙适配器 参数: 无 返回值: 打开结果
	 */
	public boolean OpenBT();

	/**
	 * 作用: 关闭本机蓝牙适配器 参数: 无 返回值: 成功与否
	 */
	public boolean closeBT();

	/**
	 * 作用: 开始查找周边蓝牙设备 参数: 无 返回值: 成功与否
	 */
	public boolean startBTDiscovery();

	/**
	 * 作用: 取消正在进行的蓝牙服务扫描工作 参数: 无 返回值: 成功与否
	 */
	public boolean cancelBTDiscovery();

	/**
	 * 作用: 判断当前蓝牙服务是否在扫描设备中 参数: 无 返回值: 判断结果
	 */
	public boolean isBTDiscovering();

	/**
	 * 作用: 判断当前蓝牙是否处于打开状态 参数: 无 返回值: 判断结果
	 */
	public boolean isBTEnabled();

	/**
	 * 作用: 获取所有蓝牙配对列表 参数: 无 返回值: 获取结果
	 */
	public ArrayList getBTBondedDevices();

	/**
	 * 作用: 移除所有的配对设备 参数: 无 返回值: 移除结果
	 */
	public boolean removeAllBonded();

	/**
	 * 作用: 移除指定的配对设备 参数: String address 需要移除配对设备的地址 返回值: 移除结果
	 */
	public boolean removeBonded(String address);

	/**
	 * 作用: 设置监听器 参数: 1.Context appContext；2.StatusListener listener 返回值: 设置结果
	 */
	public boolean setListener(Context appContext, StatusListener listener);

	/**
	 * 作用: 销毁listener 参数: 无 返回值: 无
	 */
	public void CancelListener();

	/**
	 * 作用: 刷卡交易 参数: 1.String amount 交易金额 返回值: 交易结果
	 */
	public int doTrade(String amount, int time, int timeType);

	/**
	 * 作用: TID SN获取（同步） 参数: 无 返回值: 执行结果
	 */
	public int doGetTerminalID();

	/**
	 * SN from the last successful doGetTerminalID; null before that call or after it fails.
	 */
	public String getTerminalIDTid();

	/**
	 * PSAM identifier from the same call; null under the same conditions.
	 */
	public String getTerminalIDPid();

	/**
	 * 作用: 获取card信息（accountID）（同步） 参数: 无 返回值: card信息
	 */
	public String getTradeResultCardInfo();

	/**
	 * 作用: 获取PBOC交易信息（同步） 参数: 无 返回值: 交易信息
	 */
	public String getPBOCTradeMessage();

	/**
	 * 作用: 获取交易序列号（同步） 参数: 无 返回值: 序列号
	 */
	public String getSequenceNum();

	/**
	 * 作用: 获取随机数（同步） 参数: 无 返回值: 随机数
	 */
	public String getRandomNum();

	/**
	 * 作用: 获取卡号（同步） 参数: 无 返回值: 卡号
	 */
	public String getTradeResultCardNum();

	
	/**
	 * Hex PIN data of the last trade; null if there was no trade or PIN entry failed.
	 */
	public String getTradeResultCardPwd();

	/**
	 * Cancels the pending device command; 0 on success, -100 otherwise.
	 */
	public int giveup();

	

	/**
	 * 作用: 关闭蓝牙通道 参数: 无 返回值: 无
	 */
	public void Close();

	

	public void setDebugMode(boolean flag);

	


	/**
	 * Blocks up to 30 seconds. setListener must be called first, or this returns false.
	 */
	public boolean SetBlueToothAddress(String address);

	

	public boolean isConnected();

}
