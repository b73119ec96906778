/*
 * Result carrying serial number, hardware, firmware and model strings, a POSSTATUS value and a raw
 * flags byte.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class PosStatusResult extends BaseResult {
    public String serialNumber;
    public String hardware;
    public String firmware;
    public String model;
    public CommEnum.POSSTATUS posStatus;
    public byte flags;
}
