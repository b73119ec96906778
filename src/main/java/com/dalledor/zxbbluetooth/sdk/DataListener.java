package com.dalledor.zxbbluetooth.sdk;

/**
 * 蓝牙通信数据接口
 */
public interface DataListener {

    /**
     * 处理蓝牙反馈数据
     */
    public void onData(byte[] data);

}
