package com.imagpay;

import com.imagpay.spp.SppHandler;

import standin.ZcReader;

/**
 * Stand-in for the ZC02 reader SDK's reader commands (the SDK is not served), sent over the handler's link;
 * each answers null while the link is down.
 */
public class Settings {
	private final SppHandler handler;

	public Settings(SppHandler handler) {
		this.handler = handler;
	}

	/** The reader's terminal serial number. */
	public String getSN() {
		ZcReader reader = handler.getReader();
		return reader == null ? null : reader.serial();
	}

	/** Powers the chip in the slot: its answer to reset, "ff3f" with no chip. */
	public String icReset() {
		ZcReader reader = handler.getReader();
		return reader == null ? null : reader.reset();
	}

	/** Asks the reader for its slot: "003f" with a chip card in it. */
	public String writeDetectCard() {
		ZcReader reader = handler.getReader();
		return reader == null ? null : reader.detect();
	}
}
