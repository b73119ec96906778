/*
 * Declares the card-reader operations an implementation must offer: Bluetooth adapter control and
 * discovery, connecting by address, terminal ids, key updates, swipe and trade commands, MAC
 * requests, and getters for the last trade's card data. Status reaches the caller through the
 * StatusListener given to setListener.
 */
package com.cylalix.tymposlib.yyinter;

import android.content.Context;

import java.util.ArrayList;

/**
 * YYMPOSManager实现的接口
 */
public interface MPosManager {
	void CancelListener();
	void Close();
	void Destroy();
	boolean OpenBT();
	boolean SetBlueToothAddress(String address);
	boolean cancelBTDiscovery();
	boolean closeBT();
	int doGetTerminalID();
	int doSwipe(int timeout);
	int doTrade(String amount, int track, int timeout);
	int doUpdateMainKey(String key);
	ArrayList getBTBondedDevices();
	String getMac();
	int getMacData(String data);
	String getPBOCTradeMessage();
	String getRandomNum();
	String getSequenceNum();
	String getTerminalIDPid();
	String getTerminalIDTid();
	String getTradeResultCardInfo();
	String getTradeResultCardNum();
	String getTradeResultCardPwd();
	String getTradeResultExpiryDate();
	int giveup();
	boolean isBTDiscovering();
	boolean isBTEnabled();
	boolean isConnected();
	boolean removeAllBonded();
	boolean removeBonded(String address);
	void setDebugMode(boolean isOpen);
	boolean setListener(Context context, StatusListener listener);
	boolean startBTDiscovery();
}
