/*
 * Callbacks reporting that a cancel succeeded, or an error code with its message.
 */
package com.pax.ucswiper.listener;

public interface UCancelListener {
	public void onSuccess();
	
	public void onError(int errCode, String message);
}
