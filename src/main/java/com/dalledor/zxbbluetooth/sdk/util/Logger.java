package com.dalledor.zxbbluetooth.sdk.util;

import com.dalledor.qpos.sdk.util.Logger2;

/**
 * 日志输出工具类: BluetoothClient 所用的名字, 实现即 {@link Logger2} (debug, info, error, setEnabled).
 */
public class Logger extends Logger2 {
}
