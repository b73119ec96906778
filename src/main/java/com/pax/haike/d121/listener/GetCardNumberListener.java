/*
 * Receives a card number string on success, or an error code and message.
 */
package com.pax.haike.d121.listener;

public interface GetCardNumberListener{



    void onSucc(String cardNumber);


    void onError(int errorCode, String msg);
}
