package com.zaldalia.P84.lib.cdc;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zaldalia.P84.lib.ble.BleManager;
import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.util.BlueLog;
import com.zaldalia.P84.lib.util.CardSession;
import com.zaldalia.P84.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CdcSwipeController {

	private final int stateOn = 1;
	private final int stateOff = 0;
	private final int stateNone = -1;

	private Context context = null;
	private SwipeListener listener = null;
	private BleManager bleManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private List<DcBleDevice> scannedDevices = new ArrayList<DcBleDevice>();

	private Map<String, String> resultMap = null;
	// 用于分析需要传递到上层的卡信息
	private Map<String, String> parsedMap = null;
	// 保存附加信息
	private Map<String, String> extraMap = null;

	// 是否正在执行操作
	private boolean busy = false;
	private int swipeMode = 0;
	private String amount = "";
	private char cardType = 1;
	private String cardNumber = "";

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public CdcSwipeController(Context context) {
		this.context = context;
		bleManager = BleManager.getInstance(this.context, bleStateListener);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 蓝牙状态监听，当蓝牙扫描状态发生变化时
	 */
	private DeviceStateListener bleStateListener = new DeviceStateListener() {
		/**
		 * 扫描状态变化
		 */
		@Override
		public void onScanStateChanged(int status, DcBleDevice dev) {
			BlueLog.debug("CDCSwipeController", "state::" + status);
			if (status == stateOn) {// 开启
				collectScannedDevices();
				if (null != mainHandler)
					mainHandler.sendEmptyMessage(1063);
			} else if (status == stateOff) {
				if (null != mainHandler)
					mainHandler.sendEmptyMessage(1064);
			}
		}

		@Override
		public void onConnectionStateChanged(int status, DcBleDevice dev) {
			BlueLog.debug("CDCSwipeController", "state::" + status);
			if (status == stateOff) {
				if (null != mainHandler)
					mainHandler.sendEmptyMessage(1002);
			} else if (status == stateOn) {
				if (null != mainHandler)
					mainHandler.sendEmptyMessage(1001);
			} else {
				if (null != mainHandler)
					mainHandler.sendEmptyMessage(1004);
			}
		}
	};

	/**
	 * 将最终结果返回到android部分
	 */
	private Handler mainHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1001: // 已连接
				if (null != listener)
					listener.onConnected();
				break;
			case 1002: // 已断开
				busy = false;
				if (null != listener)
					listener.onDisconnected();
				break;
			case 1003: // 设备未连接
				busy = false;
				if (null != listener)
					listener.onDeviceNotConnected();
				break;
			case 1004: // 连接中断
				busy = false;
				BlueLog.debug("CDCSwipeController",
						"DcConstant.STATE_DISCONNECTED");
				if (null != listener)
					listener.onConnectionInterrupted();
				break;
			case 1022: // 磁条卡数据
				busy = false;
				parsedMap = buildTrackInfo((Map<String, String>) msg.obj);
				if (null != parsedMap) {
					cardType = 1;
					parsedMap.put("CRADTYPE", "1");
					parsedMap.put("ICCARDFLAG", "1");
					if (null != listener)
						listener.onCardInfo(parsedMap);
				}
				break;
			case 1026: // PBOC数据
				busy = false;
				parsedMap = buildPbocTransTlv((Map<String, String>) msg.obj);
				if (null != parsedMap) {
					cardType = 2;
					parsedMap.put("CRADTYPE", "0");
					parsedMap.put("ICCARDFLAG", "2");
					if (null != listener)
						listener.onCardInfo(parsedMap);
				}
				break;
			case 1063: // 扫描成功
				BlueLog.debug("CDCSwipeController", "DcConstant.STATE_SCAN_SUCCESS");
				if (null != listener)
					listener.onDevicesFound(scannedDevices);
				break;
			case 1064: // 扫描结束
				BlueLog.debug("CDCSwipeController", "DcConstant.STATE_SCAN_OVER");
				if (null != listener)
					listener.onScanFinished();
				break;
			case 1032: // PIN密文
				busy = false;
				dealPinBlock(resultMap);
				break;
			case 1065:
				listener.onExtraInfo(extraMap);
				break;
			case 1067: // 已识别卡类型
				if (null != listener)
					listener.onCardDetected();
				break;
			case 1068:
				if (null != listener)
					listener.onResetFailed();
				break;
			case 1069:
				if (null != listener)
					listener.onInputPin();
				break;
			case 1070: // QPBOC数据
				busy = false;
				parsedMap = buildPbocTransTlv((Map<String, String>) msg.obj);
				if (null != parsedMap) {
					cardType = 3;
					parsedMap.put("CRADTYPE", "0");
					parsedMap.put("ICCARDFLAG", "3");
					if (null != listener)
						listener.onCardInfo(parsedMap);
				}
				break;
			case 1071:
				if (null != listener)
					listener.onPbocLog();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 将状态信息返回到android部分
	 */
	private Handler stateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// 将状态信息发送给JAVA部分
			if (null != listener)
				listener.onError(msg.what);

			if (msg.what != 1007) // 1007表示设备忙，此时保持忙碌状态
				busy = false;
		}
	};

	/**
	 * 开启设备时进行处理
	 * 
	 * @param res_map
	 * @return
	 */
	private int dealOpenDevice(Map<String, String> res_map) {
		int ret = 0;
		BlueLog.debug("CDCSwipeController", "dealOpenDevice...");
		if (res_map == null) {
			BlueLog.debug("CDCSwipeController", "dealOpenDevice...resMap is null");
			stateHandler.sendEmptyMessage(10001);
			return ret;
		}
		String str_resp_code = res_map.get("0000");
		if (checkResponseCode(str_resp_code)) {
			String str_in_type = res_map.get("01");
			if (str_in_type != null) {
				if (str_in_type.charAt(0) == 2)// PBOC卡
					ret = 2;
				else if (str_in_type.charAt(0) == 1) // 读磁条卡
					ret = 1;
				else if (str_in_type.charAt(0) == 3)
					// QPBOC卡
					ret = 3;
				else if (str_in_type.charAt(0) == 4)
				{
					mainHandler.sendEmptyMessage(1071);
					return ret;
				} else
					ret = 0;

				mainHandler.sendEmptyMessage(1067);

			}
			String str_PINKeyMode = res_map.get("02");
			if (str_PINKeyMode != null) {
				CardSession.pinKeyMode = str_PINKeyMode;
			}
		}
		return ret;
	}

	/**
	 * 检查交易返回码
	 * 
	 * @param str_resp_code
	 * @return
	 */
	private boolean checkResponseCode(String str_resp_code) {
		boolean valid = false;
		if ("0001".equals(str_resp_code))
			stateHandler.sendEmptyMessage(10001);
		else if ("0002".equals(str_resp_code))
			mainHandler.sendEmptyMessage(1068);
		else if ("0003".equals(str_resp_code))
			stateHandler.sendEmptyMessage(1008);
		else if ("0005".equals(str_resp_code))
			mainHandler.sendEmptyMessage(1069);
		else if ("0006".equals(str_resp_code)) {

		}
		else if ("0000".equals(str_resp_code))
			valid = true;
		return valid;
	}

	/**
	 * 处理磁道内容并通知listener
	 * 
	 * @param map_track
	 */
	private Map<String, String> buildTrackInfo(Map<String, String> map_track) {

		Map<String, String> map_track_info = new HashMap<String, String>();

		BlueLog.debug("CDCSwipeController", "getTrackInfoTLV...");
		String str_resp_code = map_track.get("0000");
		if ((checkResponseCode(str_resp_code)) == false) {
			return null;
		}

		String str_cardStatus = map_track.get("01");
		if ((str_cardStatus != null) && !"00".equals(str_cardStatus)) // 读取磁卡数据失败
		{
			listener.onError(1002);
			return null;
		}

		String str_random = map_track.get("03");
		if (null != str_random && !"".equals(str_random)) {
			map_track_info.put("RANDOM", str_random);
		} else {
			map_track_info.put("RANDOM", "0000000000000000");
		}

		String random_Str = map_track.get("04");
		if (random_Str != null) {
			if (cardNumber == null) {
				listener.onError(1002);
				return null;
			} else {
				map_track_info.put("RANDOM", random_Str);
			}
		}
		// 处理卡号
		str_resp_code = map_track.get("05");
		if (str_resp_code != null) {
			cardNumber = str_resp_code.replaceAll("F", "");
			if (cardNumber == null) {
				listener.onError(1002);
				return null;
			}
			map_track_info.put("CARDNUMBER", cardNumber);
		}

		// 处理有效期
		str_resp_code = map_track.get("06");
		if (str_resp_code != null) {
			if (str_resp_code.length() > 4) {
				map_track_info.put("EXPIRED", str_resp_code.substring(0, 4));
			} else {
				map_track_info.put("EXPIRED", str_resp_code);
			}
		} else {
			map_track_info.put("EXPIRED", "00");
		}

		// 处理第二磁道长度
		str_resp_code = map_track.get("08");
		if (str_resp_code != null) {
			if (str_resp_code == null || "00".equals(str_resp_code)
					|| "FF".equals(str_resp_code)) {
				listener.onError(1004);
				return null;
			}
			Log.e("CDCSwipeController", str_resp_code);
			map_track_info.put("TRACK2LENGTH", str_resp_code);
		}

		// 处理第二磁道
		str_resp_code = map_track.get("0A");
		if (str_resp_code != null && str_resp_code.length() > 0) {
			map_track_info.put("TRACK2", str_resp_code);
		}

		// 处理第三磁道
		boolean hasTrack3 = false;
		str_resp_code = map_track.get("0B");
		if (str_resp_code != null && str_resp_code.length() > 0) {
			map_track_info.put("TRACK3", str_resp_code);
			hasTrack3 = true;
		} else {
			map_track_info.put("TRACK3LENGTH", "0");
		}

		if (hasTrack3 == true) {
			str_resp_code = map_track.get("09");
			if (str_resp_code != null) {
				map_track_info.put("TRACK3LENGTH", str_resp_code);
			}
		}

		map_track_info.put("NEEDPIN", "01");
		if (StringUtil.isEmpty(map_track.get("TAG59"))) {
			map_track_info.put("TAG59", "");
		} else {
			map_track_info.put("TAG59", map_track.get("TAG59"));
		}

		return map_track_info;
	}

	/**
	 * 处理pboc交易过程中返回的内容并通知listener
	 * 
	 * @param res_map
	 */
	private Map<String, String> buildPbocTransTlv(Map<String, String> res_map) {
		BlueLog.debug("CDCSwipeController", "dealPBOCTransTLV...");

		String str_resp_code = null;
		Map<String, String> map_pboc = new HashMap<String, String>();
		str_resp_code = res_map.get("0000");
		if (checkResponseCode(str_resp_code)) {
			str_resp_code = res_map.get("57");
			if (null != str_resp_code) {
				map_pboc.put("TRACK2LENGTH",
						String.valueOf(str_resp_code.length()));
				map_pboc.put("TRACK2", str_resp_code);

				str_resp_code = res_map.get("DF75");
				if (null != str_resp_code) {
					if ("09".equals(str_resp_code))
					{
						String region_55_Str = res_map.get("55");
						BlueLog.debug("CDCSwipeController", "region_55_Str::"
								+ region_55_Str);
						map_pboc.put("ICDATA", region_55_Str);
						map_pboc.put("NEEDPIN", "01");
					} else if ("03".equals(str_resp_code)) {

						String region_55_Str = res_map.get("55");
						BlueLog.debug("CDCSwipeController", "region_55_Str::"
								+ region_55_Str);
						map_pboc.put("ICDATA", region_55_Str);
						map_pboc.put("NEEDPIN", "00");
					} else if ("02".equals(str_resp_code)) {
						// FAILED回复
						listener.onError(2000);
						return null;
					} else if ("05".equals(str_resp_code)) {
						// FAILED回复
						listener.onError(2001);
						return null;
					} else {
						// FAILED回复
						listener.onError(2002);
						return null;
					}
				}

				// 卡号
				str_resp_code = res_map.get("5A");
				if (null != str_resp_code) {
					cardNumber = str_resp_code.replaceAll("F", "");
					if (cardNumber == null || "".equals(cardNumber)) {
						listener.onError(1002);
						return null;
					}
					map_pboc.put("CARDNUMBER", cardNumber);
				}

				str_resp_code = res_map.get("5F34");
				if (null != str_resp_code && !"".equals(str_resp_code)) {
					map_pboc.put("CRDSQN", str_resp_code); // 卡序列号
				} else {
					map_pboc.put("CRDSQN", "00");
				}

				str_resp_code = res_map.get("5F24");
				if (null != str_resp_code && !"".equals(str_resp_code)) {
					if (str_resp_code.length() > 4) {
						map_pboc.put("EXPIRED", str_resp_code.substring(0, 4)); // 有效期
					} else {
						map_pboc.put("EXPIRED", str_resp_code);
					}
				} else {
					map_pboc.put("EXPIRED", "00");
				}

				if (StringUtil.isEmpty(res_map.get("TAG59"))) {
					map_pboc.put("TAG59", "");
				} else {
					map_pboc.put("TAG59", res_map.get("TAG59"));
				}

				String str_random = res_map.get("03");
				if (str_random != null && !"".equals(str_random)) {
					map_pboc.put("RANDOM", str_random);
				} else {
					map_pboc.put("RANDOM", "0000000000000000");
				}
			} else {
				listener.onError(1004);
				return null;
			}
		} else {
			return null;
		}

		return map_pboc;
	}

	/**
	 * 对加密PIN数据进行处理
	 * 
	 * @param res_map
	 */
	private void dealPinBlock(Map<String, String> res_map) {
		BlueLog.debug("CDCSwipeController", "dealPinBlockForListener...");
		String str_resp_code = null;
		if (null == res_map)
			listener.onError(10001);
		else {
			str_resp_code = res_map.get("0000");
			if (checkResponseCode(str_resp_code)) {
				str_resp_code = res_map.get("01");
				if (null != str_resp_code) {
					if (str_resp_code.equals("00")) {
						listener.onPbocLog();
					} else {
						str_resp_code = res_map.get("02");
						if (null == str_resp_code)
							listener.onError(10001);
						else
							listener.onPinBlock(str_resp_code);
					}

				}
			} else
				return;
		}
	}

	/**
	 * 采集扫描到的蓝牙设备
	 */
	private void collectScannedDevices() {
		try {
			scannedDevices.clear();
			if (bleManager != null) {
				List<DcBleDevice> devices = bleManager.getScannedDevices();
				for (DcBleDevice dev : devices) {
					BlueLog.info("CDCSwipeController", "address::"
							+ dev.getAddress());
					scannedDevices.add(dev);
				}
			}
		} catch (Exception e) {
			BlueLog.info("CDCSwipeController", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 判断当前蓝牙设备是否可用
	 * 
	 * @return
	 */
	private boolean checkCanStart() {
		boolean canStart = true;
		if (!isConnected()) { // 检查当前蓝牙设备是否已连接
			mainHandler.sendEmptyMessage(1003);
		} else if (busy) { // 检查当前蓝牙设备是否正在执行其他操作
			stateHandler.sendEmptyMessage(1007);
		} else { // 当前蓝牙设备可以开始进行其他业务数据交换
			canStart = false;
		}
		return canStart;
	}

	/**
	 * 释放内存
	 */
	public void release() {
		busy = false;
		scannedDevices.clear();
		resultMap = null;
		parsedMap = null;
		swipeMode = 0;
		amount = "";
		cardType = 0;
		cardNumber = "";

		bleManager.release();
		bleManager = null;
		bluetoothAdapter = null;
		context = null;
	}

	/**
	 * P84相关业务参数设置
	 * 
	 * @param p84Parameter
	 * @param value
	 */
	public void setSwiperParameter(int p84Parameter, Object value) {
		BlueLog.debug("CDCSwipeController", "enter setSwiperParameters ......");
		switch (p84Parameter) {
		case 1:
			swipeMode = Integer.parseInt(String.valueOf(value));
			break;
		default:
			break;
		}
	}

	/**
	 * 注册P84Controller调用的回调接口
	 * 
	 * @param listener
	 */
	public void setListener(SwipeListener listener) {
		this.listener = listener;
	}

	/**
	 * 连接P84设备
	 * 
	 * @param address
	 * @param timeout
	 */
	public void connectDevice(String address, long timeout) {
		BlueLog.debug("CDCSwipeController", "enter connectDevice ......");
		if (!bluetoothAdapter.isEnabled()) {
			listener.onError(2003);
			return;
		}
		bleManager.connect(address, timeout * 1000);
	}

	/**
	 * 断开与当前P84设备的连接
	 */
	public void disconnectDevice() {
		BlueLog.debug("CDCSwipeController", "enter disconnectDevice ......");
		if (null != bleManager)
			bleManager.disconnect();
	}

	/**
	 * 执行指定交易金额和超时时间的刷卡/IC交易操作
	 * 
	 * @param amount
	 * @param timeout
	 */
	public void startSwiper(final String amount, final long timeout) {
		BlueLog.debug("CDCSwipeController", "enter startSwiper ......");
		if (this.checkCanStart())
			return;

		if (amount == null || "".equals(amount))
			this.amount = "0.00";
		else
			this.amount = amount;

		busy = true;
		listener.onWaitingForCard();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (bleManager != null) {
						BlueLog.debug("CDCSwipeController", "startCSwiper kaishi......");
						resultMap = bleManager.openDevice(swipeMode,
								CdcSwipeController.this.amount, '\u0003',
								(int) timeout);
						BlueLog.debug("CDCSwipeController", "startCSwiper end......");
						int openResult = dealOpenDevice(resultMap);
						if (openResult == 1) { // 刷的是磁条卡
							resultMap = bleManager.readTrackData();
							mainHandler
									.sendMessage(mainHandler.obtainMessage(1022, resultMap));
						} else if (openResult == 2) { // PBOC
							resultMap = bleManager.startPbocTrans(swipeMode,
									CdcSwipeController.this.amount);
							mainHandler
									.sendMessage(mainHandler.obtainMessage(1026, resultMap));
						} else if (openResult == 3) { // QPBOC
							resultMap = bleManager.startQpbocTrans(swipeMode,
									CdcSwipeController.this.amount);
							mainHandler
									.sendMessage(mainHandler.obtainMessage(1070, resultMap));
						}
					} else {
						BlueLog.info("CDCSwipeController",
								"startCSwiper... m_blueManager is null");
					}
				} finally {
					busy = false;
				}
			}
		}).start();
	}

	/**
	 * 停止执行刷卡操作
	 */
	public void stopSwiper() {
		if (bleManager != null) {
			if (!bleManager.isConnected()) {
				listener.onDeviceNotConnected();
			} else {
				bleManager.stopSwiper();
			}
		}
	}

	/**
	 * 判断设备是否已连接
	 * 
	 */
	public boolean isConnected() {
		return (bleManager != null) ? bleManager.isConnected() : false;
	}
}
