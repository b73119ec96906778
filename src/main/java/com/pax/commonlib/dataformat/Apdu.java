/*
 * Holds one card command (class, instruction, two parameters, request data with its length Lc,
 * expected length Le) together with the reply received for it. Callers build the command through a
 * constructor or the setters and serialize it with packReqBytes or packReqString. They then hand
 * the raw reply to setRspData, which keeps a copy and reads its last two bytes as the status word
 * returned by getStatus. getRspData returns only the bytes that come before that status word.
 * Conversions between shorts, byte arrays and strings go through Convert.
 */
package com.pax.commonlib.dataformat;

import com.pax.commonlib.convert.Convert;

import java.util.Arrays;

/**
 * APDU definition.
 * 
 */
public class Apdu implements Cloneable{
	private byte cla = 0;
	private byte ins = 0;
	private byte p1 = 0;
	private byte p2 = 0;
	private int lc = 0;
	private byte[] reqData = null;
	/**
	 * -1 marks that no expected length was given; it is still packed into the two Le bytes.
	 */
	private short le = -1;
	private byte[] rspData = null;
	private short status = 0;

	/**
	 * Constructor to form the APDU.
	 * 
	 */
	public Apdu() {}
	
	/**
	 * Constructor.
	 * 
	 */
	public Apdu(byte cla, byte ins){
		this.cla = cla;
		this.ins = ins;
		this.p1 = 0;
		this.p2 = 0;
		this.lc = 0;
		this.reqData = null;
		this.le = -1;
	}
	
