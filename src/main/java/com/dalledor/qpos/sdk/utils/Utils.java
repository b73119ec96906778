package com.dalledor.qpos.sdk.utils;

import com.dalledor.qpos.sdk.util.HexUtils;

/**
 * 长度域与字符串编码, QPosManager 所用的名字; 实现即 {@link HexUtils}.
 */
public class Utils {

    /**
     * 同 {@link HexUtils#formatLength(int, int, boolean)}.
     */
    public static String getHexStringLength(int length, int width, boolean littleEndian) {
        return HexUtils.formatLength(length, width, littleEndian);
    }

    /**
     * 同 {@link HexUtils#encodeString(String)}: "12" 得 "3132".
     */
    public static String hexStringToASCII(String text) {
        return HexUtils.encodeString(text);
    }
}
