/*
 * Receives each complete frame BluetoothClient reads, on the main thread.
 */
package com.dalledor.qpos.sdk;

/**
 * 请求响应回调接口.
 */
public interface DataListener
{

    public void onData(byte[] data);

}
