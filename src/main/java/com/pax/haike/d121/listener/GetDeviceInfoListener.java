/*
 * Receives the device details getDeviceInfo builds, or an error code and message.
 */
package com.pax.haike.d121.listener;

import com.pax.haike.d121.mis.MposDeviceInfo;

public interface GetDeviceInfoListener{



    void onSucc(MposDeviceInfo info);


    void onError(int errorCode, String msg);
}
