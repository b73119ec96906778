/*
 * Drives a Bluetooth card terminal: it switches the adapter on and off, connects to a device by
 * address, then exchanges command frames through deviceApi.transCommand and checks each reply's
 * last two bytes, where -112,0 (0x90 0x00, the "9000" named below) means success. doTrade and
 * doGetTerminalID store their results in cardTradeInfo, macResult and terminalIdInfo, which the
 * getter methods read afterwards, so a getter returns data only after its producing call has
 * succeeded. Connection state comes from two static flags that this class only reads. Each device
 * command first needs isConnected() to be true, and it blocks the caller for up to 3000 ms per
 * exchange.
 */
package com.cylalix.tymposlib.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.dalledor.wyzf.inf.Logger;
import com.dalledor.wyzf.inf.MPosManager;
import com.dalledor.wyzf.inf.StatusListener;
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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * MPosManager实现类
 *
 */
public class WYMPOSManager implements MPosManager {
	/**
	 * The code posted to handler once SetBlueToothAddress sees the link come up, with 101 as the
	 * message object.
	 */
	public final static int MSG_CONNECTED = 1001;
	public final static int MSG_DISCONNECTED = 1002;

	/**
	 * Read once, when the instance is built; it can be null on hardware without Bluetooth, which
	 * is why each adapter wrapper below checks for null first.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	Context context;
	StatusListener statusListener;
	private WyBluetoothReceiver stateReceiver;

	/**
	 * Only ever set to true in this class; the wait loop in SetBlueToothAddress ends early once
	 * something else clears it.
	 */
	boolean connecting = true;// 是否处在连接中

	/**
	 * Stored before the connect thread starts, so it holds the address of the last connection
	 * attempt even if that attempt fails.
	 */
	String terminalAddress;// SetBlueToothAddress最后要连接的设备地址

	AndroidDeviceApi deviceApi = new AndroidDeviceApi<>();// 通信连接类

	/**
	 * Built with this instance, so that messages such as MSG_CONNECTED reach code that can act on
	 * this manager.
	 */
	WyMessageHandler handler = new WyMessageHandler(this);

	/**
	 * <p>
	 * Title: isTYDevice
	 * </p>
	 * <p>
	 * Description: 根据MAC地址判断是否是支持的设备
	 * </p>
	 **/
	public static boolean isTYDevice(String mac) {
		String tmp = mac.replaceAll(":", "").toUpperCase(Locale.getDefault());
		if (tmp.startsWith("")) {
			return true;
		} else {
			return false;
		}
	}

	private String getDevicePN(String mac) {
		String newMac = mac.replaceAll(":", "").toUpperCase(Locale.getDefault());
		if (newMac.startsWith("")) {
			return "";
		}
		return null;
	}

	/**
	 * 根据长度补“0”至12位的倍数
	 */
	private String paddingLeft(String cardNo) {
		// Left-pads with '0' to the next multiple of 12 characters: "100" has remainder 3, so 9
		// zeros are added to give "000000000100". A length of 12 or 0 gives remainder 0 and is
		// returned unchanged, and length 13 is padded to 24.
		int i = cardNo.length() % 12;
		i = 12 - i;

		if (i != 12) {
			String temp = "";
			for (int j = 0; j < i; j++) {
				temp = temp + "0";
			}
			cardNo = temp + cardNo;
		}
		return cardNo;
	}

	/**
	 * <p>
	 * Title: Description:请求输入密码
	 */
	private String requestPIN(int mode) {
		int ret = 0;
		byte[] sendCmd = new byte[] {};
		// The mode picks byte 2 of the command, 0 for an online PIN and 1 for an offline one; any
		// other mode logs and returns null before the device is touched.
		if (mode == 0) {
			sendCmd[2] = 0;// 联机密码
		} else if (mode == 1) {
			sendCmd[2] = 1;// 脱机密码
		} else {
			Logger.e("pin mode error.");
			return null;
		}

		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				return null;
			}

