package com.newland.me;

import android.content.Context;

import com.newland.mtype.DeviceConnection;
import com.newland.mtype.conn.DeviceParams;
import com.newland.mtype.event.DeviceEventListener;

/**
 * 设备管理接口: loads a device driver by its class name, then connects to and disconnects from the
 * device that the connection parameters name.
 */
public interface DeviceManager {

    /**
     * NOT_INIT until init; DISCONNCECTED after init or once a disconnect has finished.
     */
    public enum DeviceConnState {
        NOT_INIT, DISCONNCECTED, CONNECTING, CONNECTED, DISCONNECTING
    }

    public void init(Context context, String driverClass, DeviceParams connParams,
                     DeviceEventListener<Object> listener);

    public void connect();

    public DeviceConnection getConnection();

    public void disconnect();

    public DeviceConnState getDeviceConnState();
}
