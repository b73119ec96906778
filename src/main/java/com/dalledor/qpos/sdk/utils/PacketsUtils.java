package com.dalledor.qpos.sdk.utils;

/**
 * Frame layout: 0 'M', 1–2 length, 3 version, 4–5 command, 6 timeout, 7–8 data length (high byte
 * first), data from 9, and a checksum as the last byte.
 */
public class PacketsUtils {

	/**报文头*/
	private static final int PACKETS_HEADER = 'M';

	/**协议版本V1.0*/
	private static final byte[] PROTOCOL_VERSION = new byte[]{0x00, 0x01};

	/**报文头长度*/
	private static final int PACKETS_CSTL_LENGTH 	= 1 + 2 + 2;//头部的字符长度是5
	private static final int PACKETS_HLP_LENGTH 	= 1 + 1 + 2; //头部的其他数据长度是4
	/**
	 * The header is 9 bytes, which gives OFFSET_CMD 4, OFFSET_RESP_CODE 6, OFFSET_DATA_LENGTH 7
	 * and OFFSET_DATA 9.
	 */
	private static final int PACKETS_HEADER_LENGTH 	= PACKETS_CSTL_LENGTH + PACKETS_HLP_LENGTH;

	/**默认校验方式*/
	private static final int DEFAULT_CHECKMODE = 2;

	/**默认超时时间（60秒）*/
	private static final int DEFAULT_TIMEOUT = 60;

	//XOR校验
	public static final int CHECKMODE_XOR = 1;
	//CRC校验
	public static final int CHECKMODE_CRC = 2;

	/**指令在数据包中的偏移量*/
	public static final int OFFSET_CMD 			= PACKETS_CSTL_LENGTH - 1;
	/**响应码在数据包中的偏移量*/
	public static final int OFFSET_RESP_CODE 	= PACKETS_HEADER_LENGTH - 3;
	/**下位机数据区长度在数据包中的偏移量*/
	public static final int OFFSET_DATA_LENGTH 	= PACKETS_HEADER_LENGTH - 2;
	/**下位机数据区在数据包中的偏移量*/
	public static final int OFFSET_DATA 		= PACKETS_HEADER_LENGTH;


	/**
	 * 首部+包长+版本号+CSTL+超时+数据长度(2)[数据(N)]+校验码
	 * @param cmd CSTL的两个字节
	 * @param data 传给下位机的数据
	 * @return 二进制数据包
	 */
	public static byte[] encapsulatePackets(byte[] cmd, byte[] data) {
		return encapsulatePackets(cmd, DEFAULT_TIMEOUT, data, DEFAULT_CHECKMODE);
	}

	/**
	 * @param cmd CSTL的两个字节指令
	 * @param timeout 超时时间： 0x1E:30s 3C:60s
	 * @param data 传给下位机的数据
	 * @return 二进制数据包
	 */
	public static byte[] encapsulatePackets(byte[] cmd, int timeout, byte[] data) {
		return encapsulatePackets(cmd, timeout, data, DEFAULT_CHECKMODE);
	}

	/**
	 * 首部+包长+版本号+CSTL+超时+数据长度(2)[数据(N)]+校验码
	 * @param cmd CSTL的两个字节
	 * @param data 传给下位机的数据
	 * @param checkMode 校验方式：1.异或 2.CRC
	 * @return 二进制数据包
	 */
	public static byte[] encapsulatePackets(byte[] cmd, byte[] data, int checkMode) {
		return encapsulatePackets(cmd, DEFAULT_TIMEOUT, data, checkMode);
	}

	/**
	 * @param cmd CSTL的两个字节指令
	 * @param timeout 超时时间： 0x1E:30s 3C:60s
	 * @param data 传给下位机的数据
	 * @param checkMode 校验方式：1.异或 2.CRC
	 * @return 二进制数据包
	 */
	public static byte[] encapsulatePackets(byte[] cmd, int timeout, byte[] data, int checkMode) {
		// Null data is sent as an empty data area with length 0, but cmd must hold two bytes. The
		// timeout keeps only its low 8 bits, so 60 goes out as 0x3C.
		final int dataLength = data == null ? 0 : data.length;
		final int packetsLength = PACKETS_HEADER_LENGTH + dataLength + 1;
		byte[] packets = new byte[packetsLength];
		packets[0] = PACKETS_HEADER;

		//包长度=总长度-首部-包长(2)-校验码
		packets[1] = (byte)((packetsLength - 4) / 256);
		// The length field leaves out 'M', both length bytes and the checksum. With 3 data bytes
		// the frame is 13 bytes and the field is 0x00 0x09. Data longer than 65529 bytes overflows
		// this field.
		packets[2] = (byte)((packetsLength - 4) % 256);

		packets[3] = PROTOCOL_VERSION[0];

		//cmd
		packets[4] = cmd[0];
		packets[5] = cmd[1];
		//time out
		packets[6] = (byte) timeout;
		/**计算数据长度（长度：2字节）*/
		packets[7] = (byte)(dataLength / 256);
		packets[8] = (byte)(dataLength % 256);
		if (dataLength > 0) {
			System.arraycopy(data, 0, packets, PACKETS_HEADER_LENGTH, dataLength);
		}
		// The checksum must be computed after the data copy because it covers the data. The last
		// byte is still zero here, so the XOR result equals calculateCRC's.
		if (checkMode == CHECKMODE_XOR) {
			/**计算校验码：从首部起整个数据包所有字节异或*/
			packets[packetsLength - 1] = calculateXor(packets, 0, packetsLength);
		}else if (checkMode == CHECKMODE_CRC) {
			packets[packetsLength - 1] = calculateCRC(packets);
		}else{
			// Any other checkMode takes the CRC path.
			packets[packetsLength - 1] = calculateCRC(packets);
		}
		return packets;
	}

	/**
	 * 校验数据包长度
	 * @param packets 数据包
	 * @return 实际长度与包长字段一致时返回true
	 */
	public static boolean checkPacketsLength(byte[] packets) {
		boolean result = false;
		if (packets != null && packets.length >= PACKETS_HEADER_LENGTH) {
			// This adds back the 4 bytes the field omits, so a 13-byte frame with field 0x0009
			// passes. Frames shorter than 9 bytes fail before the field is read.
			int datalen = (packets[1] & 0xff) * 256 + 4 + (packets[2]&0xff);
			if ( packets.length == datalen) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 计算异或
	 * @param src 原数组
	 * @param srcPos 起始偏移量
	 * @param length 计算长度
	 * @return 返回校验码
	 */
	private static byte calculateXor(byte[] src, int srcPos, int length) {
		byte ret = 0x00;
		for (int i = 0; i < length; i++) {
			// srcPos + length must stay within src.
			ret ^= src[srcPos + i];
		}
		return ret;
	}
	/**
	 * 计算CRC：除最后一个字节外所有字节异或
	 * @param packets 数据包
	 * @return 校验码
	 */
	private static byte calculateCRC(byte[] packets) {
		// An empty array throws and a one-byte array returns that byte. The last byte is skipped
		// because it is the checksum slot.
		byte rc = packets[0];
		for( int i = 1 ; i < packets.length - 1; i++ ){
			rc ^= packets[i];
		}
		return rc;
	}

}
