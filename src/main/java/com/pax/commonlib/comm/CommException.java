package com.pax.commonlib.comm;

import com.pax.commonlib.exception.ExceptionCodeParser;

import java.io.IOException;

/**
 * A failure of an IComm channel. The codes are -131073 connect, -131074 send, -131075 receive,
 * -131076 disconnect, -131077 HTTP GET, -131078 HTTP POST and -131079 cancelled; the message is
 * the text ExceptionCodeParser holds for the code. It is an IOException, so the I/O retries of the
 * protocol layers above a channel take it.
 */
public class CommException extends IOException {
	private static final long serialVersionUID = 1L;

	private int exceptionCode;

	public CommException(int code) {
		super(ExceptionCodeParser.getInstance().code2String(code));
		exceptionCode = code;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
