package com.imagpay;

/**
 * Stand-in for the ZC02 reader SDK's error report (the SDK is not served): what went wrong on the link.
 */
public class ErrMsg {
	private final String msg;

	public ErrMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		return msg;
	}
}
