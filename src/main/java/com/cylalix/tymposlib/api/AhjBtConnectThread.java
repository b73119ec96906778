/*
 * Background thread that prepares the manager's deviceApi for the named Bluetooth device and then
 * connects to the address through ADIPlugin. A failed connect sets manager.connecting to false.
 * Success only logs and leaves the flag as it was.
 */
package com.cylalix.tymposlib.api;

import android.os.Looper;

import com.cylalix.adiplugins.ADIPlugin;
import com.cylalix.tymposlib.utils.Logger;

class AhjBtConnectThread extends Thread {

    final AHJMPOSManager manager;
    final String name;
    final String address;

    AhjBtConnectThread(AHJMPOSManager manager, String name, String address) {
        this.manager = manager;
        this.name = name;
        this.address = address;
    }

    @Override
    public void run() {
        // Gives this worker a Looper, which Android needs before a Handler can be created on the
        // thread; loop() is never called here.
        Looper.prepare();
        manager.deviceApi.init(manager.context.getApplicationContext(), new Object[]{"BlueToothDevice",null, name, 0, 0, "cancelDiscovery"});
        boolean isConnect=ADIPlugin.connectBTDevice(manager.deviceApi,address,manager.context);
        if(isConnect){
            Logger.d("设备连接成功(蓝牙)");
        }else{
            Logger.d("设备连接失败(蓝牙)");
            manager.connecting = false;
        }
    }

}