	/**
	 * Constructor.
	 * 
	 */
	public Apdu(byte cla, byte ins, byte p1, byte p2, short lc, byte[] reqData) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.lc = lc;
		this.reqData = reqData;
		this.le = -1;
	}
	
	/**
	 * Constructor.
	 * 
	 */
	public Apdu(byte cla, byte ins, byte p1, byte p2, short lc, byte[] reqData, short le) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.le = le;
		this.lc = lc;
		this.reqData = reqData;
	}
	
	/**
	 * Constructor.
	 * 
	 */
	public Apdu(byte cla, byte ins, byte p1, byte p2, byte[] reqData) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		// Lc is taken from the array length, so a null array leaves reqData null with Lc 0.
		if (reqData != null){
			this.lc = reqData.length;
			this.reqData = reqData;
		}
		else {
			this.lc = 0;
		}
		this.le = -1;
	}

	@Override
	public Object clone() throws CloneNotSupportedException { 
		// Object.clone is shallow, so the clone shares the reqData and rspData arrays with this
		// instance.
		return super.clone(); 
	}

	@Override
	public boolean equals(Object obj) {
		//1. Reference check
		if (this == obj) return true;
		if (obj == null) return false;
		//2. Type check and cast
		if (getClass() != obj.getClass()) return false;
		Apdu param = (Apdu) obj;
		//3. Field comparison
         
		if (this.cla != param.cla) return false;
		if (this.ins != param.ins) return false;
		if (this.lc != param.lc) return false;
		if (this.le != param.le) return false;

		if (this.p1 != param.p1) return false;
		if (this.p2 != param.p2) return false;
		// Arrays are compared by content, and two null arrays count as equal; hashCode hashes the
		// same fields so equal objects hash alike.
		if (!Arrays.equals(this.reqData, param.reqData)) return false;
		if (!Arrays.equals(this.rspData, param.rspData)) return false;
		if (this.status != param.status) return false;

		return true;
	}

	/**
	 * Get CLA
	 * 
	 * @return CLA
	 */
	public byte getCla() {
		return cla;
	}
	
	/**
	 * Get INS
	 * 
	 * @return INS
	 */
	public byte getIns() {
		return ins;
	}

	/**
	 * Get P1
	 * 
	 * @return P1
	 */
	public byte getP1() {
		return p1;
	}
	
	/**
	 * Get P2
	 * 
	 * @return P2
	 */
	public byte getP2() {
		return p2;
	}

	/**
	 * Get Data
	 * 
	 * @return Data
	 */
	public byte[] getRspData() {
		byte[] dataBuffer = null;

		if (rspData != null) {
			// A reply of exactly two bytes holds only the status word, so null is returned for it
			// as well as for a missing or shorter reply; e.g. a 5-byte reply yields its first 3
			// bytes.
			if (rspData.length >= 2) {
				if (rspData.length > 2) {
					dataBuffer = new byte[rspData.length - 2];
					System.arraycopy(rspData, 0, dataBuffer, 0, rspData.length - 2);
				}
			}
		}

		return dataBuffer;
	}
	
	/**
	 * Get SW1SW2
	 * 
	 * @return short
	 */
	public short getStatus() {
		return status;
	}

	/**
	 * Get SW1SW2
	 * 
	 * @return String
	 */
	public String getStatusString() { 
		byte b[] = new byte[2];

		Convert.short2ByteArray(status, b, 0);

		return Convert.bcd2Str(b);
	}

	@Override  
	public int hashCode() {
		final int prime = 31;
		int result = 1;
        
		result = prime * result + cla;
		result = prime * result + ins;
		result = prime * result + lc;
		result = prime * result + le;

		result = prime * result + p1;
		result = prime * result + p2;
		result = prime * result + Arrays.hashCode(reqData);
		result = prime * result + Arrays.hashCode(rspData);
		result = prime * result + status;

		return result;
	}

	/**
	 * Pack req_apdu bytes
	 * 
	 * @return req_apdu bytes
	 */
	public byte[] packReqBytes() {
		byte[] apduReqData;

		// The no-data case also resets lc to 0, so a negative lc set earlier is changed by this
		// call.
		if (lc <= 0 || reqData == null) {//no data
			lc = 0;

			// Layout is CLA, INS, P1, P2, a 2-byte Lc and a 2-byte Le, which gives 8 bytes.
			apduReqData = new byte[8];
			apduReqData[0] = cla;
			apduReqData[1] = ins;
			apduReqData[2] = p1;
			apduReqData[3] = p2;
			Convert.short2ByteArray((short)lc, apduReqData, 4);			
			Convert.short2ByteArray(le, apduReqData, 6);
		} 
		else {
			// With lc 3 the buffer is 4 + 2 + 3 + 2 = 11 bytes, and Le starts at offset 9; lc must
			// not exceed reqData.length or arraycopy throws.
			apduReqData = new byte[6 + lc + 2];
			apduReqData[0] = cla;
			apduReqData[1] = ins;
			apduReqData[2] = p1;
			apduReqData[3] = p2;
			Convert.short2ByteArray((short)lc, apduReqData, 4);			
			System.arraycopy(reqData, 0, apduReqData, 6, lc);
			Convert.short2ByteArray(le, apduReqData, 6+lc);
		}

		return apduReqData;
	}

	/**
	 * Pack req_apdu string
	 * 
	 * @return req_apdu string
	 */
	public String packReqString() {
		return Convert.bcd2Str(packReqBytes());
	}

	/**
	 * Set Lc 
	 * 
	 * @param lc lc
	 */
	public void setLc(short lc) {
		this.lc = lc;
	}
	
	/**
	 * Set Le 
	 * 
	 * @param le le
	 */
	public void setLe(short le) {
		this.le = le;
	}
	
	/**
	 * Set P1 
	 * 
	 * @param p1 P1
	 */
	public void setP1(byte p1) {
		this.p1 = p1;
	}

	/**
	 * Set P2 
	 * 
	 * @param p2 P2
	 */
	public void setP2(byte p2) {
		this.p2 = p2;
	}

	/**
	 * Set req_apdu Data 
	 * 
	 * @param reqData req_apdu data 
	 */
	public void setReqData(byte[] reqData) {
		if (reqData != null) {
			this.reqData = reqData;
			// Lc follows the array length, so the two stay in step when data is replaced.
			this.lc = (short) this.reqData.length;
		}
		else {
			this.reqData = null;
			this.lc = 0;
		}
	}

	/**
	 * Set rsp_apdu Data 
	 * 
	 * @param rspData rsp_apdu data
	 */
	public void setRspData(byte[] rspData) {
		this.rspData = null;
		if (rspData != null){
			// A reply shorter than two bytes leaves rspData null and keeps the previous status
			// unchanged.
			if (rspData.length >= 2){
				this.rspData = new byte[rspData.length];
				System.arraycopy(rspData, 0, this.rspData, 0, rspData.length);
				// The status word is read from the last two bytes, after the data they follow.
				this.status = Convert.byteArray2Short(rspData, rspData.length - 2);
			}
		}
	}
}
