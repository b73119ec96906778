package com.imagpay.spp;

import android.bluetooth.BluetoothDevice;

import com.imagpay.ErrMsg;
import com.imagpay.enums.CardDetected;
import com.imagpay.enums.PinPadEvent;

import java.util.HashMap;

/**
 * Stand-in for the ZC02 reader SDK's listener (the SDK is not served). Calls arrive on the SDK's own thread.
 */
public interface SppListener {
	void onStartedDiscovery();

	boolean onFindReader(BluetoothDevice device);

	void onFinishedDiscovery();

	void onConnected();

	void onDisconnect();

	void onReturnCardInfo(HashMap map);

	void onCardDetected(CardDetected type);

	void onErrMsg(ErrMsg msg);

	void onPinPad(PinPadEvent event);

	void onParseData(String data);
}
