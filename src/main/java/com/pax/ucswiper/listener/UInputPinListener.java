/*
 * Callbacks for PIN entry: the ciphertext bytes on success, or an error code and message.
 */
package com.pax.ucswiper.listener;

public interface UInputPinListener {
	public void onInputPinSucc(byte[] ciphertext);
	
	public void onError(int errCode, String message);
}
