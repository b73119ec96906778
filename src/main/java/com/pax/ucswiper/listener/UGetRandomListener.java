/*
 * Callbacks delivering the terminal's random number bytes, or an error code with its message.
 */
package com.pax.ucswiper.listener;

public interface UGetRandomListener {
	public void ongetRandom(byte[] terminalRandomNumber);
	
	public void onError(int errCode, String message);
}
