/*
 * Maps every UCmdType value to a two-byte command header, CLA and INS, kept in one static
 * Hashtable. Every entry shares CLA 0x7E and differs only in INS, for example GET_RANDOM uses
 * 0x72. initCmdTable must run before cmdTable is read, and calling it again swaps in a freshly
 * built table.
 */
package com.pax.ucswiper.mis;

import com.pax.ucswiper.mis.UEnum.UCmdType;

import java.util.Hashtable;

public class UCmd {
    public byte CLA;
    public byte INS;

    public UCmd(byte cla, byte ins) {
        CLA = cla;
        INS = ins;
    }

    /**
     * Null until initCmdTable runs, so a lookup before then throws NullPointerException; Hashtable
     * also rejects a null key.
     */
    public static Hashtable<UCmdType, UCmd> cmdTable;

    public static void initCmdTable() {
        cmdTable = new Hashtable<UEnum.UCmdType, UCmd>();
        cmdTable.put(UCmdType.GET_DEVICE_INFO, new UCmd((byte) 0x7E,
                (byte) 0x11));
        cmdTable.put(UCmdType.FIRMWARE_UPDATE, new UCmd((byte) 0x7E,
                (byte) 0x61));
        cmdTable.put(UCmdType.WAITING_CARD, new UCmd((byte) 0x7E, (byte) 0x40));
        cmdTable.put(UCmdType.GET_TRACKINFO, new UCmd((byte) 0x7E, (byte) 0x41));
        cmdTable.put(UCmdType.INPUT_PIN, new UCmd((byte) 0x7E, (byte) 0x42));
        cmdTable.put(UCmdType.START_PBOC, new UCmd((byte) 0x7E, (byte) 0x43));
        cmdTable.put(UCmdType.PBOC_ONLINE_PROCESS, new UCmd((byte) 0x7E,
                (byte) 0x44));
        cmdTable.put(UCmdType.PBOC_END, new UCmd((byte) 0x7E, (byte) 0x45));
        cmdTable
                .put(UCmdType.PARAM_DOWNLOAD, new UCmd((byte) 0x7E, (byte) 0x46));
        cmdTable.put(UCmdType.WRITE_KEY, new UCmd((byte) 0x7E, (byte) 0x70));
        // 0X7E and 0x7E are the same literal, since the case of the hex prefix and digits does not
        // matter.
        cmdTable.put(UCmdType.CAL_MAC, new UCmd((byte) 0X7E, (byte) 0X71));
        cmdTable.put(UCmdType.GET_RANDOM, new UCmd((byte) 0X7E, (byte) 0X72));
        cmdTable.put(UCmdType.GET_PINBLOCK, new UCmd((byte) 0X7E, (byte) 0X73));
        cmdTable.put(UCmdType.CANCEL, new UCmd((byte) 0x7E, (byte) 0x12));
    }
}
