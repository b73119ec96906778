/*
 * Callback that receives each read event, with optional extra arguments, from the NFC read task.
 */
package com.lk.td.pay.nfc;

public interface NfcEventListener {
    public abstract void onEvent(MYNFC.EVENT event, Object... eventArgs);
}
