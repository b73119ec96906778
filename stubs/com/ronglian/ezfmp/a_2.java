package com.ronglian.ezfmp;

/**
 * Stand-in for the payment SDK helper (not served by a registry) that turns a WeChat response code into a
 * result letter: Y paid, C cancelled, N failed, D anything else.
 */
public class a_2 {
	public static String a(int errCode) {
		switch (errCode) {
		case 0:
			return "Y";
		case -2:
			return "C";
		case -1:
			return "N";
		default:
			return "D";
		}
	}
}
