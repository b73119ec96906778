/*
 * Signals that a master key load succeeded, or gives an error code and message.
 */
package com.pax.haike.d121.listener;

public interface LoadMasterKeyListener{



    void onSucc();


    void onError(int errorCode, String msg);
}
