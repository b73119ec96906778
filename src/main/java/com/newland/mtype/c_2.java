package com.newland.mtype;

/**
 * 设备信息: what the device tells of itself; a() is its KSN (serial number).
 */
public class c_2 {

    private final String ksn;

    public c_2(String ksn) {
        this.ksn = ksn;
    }

    public String a() {
        return ksn;
    }
}
