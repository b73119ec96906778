/*
 * Receives each event that SwiperController reports: scan results, connection changes, the
 * detected card type, parsed track or chip data, PIN, amount and device-info results, cancellation
 * and numeric error codes. Most calls come from the controller's Handler, and a few guard failures
 * in its public methods are reported directly on the caller's thread.
 */
package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

import java.util.List;
import java.util.Map;

public interface SwiperCallback
{
	public void onNotConnected();
	public void onDevicesFound(List<AFBleDevice> paramList);
	public void onScanOver();
	public void onConnected();
	public void onTrackDataReady(Map<String, String> paramMap);
	public void onIcCardFlag(int ICFlag);
	public void onSwipeSuccess();
	public void onDeviceInfo(Map<String, String> paramMap);
	public void onCancelled();
	public void onCardTypeDetected(AFCardType paramAFCardType);
	public void onDisconnected();
	public void onAmountInput(String paramString);
	public void onPinEntered();
	public void onPinBlockReady(Map<String, String> paramMap);
	public void onDeviceError();
	public void onDeviceBusy();
	public void onTransactionStart();
	public void onError(int paramInt);
}
