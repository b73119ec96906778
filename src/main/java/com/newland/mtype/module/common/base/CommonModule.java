/*
 * Device module that accepts a CommandConfig and returns an AmountListener for a given
 * CommandParam.
 */
package com.newland.mtype.module.common.base;

import com.newland.mtype.DeviceModule;

public interface CommonModule extends DeviceModule {
    public void configure(CommandConfig config);

    public AmountListener getAmountListener(CommandParam param);
}
