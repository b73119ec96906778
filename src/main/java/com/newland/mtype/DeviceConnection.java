package com.newland.mtype;

import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.pin.b_2;
import com.newland.mtype.module.common.swiper.SwipeResult;

import java.math.BigDecimal;

/**
 * An open link to a device, as its driver returns it. The reader's failures are thrown as
 * DeviceRTException; a wait that runs out as ProcessTimeoutException.
 */
public interface DeviceConnection {

    public void close();

    /**
     * 设备信息 (KSN).
     */
    public c_2 getDeviceInfo();

    /**
     * Loads a working key, enciphered under the device's master key, at the given index. The check
     * value is the start of the clear key's encryption of zeros; a mismatch refuses the key.
     */
    public void loadWorkingKey(WorkingKeyType type, b_2 index, byte[] workingKey, byte[] checkValue);

    /**
     * Waits up to timeoutMillis for a card of one of the given kinds, the amount shown with
     * message, and the PIN on the keypad. Returns null when the holder cancels at the device.
     */
    public SwipeResult readCard(OpenCardType[] types, String message, BigDecimal amount,
                                long timeoutMillis, CardRule rule);

    /**
     * The PIN block of pin for accountNo, enciphered under the PIN working key at index.
     */
    public byte[] encryptPin(b_2 index, String pin, String accountNo);
}
