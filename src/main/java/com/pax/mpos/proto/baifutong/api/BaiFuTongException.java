/*
 * A CommonException carrying the numeric error code of a BaiFuTong protocol failure.
 */
package com.pax.mpos.proto.baifutong.api;

import com.pax.commonlib.exception.CommonException;

public class BaiFuTongException extends CommonException {
	private static final long serialVersionUID = 1046731546738105203L;

	/**
	 * Codes count down from -1: ERR_GENERAL is -1, ERR_ARG -2, and the protocol codes run from
	 * -100 to -110, the same numbers BaiFuTong registers messages for.
	 */
	private static final int ERR_BASE = -1;

	public static final int ERR_GENERAL = ERR_BASE;

	public static final int ERR_ARG = ERR_BASE - 1;

	/**
	 * toProtoException maps channel failures to ERR_PROTO_CONN, SEND, RECV and CANCEL; the other
	 * codes are raised by the framing logic.
	 */
	public static final int ERR_PROTO_CONN = ERR_BASE - 99;
	public static final int ERR_PROTO_SEND = ERR_BASE - 100;
	public static final int ERR_PROTO_RECV = ERR_BASE - 101;
	public static final int ERR_PROTO_PACKAGE_TOO_LONG = ERR_BASE - 102;
	public static final int ERR_PROTO_NO_ENOUGH_DATA = ERR_BASE - 103;
	public static final int ERR_PROTO_CHECKSUM = ERR_BASE - 104;
	public static final int ERR_PROTO_DATA_FORMAT = ERR_BASE - 105;
	public static final int ERR_PROTO_NAKED = ERR_BASE - 106;
	public static final int ERR_PROTO_SYNC = ERR_BASE - 107;
	public static final int ERR_PROTO_NOT_CONFIRM = ERR_BASE - 108;
	public static final int ERR_PROTO_CANCEL = ERR_BASE - 109;
	
		
	public BaiFuTongException(int exceptionCode) {
		super(exceptionCode);
	}
}
