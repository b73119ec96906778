/*
 * Drives a Bluetooth card-swipe terminal behind the MPosManager interface. It switches and scans
 * the phone's Bluetooth adapter, connects to a terminal by address, and then exchanges command
 * frames through the shared AndroidDeviceApi; each reply ends in a two-byte status word, and 0x90
 * 0x00 means success. setListener has to run before the device commands: it stores the Context and
 * listener, builds the ADIAdapter over deviceApi and registers the broadcast receiver, while
 * Destroy and CancelListener undo this. doGetTerminalID, doTrade and requestPIN fill the cached
 * terminalIdInfo, cardTradeData and macResult, and the getter methods only read those caches
 * afterwards. Most failures come back as negative result codes instead of exceptions.
 */
package com.cylalix.tymposlib.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.dalledor.wyzf.inf.Logger;
import com.dalledor.wyzf.inf.MPosManager;
import com.dalledor.wyzf.inf.StatusListener;
import com.cylalix.ADIAdapter.Lib.ADIAdapter;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.tymposlib.model.PosDataItem;
import com.cylalix.tymposlib.model.PosDataPair;
import com.cylalix.tymposlib.model.PosDataRecord;
import com.cylalix.tymposlib.utils.HexUtil;
import com.cylalix.tymposlib.utils.TlvItem;
import com.cylalix.tymposlib.utils.TlvParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

public class WYBTSwipeManager implements MPosManager{

	/**
	 * What codes for messageHandler; SetBlueToothAddress posts MSG_CONNECTED with the object 101
	 * once both connection flags read true.
	 */
	public static final int MSG_CONNECTED = 1001;
	public static final int MSG_DISCONNECTED = 1002;

	/**
	 * Built with a reference to this manager; SetBlueToothAddress sends it the connected notice.
	 */
	WyBtSwipeHandler messageHandler = new WyBtSwipeHandler(this);

	/**
	 * Set by setListener and cleared by CancelListener.
	 */
	StatusListener statusListener;
	private Context context;
	/** The address SetBlueToothAddress was last asked to connect to. */
	String terminalAddress;

	private WyBtSwipeReceiver eventReceiver;

	/**
	 * Null on a device without Bluetooth, so the methods that use this field test it first and
	 * report false or null.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Filled only when both commands in doGetTerminalID succeed: part1 is the tag 06 value and
	 * part2 the PSAMID. It is reset to null at the start of each call, so after a failure the two
	 * ID getters return null.
	 */
	private PosDataPair terminalIdInfo;
	/**
	 * Reset at the start of doTrade and rebuilt in its success branches. Part1 is the card number,
	 * 2 track 2, 3 track 3, 4 expiry, 5 service code, 6 card sequence number and 7 IC data; part9
	 * is added later by requestPIN.
	 */
	private PosDataRecord cardTradeData;
	/**
	 * Holds the MAC from getMacData, which is null when the MAC command failed; only doTrade's
	 * success branches replace it.
	 */
	private PosDataItem macResult;

	ADIAdapter adiAdapter;
	/**
	 * Set to true at the start of each SetBlueToothAddress; that method's wait loop also stops as
	 * soon as this turns false.
	 */
	boolean connectPending = true;

