/*
 * Receives a computed PIN block as bytes, or an error code and message.
 */
package com.pax.haike.d121.listener;

public interface CalcPinBlockListener{



    void onCalcPinBlock(byte[] Pinblock);


    void onError(int errorCode, String msg);
}
