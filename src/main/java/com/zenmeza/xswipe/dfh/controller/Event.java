package com.zenmeza.xswipe.dfh.controller;

/**
 * 事件回传: AudioController 把插拔、适配等事件交给 POSManage, 由其 Handler 派发给 StatusListener.
 */
public interface Event {

	/**
	 * @param what 事件码 (POSManage.PLUG_IN 等)
	 * @param obj  事件数据
	 */
	void setEvent(int what, Object obj);
}
