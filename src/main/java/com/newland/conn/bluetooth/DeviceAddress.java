/*
 * Connection parameters holding a Bluetooth remote address under one fixed map key;
 * getRemoteAddress returns whatever the constructor stored, including null.
 */
package com.newland.conn.bluetooth;

import com.newland.mtype.conn.DeviceParams;

import java.util.HashMap;
import java.util.Map;

public class DeviceAddress implements DeviceParams {
    private Map<String, String> params = new HashMap<String, String>();

    public DeviceAddress(String address) {
        params.put("PARAM_BLUETOOTH_REMOTEADDR", address);
    }

    public String getRemoteAddress() {
        return params.get("PARAM_BLUETOOTH_REMOTEADDR");
    }

}
