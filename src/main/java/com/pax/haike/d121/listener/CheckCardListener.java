/*
 * Reports the card type checkCard detected, or an error code and message.
 */
package com.pax.haike.d121.listener;

import com.pax.haike.d121.mis.Enum.CardType;

public interface CheckCardListener{



    void onSucc(CardType type);


    void onError(int errorCode, String msg);
}
