/*
 * Receives the magnetic track result from magProcess, or an error code and message.
 */
package com.pax.haike.d121.listener;

import com.pax.haike.d121.mis.MagProcessResult;

public interface MagProcessListener{



    void onSucc(MagProcessResult result);


    void onError(int errorCode, String msg);
}
