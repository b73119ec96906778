/*
 * Callbacks reporting that terminal parameters were updated, or an error code with its message.
 */
package com.pax.ucswiper.listener;

public interface UUpdateTermiParasListener {
	public void onUpdateTermParams();
	
	public void onError(int errCode, String message);
}
