package com.zenmeza.xswipe.dfh.utils;

/**
 * 报文校验: 发给刷卡器的命令和刷卡器的应答都在末尾带 2 字节 CRC.
 * <br/>CRC-16/CCITT: 多项式 0x1021, 初值 0xFFFF, 高位先算, 结果高字节在前.
 */
public class CRC16 {

	/**
	 * @param data 参与校验的数据
	 * @return 2 字节校验值, 高字节在前: "123456789" 的 ASCII 得 {0x29, (byte) 0xB1}
	 */
	public static byte[] calcCrc(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc <<= 1;
				}
			}
			crc &= 0xFFFF;
		}
		return new byte[] { (byte) (crc >> 8), (byte) crc };
	}
}
