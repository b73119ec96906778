package com.newland.mtype;

/**
 * 设备模块: the common base type of a device's modules.
 */
public interface DeviceModule {

}
