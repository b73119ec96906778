/*
 * Callbacks delivering a UTerminalInfo on success, or an error code with its message.
 */
package com.pax.ucswiper.listener;

import com.pax.ucswiper.mis.UTerminalInfo;

public interface UGetTermInfoListener {
	public void onGetTerminalInfo(UTerminalInfo terminalInfo);
	
	public void onError(int errCode, String message);
}
