package com.mf.mpos.message;

import com.mf.mpos.util.ByteUtils;
import com.mf.mpos.util.DataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MessageBuilder {
	/**
	 * -1 means no ID has been used yet. This one counter is shared by every builder.
	 */
	public static int sequence = -1;
	private final String tag = "MessageSend";
	public int command;
	List<byte[]> parts = new ArrayList<byte[]>();

	public MessageBuilder(int command) {
		this.command = command;
	}

	public static void nextSequence() {
		if (sequence == -1) {
			// The first ID starts at a random value in 0–127.
			sequence = new Random().nextInt() & 0x7F;
		}
		if (sequence == 127) {
			sequence = 0;
		} else
			sequence++;
	}

	public void addByte(byte _byte) {
		addPart(new byte[] { _byte });
	}

	public void addString(String param) {
		addPart(DataUtil.toBytes(param));
	}

	// / <summary>
	// / Add an integer that takes 2 bytes
	// / </summary>
	public void addShort(short param) {
		// Big-endian: high byte first.
		addPart(new byte[] { (byte) ((param >> 8) & 0xFF),
				(byte) (param & 0xFF) });
	}

	/**
	 * Add a byte arry. The length of the array is automatically calculated. The
	 * content of the array are added.
	 * 
	 * @param datatek
	 */
	public void addBytes(byte[] datatek) {
		
		if(datatek != null)
		{
			this.addBytesPart(datatek, datatek.length);
		}
		else
		{
			// A null array is passed with count 0 rather than dereferenced.
			this.addBytesPart(datatek,0);
		}
	}

	/**
	 * Add the range of a byte array.
	 * 
	 * @param bytes
	 * @param count
	 */
	public void addBytesPart(byte[] bytes, int count) {
		byte[] newbytes = ByteUtils.copyPrefix(bytes, count);
		addPart(newbytes);
	}

	/**
	 * Add a string that represents a hexadecimal value.
	 * 
	 * @param param
	 */
	public void addHexString(String param) {
		byte[] datatek = ByteUtils.hexToBytes(param);
		addPart(datatek);
	}

	/**
	 * 增加一段报文段.
	 * 
	 * @param part
	 */
	public void addPart(byte[] part) {
		parts.add(part);
	}

	/**
	 * 报文，添加完各个部分之后，执行该方法计算出最终报文.
	 * 
	 * 指令包数据格式：
	 * 
	 * 'M''F'(2bytes) + PacketLen (2bytes BCD) + 0x2F (1byte) +
	 * Command (2bytes) + ID (1byte) + Optional Data (n bytes) +
	 * 0x02 (1byte) + LSC (1byte)
	 * 
	 * @param target
	 * @return 报文长度
	 */
	public int buildPacket(byte[] target) {
		// target must hold data + 10 bytes.
		byte[] bytes = DataUtil.concat(parts);
		int bytesSize = bytes.length;

		int pos = 0;
		target[pos++] = 0x4D; // M
		target[pos++] = 0x46; // F

		// Counts command(2) + ID(1) + data + 0x02(1). For example, 6 data bytes give 10, sent as
		// BCD 0x00 0x10, and the frame is 16 bytes long.
		int packetlen = bytesSize + 4;
		target[pos++] = MessageUtil.toBcd(((packetlen / 100) & 0xFF)); // PacketLen
		target[pos++] = MessageUtil.toBcd((packetlen % 100) & 0xFF);

		byte STXproviderId = 0x2F;// masterid
		target[pos++] = STXproviderId;// 1byte

		target[pos++] = ((byte) ((this.command / 256) & 0xFF));
		target[pos++] = ((byte) ((this.command % 256) & 0xFF));

		// Every build consumes a new ID; receiveResponse expects this ID + 1 in the reply.
		nextSequence();

		target[pos++] = ((byte) MessageBuilder.sequence);

		if (bytes != null) {

			for (int i = 0; i < bytesSize; i++) {
				target[pos++] = bytes[i];
			}
		}

		// 0x02 (1byte)
		target[pos++] = 0x02;

		// LSC
		byte[] requestbytes = new byte[pos - 2];
		int j = 0;

		for (int i = 2; i < pos; i++)
			requestbytes[j++] = target[i];

		target[pos++] = MessageUtil.xorChecksum(requestbytes, requestbytes.length);

		return pos;
	}

}
