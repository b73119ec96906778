/*
 * Opens the device-binding screen and then blocks the calling thread, checking every 100 ms, until
 * other code sets bindInProgress to false or the thread is interrupted.
 */
package com.lk.td.pay.golbal;

import android.app.Activity;
import android.content.Intent;

import com.lk.td.pay.swing.mofang.BindMFBluetoothDeviceActivity;

public class BluetoothBindWaiter {

    /**
     * Volatile, so the polling loop sees a write made on another thread; the wait ends only once
     * this becomes false.
     */
    public static volatile boolean bindInProgress = false;

    public static void startBindAndWait(Activity from) {
        bindInProgress = true;
        from.startActivity(new Intent(from, BindMFBluetoothDeviceActivity.class));
        while (bindInProgress) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }
}
