package com.lk.td.pay.swing.newland;

import java.math.BigDecimal;

/**
 * 刷卡结果回调监听接口
 */
public interface NewlandPaymentListener extends com.newland.mtype.module.common.base.CommandParam {
    /**
     * 获取到的刷卡结果
     */
    void onCardRead(com.newland.mtype.module.common.base.DeviceError result);

    /**
     * 获取到输入的金额
     *
     * @param amount 输入的金额
     */
    void onAmountEntered(com.newland.mtype.module.common.swiper.SwipeResult swipeResult, BigDecimal amount);

    /**
     * 用户取消刷卡时
     */
    void onCancel();
}
