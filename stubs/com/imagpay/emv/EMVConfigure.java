package com.imagpay.emv;

/**
 * Stand-in for the ZC02 reader SDK's EMV settings (the SDK is not served): the amount authorised (fen) as the
 * TLV the EMV process reads (tag 9F02).
 */
public class EMVConfigure {
	private final int amount;

	public EMVConfigure(int amount) {
		this.amount = amount;
	}

	public String getEmvConfig() {
		return "9F0206" + String.format("%012d", amount);
	}
}
