/*
 * Holds the two-byte command codes that CardReaderApi puts into outgoing frames and compares
 * against the code bytes of each reply.
 */
package com.dalledor.qpos.reader.api;

public class CommandCodes {
    //获取设备信息命令码
    public static final byte[] deviceInfoCode = new byte[]{0x02, 0x00};
    //签到命令码
    public static final byte[] signInCode = new byte[]{0x0D, 0x0F};
    //刷卡命令码
    public static final byte[] cardDataCode = new byte[]{0x02, 0x08};
    //预留
    public static final byte[] reservedCode = new byte[]{0x02, (byte) 0x88};
}
