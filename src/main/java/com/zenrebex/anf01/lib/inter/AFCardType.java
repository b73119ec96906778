package com.zenrebex.anf01.lib.inter;

/**
 * 刷卡器检测到的卡类型，由 SwiperController 按开启设备结果的卡类型字节设置
 */
public enum AFCardType {
	IC_CARD,
	MAGNETIC_CARD,
	RF_CARD
}
