package com.dalledor.wyzf.inf;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the reader SDK's manager interface of this variant (not in the tree): the methods its
 * managers, com.cylalix.tymposlib.api.WYMPOSManager and WYBTSwipeManager, implement.
 */
public interface MPosManager {
	void Close();
	void Destroy();
	boolean closeBT();
	void CancelListener();
	boolean setListener(Context ctx, StatusListener listener);
	boolean startBTDiscovery();
	boolean cancelBTDiscovery();
	boolean isBTEnabled();
	boolean isBTDiscovering();
	ArrayList getBTBondedDevices();
	boolean isConnected();
	boolean SetBlueToothAddress(String address);
	void setDebugMode(boolean log);
	boolean removeBonded(String address);
	boolean removeAllBonded();
	int doGetTerminalID();
	String getTerminalIDTid();
	String getTerminalIDPid();
	int setSleepTime(String sleepTime);
	int doSignIn(String workingKeyArea);
	int doTrade(String cardNo, int cardType, String termRandom, String amount, int encryptMode);
	String getTradeResultMacString();
	String getTradeResultCardInfo();
	String getPBOCTradeMessage();
	String getTradeResultCardPwd();
	int giveup();
	String getPBOCTradeNo55();
	int requestPIN(int isOnline, byte[] message);
	int waitUser(int timeout);
}
