package com.hkrt.ipaynow;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the reader SDK's manager interface of this variant (not in the tree): the methods its
 * manager, com.cylalix.tymposlib.api.TYQiMPOSManager, implements.
 */
public interface MPosManager {
	int waitUser(int i);
	boolean OpenBT();
	boolean SetBlueToothAddress(String address);
	boolean cancelBTDiscovery();
	boolean closeBT();
	boolean createBond(String address);
	int doGetTerminalID();
	int doPrint(String[] lines);
	int doSignIn(String keyData);
	int doTradeUnit(String amount, int cashbackAmount, String extraInfo, String message, int flag);
	int doTransferKey(String transferKey);
	int doWriteKey(String key1, String key2);
	ArrayList getBTBondedDevices();
	String getMac();
	int getMacData(String data0);
	String getPBOCTradeMessage();
	String getSequenceNum();
	String getTerminalIDPid();
	String getTerminalIDTid();
	String getTradeResultCardInfo();
	String getTradeResultCardNum();
	String getTradeResultCardPwd();
	boolean isBTDiscovering();
	boolean isBTEnabled();
	boolean isConnected();
	boolean removeAllBonded();
	boolean removeBonded(String macAddress);
	void setDebugMode(boolean debug);
	boolean setListener(Context ctx, StatusListener listener);
	boolean startBTDiscovery();
	void Close();
	void Destroy();
}
