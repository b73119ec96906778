package com.dalledor.buybal.test;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the reader SDK's manager interface of this variant (not in the tree): the methods its
 * manager, com.cylalix.tymposlib.api.TYMPOSManager, implements.
 */
public interface MPosManager {
	boolean setListener(Context context, StatusListener listener);
	void Destroy();
	boolean OpenBT();
	boolean isBTEnabled();
	boolean closeBT();
	ArrayList getBTBondedDevices();
	boolean removeAllBonded();
	boolean removeBonded(String address);
	boolean startBTDiscovery();
	boolean isBTDiscovering();
	boolean cancelBTDiscovery();
	boolean SetBlueToothAddress(String address);
	String getTerminalIDPid();
	String getTerminalIDTid();
	boolean isConnected();
	int doGetTerminalID();
	int doGetCardNum();
	String getCardNum();
	String[] getCardEncTrackData();
	String getPinCipher();
	int doTrade(String seqNo, String sysDate, byte tradeType);
	String getMac();
	int doTransferKey(String outKey);
	int doWriteKey(String outKey, String strCV);
	String getIcCardData55();
	String getIcCardNumber();
	String getIcCardSerialNum();
	String getIcCardEncTrack2Data();
	int getMacData(String data);
	void setDebugMode(boolean enable);
	void Close();
}
