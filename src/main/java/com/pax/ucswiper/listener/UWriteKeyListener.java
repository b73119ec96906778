/*
 * Callbacks naming the UKeyType that was written on success, or giving an error code.
 */
package com.pax.ucswiper.listener;

import com.pax.ucswiper.mis.UEnum;

public interface UWriteKeyListener {
	public void onWriteKeySucc(UEnum.UKeyType keyType);

	public void onError(int errCode, String message);
}
