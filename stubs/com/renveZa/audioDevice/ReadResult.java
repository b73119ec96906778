package com.renveZa.audioDevice;

/**
 * Stand-in for the audio modem driver's exchange result (the driver is not served): flag 0 with the
 * reader's answer in data, or the driver's negative error code.
 */
public class ReadResult {
	public int flag;
	public byte[] data;
}
