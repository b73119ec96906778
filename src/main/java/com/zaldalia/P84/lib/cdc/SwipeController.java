package com.zaldalia.P84.lib.cdc;

/**
 * For connectDevice, the implementation multiplies timeout by 1000 before passing it to the
 * Bluetooth manager.
 */
public interface SwipeController {

	/**
	 * 停止刷卡
	 */
	public void stopSwiper();

	/**
	 * 预设参数给刷卡器
	 * 
	 * @param p82Parameter
	 * @param paramValue
	 */
	public void setSwiperParameter(int p82Parameter, Object paramValue);

	/**
	 * 刷卡交易处理状态监听
	 * 
	 * @param p82SwipeListener
	 */
	public void setListener(SwipeListener p82SwipeListener);

	/**
	 * 根据设备地址连接P84设备
	 * 
	 * @param address
	 */
	public void connectDevice(String address, long timeout);

	/**
	 * 断开连接
	 */
	public void disconnectDevice();

	/**
	 * 刷卡
	 * 
	 * @param amount
	 * @param timeout
	 */
	public void startSwiper(String amount, long timeout);

	/**
	 * 释放资源
	 */
	public void release();

}
