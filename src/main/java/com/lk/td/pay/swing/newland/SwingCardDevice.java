/*
 * Declares the card-reader operations the payment screen relies on: opening and closing the
 * device, checking its connection state, loading working keys, starting a read whose result
 * arrives through a NewlandPaymentListener, and PIN encryption.
 */
package com.lk.td.pay.swing.newland;

import android.content.Context;

import com.newland.me.DeviceManager;
import com.newland.mtype.c_2;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public interface SwingCardDevice {

	public void open();
	
	public void startTransaction(Context ctx, String title,
            com.newland.mtype.conn.DeviceParams transactionParams, com.newland.mtype.event.DeviceEventListener<Object> listener);
	
	/**
	 * The read is bounded by timeout and unit, and results are delivered to the listener instead
	 * of being returned.
	 */
	public void openCardReader(Context ctx, OpenCardType[] types,
            String automsg, BigDecimal amount, long timeout, TimeUnit unit,
            CardRule rule, NewlandPaymentListener listener);
	
	/**
	 * Takes the key and its check value as raw bytes for the given working-key type.
	 */
	public void loadWorkingKey(WorkingKeyType type,byte[] workingkey,byte[] wordingkeycv);
	
	public byte[] encryptPin(com.newland.mtype.module.common.pin.b_2 pinkey, String string, String accountNo);
	
	public void close();

	public DeviceManager.DeviceConnState getConnState();
	
	public c_2 getDeviceInfo();
}
