/*
 * Maps each command type to the class and instruction byte pair sent for it; cmdTable stays null
 * until initCmdTable runs, so call that before any lookup.
 */
package com.pax.haike.d121.mis;

import java.util.Hashtable;

public class Cmd {

	public byte CLA;
	public byte INS;

	/**
	 * A second call to initCmdTable replaces this table with a fresh one rather than adding to it.
	 */
	public static Hashtable<Enum.CmdType, Cmd> cmdTable;

	public Cmd(byte CLA, byte INS) {
		this.CLA = CLA;
		this.INS = INS;
	}

	public static void initCmdTable() {
		cmdTable = new Hashtable<Enum.CmdType, Cmd>();
		// Every entry uses class byte 0x7E; instruction bytes run 0x11 to 0x18 in CmdType order.
		cmdTable.put(Enum.CmdType.GET_DEVICE_INFO, new Cmd((byte) 0x7E, (byte) 0x11));
		cmdTable.put(Enum.CmdType.LOAD_MASTER_KEY, new Cmd((byte) 0x7E, (byte) 0x12));
		cmdTable.put(Enum.CmdType.LOAD_WORKING_KEY, new Cmd((byte) 0x7E, (byte) 0x13));
		cmdTable.put(Enum.CmdType.WAITING_CARD, new Cmd((byte) 0x7E, (byte) 0x14));
		cmdTable.put(Enum.CmdType.MAG_CARD_PROCESS, new Cmd((byte) 0x7E, (byte) 0x15));
		cmdTable.put(Enum.CmdType.START_PBOC, new Cmd((byte) 0x7E, (byte) 0x16));
		cmdTable.put(Enum.CmdType.PBOC_ONLINE_PROCESS, new Cmd((byte) 0x7E, (byte) 0x17));
		cmdTable.put(Enum.CmdType.GET_CARD_NUMBER, new Cmd((byte) 0x7E, (byte) 0x18));
	}
}
