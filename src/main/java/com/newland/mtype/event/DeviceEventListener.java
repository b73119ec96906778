package com.newland.mtype.event;

/**
 * 设备事件监听: handed to the device manager and its driver with the connection.
 */
public interface DeviceEventListener<T> {

}
