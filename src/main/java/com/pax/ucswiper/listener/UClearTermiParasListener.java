/*
 * Callbacks reporting that terminal parameters were cleared, or an error code with its message.
 */
package com.pax.ucswiper.listener;

public interface UClearTermiParasListener {
	public void onClearTermParams();
	
	public void onError(int errCode, String message);
}
