package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

import java.util.List;
import java.util.Map;

/** 
 * 功能：设备、客户端交互接口
 *
 */
public abstract interface AFSwiperControllerListener {  

	
	/***********************设备连接连接，寻卡过程中的回调接口************************/
	/*** 开始设备扫描的回调 */  
	public abstract void onDeviceScanning();
	
	/*** 扫描设备结束的回调 */  
	public abstract void onDeviceScanStopped();
	
	/*** 刷新做到设备的列表的回调 */  
	public abstract void onDeviceListRefresh(List<AFBleDevice> deviceList);
	
	/*** 等待和设备进行连接的回调 */  
	public abstract void onWaitingForDevice();
	
	/*** 蓝牙模块已连接的回调 */  
	public abstract void onDeviceConnected();  
	
	/*** 蓝牙模块连接失败的回调 */  
	public abstract void onDeviceConnectedFailed();  
	
	/*** 蓝牙模块断开（取消绑定）的回调 */  
	public abstract void onDeviceDisconnected();

	
	/*** 刷卡器已检测到卡 */  
	public abstract void onDetectedCard();  
	
	/*** 刷卡器等待刷卡的回调 */  
	public abstract void onWaitingForCardSwipe();

	/*** 取消刷卡的回调 */  
	public abstract void onCancleSwiper();
	
	
	
	
	

	/***************读取到的设备信息、磁道信息、输入密码信息的回调接口****************/
	/*** 读取到的设备信息的回调接口 */  
	public abstract void onReturnDeviceInfo(Map<String, String> infoMaps);  
	
	/*** 读取到的磁卡信息的回调接口 */  
	public abstract void onReturnCardInfo(Map<String, String> cardInfoMaps);
	
	/** 回到磁卡的 PIN BLOCK*/
	public abstract void onReturnPinBlock(Map<String, String> tlv);


	
	
	
	
	/**********************刷卡器状态回调接口************************/
	
	/*** 数据、命令大包错误的回调接口 */  
	public abstract void onError(int i);

	/*** 按下了取消键 */  
	public abstract void onPressCancleKey();
	
	/*** 超时的回调接口 */  
	public abstract void onTimeout();

	/*** 按下了继续键  */  
	public abstract void onReturnMoney(String dollars);

	/*** 刷卡器直接返回此方法，但部分交易需要进行PBOC和二次授权 */  
	public abstract void onPBOCTwo(int i);  

	/*** 需要插入IC卡的回调 */
	public abstract void onNeedInsertICCard();
	
	
}
