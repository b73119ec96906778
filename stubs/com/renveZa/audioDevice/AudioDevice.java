package com.renveZa.audioDevice;

import android.content.Context;
import android.util.Log;

import com.renveZa.config.PhonePrefer;

import standin.AudioJackReader;
import standin.StandInCard;

/**
 * Stand-in for the audio modem driver (the driver is not served): instead of playing the request through
 * the headset jack and decoding the reader's answer from the microphone, it hands each request to the
 * stand-in reader in the jack, standin.AudioJackReader, and returns its answer after the time the exchange
 * takes on the line (request and answer at BIT_RATE, ten bits a byte). Errors are the driver's negative codes
 * (the SDK adds ErrorCode.Hbyte to them): AUDIO_RECORD_NOT_INIT when the channel is not open, INPUT_ERROR for
 * a request it cannot send, INTERRUPTED when the exchange is interrupted.
 */
public class AudioDevice {
	public static final int AUDIO_RECORD_NOT_INIT = -5, INPUT_ERROR = -9, INTERRUPTED = -15;
	/** The modem's line speed, bits a second. */
	public static final int BIT_RATE = 2400;
	private static final String TAG = "AudioDevice";

	private static AudioDevice instance;

	private final AudioJackReader reader = new AudioJackReader();
	private PhonePrefer params;
	private PhonePrefer adapted;
	private AdapterListener adapterListener;
	private volatile boolean opened;
	private boolean logcat;

	public static synchronized AudioDevice getInstance(Context context) {
		if (instance == null) {
			instance = new AudioDevice();
		}
		return instance;
	}

	/** The play and read timeouts of an audio exchange: nothing to time, the reader in process answers at once. */
	public void setSyncTimeout(int playTimeout, int readTimeout) {
	}

	public void setParams(PhonePrefer params) {
		this.params = params;
	}

	public void setAdapterListener(AdapterListener listener) {
		adapterListener = listener;
	}

	public AdapterListener getAdapterListener() {
		return adapterListener;
	}

	/** The parameters the last tuning found, or null when the phone was never tuned. */
	public PhonePrefer readAdapterResult() {
		return adapted;
	}

	/**
	 * Tunes the audio parameters on its own thread, reporting start and end to the listener: the stand-in
	 * reader answers under any parameters, so the ones in use are kept as the result.
	 */
	public void startAutoAdapte() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (adapterListener != null) {
					adapterListener.onStartAdapte();
				}
				adapted = params;
				if (adapterListener != null) {
					adapterListener.onAdapteFinsh(adapted != null);
				}
			}
		}, "audio adapte").start();
	}

	public int open() {
		opened = true;
		return 0;
	}

	public void close() {
		opened = false;
	}

	/** Logs each exchange to logcat; the stand-in writes no log file. */
	public void setLogcat(boolean logcat, boolean file) {
		this.logcat = logcat;
	}

	/** One exchange with the reader (mode 1, the only one the SDK uses: a request and its answer). */
	public ReadResult interacte(int mode, byte[] request) {
		ReadResult result = new ReadResult();
		if (!opened) {
			result.flag = AUDIO_RECORD_NOT_INIT;
		} else if (mode != 1 || request == null || request.length == 0) {
			result.flag = INPUT_ERROR;
		} else {
			byte[] answer = reader.answer(request);
			try {
				Thread.sleep((request.length + answer.length) * 10 * 1000L / BIT_RATE);
			} catch (InterruptedException e) {
				result.flag = INTERRUPTED;
				return result;
			}
			result.data = answer;
			if (logcat) {
				Log.d(TAG, StandInCard.hex(request) + " -> " + StandInCard.hex(answer));
			}
		}
		return result;
	}
}
