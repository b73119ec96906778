/*
 * Callbacks for the IC response: a code with TVR and TSI bytes, or an error.
 */
package com.pax.ucswiper.listener;

public interface USecondIssuanceListener {
	public void onICResponse(int errCode, byte[] tvr, byte[] tsi);

	public void onError(int errCode, String message);
}
