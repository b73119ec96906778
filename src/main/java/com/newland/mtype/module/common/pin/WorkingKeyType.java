package com.newland.mtype.module.common.pin;

/**
 * 工作密钥类型: the track (data) key and the PIN key.
 */
public enum WorkingKeyType {
    DATAENCRYPT, PININPUT
}