			byte[] bret = new byte[300];
			ret = deviceApi.transCommand(sendCmd, sendCmd.length, bret, 3000);
			if (ret > 0) {
				byte[] resData = new byte[ret];
				System.arraycopy(bret, 0, resData, 0, ret);
				// Each reply is classified by its final two status bytes; per the logs, -128
				// followed by 39, 4 or 5 means PIN-entry timeout, confirm timeout or user cancel,
				// and each of these yields null.
				if (resData[ret - 2] == -128 && resData[ret - 1] == 39) {
					Logger.d("输入密码超时");
					return null;
				} else if (resData[ret - 2] == -128 && resData[ret - 1] == 4) {
					Logger.d("密码确认超时");
					return null;
				} else if (resData[ret - 2] == -128 && resData[ret - 1] == 5) {
					Logger.d("用户取消了输密码操作");
					return null;
				} else if (resData[ret - 2] == -112 && resData[ret - 1] == 0) {
					String pin = null;
					// A reply holding only the two status bytes means the user entered nothing,
					// and it is mapped to sixteen 'F' hex characters (8 bytes of 0xFF).
					if (resData.length == 2) {// 用户输入密码为空值直接返回9000时传递8个ff
						pin = "FFFFFFFFFFFFFFFF";
					} else {
						// Drops the two status bytes so that only the PIN block is hex-encoded;
						// for example, a 10-byte reply gives 8 bytes, which is 16 hex characters.
						ret = ret - 2;
						String s = Utils.bytesToHexString(resData, ret);
						pin = s.toUpperCase();
					}
					return pin;
				} else {
					Logger.d("");
					return null;
				}

			} else {
				// A non-positive count is a transfer failure; -3 is logged as a cancel, and every
				// failure path returns null.
				if (ret == -3) {// 取消
					Logger.e("收到取消指令");
				} else {
					Logger.e("" + ret);
				}

				return null;
			}

		} catch (Exception e) {
			Logger.e("error occurs trying to involke getDeviceID");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 计算mac
	 */
	@SuppressLint("NewApi")
	private String getMacData(String data) {
		int ret;
		// A null or blank input returns null before any hex decoding or device traffic.
		if (data == null || data.trim().length() == 0) {
			Logger.e("计算MAC失败:传入的数据长度有误");
			return null;
		}

		byte[] macInput = HexUtil.hexToBytes(data);// 16进制数转字节数组

		byte[] macCmdHead = null;
		// Inputs of 256 bytes or more get a 7-byte header whose last two bytes hold the length in
		// big-endian order; for 300 bytes these are 300/256=1 and 300%256=44, so the bytes are
		// 0x01 0x2C.
		if (macInput.length < 256) {
			macCmdHead = new byte[] {};
		} else {
			macCmdHead = new byte[] { (byte) 0xF0, (byte) 0xA6, (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) (macInput.length / 256), (byte) (macInput.length % 256) };
		}

		// The command is the header followed directly by the decoded input bytes.
		byte[] macSendCmd = new byte[macCmdHead.length + macInput.length];
		System.arraycopy(macCmdHead, 0, macSendCmd, 0, macCmdHead.length);
		System.arraycopy(macInput, 0, macSendCmd, macCmdHead.length, macInput.length);

		try {
			byte[] bret = new byte[300];
			ret = deviceApi.transCommand(macSendCmd, macSendCmd.length, bret, 3000);
			String macRetString = null;
			if (ret > 0) {
				byte[] resData = new byte[ret];
				System.arraycopy(bret, 0, resData, 0, ret);
				// Anything other than the 9000 status gives null, so callers cannot tell a
				// rejected request from a timeout.
				if (!(resData[ret - 2] == -112 && resData[ret - 1] == 0)) {
					Logger.d("");
					return null;
				}

				Logger.d("");
				// The MAC is the reply without its two status bytes, returned as upper-case hex.
				byte[] mac = Arrays.copyOfRange(resData, 0, ret - 2);
				macRetString = HexUtil.bytesToHex(mac);
				macRetString = macRetString.toUpperCase();

			} else {
				Logger.d("指令交互超时");
				return null;
			}
			return macRetString;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends the end-of-transaction command and only logs the outcome; it returns nothing, so
	 * doTrade reports success even when this command fails.
	 */
	private void stopTransaction() {

		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				return;
			}

			byte[] sendCmd = new byte[] {};

			byte[] bret = new byte[300];
			int ret = deviceApi.transCommand(sendCmd, sendCmd.length, bret, 3000);
			if (ret > 0) {
				byte[] resData = new byte[ret];
				System.arraycopy(bret, 0, resData, 0, ret);
				if (resData[ret - 2] == -112 && resData[ret - 1] == 0) {
					Logger.d("交易结束指令执行成功");
					return;
				}
			}
			Logger.d("");

		} catch (Exception e) {
			Logger.e("error occurs trying to involke checkDevice");
		}
	}

	/**
	 * Unregisters the broadcast receiver before clearing context, because Destroy needs context to
	 * unregister.
	 */
	public void CancelListener() {
		Destroy();
		context = null;
		statusListener = null;
	}

	/**
	 * Does nothing when isConnected() is false; when connected, errors from disconnecting are only
	 * printed.
	 */
	public void Close() {
		if (!isConnected()) {
			Logger.e("无设备连接，无需要断开！");
			return;
		}

		try {
			deviceApi.disConnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the application context, matching setListener; clearing stateReceiver makes a second
	 * call do nothing.
	 */
	public void Destroy() {
		try {
			if (context != null && stateReceiver != null) {
				// 与注册时使用同一个Context
				context.getApplicationContext().unregisterReceiver(stateReceiver);
				stateReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true at once if the adapter is already on. Otherwise it asks the adapter to enable
	 * and polls every 20 ms for up to 8000 ms for STATE_ON, returning false on timeout even though
	 * the adapter may still finish turning on later. An interrupt is swallowed and polling goes
	 * on.
	 */
	public boolean OpenBT() {
		if (isBTEnabled()) {
			return true;
		} else {
			if (bluetoothAdapter != null) {
				bluetoothAdapter.enable();
				long startMills = SystemClock.elapsedRealtime();
				while (true) {
					long endMills = SystemClock.elapsedRealtime();
					if (endMills - startMills >= 8000) {
						return false;
					}

					if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
						Logger.d("打开蓝牙耗时:" + (endMills - startMills) + "");

						return true;
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Starts a connect thread and then blocks the calling thread, polling isConnected() every 10
	 * ms for up to 30000 ms. It returns true as soon as the link is up and false on timeout or
	 * when connecting is cleared. An address that getRemoteDevice rejects throws
	 * IllegalArgumentException, which the catch turns into false.
	 */
	public boolean SetBlueToothAddress(String address) {

		try {
			// Reset on each attempt, so a false value left over from an earlier attempt cannot end
			// this wait early.
			connecting = true;

			if (deviceApi == null) {
				Logger.e("");
				return false;
			}

			if (address == null || address.length() == 0) {
				Logger.e("传入的参数设备MAC不正确");
				return false;
			}

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice blueToothDevice = bluetoothAdapter.getRemoteDevice(address);
			if (null == blueToothDevice) {
				Logger.d("无法找到MAC对应的设备");
				return false;
			} else {
				Logger.d("" + address);
				String model = getDevicePN(address);
				Logger.d("" + model);
				terminalAddress = address;
				new WyBtConnectThread(this, model, address).start();

				// 启动线程后等待蓝牙连接状态,30秒无法连接超时，返回false.

				long startMills = SystemClock.elapsedRealtime();
				while (connecting && (SystemClock.elapsedRealtime() - startMills <= 30000)) {
					if (isConnected()) {
						handler.obtainMessage(MSG_CONNECTED, 101).sendToTarget();
						return true;
					}
					Thread.sleep(10);

				}
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("");
			return false;
		}

	}

	public boolean cancelBTDiscovery() {
		return bluetoothAdapter != null ? bluetoothAdapter.cancelDiscovery() : false;
	}

	/**
	 * Mirrors OpenBT: it disables the adapter and polls every 10 ms for up to 8000 ms for
	 * STATE_OFF. It returns false on timeout or when there is no adapter.
	 */
	public boolean closeBT() {
		if (bluetoothAdapter != null) {
			bluetoothAdapter.disable();

			long startMills = SystemClock.elapsedRealtime();
			while (true) {
				long endMills = SystemClock.elapsedRealtime();
				if (endMills - startMills >= 8000) {
					return false;
				}

				if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					Logger.d("断开蓝牙耗时:" + (endMills - startMills) + "");
					return true;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
		return false;
	}

	// 终端编号信息
	private PosDataPair terminalIdInfo;

	/**
	 * Null until a doGetTerminalID call has succeeded; that method clears the value at its start.
	 */
	public String getTerminalIDTid() {
		return terminalIdInfo != null ? terminalIdInfo.getPart1() : null;
	}

	public String getTerminalIDPid() {
		return terminalIdInfo != null ? terminalIdInfo.getPart2() : null;
	}

	/**
	 * Runs two commands in order. The first reply is TLV-parsed for tag "06", and its value as hex
	 * becomes the terminal id. The second reply's data as hex becomes the PSAM id. Results: 0 on
	 * success, -1 when not connected, -21 when there is no reply, -22 or -23 when the first or
	 * second status is not 9000, and -24 for any exception, including one raised while parsing.
	 */
	public int doGetTerminalID() {

		try {

			// Cleared first, so that after any failure both getters return null rather than stale
			// ids.
			terminalIdInfo = null;

			if (!isConnected()) {
				Logger.e("当前无设备连接");
				return -1;
			}

			byte[] sendCmd = new byte[] {};

			byte[] bret = new byte[300];
			int ret = deviceApi.transCommand(sendCmd, sendCmd.length, bret, 3000);
			if (ret > 0) {
				byte[] resData = new byte[ret];
				System.arraycopy(bret, 0, resData, 0, ret);
				if (!(resData[ret - 2] == -112 && resData[ret - 1] == 0)) {
					Logger.d("");
					return -22;
				}

				ret = ret - 2;

				String s = Utils.bytesToHexString(resData, ret);

				TlvItem[] ti = new TlvParser(new String[] { "06" }).parse(Utils.hexString2Bytes(s));
				String tid = Utils.bytesToHexString(ti[0].getValue(), ti[0].getValue().length);
				Logger.d("" + tid);

				byte[] sendCmd1 = new byte[] {};

				byte[] bret1 = new byte[300];
				ret = deviceApi.transCommand(sendCmd1, sendCmd1.length, bret1, 3000);
				if (ret > 0) {
					byte[] resData1 = new byte[ret];
					System.arraycopy(bret1, 0, resData1, 0, ret);
					if (!(resData1[ret - 2] == -112 && resData1[ret - 1] == 0)) {
						Logger.d("");
						return -23;
					}

					ret = ret - 2;

					s = Utils.bytesToHexString(resData1, ret);

					Logger.d("PSAMID:" + s);

					// Stored only after both exchanges succeed, so the two parts always come from
					// the same call.
					terminalIdInfo = new PosDataPair();
					terminalIdInfo.setPart1(tid);
					terminalIdInfo.setPart2(s);

					return 0;
				} else {
					Logger.d("");
					return -21;
				}

			} else {
				Logger.d("");
				return -21;
			}

		} catch (Exception e) {
			Logger.e("error occurs trying to involke getDeviceID");
			return -24;
		}
	}

	/**
	 * The input must be exactly 104 hex characters, split as 40 for the PIN key, 40 for the MAC
	 * key, 16 for the track key and 8 for its check value. The length is checked before the
	 * connection, so bad input returns -32 even when no device is connected.
	 */
	public int doSignIn(String keyTeriminal) {

		if (keyTeriminal == null || keyTeriminal.length() != 104) {
			Logger.e("更新工作密钥失败:传入的数据长度有误");
			return -32;
		}

		String pinKey = keyTeriminal.substring(0, 40);
		String macKey = keyTeriminal.substring(40, 80);
		String cutKey = keyTeriminal.substring(80, 96);
		String cutKeyCV = keyTeriminal.substring(96);
		// Builds the 40-hex-character (20-byte) track key from the 16 key characters, 16 '0'
		// characters and the 8 check-value characters.
		String trackKey = cutKey.concat("0000000000000000").concat(cutKeyCV);

		boolean isNeedUpdatePinKey = false;// 是否需要更新联机PIN密钥
		boolean isNeedUpdateMacKey = false;// 是否需要更新联机MAC密钥
		boolean isNeedUpdateTrackKey = false;// 是否需要更新磁道密钥

		// Each key frame is 25 bytes: a 5-byte header followed by the 20 key bytes.
		byte[] bPinKey = new byte[25];// 联机PIN密钥
		if (pinKey != null && pinKey.trim().length() > 0 && pinKey.length() % 2 == 0) {
			byte[] bHead = new byte[] {};// 帧头
			System.arraycopy(bHead, 0, bPinKey, 0, 5);
			System.arraycopy(HexUtil.hexToBytes(pinKey), 0, bPinKey, 5, 20);
			isNeedUpdatePinKey = true;
		}

		byte[] bMacKey = new byte[25];// 联机MAC密钥
		if (macKey != null && macKey.trim().length() > 0 && macKey.length() % 2 == 0) {
			byte[] bHead1 = new byte[] {};// 帧头
			System.arraycopy(bHead1, 0, bMacKey, 0, 5);
			System.arraycopy(HexUtil.hexToBytes(macKey), 0, bMacKey, 5, 20);
			isNeedUpdateMacKey = true;
		}

		byte[] bTrackKey = new byte[25];// 联机TRACK密钥
		if (trackKey != null && trackKey.trim().length() > 0 && trackKey.length() % 2 == 0) {
			byte[] bHead2 = new byte[] {};// 帧头
			System.arraycopy(bHead2, 0, bTrackKey, 0, 5);
			System.arraycopy(HexUtil.hexToBytes(trackKey), 0, bTrackKey, 5, 20);
			isNeedUpdateTrackKey = true;
		}

		try {

			if (!isConnected()) {
				Logger.e("当前无设备连接");
				return -1;
			}

			byte[] bret = new byte[300];
			int ret = 0;

			// Keys are sent in the order PIN, MAC, track, and the first failure returns at once,
			// so later keys are not sent. -31 means no reply, and -33, -34 or -35 mean a PIN, MAC
			// or track rejection.
			if (isNeedUpdatePinKey) {
				ret = deviceApi.transCommand(bPinKey, bPinKey.length, bret, 3000);
				if (ret <= 0) {
					Logger.d("指令交互超时");
					return -31;
				}

				byte[] resData2 = new byte[ret];
				System.arraycopy(bret, 0, resData2, 0, ret);
				if (!(resData2[ret - 2] == -112 && resData2[ret - 1] == 0)) {
					Logger.d("");
					return -33;
				}
				Logger.d("");

			}
			if (isNeedUpdateMacKey) {
				ret = deviceApi.transCommand(bMacKey, bMacKey.length, bret, 3000);
				if (ret <= 0) {
					Logger.d("指令交互超时");
					return -31;
				}

				byte[] resData2 = new byte[ret];
				System.arraycopy(bret, 0, resData2, 0, ret);
				if (!(resData2[ret - 2] == -112 && resData2[ret - 1] == 0)) {
					Logger.d("");
					return -34;
				}
				Logger.d("");

			}
			if (isNeedUpdateTrackKey) {
				ret = deviceApi.transCommand(bTrackKey, bTrackKey.length, bret, 3000);
				if (ret <= 0) {
					Logger.d("指令交互超时");
					return -31;
				}

				byte[] resData2 = new byte[ret];
				System.arraycopy(bret, 0, resData2, 0, ret);
				if (!(resData2[ret - 2] == -112 && resData2[ret - 1] == 0)) {
					Logger.d("");
					return -35;
				}
				Logger.d("");
			}

			Logger.d("工作密钥更新成功");
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("error occurs trying to involke getDeviceID");
			return -36;
		}

	}

	private PosDataRecord cardTradeInfo;// 卡号、磁道二、磁道三、有效期、服务码、IC卡序列号、IC卡55域数据、PIN
	private PosDataItem macResult;// mac值

	/**
	 * Sends one 19-byte card-read frame, branches on the card type in reply byte 0 (0 for magnetic
	 * stripe, anything else for IC), and then asks for an online PIN and a MAC. The PIN or MAC may
	 * come back null and the trade still returns 0.
	 */
	public int doTrade(String account, int isPwdNeeded, String trade, String macInput, int tag) {
		int ret = 0;
		Logger.d("开始checkCard");
		// Only cardTradeInfo is cleared here; macResult keeps its previous value until a trade
		// reaches the point where it is rebuilt.
		cardTradeInfo = null;

		// The amount goes through paddingLeft to 12 hex digits, giving 6 bytes; "100" becomes 00
		// 00 00 00 01 00, and a null account sends all zeros.
		byte[] amountData = HexUtil.hexToBytes(paddingLeft(account == null ? "0" : account));
		String terminalCode = new SimpleDateFormat("").format(new Date());
		byte[] terminalCodeData = HexUtil.hexToBytes(terminalCode);
		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				return -1;
			}

			byte[] sendHead = new byte[] {};

			// 数据主体: 金额6字节、时间6字节、标志1字节、tag 1字节
			byte[] sendBody = new byte[14];

			System.arraycopy(amountData, 0, sendBody, 0, 6);
			System.arraycopy(terminalCodeData, 0, sendBody, 6, 6);
			// The flag byte is 49 (the character '1') when no account is given and 0 otherwise;
			// tag is cut to its low 8 bits, so 300 is sent as 44.
			if (account == null) {
				sendBody[12] = 49;
			} else {
				sendBody[12] = 0;
			}
			sendBody[13] = (byte) tag;

			byte[] sendCmd = new byte[19];
			System.arraycopy(sendHead, 0, sendCmd, 0, 5);
			System.arraycopy(sendBody, 0, sendCmd, 5, 14);

			byte[] bret2 = new byte[300];
			ret = deviceApi.transCommand(sendCmd, sendCmd.length, bret2, 3000);
			// Result codes on this path: -43, -44 or -45 for the timeout and cancel statuses, -47
			// for any other status, -41 when ret is -3, -42 for other non-positive counts, and -48
			// for any exception.
			if (ret > 0) {
				byte[] resData2 = new byte[ret];
				System.arraycopy(bret2, 0, resData2, 0, ret);

				Hashtable<String, String> keyValue = new Hashtable<String, String>();

				if (resData2[ret - 2] == -128 && resData2[ret - 1] == 39) {
					Logger.d("");
					return -43;
				} else if (resData2[ret - 2] == -128 && resData2[ret - 1] == 4) {
					Logger.d("确认卡号超时");
					return -44;
				} else if (resData2[ret - 2] == -128 && resData2[ret - 1] == 5) {
					Logger.d("用户取消了刷卡操作");
					return -45;
				} else if (resData2[ret - 2] == -112 && resData2[ret - 1] == 0) {
					// Keeps reply bytes 1 to ret-3, which drops the card-type byte and the two
					// status bytes; a 50-byte reply leaves 47 bytes of TLV data.
					byte[] resDataBuf = new byte[ret - 3];
					System.arraycopy(resData2, 1, resDataBuf, 0, ret - 3);

					if (resData2[0] == 0) {

						// 磁条卡
						TlvParser tp = new TlvParser(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A });

						String str_cardNo = "";
						String str_etDate = "";
						String str_sCode = "";
						String str_track2Data = "";
						String str_track3Data = "";

						TlvItem[] ti5 = tp.parse(resDataBuf);
						// Fewer than 4 TLV items returns -12. With 5 items the fields are card,
						// track 2, track 3, expiry and service code; with 4 items there is no
						// track 3 and the last two become expiry and service code. Any other count
						// leaves every field empty.
						if (ti5 == null || ti5.length < 4) {
							Logger.d("checkCard返回信息不全！");
							return -12;
						}

						if (ti5.length == 5) {
							if (ti5[0].getValue() != null && ti5[0].getValue().length > 0) {
								str_cardNo = Utils.bytesToHexString(ti5[0].getValue(), ti5[0].getValue().length);
								Logger.d("checkCard cardNumber:" + str_cardNo);
							}

							if (ti5[1].getValue() != null && ti5[1].getValue().length > 0) {
								str_track2Data = Utils.bytesToHexString(ti5[1].getValue(), ti5[1].getValue().length);
								str_track2Data = str_track2Data.toUpperCase();
								Logger.d("checkCard encTrack2Ex:" + str_track2Data);
							}

							if (ti5[2].getValue() != null && ti5[2].getValue().length > 0) {
								str_track3Data = Utils.bytesToHexString(ti5[2].getValue(), ti5[2].getValue().length);
								str_track3Data = str_track3Data.toUpperCase();
								Logger.d("checkCard encTrack3Ex:" + str_track3Data);
							}

							if (ti5[3].getValue() != null && ti5[3].getValue().length > 0) {
								str_etDate = Utils.bytesToHexString(ti5[3].getValue(), ti5[3].getValue().length);
								Logger.d("checkCard expiryDate:" + str_etDate);
							}

							if (ti5[4].getValue() != null && ti5[4].getValue().length > 0) {
								str_sCode = Utils.bytesToHexString(ti5[4].getValue(), ti5[4].getValue().length);
								Logger.d("checkCard serviceCode:" + str_sCode);
							}

						} else if (ti5.length == 4) {

							if (ti5[0].getValue() != null && ti5[0].getValue().length > 0) {
								str_cardNo = Utils.bytesToHexString(ti5[0].getValue(), ti5[0].getValue().length);
								Logger.d("checkCard cardNumber:" + str_cardNo);
							}

							if (ti5[1].getValue() != null && ti5[1].getValue().length > 0) {
								str_track2Data = Utils.bytesToHexString(ti5[1].getValue(), ti5[1].getValue().length);
								str_track2Data = str_track2Data.toUpperCase();
								Logger.d("checkCard encTrack2Ex:" + str_track2Data);
							}

							if (ti5[2].getValue() != null && ti5[2].getValue().length > 0) {
								str_etDate = Utils.bytesToHexString(ti5[2].getValue(), ti5[2].getValue().length);
								Logger.d("checkCard expiryDate:" + str_etDate);
							}

							if (ti5[3].getValue() != null && ti5[3].getValue().length > 0) {
								str_sCode = Utils.bytesToHexString(ti5[3].getValue(), ti5[3].getValue().length);
								Logger.d("checkCard serviceCode:" + str_sCode);
							}

						}

						if (str_cardNo.indexOf("") > 0) {
							str_cardNo = str_cardNo.substring(0, str_cardNo.length() - 1);
						}

						// Runs only after the card data has been parsed, so the user is asked for
						// a PIN only once a card has been read.
						String password = requestPIN(0);
						String mac = getMacData(macInput);

						cardTradeInfo = new PosDataRecord();
						macResult = new PosDataItem();
						cardTradeInfo.setPart1(str_cardNo);

						cardTradeInfo.setPart2(str_track2Data);
						cardTradeInfo.setPart3(str_track3Data);
						cardTradeInfo.setPart4(str_etDate);
						cardTradeInfo.setPart5(str_sCode);
						cardTradeInfo.setPart9(password);

						macResult.setPart1(mac);

						keyValue.put("cardNumber", str_cardNo);
						keyValue.put("expiryDate", str_etDate);
						keyValue.put("serviceCode", str_sCode);
						keyValue.put("", str_track2Data);
						keyValue.put("", str_track3Data);
						// Hashtable rejects null values, which is why password and mac are added
						// only when they are non-null.
						if (password != null) {
							keyValue.put("", password);
						}
						if (mac != null) {
							keyValue.put("mac", mac);
						}

						stopTransaction();
						return 0;

					} else {
						String cardNumStr = "";
						String cardSeqNum = "";
						String icData = "";
						String str_etDate = "";

						String track2Data = "";
						Hashtable<String, String> keyValueic = new Hashtable<String, String>();

						TlvParser tp6 = new TlvParser(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C });

						TlvItem[] ti6 = tp6.parse(resDataBuf);
						// IC replies need at least 4 items, or the call returns -46; the 5th item,
						// the expiry date, is optional.
						if (ti6 == null || ti6.length < 4) {
							Logger.d("checkCard ic返回信息不全！");
							return -46;
						}

						if (ti6.length >= 4) {

							if (ti6[0].getValue() != null && ti6[0].getValue().length > 0) {

								// A leading "0" is added to the hex sequence number; one byte 0x01
								// becomes "001".
								cardSeqNum = "0" + Utils.bytesToHexString(ti6[0].getValue(), ti6[0].getValue().length);
								Logger.d("checkCard ic cardSeqNum:" + cardSeqNum);
							}
							if (ti6[1].getValue() != null && ti6[1].getValue().length > 0) {
								cardNumStr = Utils.bytesToHexString(ti6[1].getValue(), ti6[1].getValue().length);
								Logger.d("checkCard ic cardNumber:" + cardNumStr);
								if (cardNumStr.indexOf("") > 0) {
									cardNumStr = cardNumStr.substring(0, cardNumStr.length() - 1);
								}
							}
							if (ti6[2].getValue() != null && ti6[2].getValue().length > 0) {
								// icData is the item's length as 4 decimal digits followed by its
								// value in upper-case hex; a length of 120 gives "0120" and then
								// the hex.
								icData = new DecimalFormat("0000").format(ti6[2].getLength());
								icData += Utils.bytesToHexString(ti6[2].getValue(), ti6[2].getValue().length).toUpperCase();
								Logger.d("checkCard ic icData:" + icData);

							}

							if (ti6[3].getValue() != null && ti6[3].getValue().length > 0) {
								track2Data = Utils.bytesToHexString(ti6[3].getValue(), ti6[3].getValue().length).toUpperCase();
								Logger.d("checkCard ic encTrack2Ex:" + track2Data);
							}

							if (ti6.length > 4 && ti6[4].getValue() != null && ti6[4].getValue().length > 0) {
								str_etDate = Utils.bytesToHexString(ti6[4].getValue(), ti6[4].getValue().length);
								Logger.d("checkCard ic expiryDate:" + str_etDate);

							}

						}
						String password = requestPIN(0);
						String mac = getMacData(macInput);

						cardTradeInfo = new PosDataRecord();
						macResult = new PosDataItem();
						cardTradeInfo.setPart1(cardNumStr);
						cardTradeInfo.setPart6(cardSeqNum);
						cardTradeInfo.setPart7(icData);
						cardTradeInfo.setPart2(track2Data);

						cardTradeInfo.setPart9(password);
						cardTradeInfo.setPart4(str_etDate);
						macResult.setPart1(mac);

						keyValueic.put("cardSeqNum", cardSeqNum);
						keyValueic.put("cardNumber", cardNumStr);
						keyValueic.put("icData", icData);
						keyValueic.put("", track2Data);
						if (password != null) {
							keyValueic.put("", password);
						}
						keyValueic.put("expiryDate", str_etDate);
						if (mac != null) {
							keyValueic.put("mac", mac);
						}

						stopTransaction();
						return 0;
					}

				} else {
					Logger.d("");
					return -47;
				}
			} else {
				if (ret == -3) {
					Logger.e("指令交互超时");
					return -41;
				} else {
					Logger.e("" + ret);
					return -42;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("error occurs trying to involke checkCard.");
			return -48;
		}
	}

	/**
	 * Returns 0 only when deviceApi.cancel() reports success, and -100 otherwise, including when
	 * deviceApi is null.
	 */
	public int giveup() {
		boolean ret = false;
		if (deviceApi != null) {
			ret = deviceApi.cancel();
		}
		return !ret ? -100 : 0;
	}

	public boolean isBTDiscovering() {
		return bluetoothAdapter != null ? bluetoothAdapter.isDiscovering() : false;
	}

	public boolean isBTEnabled() {
		return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
	}

	/**
	 * 设备是否连接
	 *
	 * @ return 真为正常连接，否则是断开
	 *
	 **/
	public boolean isConnected() {
		// Both static flags must be true, so the link counts as down if either one is cleared.
		return BlueToothConfig.BT_CONN_STATE && BlueToothUtil.ACL_BT_CONN_STATE;
	}

	public int waitUser(int timeoutSeconds) {
		return 0;
	}

	/**
	 * Returns true whenever at least one bonded device was found, whether or not each removal
	 * succeeded; it returns false when there are none or there is no adapter.
	 */
	public boolean removeAllBonded() {

		try {
			if (bluetoothAdapter != null) {
				Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
				if (bondedDevices != null && bondedDevices.size() > 0) {

					for (BluetoothDevice device : bondedDevices) {
						removeBonded(device.getAddress());
					}
					return true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A device that is not bonded counts as already removed and returns true at once.
	 */
	public boolean removeBonded(String BDAddress) {
		boolean retVal = false;
		if (bluetoothAdapter != null) {
			BluetoothDevice bt = bluetoothAdapter.getRemoteDevice(BDAddress);
			if (bt == null) {
				Logger.d("");
				return false;
			}

			if (bt.getBondState() != BluetoothDevice.BOND_BONDED) {
				return true;
			}

			try {
				// removeBond is not part of the public BluetoothDevice API, so it is called by
				// reflection; after that the bond state is polled every 10 ms for up to 3000 ms
				// until it becomes BOND_NONE.
				BluetoothDevice.class.getMethod("removeBond").invoke(bt);
				long startMills = SystemClock.elapsedRealtime();
				while (true) {
					long endMills = SystemClock.elapsedRealtime();
					if (endMills - startMills >= 3000) {
						return false;
					}

					if (bt.getBondState() == BluetoothDevice.BOND_NONE) {
						Logger.d("清除配对耗时:" + (endMills - startMills) + "");
						return true;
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
		return retVal;
	}

	public void setDebugMode(boolean debug) {
		Logger.setDebug(debug);
	}

	public boolean setListener(Context context1, StatusListener listener1) {
		// Any receiver registered earlier is unregistered first, so repeated calls never leave two
		// receivers registered.
		Destroy();
		context = context1;
		statusListener = listener1;

		// 注册用以接收搜索到蓝牙设备的receiver
		IntentFilter filter = new IntentFilter();
		// 搜索到设备
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		// 连接断开
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		stateReceiver = new WyBluetoothReceiver(this);
		context.getApplicationContext().registerReceiver(stateReceiver, filter);
		return true;
	}

	/*
	 * 设置休眠时长
	 */
	public int setSleepTime(String lowPowerTime) {
		if (!isConnected()) {
			Logger.e("当前无设备连接");
			return -1;
		}

		return -100;
	}

	public boolean startBTDiscovery() {
		return bluetoothAdapter != null ? bluetoothAdapter.startDiscovery() : false;
	}

	/**
	 * Returns null, not an empty list, when there is no adapter or no bonded device.
	 */
	public ArrayList getBTBondedDevices() {
		if (bluetoothAdapter != null) {
			Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
			if (bondedDevices != null && bondedDevices.size() > 0) {
				ArrayList<BluetoothDevice> arrayList = new ArrayList<BluetoothDevice>();

				for (BluetoothDevice device : bondedDevices) {
					arrayList.add(device);
				}
				return arrayList;
			}
		}
		return null;
	}

	/*
	 * 获取磁道数据
	 */
	public String getTradeResultCardInfo() {
		StringBuffer sBuf = null;

		if (cardTradeInfo != null) {
			sBuf = new StringBuffer();

			String str1 = cardTradeInfo.getPart2();
			String str2 = cardTradeInfo.getPart3();

			int len = 0;
			String cardtrestring;

			if ((str1 != null) && (str1.length() != 0)) {
				sBuf.append(str1);
				len += str1.length();
			}

			if ((str2 != null) && (str2.length() != 0)) {
				sBuf.append(str2);
				len += str2.length();
			}

			cardtrestring = Integer.toHexString(len / 2).toUpperCase();
			cardtrestring += sBuf.toString();

			return cardtrestring;
		} else {
			return null;
		}
	}

	/*
	 * 获取联机密码
	 */
	public String getTradeResultCardPwd() {

		// Holds the PIN that doTrade got from requestPIN(0), which may be null if PIN entry
		// failed.
		return cardTradeInfo != null ? cardTradeInfo.getPart9() : null;
	}

	/*
	 * 获取mac
	 */
	public String getTradeResultMacString() {

		return macResult != null ? macResult.getPart1() : null;
	}

	/*
	 * 获取55域
	 */
	@Override
	public String getPBOCTradeNo55() {
		return null;
	}

	/*
	 * 获取IC卡数据
	 */
	public String getPBOCTradeMessage() {
		// Holds icData, which only the IC-card branch of doTrade sets.
		return cardTradeInfo != null ? cardTradeInfo.getPart7() : null;
	}

	@Override
	public int requestPIN(int waitSec, byte[] PANInfor) {
		return 0;
	}
}
