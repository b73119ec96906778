/*
 * Sets up and connects a device driver supplied through the injected AndroidDeviceApi, and tracks
 * whether a connection is up. initDevice builds the helper methods, registers one broadcast
 * receiver for headset-plug, Bluetooth ACL-disconnect and device-found events, and then
 * initialises the driver for Bluetooth or audio. connectDevice relies on the helper that
 * initDevice creates, so it must be called after initDevice. The connection result is kept in the
 * static connectFlag, which the receiver reads to stop its power-on polling and clears on
 * disconnect.
 */
package com.cylalix.ADIAdapter.Lib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.cylalix.ADIAdapter.util.AdapterBroadcastReceiver;
import com.cylalix.ADIAdapter.util.AdapterMethods;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.device.inter.AndroidDeviceApi;

import java.util.Timer;
import java.util.TimerTask;

public class ADIAdapter {
    private Context mContext;
    private AdapterMethods methods;
    private AdapterBroadcastReceiver adapterReceiver;
    private IntentFilter intentFilter;
    /**
     * Static so the broadcast receiver can read and clear it without holding a reference to this
     * adapter.
     */
    public static boolean connectFlag = false;
    private boolean driverInitFlag = false;
    private AndroidDeviceApi<Boolean, Context, Object> deviapi;
    private String tag = ADIAdapter.class.getName();
    private Timer timer = null;
    private TimerTask timerTask = null;

    public ADIAdapter(Context mContext, AndroidDeviceApi<Boolean, Context, Object> deviapi) {
        this.mContext = mContext;
        this.deviapi = deviapi;
    }

    /**
     * 设备初始化
     */
    public boolean initDevice(String deviceType, String mac) {
        methods = new AdapterMethods(mContext);
        // A repeated init unregisters the previous receiver first; otherwise two receivers would
        // react to each plug event and start two power-on timers.
        if (adapterReceiver != null) {
            mContext.unregisterReceiver(adapterReceiver);
        }
        adapterReceiver = new AdapterBroadcastReceiver();

        intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");

        intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(adapterReceiver, intentFilter);
        // A deviceType other than these two strings skips driver init and returns whatever
        // driverInitFlag held before, which is false on the first call.
        if (deviceType.equals("BlueToothDevice")) {
            Log.d(tag, "init bluetooth");
            driverInitFlag = deviapi.init(mContext.getApplicationContext(), new Object[]{"BlueToothDevice", null, mac, 0, 0, "cancelDiscovery"});
        } else if (deviceType.equals("AudioDevice")) {
            Log.d(tag, "init audio");
            driverInitFlag = deviapi.init(mContext, new Object[]{"AudioDevice"});
        }
        return driverInitFlag;
    }

    /**
     * 设备连接
     */
    public boolean connectDevice(String name) {
        try {
            // A non-blank name is taken as a Bluetooth address; null or blank selects the audio
            // path, which connects with a null device.
            if (name != null && name.trim().length() > 0) {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
                // catch below then reports false.
                BluetoothDevice devicesName = BlueToothConfig.mBluetoothAdapter
                        .getRemoteDevice(name);
                // When a wired headset with a microphone is plugged in, the power-on sound is
                // played before the driver connect.
                if (methods.isAudioWireHeadsetOn()) {
                    methods.PowerOn();
                }
                Log.d(tag, "connect bluetooth");
                connectFlag = deviapi.connect(devicesName);
                Log.d("connectBluetoothDevice", "connectFlag=" + connectFlag);
            } else {
                Log.d(tag, "connect audio");
                connectFlag = deviapi.connect(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            connectFlag = false;
        }
        return connectFlag;
    }


}
