package com.dalledor.qpos.sdk.util;

import java.nio.charset.StandardCharsets;

/**
 * 十六进制编解码工具.
 * <br/>字节数组与十六进制字符串(大写)互转, 大端字节转整数, 长度域与字符串的十六进制编码.
 * SDK 以其他名字导入的编解码类 (ByteConverter, FM_Bytes, utils.Utils 等) 都转到这里.
 */
public class HexUtils
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转十六进制字符串, 每字节两个大写字符: {0x0A, (byte) 0xFF} 得 "0AFF".
     */
    public static String bytesToHex(byte[] bytes)
    {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * 十六进制字符串转字节数组, 大小写均可: "0aff" 得 {0x0A, (byte) 0xFF}.
     * 奇数长度或非十六进制字符抛 IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex)
    {
        if (hex.length() % 2 != 0)
        {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
            {
                throw new IllegalArgumentException("not hex: " + hex.substring(2 * i, 2 * i + 2));
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * 大端无符号字节转整数: {0x01, 0x02} 得 258.
     */
    public static int bytesToInt(byte[] bytes)
    {
        int value = 0;
        for (byte b : bytes)
        {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * 长度域: 把 length 写成 width 个十六进制字符, 左补0: formatLength(12, 2, false) 得 "0C".
     *
     * @param littleEndian true 时低字节在前: formatLength(258, 4, true) 得 "0201"
     */
    public static String formatLength(int length, int width, boolean littleEndian)
    {
        StringBuilder sb = new StringBuilder(Integer.toHexString(length).toUpperCase());
        while (sb.length() < width)
        {
            sb.insert(0, '0');
        }
        String text = sb.toString();
        if (!littleEndian)
        {
            return text;
        }
        StringBuilder reversed = new StringBuilder();
        for (int i = text.length() - 2; i >= 0; i -= 2)
        {
            reversed.append(text, i, i + 2);
        }
        return reversed.toString();
    }

    /**
     * 字符串的十六进制编码, 每个 ASCII 字符一个字节: "12.5" 得 "31322E35".
     */
    public static String encodeString(String text)
    {
        return bytesToHex(text.getBytes(StandardCharsets.US_ASCII));
    }
}
