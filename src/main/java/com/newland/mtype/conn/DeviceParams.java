package com.newland.mtype.conn;

/**
 *
 * 设备连接参数类，子类可按需定义。
 *
 */
public interface DeviceParams {

}
