/*
 * Receives the swiper's PIN entry result bytes, or an error code and message.
 */
package com.pax.haike.d121.listener;

public interface InputPinListener{



    void onInputPinSucc(byte[] key);


    void onError(int errorCode, String msg);
}
