/*
 * Keeps one shared SwipeController that passes every call on to a CdcSwipeController built from
 * the first context it gets. Release clears that shared instance.
 */
package com.zaldalia.P84.lib.cdc;

import android.content.Context;

public class SwipeControllerProxy implements SwipeController {

	private static SwipeController instance = null;

	private CdcSwipeController controller;

	/**
	 * 私有构造方法
	 * 
	 * @param context
	 */
	private SwipeControllerProxy(Context context) {
		controller = new CdcSwipeController(context);
	}

	/**
	 * The context is used only when the proxy is first created; later calls ignore it.
	 */
	public static SwipeController getInstance(Context context) {
		if (null == instance)
			instance = new SwipeControllerProxy(context);
		return instance;
	}

	@Override
	public void stopSwiper() {
		controller.stopSwiper();
	}

	@Override
	public void setSwiperParameter(int p82Parameter, Object paramValue) {
		controller.setSwiperParameter(p82Parameter, paramValue);
	}

	@Override
	public void setListener(SwipeListener listener) {
		controller.setListener(listener);
	}

	@Override
	public void connectDevice(String address, long timeout) {
		controller.connectDevice(address, timeout);
	}

	@Override
	public void disconnectDevice() {
		controller.disconnectDevice();
	}

	@Override
	public void startSwiper(String amount, long timeout) {
		controller.startSwiper(amount, timeout);
	}

	@Override
	public void release() {
		controller.release();
		// Without this reset, getInstance would keep returning the released controller, whose BLE
		// manager is now null.
		instance = null;
	}

}
