/*
 * Builds and checks length-prefixed frames exchanged with the device. buildFrame lays out the
 * header, address, type, payload length, payload and a trailing XOR byte. isValidFrame is how
 * BluetoothClient's reader decides that its buffered bytes form a complete frame: it compares the
 * array size with the frame's length field.
 */
package com.dalledor.qpos.sdk.util;

/**
 * QPOS数据包格式转换器.
 * <br/>帧格式:
 * <pre>
 * | 77 | 长度 | 标志 | 地址 | 类型 | 数据长度 | 数据 | 校验 |
 * 1    2      1      2      1      2          x      1
 * x == 数据长度, 长度 == 帧总长 - 4.
 * 该实现中: 标志固定为0, 校验为异或校验.
 * </pre>
 */
public class PacketCodec
{
    // 帧标志字节的取值, 构建时固定使用第一个
    private final static byte[] flags = new byte[] { 0x00, 0x01 };

    /**
     * XORs length bytes starting at start. buildFrame calls it on the whole frame while the last
     * byte is still zero, so the result equals xorChecksum's.
     */
    private static byte xorRange(byte[] bytes, int start, int length)
    {
        byte lrc = 0;
        for (int i = 0; i < length; i++)
        {
            lrc ^= bytes[start + i];
        }
        return lrc;
    }

    /**
     * XORs every byte except the last, so the array must hold at least one byte.
     */
    private static byte xorChecksum(byte[] bytes)
    {
        byte lrc = bytes[0];
        for (int i = 1; i < bytes.length - 1; i++)
        {
            lrc ^= bytes[i];
        }
        return lrc;
    }

    /**
     * Needs at least 9 bytes, then adds 4 to the big-endian length in bytes 1 and 2. Example: 0x00
     * 0x09 gives 13, which matches a frame with a 3-byte payload.
     */
    public static boolean isValidFrame(byte[] frame)
    {
        if (frame == null || frame.length < 9)
        {
            return false;
        }
        int len = (frame[1] & 0xFF) * 256 + 4 + (frame[2] & 0xFF);
        if (frame.length == len)
        {
            return true;
        }
        return false;
    }

    /**
     * 构建与QPOS链路之间传输的数据包.
     *
     * @param addr 地址域
     * @param type 类型
     * @param payload 数据域的内容
     * @param checkSum 校验方式, 1 对整帧异或, 其他值 对除末字节外的各字节异或
     */
    public static byte[] buildFrame(byte[] addr, int type, byte[] payload, int checkSum)
    {
        // The frame is 9 header bytes, then the payload, then one check byte, and addr must hold
        // at least 2 bytes. A null payload gives a 10-byte frame with length field 6. Both length
        // fields are stored high byte first.
        int payloadLength = payload == null ? 0 : payload.length;
        int frameLength = 9 + payloadLength + 1;
        byte[] bytes = new byte[frameLength];
        bytes[0] = 77;
        bytes[1] = (byte) ((frameLength - 4) / 256);
        bytes[2] = (byte) ((frameLength - 4) % 256);
        bytes[3] = flags[0];
        bytes[4] = addr[0];
        bytes[5] = addr[1];
        bytes[6] = (byte) type;
        bytes[7] = (byte) (payloadLength / 256);
        bytes[8] = (byte) (payloadLength % 256);
        if (payloadLength > 0)
            System.arraycopy(payload, 0, bytes, 9, payloadLength);

        // Mode 1 produces the same byte as the other modes, because XOR with the still-zero check
        // byte changes nothing.
        if (checkSum == 1)
        {
            bytes[frameLength - 1] = xorRange(bytes, 0, frameLength);
        }
        else if (checkSum == 2)
        {
            bytes[frameLength - 1] = xorChecksum(bytes);
        }
        else
        {
            bytes[frameLength - 1] = xorChecksum(bytes);
        }
        return bytes;
    }

    /**
     * 构建与QPOS链路之间传输的数据包(类型固定为0x3C).
     *
     * @param addr 地址域
     * @param payload 数据域的内容
     */
    public static byte[] buildFrame(byte[] addr, byte[] payload)
    {
        // Always uses type 0x3C and the XOR of every byte before the check byte.
        return buildFrame(addr, 0x3C, payload, 2);
    }

}
