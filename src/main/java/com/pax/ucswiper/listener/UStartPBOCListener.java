/*
 * Callbacks for starting PBOC: a UTransResult on success, or an error code and message.
 */
package com.pax.ucswiper.listener;

import com.pax.ucswiper.mis.UTransResult;

public interface UStartPBOCListener {
	public void onStartPboc(UTransResult transResult);

	public void onError(int errCode, String message);
}
