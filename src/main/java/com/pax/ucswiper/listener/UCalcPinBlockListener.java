/*
 * Callbacks for a PIN block request: the block and its KSN bytes, or an error.
 */
package com.pax.ucswiper.listener;

public interface UCalcPinBlockListener {
	public void onCalcPinBlock(byte[] pinBlock, byte[] pinKsn);
	
	public void onError(int errCode, String message);
}
