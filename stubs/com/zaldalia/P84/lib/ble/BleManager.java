package com.zaldalia.P84.lib.ble;

import android.content.Context;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.cdc.DeviceStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInBleReader;

/**
 * Stand-in for the DL02 reader's BLE driver (the reader's own firmware link, not available): the members
 * CdcSwipeController and the DL02 screens call, answering with the result maps they interpret, computed by
 * the stand-in reader {@link StandInBleReader} from the stand-in card and the amount asked. The random of a
 * card session is under "03" in the track and chip results. Connection states go to
 * onConnectionStateChanged of the latest listener.
 */
public class BleManager {
	private static BleManager instance = null;

	private final StandInBleReader reader = new StandInBleReader();
	private DeviceStateListener listener;
	private final StandInBleReader.StateSink states = new StandInBleReader.StateSink() {
		@Override
		public void onState(int state, String address) {
			if (listener != null)
				listener.onConnectionStateChanged(state, new DcBleDevice(null, address, "BLE"));
		}
	};

	public static synchronized BleManager getInstance(Context context, DeviceStateListener listener) {
		if (instance == null)
			instance = new BleManager();
		instance.listener = listener;
		return instance;
	}

	public void connect(String address, long timeoutMs) {
		reader.connect(address, states);
	}

	public void disconnect() {
		reader.disconnect(states);
	}

	public boolean isConnected() {
		return reader.isConnected();
	}

	/** Devices found by a scan; this driver is never asked to scan. */
	public List<DcBleDevice> getScannedDevices() {
		return new ArrayList<DcBleDevice>();
	}

	public Map<String, String> openDevice(int mode, String amount, char cardTypes, int timeoutSeconds) {
		return reader.open(amount, timeoutSeconds);
	}

	public Map<String, String> readTrackData() {
		return withRandom(reader.readTracks());
	}

	public Map<String, String> startPbocTrans(int mode, String amount) {
		return withRandom(reader.readChip(false, amount));
	}

	public Map<String, String> startQpbocTrans(int mode, String amount) {
		return withRandom(reader.readChip(true, amount));
	}

	/** Ends a wait for a card. */
	public void stopSwiper() {
		reader.cancel();
	}

	public Map<String, String> getDeviceInfo() {
		return reader.deviceInfo();
	}

	public void release() {
		reader.disconnect();
		listener = null;
		synchronized (BleManager.class) {
			if (instance == this)
				instance = null;
		}
	}

	private Map<String, String> withRandom(Map<String, String> map) {
		if ("0000".equals(map.get("0000")))
			map.put("03", reader.getRandom());
		return map;
	}
}
