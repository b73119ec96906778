/*
 * Plain holder of eight strings describing a terminal; every field is public and starts null.
 */
package com.pax.ucswiper.mis;

public class UTerminalInfo {
    public String sn;
    public String btMac;
    public String termType;
    public String bootloader;
    public String monitor;
    public String hardwareVer;
    public String firmwareVer;
    public String ksn;
}
