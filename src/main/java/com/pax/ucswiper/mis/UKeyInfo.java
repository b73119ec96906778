/*
 * Plain holder for a key write: source and destination type and index, key bytes and check data.
 */
package com.pax.ucswiper.mis;

import com.pax.ucswiper.mis.UEnum.UKeyType;

public class UKeyInfo {
    public UKeyType srcKeyType, destKeyType;
    public int srcKeyIndex, destKeyIndex;
    public byte[] keyValue;
    public int checkMode;
    public byte[] checkValue;
}
