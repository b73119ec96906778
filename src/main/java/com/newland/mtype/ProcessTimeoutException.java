package com.newland.mtype;

/**
 * 处理超时: the device waited its time out (for a card, for a key) with nothing done.
 */
public class ProcessTimeoutException extends DeviceRTException {

    public ProcessTimeoutException(String message) {
        super(-2, message);
    }
}
