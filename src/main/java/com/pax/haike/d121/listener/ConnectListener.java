/*
 * Reports whether connect reached the device, or its error code and message.
 */
package com.pax.haike.d121.listener;

public interface ConnectListener{



    void onSucc();


    void onError(int errorCode, String msg);
}
