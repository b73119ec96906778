/*
 * Device module with one operation taking length bounds, a BigDecimal mask and a timeout with its
 * unit, returning a DeviceError.
 */
package com.newland.mtype.module.common.base;

import com.newland.mtype.DeviceModule;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public interface TimedModule extends DeviceModule {

    public DeviceError execute(int minlen, int maxlen, BigDecimal expectResultMask, long time, TimeUnit unit);
}
