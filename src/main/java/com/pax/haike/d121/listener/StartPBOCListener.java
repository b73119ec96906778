/*
 * Receives the IC transaction result from startPBOC, or an error code and message.
 */
package com.pax.haike.d121.listener;

import com.pax.haike.d121.mis.StartPBOCResult;

public interface StartPBOCListener{



    void onSucc(StartPBOCResult result);


    void onError(int errorCode, String msg);
}
