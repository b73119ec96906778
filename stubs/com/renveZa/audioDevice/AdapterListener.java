package com.renveZa.audioDevice;

/**
 * Stand-in for the audio modem driver's callback (the driver is not served): the start and the end of its
 * tuning of the audio parameters to the phone.
 */
public interface AdapterListener {
	void onStartAdapte();

	void onAdapteFinsh(boolean result);
}
