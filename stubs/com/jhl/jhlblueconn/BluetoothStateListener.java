package com.jhl.jhlblueconn;

import com.jhl.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the JHL driver's listener (its SDK is not served): the callbacks the screens implement. The
 * stand-in BluetoothConnManager calls them on the main thread.
 */
public interface BluetoothStateListener {
	void onScanStarted();

	void onScanFinished();

	void onDevicesFound(ArrayList<BluetoothIBridgeDevice> devices);

	void onBluetoothConnecting();

	void onBluetoothConnected();

	void onBluetoothConnectFailed();

	void onBluetoothDisconnected();

	/** Keys: "SN", the reader's serial number. */
	void onDeviceInfo(Map<String, String> info);

	/** True when every key loaded matched its check value. */
	void onLoadWorkKeySuccess(Boolean result);

	void onWaitingForCard();

	void onIcCardInserted();

	/**
	 * Keys: "CardType" (0 stripe, 1 chip), "PAN", "ExpireDate" (YYMM), "Encrytrack2", "Encrytrack3", "randrom",
	 * "Pinblock", and for a chip "PanSeqNo" and "Track55" (field 55).
	 */
	void onReadCardData(Map map);

	void onSwipeCardSuccess(String data);

	void onTimeout();

	void onError(int code, String message);

	void onCommandResult(Boolean result, String tip);

	void onSetResult(Boolean result);

	void onReceiveMessage(String data);
}
