/*
 * Drives a card reader through a DeviceManager for the swipe screens. startTransaction initialises
 * the manager and connects, open takes the connection once the manager reports CONNECTED, and the
 * card, key, PIN and device-info calls all go through opened(), which throws DeviceRTException
 * while no connection is held. startTransaction and close both drop the held connection, so open
 * has to be called again after either one before the reader can be used.
 */
package com.lk.td.pay.swing.newland;

import android.content.Context;

import com.newland.me.DeviceManager;
import com.newland.mtype.DeviceConnection;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.c_2;
import com.newland.mtype.conn.DeviceParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipeResult;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * 新大陆刷卡器: the swipe screens' card-reader operations over the device manager. The working keys
 * are kept at the index that the balance screen names the PIN key by.
 */
public class NewlandSwingCardDevice implements SwingCardDevice {

	/**
	 * Every working key is loaded at this one index, whatever its type.
	 */
	private static final int WORKING_KEY_INDEX = 2;

	private final DeviceManager manager;

	/**
	 * Null until open succeeds, and null again after startTransaction or close.
	 */
	private DeviceConnection connection;

	public NewlandSwingCardDevice(DeviceManager manager) {
		this.manager = manager;
	}

	/**
	 * Loads the driver named by title and connects to the device the parameters name.
	 */
	@Override
	public void startTransaction(Context ctx, String title, DeviceParams transactionParams,
			DeviceEventListener<Object> listener) {
		// Cleared before the new connect, so a connection from an earlier session cannot be used
		// before open checks the new state.
		connection = null;
		manager.init(ctx, title, transactionParams, listener);
		manager.connect();
	}

	@Override
	public void open() {
		// The manager's state is checked here so that a connection is only taken once connect has
		// completed.
		if (manager.getDeviceConnState() != DeviceManager.DeviceConnState.CONNECTED) {
			throw new DeviceRTException(-1, "device not connected");
		}
		connection = manager.getConnection();
	}

	@Override
	public void openCardReader(Context ctx, OpenCardType[] types, String automsg, BigDecimal amount,
			long timeout, TimeUnit unit, CardRule rule, NewlandPaymentListener listener) {
		// The timeout is handed on in milliseconds, e.g. 60 SECONDS gives 60000. A null result is
		// reported as a cancel; otherwise the result goes to the listener together with the same
		// amount.
		SwipeResult result = opened().readCard(types, automsg, amount, unit.toMillis(timeout), rule);
		if (result == null) {
			listener.onCancel();
		} else {
			listener.onAmountEntered(result, amount);
		}
	}

	@Override
	public void loadWorkingKey(WorkingKeyType type, byte[] workingkey, byte[] wordingkeycv) {
		opened().loadWorkingKey(type, new com.newland.mtype.module.common.pin.b_2(WORKING_KEY_INDEX),
				workingkey, wordingkeycv);
	}

	@Override
	public byte[] encryptPin(com.newland.mtype.module.common.pin.b_2 pinkey, String string, String accountNo) {
		return opened().encryptPin(pinkey, string, accountNo);
	}

	@Override
	public void close() {
		// Cleared before disconnecting, so any later call fails in opened() and does not reach the
		// old connection.
		connection = null;
		manager.disconnect();
	}

	@Override
	public DeviceManager.DeviceConnState getConnState() {
		return manager.getDeviceConnState();
	}

	@Override
	public c_2 getDeviceInfo() {
		return opened().getDeviceInfo();
	}

	/**
	 * Gate for every call that needs the device; a missing open surfaces as a DeviceRTException,
	 * not as a NullPointerException.
	 */
	private DeviceConnection opened() {
		if (connection == null) {
			throw new DeviceRTException(-1, "device not opened");
		}
		return connection;
	}
}
