/*
 * Callback receiving a real amount, a tips amount and the isPBOC flag.
 */
package com.newland.mtype.module.common.base;

import java.math.BigDecimal;

public interface AmountListener {
    public void showAmount(BigDecimal realAmount, BigDecimal tipsAmount, boolean isPBOC);
}
