/*
 * Firmware download callbacks: progress as a count against max, completion, or an error.
 */
package com.pax.ucswiper.listener;

public interface UUpdateFirmwareListener {
	public void onDownloadComplete();

	public void onDownloadProgress(int progress, int max);

	public void onError(int errCode, String message);
}
