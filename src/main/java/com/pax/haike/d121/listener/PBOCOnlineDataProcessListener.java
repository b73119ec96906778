/*
 * Receives the second-issuance result from onlineDataProcess, or an error code and message.
 */
package com.pax.haike.d121.listener;

import com.pax.haike.d121.mis.OnlineDataProcessResult;

public interface PBOCOnlineDataProcessListener{



    void onSucc(OnlineDataProcessResult result);


    void onError(int errorCode, String msg);
}
