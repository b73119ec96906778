/*
 * Reports the swiper key type a work-key load succeeded for, or an error.
 */
package com.pax.haike.d121.listener;

import com.pax.ucswiper.mis.UEnum;

public interface LoadWorkKeyListener{



    void onSucc(UEnum.UKeyType keyType);


    void onError(int errorCode, String msg);
}
