/*
 * Callbacks reporting a successful connection, or a failure with an error code and message.
 */
package com.pax.ucswiper.listener;

public interface UConnectListener {
	public void onSucc();

	public void onError(int errCode, String msg);
}
