/*
 * Declares the operations a caller can invoke on a card terminal link: connection state and
 * closing, Bluetooth power, discovery and bonding, trades, PIN and balance requests, terminal and
 * card data queries, and listener registration. It holds no state and carries no behaviour, so it
 * fixes no call order and no meaning for the int and boolean results.
 */
package com.cylalix.tymposlib.hkinter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface MPosManager {

	boolean isConnected();

	void Close();

	/**
	 * 获取安全模块TID
	 */
	String getTerminalIDTid();

	void CancelListener();

	String getTerminalIDPid();

	void Destroy();

	String getPBOCTradeNo55();

	int getEncPin(String TerminalTime);

	/**
	 * The amount goes in as an int, and the trade type and command go in as strings.
	 */
	int doTrade(String iTradeType, int timeout, String iTradeCommand, String szTAC, int iMoneyamount);

	int doGetTerminalID();

	/**
	 * 设置蓝牙适配器地址MAC
	 */
	boolean SetBlueToothAddress(String szBlueToothAddress);

	/**
	 * 获取IC/RF卡轨道及EMV数据
	 */
	Map getCardInfo();

	String getTradeResultMacString();

	void setDebugMode(boolean debug);

	/**
	 * Takes an Android Context together with the StatusListener callback interface from this
	 * package.
	 */
	boolean setListener(Context mContext, StatusListener mListener);
	/**
	 * 获取终端SN
	 */
	HashMap getDeviceIdentifyKsnInfo();

	int giveup();

	boolean closeBT();

	boolean isBTEnabled();

	boolean cancelBTDiscovery();

	boolean isBTDiscovering();

	boolean removeBonded(String bt_add);

	boolean removeAllBonded();

	/**
	 * Raw ArrayList: element type is unchecked at compile time.
	 */
	ArrayList getBTBondedDevices();

	boolean startBTDiscovery();

	int doGetShowBalance(String showbalance, int timeout);

	String getTradeResultCardInfo();


	boolean updatePinkey(String TYAreaCode);

	int doSecurityCommand(byte[] apduCommand);

	String getTradeResultCardPwd();

	String getPBOCTradeMessage();

	boolean OpenBT();
}
