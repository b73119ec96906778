/*
 * Holds what a magnetic card read yields: account number, expiry, the track 2 and track 3
 * ciphertext with their valid lengths, and a random value, each set and read through plain
 * accessors with no checks.
 */
package com.pax.haike.d121.mis;

public class MagProcessResult {

	private String pan; // 主账号
	private String expiry; // 到期日
	/**
	 * Kept apart from the cipher arrays, so nothing here ties these counts to those arrays' sizes;
	 * unset lengths read as 0.
	 */
	private int track2length; // 二磁道数据有效长度
	private int track3length; // 三磁道数据有效长度
	private byte[] cipherTrack2; // 二磁道的密文
	private byte[] cipherTrack3; // 三磁道的密文
	private byte[] random; // 随机数

	public byte[] getCipherTrack2() {
		return cipherTrack2;
	}

	public byte[] getCipherTrack3() {
		return cipherTrack3;
	}

	public String getExpiry() {
		return expiry;
	}

	public String getPan() {
		return pan;
	}

	public byte[] getRandom() {
		return random;
	}

	public int getTrack2length() {
		return track2length;
	}

	public int getTrack3length() {
		return track3length;
	}

	/**
	 * 
	 * @param cipherTrack2
	 *            二磁道的密文
	 */
	public void setCipherTrack2(byte[] cipherTrack2) {
		// Keeps the caller's array itself, not a copy, so later changes to it show through
		// getCipherTrack2; the same holds for the other array setters.
		this.cipherTrack2 = cipherTrack2;
	}

	/**
	 * 
	 * @param cipherTrack3
	 *            三磁道的密文
	 */
	public void setCipherTrack3(byte[] cipherTrack3) {
		this.cipherTrack3 = cipherTrack3;
	}

	/**
	 * 
	 * @param expiry
	 *            到期日
	 */
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	/**
	 * 
	 * @param pan
	 *            主账号
	 */
	public void setPan(String pan) {
		this.pan = pan;
	}

	/**
	 * 
	 * @param random
	 *            随机数
	 */
	public void setRandom(byte[] random) {
		this.random = random;
	}

	/**
	 * 
	 * @param track2length
	 *            二磁道数据有效长度
	 */
	public void setTrack2length(int track2length) {
		this.track2length = track2length;
	}

	/**
	 * 
	 * @param track3length
	 *            三磁道数据有效长度
	 */
	public void setTrack3length(int track3length) {
		this.track3length = track3length;
	}

}
