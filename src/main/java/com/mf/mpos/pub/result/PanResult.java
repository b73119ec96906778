/*
 * Result carrying card number, holder name, expiry, track data with two lengths, mask settings and
 * a KSN.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class PanResult extends BaseResult {
    public boolean masked;

    public CommEnum.PANMASK panMask;

    public String pan;          // 卡号
    public String holderName;   // 持卡人姓名
    public String cardExpiry;   // 卡有效期
    public String track2;   // 磁条数据
    public int lengthA;
    public int lengthB;
    public byte[] track;    // 磁条数据
    /**
     * Preallocated as 16 bytes, so unlike track it is non-null by default.
     */
    public byte[] ksn = new byte[16];           // 刷卡KSN

}