	@Override
	public void Close() {
		// With no link this only logs and returns; otherwise any exception from disConnect is
		// printed, not thrown.
		if(!isConnected()){
			Logger.e("无设备连接，无需要断开！");
			return;
		}

		try {
			deviceApi.disConnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void Destroy() {
		try {
			// Clearing eventReceiver after unregistering makes repeated calls do nothing; an
			// unregister failure is only printed.
			if(context != null && eventReceiver != null) {
				// 接收器注册在ApplicationContext上，需在同一Context上注销
				context.getApplicationContext().unregisterReceiver(eventReceiver);
				eventReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 打开手机蓝牙功能
	 * @return	true:打开成功；false:打开失败(或在timeout内无法完成该操作)
	 */
	public boolean OpenBT() {
		boolean status = true;
		// An adapter that is already on returns true at once without calling enable.
		if(!isBTEnabled()) {
			if(bluetoothAdapter != null) {
				bluetoothAdapter.enable();
				long start = SystemClock.elapsedRealtime();

				// Polls the adapter state every 20 ms for up to 8000 ms. For example, if STATE_ON
				// appears after 350 ms it logs 350 and returns true; at 8000 ms it gives up with
				// false. An interrupted sleep is printed and the loop goes on.
				while(true) {
					long end = SystemClock.elapsedRealtime();

					if(end - start >= 8000) {
						status = false;
						break;
					}else {
						if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
							Logger.d("打开蓝牙耗时:" + (end - start));
							break;
						}
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else
				status = false;
		}
		return status;
	}

	/** 关闭手机蓝牙功能
	 * @return	true:关闭成功；false:关闭失败(或在timeout内无法完成该操作)
	 */
	@Override
	public boolean closeBT() {
		boolean status = true;
		// Unlike OpenBT, this calls disable even when Bluetooth is already off; the first poll
		// then sees STATE_OFF and returns true. It polls every 10 ms with the same 8000 ms limit.
		if(bluetoothAdapter != null) {
			bluetoothAdapter.disable();
			long start = SystemClock.elapsedRealtime();
			while(true) {
				long end = SystemClock.elapsedRealtime();

				if(end - start >= 8000) {
					status = false;
					break;
				}else {
					if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
						Logger.d("断开蓝牙耗时:" + (end - start));
						break;
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}else
			status = false;
		return status;
	}

	@Override
	public void CancelListener() {
		// Destroy has to run before context is nulled, because it needs the context to unregister
		// the receiver.
		Destroy();
		statusListener = null;
		context = null;
	}

	@Override
	public boolean setListener(Context ctx, StatusListener listener) {

		// Unregisters any receiver from an earlier call so that calling setListener twice does not
		// leave two receivers registered.
		Destroy();
		this.context = ctx;
		this.statusListener = listener;

		// A new ADIAdapter is built on each call, over the new context and the shared deviceApi.
		adiAdapter = new ADIAdapter(ctx,deviceApi);

		// The receiver gets discovery results, ACL disconnects, audio-becoming-noisy and headset
		// plug broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);

		eventReceiver = new WyBtSwipeReceiver(this);

		// Registered on the application context, matching the context Destroy unregisters from.
		// The method returns true whenever registration does not throw.
		context.getApplicationContext().registerReceiver(eventReceiver, filter);
		return true;
	}
	/**
	 * The single command channel to the terminal: every transCommand in this class and the
	 * ADIAdapter built in setListener go through this instance.
	 */
	private AndroidDeviceApi deviceApi = new AndroidDeviceApi<>();
	/**
	 * <p>
	 * 该接口将mac明文转为mac密文
	 * 
	 * @param strTermMacIpEK00
	 *            mac数据(十六进制字符串)
	 * @return 设备返回的MAC数据(十六进制大写)，失败返回null
	 */
	@SuppressLint("NewApi")
	private String getMacData(String strTermMacIpEK00) {
		String ret = null;

		// Null or blank input logs and returns null without touching the device.
		if (strTermMacIpEK00 == null
				|| strTermMacIpEK00.trim().length() == 0) {
			Logger.e("计算MAC失败:" + "传入的数据长度有误");
		} else {
			byte[] terminalMacDataUpay = (HexUtil
					.hexToBytes(strTermMacIpEK00));

			byte[] lenCmd = {};
			// Data of 256 bytes or more gets a 7-byte header whose last two bytes are the
			// big-endian length. For example, 300 bytes gives 0x01, 0x2C. Shorter data gets an
			// empty prefix and is sent alone.
			if (terminalMacDataUpay.length < 256) {
				lenCmd = new byte[] {};
			} else {

				lenCmd = new byte[] { (byte) 0xf0, (byte) 0xa6, 0X00, 0X00,
						0X00, (byte) (terminalMacDataUpay.length / 256),
						(byte) (terminalMacDataUpay.length % 256) };
			}
			byte[] cmd = new byte[lenCmd.length
					+ terminalMacDataUpay.length];

			System.arraycopy(lenCmd, 0, cmd, 0, lenCmd.length);
			System.arraycopy(terminalMacDataUpay, 0, cmd, lenCmd.length,
					terminalMacDataUpay.length);
			try {
				byte[] retbuf = new byte[300];
				// Reads up to 300 reply bytes with a 3000 ms timeout; zero or a negative value
				// means no reply, and the method returns null.
				int dataLen = deviceApi.transCommand(cmd, cmd.length, retbuf,3000);
				if (dataLen >0) {
					byte[] responseData = new byte[dataLen];
					System.arraycopy(retbuf, 0, responseData, 0,dataLen);

					// On 0x90 0x00 the status word is cut off and the rest is returned as
					// uppercase hex. A one-byte reply makes this index -1, which throws inside the
					// try, so the method also returns null.
					if (responseData[dataLen - 2] == (byte) 0x90
							&& responseData[dataLen - 1] == 0x00) {
						Logger.d("");

						retbuf = Arrays.copyOfRange(responseData, 0, dataLen - 2);
						ret = HexUtil.bytesToHex(retbuf).toUpperCase();
					} else {
						Logger.d("");
					}
				} else {
					Logger.d("指令交互超时");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	public boolean startBTDiscovery() {
		// Returns false without an adapter. Devices found during the scan arrive as ACTION_FOUND
		// broadcasts to the receiver registered in setListener.
		return bluetoothAdapter != null ? bluetoothAdapter.startDiscovery() : false;
	}

	@Override
	public boolean cancelBTDiscovery() {
		return bluetoothAdapter != null ? bluetoothAdapter.cancelDiscovery() : false;
	}

	/** 判断手机蓝牙功能是否已打开
	 * @return	true:已经打开蓝牙；false:蓝牙未打开或未知
	 */
	@Override
	public boolean isBTEnabled() {
		return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
	}

	/** 判断手机蓝牙是否正在扫描外部蓝牙设备
	 * @return true:正在扫描；false:未在扫描
	 */
	@Override
	public boolean isBTDiscovering() {
		return bluetoothAdapter != null ? bluetoothAdapter.isDiscovering() : false;
	}

	/**
	 * 获取本地蓝牙设备绑配过的设备列表信息信息
	 * 
	 * @return	返回蓝牙绑配过的设备列表信息，无绑配设备时返回null
	 */
	@Override
	public ArrayList getBTBondedDevices() {
		// Returns null, not an empty list, both when there is no adapter and when nothing is
		// bonded, so callers must test for null.
		ArrayList devArrayList = null;

		if(bluetoothAdapter != null) {
			ArrayList<BluetoothDevice> bondedList = new ArrayList<BluetoothDevice>();
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			// If there are paired devices
			if (pairedDevices != null && pairedDevices.size() > 0) {
				for (BluetoothDevice dev : pairedDevices) {
					bondedList.add(dev);
				}
				devArrayList = bondedList;
			}
		}

		return devArrayList;
	}

	/** 判断POS与手机蓝牙是否已建立连接
	 * @return	true:已连接；false:未连接
	 */
	@Override
	public boolean isConnected() {
		// Both static flags must be true; they are kept in BlueToothConfig and BlueToothUtil, so
		// the state is shared by every instance of this class.
		return BlueToothConfig.BT_CONN_STATE && BlueToothUtil.ACL_BT_CONN_STATE;
	}

	/** 根据蓝牙地址设置蓝牙信息值
	 * @param address
	 * @return	设置成功 返回 true；否则返回false
	 */
	@Override
	public boolean SetBlueToothAddress(String address) {
		boolean status = false;

		try {
			// Reset first so that a false value left by an earlier attempt does not end this
			// attempt's wait loop at once.
			connectPending = true;
			if(deviceApi == null) {
				Logger.e("");
				return status;
			}

			if(address == null || address.length() == 0){
				Logger.e("传入的参数设备MAC不正确");
				return status;
			}

			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// An invalid address makes getRemoteDevice throw IllegalArgumentException, and the
			// catch below turns that into false.
			BluetoothDevice MobileDevice = btAdapter.getRemoteDevice(address);

			if(MobileDevice == null) {
				Logger.d("无法找到MAC对应的设备");
				return status;
			}

			Logger.d(address + "");
			String devicePN = getDevicePN(address);
			Logger.d(devicePN + "");
			terminalAddress = address;
			// The connect thread runs on its own while this method blocks the calling thread,
			// polling every 10 ms for up to 30000 ms.
			new WyBtSwipeConnectThread(WYBTSwipeManager.this, devicePN, MobileDevice).start();

			long start = SystemClock.elapsedRealtime();
			while(connectPending && (SystemClock.elapsedRealtime()-start) <= 30000){
				if(isConnected()){
					// Posts MSG_CONNECTED to messageHandler and returns true. A timeout, or
					// connectPending turning false first, returns false.
					messageHandler.obtainMessage(WYBTSwipeManager.MSG_CONNECTED, Integer.valueOf(101)).sendToTarget();

					status = true;
					break;
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("");
		}
		return status;
	}

	/** 根据MAC地址解析设备PN
	 * @param mac
	 * @return 设备PN
	 */
	private String getDevicePN(String mac) {

		String pn = null;
		// Colons are removed and letters uppercased before the prefix test, so "aa:bb" is tested
		// as "AABB"; the method returns null when the test fails.
		String tmp = mac.replaceAll(":", "");
		tmp = tmp.toUpperCase(Locale.getDefault());
		if(tmp.startsWith("")) {
			pn = "";
		}
		return pn;
	}

	/** 根据MAC地址前缀判断设备类型
	 * @param mac
	 * @return	true:前缀匹配；false:不匹配
	 */
	public static boolean isTYDevice(String mac) {
		// Uses the same normalisation as getDevicePN; a null mac throws NullPointerException.
		return mac.replaceAll(":", "").toUpperCase(Locale.getDefault()).startsWith("");
	}

	@Override
	public void setDebugMode(boolean log) {
		Logger.setDebug(log);
	}

	/** 根据蓝牙地址取消与手机蓝牙之间配对绑定
	 * @param address
	 * @return	true:取消配对成功;false:取消配对失败(或未知)
	 */
	@Override
	public boolean removeBonded(String address) {
		boolean status = false;
		if(bluetoothAdapter != null) {
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			if(device == null)
				Logger.d("");
			else {
				// A device that is not bonded counts as already unbonded, and the method returns
				// true.
				if(device.getBondState() != BluetoothDevice.BOND_BONDED)
					status = true;
				else {
					try {
						Method md;
						// removeBond is not public on BluetoothDevice, so it is called by
						// reflection. The method then polls every 10 ms for up to 3000 ms for
						// BOND_NONE. Reflection errors are printed, and status stays false.
						md = BluetoothDevice.class.getMethod("removeBond");
						md.invoke(device);

						long start = SystemClock.elapsedRealtime();
						while(true) {
							long end = SystemClock.elapsedRealtime();

							if(end - start >= 3000) {
								return false;
							}else {
								if(device.getBondState() == BluetoothDevice.BOND_NONE) {
									Logger.d("清除配对耗时:" + (end - start));
									return true;
								}
							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return status;
	}

	/** 取消手机蓝牙所有配对过的设备，避免了用户手机界面来回操作
	 * @return true:配置操作成功;false:配置操作失败
	 */
	@Override
	public boolean removeAllBonded() {
		boolean status = false;
		try {
			if(bluetoothAdapter != null) {
				Set<BluetoothDevice> devBonded = bluetoothAdapter.getBondedDevices();

				if (devBonded != null && devBonded.size() > 0) {
					// The results of the single removeBonded calls are ignored: any non-empty
					// bonded set makes the method return true, and an empty set returns false.
					for (BluetoothDevice dev : devBonded) {
						removeBonded(dev.getAddress());
					}
					status = true;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	@Override
	public int doGetTerminalID() {
		// Runs two commands in order, and only the second runs after the first succeeds. Codes: -1
		// for no link, -21 for no reply, -22 for a bad status on the first command, -23 for a bad
		// status on the second, -24 for any exception.
		int ret = -100;
		try {
			terminalIdInfo = null;

			if (!isConnected()) {
				Logger.e("当前无设备连接");
				return -1;
			}

			// 组包
			byte[] lenCmd = {};

			byte[] cmd = new byte[lenCmd.length];
			System.arraycopy(lenCmd, 0, cmd, 0, lenCmd.length);

			// 发送指令
			byte[] retbuf = new byte[300];
			int dataLen = deviceApi
					.transCommand(cmd, cmd.length, retbuf, 3000);

			if (dataLen > 0) {
				byte[] responseData = new byte[dataLen];
				System.arraycopy(retbuf, 0, responseData, 0, dataLen);

				if (responseData[dataLen - 2] != (byte) 0x90
						|| responseData[dataLen - 1] != 0x00) {
					Logger.d("");
					return -22;
				} else {
					// Drops the status word so that only the payload is converted to hex.
					dataLen -= 2;
					String tlvData = Utils.bytesToHexString(responseData, dataLen);

					// Parses the payload as TLV with tag "06". If no item comes back, indexing
					// items[0] throws, and the catch reports -24.
					TlvParser tlvp = new TlvParser(new String[]{"06"});
					TlvItem[] items = tlvp.parse(Utils.hexString2Bytes(tlvData));

					String cardTradeSeqNo = Utils.bytesToHexString(items[0].getData(),items[0].getData().length);
					Logger.d(""+cardTradeSeqNo);

					// 获取设备的PSAMID
					lenCmd = new byte[] {};
					cmd = new byte[lenCmd.length];
					System.arraycopy(lenCmd, 0, cmd, 0, lenCmd.length);

					// 发送指令
					retbuf = new byte[300]; // 返回内容：PSAMID
					dataLen = deviceApi
							.transCommand(cmd, cmd.length, retbuf, 3000);

					if (dataLen > 0) {
						responseData = new byte[dataLen];
						System.arraycopy(retbuf, 0, responseData, 0, dataLen);

						if (responseData[dataLen - 2] != (byte) 0x90
								|| responseData[dataLen - 1] != 0x00) {
							Logger.d("");
							return -23;
						} else {
							dataLen -= 2;
							String psamId = Utils.bytesToHexString(responseData,dataLen);

							Logger.d("PSAMID:" + psamId);

							terminalIdInfo = new PosDataPair();
							terminalIdInfo.setPart1(cardTradeSeqNo);
							terminalIdInfo.setPart2(psamId);
							ret = 0;
						}
					} else {
						Logger.d("");
						return -21;
					}
				}
			} else {
				Logger.d("");
				return -21;
			}
		} catch (Exception e) {
			Logger.e("error occurs trying to involke getDeviceID");
			ret = -24;
		}
		return ret;
	}

	@Override
	public String getTerminalIDTid() {
		// Tag 06 value from the last successful doGetTerminalID, or null.
		return terminalIdInfo==null?null:terminalIdInfo.getPart1();
	}

	@Override
	public String getTerminalIDPid() {
		// PSAMID from the last successful doGetTerminalID, or null.
		return terminalIdInfo==null?null:terminalIdInfo.getPart2();
	}

	@Override
	public int setSleepTime(String sleepTime) {
		int ret = -100;
		if (!isConnected()) {
			Logger.e("当前无设备连接");
			return -1;
		}
		// Takes milliseconds and sends seconds: "60000" becomes 60, sent as 0x00, 0x3C.
		// Integer.valueOf runs outside the try, so a non-numeric string throws
		// NumberFormatException to the caller.
		int time = Integer.valueOf(sleepTime)/1000;
		byte[] cmd = {};
		try {
			// The limit is in seconds, so accepted inputs run from 10000 to 65535999 ms; anything
			// outside returns -90.
			if (time < 10 || time > 65535) {
				Logger.e("设置时间超出范围(10-65535)！");
				return -90;
			}
			cmd = new byte[] { (byte) 0xF0, 0x25, 0x00, 0x00, 0x02,
					(byte) (time / 256), (byte) (time % 256) };

			byte[] buf = new byte[300];
			int len = deviceApi.transCommand(cmd, cmd.length, buf, 3000);
			// Checks that at least two bytes came back before reading the status word; any other
			// reply returns -100.
			if (len >= 2 && buf[len-2] == (byte)0x90 && buf[len-1] == 0) {

			}else {
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		}
		ret = 0;
		return ret;
	}

	@Override
	public int doSignIn(String workingKeyArea) {
		int ret = 0;
		// The 104 hex characters split into a 40-character PIN key, a 40-character MAC key, and 16
		// plus 8 track-key characters. The track parts are joined around 16 zeros: 16 + 16 + 8 =
		// 40 characters, or 20 bytes. Each key therefore fills a 25-byte frame as 5 header bytes
		// plus 20 key bytes.
		if (workingKeyArea == null || workingKeyArea.length() != 104) {
			Logger.e("更新工作密钥失败:传入的数据长度有误");
			return -32;
		} else {
			String encPinKey = workingKeyArea.substring(0, 40);
			String encMacKey = workingKeyArea.substring(40, 80);
			String encTrackPinKey = workingKeyArea.substring(80, 96);
			String encTrackMacKey = workingKeyArea.substring(96);
			String tmpStr = "0000000000000000";
			encTrackPinKey += tmpStr;
			encTrackPinKey += encTrackMacKey;

			// Each flag is set only when its key hex is non-blank and of even length; a false flag
			// skips that key's command.
			boolean b0 = false;
			boolean b1 = false;
			boolean b2 = false;
			byte[] cmd0 = new byte[25];
			if (encPinKey == null || encPinKey.trim().length() <= 0
					|| encPinKey.length() % 2 != 0) {
			} else {
				b0 = true;
				byte[] encPinKey1 = (HexUtil
						.hexToBytes(encPinKey));
				byte[] cmd = new byte[] {};

				System.arraycopy(cmd, 0, cmd0, 0, 5);
				System.arraycopy(encPinKey1, 0, cmd0, 5, encPinKey1.length);
			}

			byte[] cmd00 = new byte[25];
			if (encMacKey == null || encMacKey.trim().length() <= 0
					|| encMacKey.length() % 2 != 0) {
			} else {
				b1 = true;
				byte[] encMacKey1 = (HexUtil
						.hexToBytes(encMacKey));
				byte[] cmd = new byte[] {};

				System.arraycopy(cmd, 0, cmd00, 0, 5);
				System.arraycopy(encMacKey1, 0, cmd00, 5, encMacKey1.length);
			}

			byte[] cmd1 = new byte[25];
			if (encTrackPinKey == null || encTrackPinKey.trim().length() <= 0
					|| encTrackPinKey.length() % 2 != 0) {
			} else {
				b2 = true;
				byte[] encTrackPinKey1 = (HexUtil
						.hexToBytes(encTrackPinKey));
				byte[] cmd = new byte[] {};
				System.arraycopy(cmd, 0, cmd1, 0, 5);
				System.arraycopy(encTrackPinKey1, 0, cmd1, 5,
						encTrackPinKey1.length);
			}
			try {
				// Connection is checked only after the three frames are built. Commands are sent
				// PIN, MAC, track in that order and stop at the first failure: -33, -34 or -35 for
				// a bad status, -31 for no reply, -36 for an exception.
				if (!isConnected()) {
					Logger.e("当前无设备连接");
					return -1;
				}

				if (b0) {
					byte[] retbuf = new byte[300];

					int dataLen = deviceApi.transCommand((cmd0),
							(cmd0).length, retbuf, 3000);
					if (dataLen > 0) {
						byte[] responseData = new byte[dataLen];
						System.arraycopy(retbuf, 0, responseData, 0, dataLen);

						if (responseData[dataLen - 2] != (byte) 0x90
								|| responseData[dataLen - 1] != 0x00) {
							Logger.d("");
							return -33;
						} else {
							Logger.d("");
						}

					} else {
						Logger.d("指令交互超时");
						return -31;
					}
				}
				if (b1) {
					byte[] retbuf = new byte[300];

					int dataLen = deviceApi.transCommand((cmd00),
							(cmd00).length, retbuf, 3000);
					if (dataLen > 0) {
						byte[] responseData = new byte[dataLen];
						System.arraycopy(retbuf, 0, responseData, 0, dataLen);

						if (responseData[dataLen - 2] != (byte) 0x90
								|| responseData[dataLen - 1] != 0x00) {
							Logger.d("");
							return -34;
						} else {
							Logger.d("");
						}

					} else {
						Logger.d("指令交互超时");
						return -31;
					}
				}
				if (b2) {
					byte[] retbuf = new byte[300];

					int dataLen = deviceApi.transCommand((cmd1),
							(cmd1).length, retbuf, 3000);
					if (dataLen > 0) {
						byte[] responseData = new byte[dataLen];
						System.arraycopy(retbuf, 0, responseData, 0, dataLen);

						if (responseData[dataLen - 2] != (byte) 0x90
								|| responseData[dataLen - 1] != 0x00) {
							Logger.d("");
							return -35;
						} else {
							Logger.d("");
						}

					} else {
						Logger.d("指令交互超时");
						return -31;
					}
				}

				Logger.d("工作密钥更新成功");
				ret = 0;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e("error occurs trying to involke getDeviceID");
				ret = -36;
			}
		}
		return ret;
	}

	@Override
	public int doTrade(String cardNo, int cardType, String termRandom,String amount, int encryptMode) {
		Logger.d("开始checkCard");
		// Cleared first so a failed trade leaves getTradeResultCardInfo returning null; macResult
		// is not cleared here.
		cardTradeData = null;
		// A null card number is sent as "0", padded to "000000000000". paddingLeft makes the
		// length a multiple of 12 hex digits, and only the first 6 bytes are copied into the
		// frame.
		byte[] carNoBytes = HexUtil.hexToBytes(paddingLeft(cardNo == null ? "0" : cardNo));
		byte[] timeBytes = HexUtil.hexToBytes(new SimpleDateFormat("").format(new Date()));

		int ret = 0;
		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				return -1;
			}
			// 组包
			byte[] cmdEntity = new byte[] {};

			// 14-byte body: 6 card-number bytes, 6 time bytes, a flag that is the character '1'
			// when no card number was given and 0 otherwise, and the encryptMode byte. It follows
			// a 5-byte header in a 19-byte frame.
			byte[] cmd = new byte[14];
			System.arraycopy(carNoBytes, 0, cmd, 0, 6);  //cardNo:byte[6]
			System.arraycopy(timeBytes, 0, cmd, 6, 6);   //datetime:byte[6]
			if(cardNo == null){
				cmd[12] = '1';
			}else {
				cmd[12] = 0;
			}
			cmd[13] = (byte) encryptMode;  //iEncryptType

			byte[] lenCmd = new byte[19];
			System.arraycopy(cmdEntity, 0, lenCmd, 0, 5);
			System.arraycopy(cmd, 0, lenCmd, 5, cmd.length);

			// 发送指令
			byte[] retbuf = new byte[300];
			int dataLen = deviceApi.transCommand(lenCmd, lenCmd.length, retbuf,3000);
			if (dataLen > 0) {
				byte[] responseData = new byte[dataLen];
				System.arraycopy(retbuf, 0, responseData, 0, dataLen);

				Hashtable<String, String> terminalInfo = new Hashtable<String, String>();
				// Status words map to results: 0x80 0x27 gives -43, 0x80 0x04 (card-number confirm
				// timeout) gives -44, 0x80 0x05 (user cancel) gives -45, 0x90 0x00 is success, and
				// anything else gives -47.
				if (responseData[dataLen - 2] == (byte)0x80
						&& responseData[dataLen - 1] == 0x27) {
					Logger.d("");
					ret= -43;
				}

				else if (responseData[dataLen - 2] == (byte)0x80
						&& responseData[dataLen - 1] == 0x04) {
					Logger.d("确认卡号超时");
					ret= -44;
				}

				else if (responseData[dataLen - 2] == (byte)0x80
						&& responseData[dataLen - 1] == 0x05) {
					Logger.d("用户取消了刷卡操作");
					ret= -45;

				}

				else if (responseData[dataLen - 2] == (byte)0x90
						&& responseData[dataLen - 1] == 0x00) {
					TlvItem[] items = null;
					String cardSeqNum = "";
					String cardNumber = "";
					String encTrack2Ex = "";
					String encTrack3Ex = "";
					String expiryDate = "";
					String serviceCode = "";
					String icData = "";

					//获取mac数据
					String macInput = amount;

					// Drops the first reply byte and the two status bytes, so dataLen - 3 bytes
					// starting at offset 1 go to the TLV parser.
					byte[] strippedApduOut = new byte[dataLen - 3];
					System.arraycopy(responseData, 1, strippedApduOut, 0, dataLen - 3);
					// The first reply byte picks the layout: 0 gives track-style fields, and any
					// other value gives the IC layout below.
					if(responseData[0] == 0){
						TlvParser tlvp = new TlvParser(new byte[]{0x01,0x02,0x03,0x04,0x05,
								0x06,0x07,0x08,0x09,0x0A});
						items = tlvp.parse(strippedApduOut);
						if(items==null || items.length< 4){
							Logger.d("checkCard返回信息不全！");
							ret = -12;
							return ret;
						}

						// Five items are card number, track 2, track 3, expiry and service code.
						// Four items have no track 3. With more than five items none of the fields
						// is filled.
						if(items.length == 5){
							if(items[0].getData()!=null
									&& items[0].getData().length> 0){
								cardNumber = Utils.bytesToHexString(items[0].getData(),items[0].getData().length);
								Logger.d("checkCard cardNumber:"+cardNumber);
							}
							if(items[1].getData()!=null
									&& items[1].getData().length> 0){
								encTrack2Ex = Utils.bytesToHexString(items[1].getData(),items[1].getData().length).toUpperCase();
								Logger.d("checkCard encTrack2Ex:"+encTrack2Ex);
							}
							if(items[2].getData()!=null
									&& items[2].getData().length> 0){
								encTrack3Ex = Utils.bytesToHexString(items[2].getData(),items[2].getData().length).toUpperCase();
								Logger.d("checkCard encTrack3Ex:"+encTrack3Ex);
							}
							if(items[3].getData()!=null
									&& items[3].getData().length> 0){
								expiryDate = Utils.bytesToHexString(items[3].getData(),items[3].getData().length);
								Logger.d("checkCard expiryDate:"+expiryDate);
							}
							if(items[4].getData()!=null
									&& items[4].getData().length> 0){
								serviceCode = Utils.bytesToHexString(items[4].getData(),items[4].getData().length);
								Logger.d("checkCard serviceCode:"+serviceCode);
							}
						}
						else if(items.length == 4){
							if(items[0].getData()!=null
									&& items[0].getData().length> 0){
								cardNumber = Utils.bytesToHexString(items[0].getData(),items[0].getData().length);
								Logger.d("checkCard cardNumber:"+cardNumber);
							}
							if(items[1].getData()!=null
									&& items[1].getData().length> 0){
								encTrack2Ex = Utils.bytesToHexString(items[1].getData(),items[1].getData().length).toUpperCase();
								Logger.d("checkCard encTrack2Ex:"+encTrack2Ex);
							}
							if(items[2].getData()!=null
									&& items[2].getData().length> 0){
								expiryDate = Utils.bytesToHexString(items[2].getData(),items[2].getData().length);
								Logger.d("checkCard expiryDate:"+expiryDate);
							}
							if(items[3].getData()!=null
									&& items[3].getData().length> 0){
								serviceCode = Utils.bytesToHexString(items[3].getData(),items[3].getData().length);
								Logger.d("checkCard serviceCode:"+serviceCode);
							}
						}

						if(cardNumber.indexOf("")>0){
							cardNumber = cardNumber.substring(0,cardNumber.length()-1);
						}

						// The MAC is computed over the amount argument, not over card data; a null
						// or blank amount gives a null MAC, and "mac" is then not stored.
						String psamMacBlock = getMacData(macInput);

						//存储mac等数据
						cardTradeData = new PosDataRecord();
						macResult = new PosDataItem();
						cardTradeData.setPart1(cardNumber);
						cardTradeData.setPart2(encTrack2Ex);
						cardTradeData.setPart3(encTrack3Ex);
						cardTradeData.setPart4(expiryDate);
						cardTradeData.setPart5(serviceCode);
						macResult.setPart1(psamMacBlock);

						terminalInfo.put("cardNumber", cardNumber);
						terminalInfo.put("expiryDate", expiryDate);
						terminalInfo.put("serviceCode", serviceCode);
						terminalInfo.put("", encTrack2Ex);
						terminalInfo.put("", encTrack3Ex);
						if (psamMacBlock != null) {
							terminalInfo.put("mac", psamMacBlock);
						}

						// Sends the end-of-transaction command after the data is captured; its
						// outcome does not change the result.
						stopTransaction();

					}
					else{
						Hashtable<String, String> icInfoTemp = new Hashtable<String, String>();

						TlvParser tlvp = new TlvParser(new byte[]{0x01,0x02,0x03,0x04,0x05,
								0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C});
						items = tlvp.parse(strippedApduOut);
						// Fewer than four IC items returns -46; the same check in the other branch
						// returns -12.
						if(items==null || items.length< 4){
							Logger.d("checkCard ic返回信息不全！");
							ret = -46;
							return ret;
						}

						//IC卡返回数据
						if(items.length >= 4){
							if(items[0].getData()!=null
									&& items[0].getData().length> 0){
								// Prefixes a "0", so a one-byte sequence 01 becomes "001".
								cardSeqNum = "0"+Utils.bytesToHexString(items[0].getData(),items[0].getData().length);
								Logger.d("checkCard ic cardSeqNum:"+cardSeqNum);
							}
							if(items[1].getData()!=null
									&& items[1].getData().length> 0){
								cardNumber = Utils.bytesToHexString(items[1].getData(),items[1].getData().length);
								Logger.d("checkCard ic cardNumber:"+cardNumber);
								if(cardNumber.indexOf("")>0){
									cardNumber = cardNumber.substring(0,cardNumber.length()-1);
								}
							}
							if(items[2].getData()!=null
									&& items[2].getData().length> 0){
								DecimalFormat decimalFormat = new DecimalFormat("0000");
								// The item's getLength() value is zero-padded to four decimal
								// digits and put in front of the hex data, so 87 becomes "0087".
								String lengthValue = decimalFormat.format(items[2].getLength());

								icData = lengthValue + Utils.bytesToHexString(items[2].getData(),items[2].getData().length).toUpperCase();
								Logger.d("checkCard ic icData:"+icData);
							}
							if(items[3].getData()!=null
									&& items[3].getData().length> 0){
								encTrack2Ex = Utils.bytesToHexString(items[3].getData(),items[3].getData().length).toUpperCase();
								Logger.d("checkCard ic encTrack2Ex:"+encTrack2Ex);
							}
							// Expiry is optional here, and it is read only when a fifth item
							// exists.
							if(items.length > 4 && items[4].getData()!=null
									&& items[4].getData().length> 0){
								expiryDate = Utils.bytesToHexString(items[4].getData(),items[4].getData().length);
								Logger.d("checkCard ic expiryDate:"+expiryDate);
							}
						}

						String psamMacBlock = getMacData(macInput);

						//存储mac等数据
						cardTradeData = new PosDataRecord();
						macResult = new PosDataItem();
						cardTradeData.setPart1(cardNumber);
						cardTradeData.setPart6(cardSeqNum);
						cardTradeData.setPart7(icData);
						cardTradeData.setPart2(encTrack2Ex);
						cardTradeData.setPart4(expiryDate);
						macResult.setPart1(psamMacBlock);

						icInfoTemp.put("cardSeqNum", cardSeqNum);
						icInfoTemp.put("cardNumber", cardNumber);
						icInfoTemp.put("icData", icData);
						icInfoTemp.put("", encTrack2Ex);
						icInfoTemp.put("expiryDate", expiryDate);
						if (psamMacBlock != null) {
							icInfoTemp.put("mac", psamMacBlock);
						}

						stopTransaction();

					}
					ret = 0;
				} else {
					Logger.d("");
					ret= -47;
				}

			} else {
				// Here -3 from transCommand is treated as a timeout (-41); requestPIN treats the
				// same value as a cancel. Other non-positive lengths give -42.
				if (dataLen == -3) {
					Logger.e("指令交互超时");
					ret = -41;
				} else {
					Logger.e("" + dataLen);
					ret = -42;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("error occurs trying to involke checkCard.");
			ret = -48;
		}
		return ret;
	}

	private String paddingLeft(String strText) {
		// Left-pads with zeros to the next multiple of 12. "123" gets 9 zeros; 12 characters stay
		// unchanged. A 16-digit number gets 8 zeros, so doTrade's first 6 bytes hold the 8 zeros
		// and the first 4 digits.
		int space = 12;
		int align = strText.length() % space;
		if (align != 0) {
			String str = "";
			int paddingLen = space - align;
			for (int i = 0; i < paddingLen; i++) {
				str += "0";
			}
			return str + strText;
		} else {
			return strText;
		}
	}

	private void stopTransaction() {
		// Only logs its outcome; exceptions are caught and logged, so callers never see a failure.
		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				return;
			}

			// 发送指令
			byte[] sendData = {};
			byte[] rcvData = new byte[300];
			int rcvLen = deviceApi.transCommand(sendData, sendData.length, rcvData,3000);
			if (rcvLen > 0) {
				byte[] respCode = new byte[rcvLen];
				System.arraycopy(rcvData, 0, respCode, 0, rcvLen);
				if (respCode[rcvLen - 2] != (byte)0x90
						|| respCode[rcvLen - 1] != 0x00) {
					Logger.d("");
				} else {
					Logger.d("交易结束指令执行成功");
				}
			} else {
				Logger.d("");
			}
		} catch (Exception e) {
			Logger.e("error occurs trying to involke checkDevice");
		}
	}

	@Override
	public String getTradeResultMacString() {
		// MAC from the last successful doTrade, or null when the MAC command failed.
		return macResult==null?null:macResult.getPart1();
	}

	@Override
	public String getTradeResultCardInfo() {
		// Joins the track 2 and track 3 hex and puts the byte count in front, as unpadded
		// uppercase hex. For example, 40 + 20 hex characters give 30 bytes and the prefix "1E"; 10
		// bytes give the single digit "A". An odd character count is rounded down by len/2.
		String respCardInfo = null;
		if(cardTradeData!=null){
			StringBuffer sBuffer = new StringBuffer();
			String mag = cardTradeData.getPart2();
			int len = 0;
			String atomic1 = cardTradeData.getPart3();
			if (mag != null && mag.length() != 0) {
				sBuffer.append(mag);
				len += mag.length();
			}

			if (atomic1 != null && atomic1.length() != 0) {
				sBuffer.append(atomic1);
				len += atomic1.length();
			}
			String hexLen = Integer.toHexString(len/2);
			hexLen = hexLen.toUpperCase();
			respCardInfo = hexLen + sBuffer.toString();
		}
		return respCardInfo;
	}

	@Override
	public String getPBOCTradeMessage() {
		// Only the IC branch of doTrade sets part7, the length-prefixed IC data.
		return cardTradeData==null?null:cardTradeData.getPart7();
	}
	@Override
	public String getTradeResultCardPwd() {
		// Part9 is written only by a successful requestPIN while a trade record exists.
		return cardTradeData==null?null:cardTradeData.getPart9();
	}
	@Override
	public int giveup() {
		boolean result = false;
		if (deviceApi != null) {
			// Returns 0 only when deviceApi reports that the cancel succeeded, and -100 otherwise,
			// including when deviceApi is null.
			result = deviceApi.cancel();
		}
		if(!result){
			return -100;
		}else{
			return 0;
		}
	}

	@Override
	public String getPBOCTradeNo55() {
		// Always returns null.
		return null;
	}
	@Override
	public int requestPIN(int isOnline, byte[] message) {
		int result;
		byte[] cmdEntity = new byte[] {};
		// isOnline has to be 0 or 1, and it goes into the third header byte; any other value
		// returns -81 before anything is sent. The message bytes follow the header.
		if (isOnline == 0) {
			cmdEntity[2] = 0;
		} else if (isOnline == 1) {
			cmdEntity[2] = 1;
		} else {
			Logger.e("pin mode error.");
			return -81;
		}
		byte[] cmdData = new byte[message.length + cmdEntity.length];
		System.arraycopy(cmdEntity, 0, cmdData, 0, cmdEntity.length);
		System.arraycopy(message, 0, cmdData, cmdEntity.length, message.length);
		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				return -1;
			}

			// 发送指令
			byte[] sndbuf = cmdData;
			byte[] retbuf = new byte[300];
			int retLen = deviceApi.transCommand(sndbuf, sndbuf.length, retbuf,
					3000);
			if (retLen > 0) {
				byte[] respcode = new byte[retLen];
				System.arraycopy(retbuf, 0, respcode, 0, retLen);
				// 0x80 0x27 is a PIN entry timeout (-85), 0x80 0x04 a confirm timeout (-86), 0x80
				// 0x05 a user cancel (-82), and any other non-success status gives -84.
				if (respcode[retLen - 2] == (byte) 0x80
						&& respcode[retLen - 1] == 0x27) {
					Logger.d("输入密码超时");
					return -85;

				} else if (respcode[retLen - 2] == (byte) 0x80
						&& respcode[retLen - 1] == 0x04) {
					Logger.d("密码确认超时");
					return -86;

				} else if (respcode[retLen - 2] == (byte) 0x80
						&& respcode[retLen - 1] == 0x05) {
					Logger.d("用户取消了输入密码操作");
					return -82;

				} else if (respcode[retLen - 2] == (byte) 0x90
						&& respcode[retLen - 1] == 0x00) {
					String ensurePwd;
					// A reply of only the status word stores "FFFFFFFFFFFFFFFF" as the PIN block;
					// otherwise the bytes before the status word are stored as uppercase hex.
					if (respcode.length == 2) {
						ensurePwd = "FFFFFFFFFFFFFFFF";
					} else {
						ensurePwd = Utils.bytesToHexString(respcode, retLen-2).toUpperCase();
					}

					//保存密码
					if (cardTradeData != null) {
						cardTradeData.setPart9(ensurePwd);
					}
					result = 0;
				} else {
					Logger.d("");
					result = -84;
				}
			} else {
				// A -3 length is treated as a cancel here and reported as -82, the same code as
				// the user cancel status; other non-positive lengths give -83.
				if (retLen == -3) {
					Logger.e("收到取消指令");
					result = -82;
				} else {
					Logger.e("" + retLen);
					result = -83;
				}
			}
		} catch (Exception e) {
			Logger.e("error occurs trying to involke getDeviceID");
			e.printStackTrace();
			return -100;
		}

		return result;
	}

	@Override
	public int waitUser(int timeout) {
		// Returns 0 at once; timeout is not used.
		return 0;
	}

}
