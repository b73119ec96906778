/*
 * Callbacks delivering track data inside a UTransResult, or an error code with its message.
 */
package com.pax.ucswiper.listener;

import com.pax.ucswiper.mis.UTransResult;

public interface UGetTrackInfoListener {
	public void onGetTrakInfo(UTransResult transResult);
	
	public void onError(int errCode, String message);
}
