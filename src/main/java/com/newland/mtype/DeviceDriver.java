package com.newland.mtype;

import android.content.Context;

import com.newland.mtype.conn.DeviceParams;
import com.newland.mtype.event.DeviceEventListener;

/**
 * 设备驱动: opens the link to the device that the parameters name. A failure is thrown as a
 * DeviceRTException.
 */
public interface DeviceDriver {

    public DeviceConnection connect(Context context, DeviceParams params,
                                    DeviceEventListener<Object> listener);
}
