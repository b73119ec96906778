/*
 * Callbacks for a MAC request: the MAC and its KSN bytes, or an error.
 */
package com.pax.ucswiper.listener;

public interface UCalculateMacListener {
	public void onCalcMac(byte[] mac, byte[] macKsn);
	
	public void onError(int errCode, String message);
}
