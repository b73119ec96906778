package com.newland.mtype.c;

/**
 * 密钥工具: keys and check values given as hex text, as bytes for the device.
 */
public class KeyUtils {

    /**
     * Two hex digits a byte, either case; null gives null.
     */
    public static byte[] toBytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
