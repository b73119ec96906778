package com.zenrebex.anf01.lib.manager;

import android.content.Context;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.inter.SwiperDeviceListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInBleReader;

/**
 * Stand-in for the ZF02 reader's BLE driver (the reader's own firmware link, not available): the members
 * SwiperController calls, answering with the result maps it interprets, computed by the stand-in reader
 * {@link StandInBleReader} from the stand-in card and the amount asked. The random of a card session is
 * under "04" in the track result and under "random" in the chip result. Connection states go to
 * onConnectionChanged of the latest listener.
 */
public class BlueManager {
	private static BlueManager instance = null;

	private final StandInBleReader reader = new StandInBleReader();
	private SwiperDeviceListener listener;
	private final StandInBleReader.StateSink states = new StandInBleReader.StateSink() {
		@Override
		public void onState(int state, String address) {
			if (listener != null)
				listener.onConnectionChanged(state, new AFBleDevice(address));
		}
	};

	public static synchronized BlueManager getInstance(Context context, SwiperDeviceListener listener) {
		if (instance == null)
			instance = new BlueManager();
		instance.listener = listener;
		return instance;
	}

	public void connect(String address, long timeoutMs) {
		reader.connect(address, states);
	}

	public void disconnect() {
		reader.disconnect(states);
	}

	/** Ends a wait for a card. */
	public void cancel() {
		reader.cancel();
	}

	public boolean isConnected() {
		return reader.isConnected();
	}

	/** Devices found by a scan; this driver is never asked to scan. */
	public List<AFBleDevice> getDevices() {
		return new ArrayList<AFBleDevice>();
	}

	public Map<String, String> startSwiper(byte mode, String amount, int timeoutSeconds) {
		return reader.open(amount, timeoutSeconds);
	}

	public Map<String, String> getTrackInfo() {
		return withRandom(reader.readTracks(), "04");
	}

	public Map<String, String> pbocStandardTrans(int transactionType, String amount) {
		return withRandom(reader.readChip(false, amount), "random");
	}

	public Map<String, String> rfCardTrans(int transactionType, String amount) {
		return withRandom(reader.readChip(true, amount), "random");
	}

	/** Whether a PIN has been entered on the reader: this reader has no PIN pad. */
	public boolean queryEnterState() {
		return false;
	}

	public Map<String, String> getDeviceInfo() {
		return reader.deviceInfo();
	}

	public void release() {
		reader.disconnect();
		listener = null;
		synchronized (BlueManager.class) {
			if (instance == this)
				instance = null;
		}
	}

	private Map<String, String> withRandom(Map<String, String> map, String tag) {
		if ("0000".equals(map.get("0000")))
			map.put(tag, reader.getRandom());
		return map;
	}
}
