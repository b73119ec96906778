/*
 * Public holder for one transaction's outcome: a UPBOCResultOption, card text fields, track bytes
 * paired with int lengths, PIN data and EMV bytes.
 */
package com.pax.ucswiper.mis;

import com.pax.ucswiper.mis.UEnum.UPBOCResultOption;

public class UTransResult {
	public UPBOCResultOption result;

	public String pan;
	public String expiryDate;
	public String cardHolderName;
	public String cardSerial;

	public byte[] track2;
	public int track2Length;
	public byte[] track3;
	public int track3Length;

	public byte[] random;
	public byte[] pinblock;
	public String cvm;

	public byte[] emvDataInfo;
}
