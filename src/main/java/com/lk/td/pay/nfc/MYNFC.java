/*
 * Declares the event states that an NFC card read reports to its listener.
 */
package com.lk.td.pay.nfc;

public final class MYNFC {

    public static enum EVENT {
        IDLE,
        ERROR,//异常
        READING,//正在读取
        FINISHED
    }

}
