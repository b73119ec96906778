/*
 * Drives a card terminal over Bluetooth by sending command byte arrays through
 * AndroidDeviceApi.transCommand and checking the two status bytes that end each reply. Bluetooth
 * adapter control, pairing cleanup and connection setup come first: setListener must run before
 * SetBlueToothAddress, which starts a YyBtConnectThread and polls isConnected until the link is
 * up. Card reads (doSwipe, doTrade), terminal ID reads and MAC calculation store their parsed
 * results in the tradeResult, terminalInfo and macResult fields. The matching get methods then
 * read those fields, so each getter reflects only the most recent call that filled its field.
 * Every device operation first checks isConnected, which reads two static flags held by the
 * Bluetooth utility classes.
 */
package com.cylalix.tymposlib.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.tymposlib.model.PosDataItem;
import com.cylalix.tymposlib.model.PosDataPair;
import com.cylalix.tymposlib.model.PosDataRecord;
import com.cylalix.tymposlib.utils.HexUtil;
import com.cylalix.tymposlib.utils.Logger;
import com.cylalix.tymposlib.utils.TlvItem;
import com.cylalix.tymposlib.utils.TlvParser;
import com.cylalix.tymposlib.yyinter.MPosManager;
import com.cylalix.tymposlib.yyinter.StatusListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class YYMPOSManager implements MPosManager {

	/**
	 * context and listener are set by setListener and cleared by CancelListener;
	 * SetBlueToothAddress refuses to connect while listener is null, and setListener needs a
	 * non-null context because it registers on its application context.
	 */
	Context context;
	StatusListener listener;
	/** The address SetBlueToothAddress was last asked to connect to. */
	String terminalAddress;

	/**
	 * May be null on hardware without Bluetooth; every adapter method here checks for null and
	 * returns false or null instead of throwing.
	 */
	private BluetoothAdapter btAdapter;
	private YyBluetoothReceiver receiver;
	/**
	 * Every device command goes through transCommand with a 3000 ms timeout; it returns the reply
	 * length, or zero or a negative code on failure, and the reply's last two bytes are a status
	 * where 0x90 0x00 means success.
	 */
	AndroidDeviceApi deviceApi;

	/**
	 * Card data from the last doSwipe or doTrade: part1 card number, part2 and part3 track data,
	 * part4 expiry, part6 sequence number, part7 field 55 data, part9 PIN, part10 random number.
	 */
	private PosDataRecord tradeResult;
	/**
	 * Set only when both terminal commands in doGetTerminalID succeed; part1 holds the serial from
	 * tag 06, part2 the PSAM ID.
	 */
	private PosDataPair terminalInfo;
	private PosDataItem macResult;

	/**
	 * Set true at the start of each SetBlueToothAddress call; the connect polling loop stops early
	 * once it reads false, and package-level access lets other classes in this package clear it.
	 */
	boolean connecting = true;

	public YYMPOSManager() {
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		deviceApi = new AndroidDeviceApi();
	}

	/**
	 * Strips colons and uppercases before a prefix match, so "74:f8:db:7a:.." becomes "74F8DB7A.."
	 * and matches; any other prefix yields null, which is passed on to the connect thread as is.
	 */
	private String getDevicePN(String address) {
		String pn = null;
		address = address.replaceAll(":", "").toUpperCase(Locale.getDefault());
		if (address.startsWith("74F8DB7")) {
			pn = "P20071242";
		}
		return pn;
	}

	/**
	 * Uses the same normalization and prefix as getDevicePN, so both agree on which addresses
	 * match.
	 */
	public static boolean isTYDevice(String address) {
		address = address.replaceAll(":", "").toUpperCase(Locale.getDefault());
		if (address.startsWith("74F8DB7")) {
			return true;
		}
		return false;
	}

	/**
	 * Left-pads with zeros up to the next multiple of 12 characters: "100" gets 9 zeros and
	 * becomes "000000000100", a 12-character input is unchanged because paddingNum equals 12, and
	 * a 13-character input gets 11 zeros and becomes 24 characters.
	 */
	private String paddingLeft(String src) {
		int targetLength = 12;
		int paddingNum = targetLength - src.length() % targetLength;
		if (paddingNum != targetLength) {
			String paddingStr = "";
			for (int i = 0; i < paddingNum; i++) {
				paddingStr += "0";
			}
			src = paddingStr + src;
		}
		return src;
	}

	/**
	 * 请求输入密码
	 * 
	 * @param pinType
	 *            密码模式，0 或 1
	 * @return 输入的密码
	 */
	private String requestPIN(int pinType) {
		String pin = null;

		// Byte 2 carries the PIN mode, so only modes 0 and 1 are accepted and anything else
		// returns null before contacting the device.
		byte[] apdu = { (byte) 0xF0, (byte) 0xE8, 0x00, 0x00, 0x00 };

		if (pinType == 0) {
			apdu[2] = 0x00;
		} else if (pinType == 1) {
			apdu[2] = 0x01;
		} else {
			Logger.e("pin mode error.");
			return null;
		}

		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
			} else {
				byte[] recvBuf = new byte[300];

				int intRet = deviceApi.transCommand(apdu, apdu.length, recvBuf,
						3000);

				if (intRet <= 0) {
					if (intRet == -3) {// 取消密码输入
						Logger.e("收到取消指令");
					} else {
						Logger.e("输密码指令交互出错,ret=" + intRet);
					}
				} else {

					byte[] resp = new byte[intRet];
					System.arraycopy(recvBuf, 0, resp, 0, intRet);

					// Each branch reads the status from the reply's last two bytes; only 0x90 0x00
					// yields a PIN, and every other outcome leaves pin null.
					if (resp[intRet - 2] == (byte) 0x80
							&& resp[intRet - 1] == 0x27) {// 密码输入超时
						Logger.d("输入密码超时");
					} else if (resp[intRet - 2] == (byte) 0x80
							&& resp[intRet - 1] == 0x04) {// 密码确认超时
						Logger.d("密码确认超时");
					} else if (resp[intRet - 2] == (byte) 0x80
							&& resp[intRet - 1] == 0x05) {// 用户取消密码操作
						Logger.d("用户取消了输密码操作");
					} else if (resp[intRet - 2] == (byte) 0x90
							&& resp[intRet - 1] == 0x00) {// 获取密码成功或者密码空
						// A reply of only the two status bytes means no digits were entered, which
						// is reported as sixteen F characters rather than an empty string.
						if (resp.length == 2) {
							pin = "FFFFFFFFFFFFFFFF";
						} else {
							// Hex-encodes only the bytes before the status, so a 10-byte reply
							// produces 16 hex characters.
							pin = Utils.bytesToHexString(resp, intRet - 2)
									.toUpperCase();
						}
					} else {
						Logger.d("指令错误");
					}
				}
			}
		} catch (Exception e) {
			Logger.e("error occurs trying to involke getDeviceID");
			e.printStackTrace();
		}

		return pin;
	}

	/**
	 * 结束交易指令
	 */
	private void stopTransaction() {
		// Called only after a successful card read in doSwipe and doTrade; a failure here is only
		// logged, so those methods still return 0.
		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
			} else {
				byte[] apdu = { (byte) 0xF0, (byte) 0xD4, 0x00, 0x00, 0x00 };
				byte[] recvBuf = new byte[300];

				int intRet = deviceApi.transCommand(apdu, apdu.length, recvBuf,
						3000);
				if (intRet > 0) {
					byte[] resp = new byte[intRet];
					System.arraycopy(recvBuf, 0, resp, 0, intRet);

					if (resp[intRet - 2] == (byte) 0x90
							&& resp[intRet - 1] == 0x00) {// 交易结束指令执行成功
						Logger.d("交易结束指令执行成功");
						return;
					}
				}
				Logger.d("结束交易指令执行失败");
			}
		} catch (Exception e) {
			Logger.e("error occurs trying to involke checkDevice");
		}
	}

	@Override
	public void CancelListener() {
		Destroy();
		context = null;
		listener = null;
	}

	@Override
	public void Close() {
		// Disconnects only while both connection flags are set; otherwise it just logs.
		if (!isConnected()) {
			Logger.e("无设备连接，无需要断开！");
		} else {
			try {
				deviceApi.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unregisters from the application context because setListener registered there. CancelListener
	 * runs this before it nulls context, so the receiver is not left registered.
	 */
	@Override
	public void Destroy() {
		try {
			if (context != null && receiver != null) {
				// 接收器注册在 ApplicationContext 上
				context.getApplicationContext().unregisterReceiver(receiver);
				// Clearing the reference makes a second Destroy call skip the unregister instead
				// of unregistering a receiver that is already gone.
				receiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean OpenBT() {
		// Returns true at once if Bluetooth is already on; otherwise it blocks the calling thread
		// while waiting for the adapter.
		boolean result = true;

		if (isBTEnabled()) {
			return true;
		}

		if (btAdapter != null) {
			// enable only starts the change, so the loop below polls getState every 20 ms and
			// gives up with false after 8000 ms; if the state turns on after 1500 ms, 1500 is
			// logged and true is returned.
			btAdapter.enable();// 异步方法

			long operateStart = SystemClock.elapsedRealtime();
			do {
				long operateEnd = SystemClock.elapsedRealtime();
				if (operateEnd - operateStart >= 8000) {
					return false;
				}

				if (btAdapter.getState() == BluetoothAdapter.STATE_ON) {
					Logger.d("打开蓝牙耗时:" + (operateEnd - operateStart) + "毫秒");
					break;
				}

				try {
					Thread.sleep(20l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} while (true);// 等待蓝牙状态是打开状态
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean SetBlueToothAddress(String address) {

		// setListener must have been called first; without a listener the method returns false
		// before touching Bluetooth.
		if (listener == null) {
			Logger.e("未设置监听");
			return false;
		}

		try {
			// Reset so that a cleared flag left over from an earlier attempt does not end this
			// polling loop immediately.
			connecting = true;

			if (deviceApi == null) {
				Logger.e("SDK未初始化");
				return false;
			}

			if (address == null || address.length() == 0) {
				Logger.e("传入的参数设备MAC不正确");
				return false;
			}

			// 判断目标设备
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(address);
			// getRemoteDevice throws IllegalArgumentException for a malformed address, and the
			// catch below turns that into false.
			if (device != null) {
				Logger.d("准备连接设备:" + address);

				String devicePN = getDevicePN(address);
				Logger.d("设备类型:" + devicePN);

				// The address is stored before the connect thread starts, and the thread receives
				// this manager so it can reach its state.
				terminalAddress = address;
				new YyBtConnectThread(this, devicePN, address).start();

				// Polls every 10 ms; true is returned only after isConnected succeeds, which also
				// reports status 101 to the listener, while a cleared connecting flag or more than
				// 30000 ms falls through to false.
				long connStartTime = SystemClock.elapsedRealtime();
				do {
					if (!connecting) {
						break;
					}

					long connTimeOut = SystemClock.elapsedRealtime()
							- connStartTime;
					if (connTimeOut > 30000) {
						break;
					}

					if (isConnected()) {
						listener.onStatus(101);
						return true;
					}

					Thread.sleep(10);
				} while (true);

			} else {
				Logger.d("无法找到MAC对应的设备");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("蓝牙连接出现异常:未知错误");
			return false;
		}

		return false;
	}

	@Override
	public boolean cancelBTDiscovery() {
		if (btAdapter != null) {
			return btAdapter.cancelDiscovery();
		} else {
			return false;
		}
	}

	@Override
	public boolean closeBT() {
		// Mirrors OpenBT but waits for STATE_OFF with 10 ms sleeps; it returns true only when the
		// off state is seen within 8000 ms.
		if (btAdapter != null) {

			btAdapter.disable();// 异步方法

			long operateStart = SystemClock.elapsedRealtime();
			do {
				long operateEnd = SystemClock.elapsedRealtime();
				if (operateEnd - operateStart >= 8000) {
					return false;
				}

				if (btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					Logger.d("断开蓝牙耗时:" + (operateEnd - operateStart) + "毫秒");
					break;
				}

				try {
					Thread.sleep(10l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} while (true);// 等待蓝牙状态是关闭状态

			return true;
		} else {
			return false;
		}
	}

	@Override
	public int doGetTerminalID() {
		// Return codes: 0 success, -1 no connection, -21 no reply, -22 bad status on the first
		// command, -23 bad status on the second, -24 exception, with -100 as the starting value.
		int ret = -100;

		try {
			// Cleared first so the terminal getters return null after any failed attempt rather
			// than stale values.
			terminalInfo = null;

			if (!isConnected()) {
				Logger.e("当前无设备连接");
				ret = -1;
			} else {
				byte[] apdu = { (byte) 0xFE, 0x01, 0x01, 0x06, 0x00 };
				byte[] buf = new byte[300];// 存放SDK返回的数据

				int len = deviceApi.transCommand(apdu, apdu.length, buf, 3000);

				if (len > 0) {
					byte[] resultData = new byte[len];
					System.arraycopy(buf, 0, resultData, 0, len);

					if (resultData[len - 2] == (byte) 0x90
							&& resultData[len - 1] == (byte) 0x00) {

						String str = Utils.bytesToHexString(resultData, len - 2);

						// The reply body before the status is parsed as TLV with tag 06, and the
						// first item's value, hex-encoded, is the serial.
						TlvParser tlvParser = new TlvParser(new String[] { "06" });
						byte[] sdkRecvMessage = Utils.hexString2Bytes(str);
						TlvItem[] tlvItems = tlvParser.parse(sdkRecvMessage);

						String tid = Utils.bytesToHexString(tlvItems[0].getValue(), tlvItems[0].getValue().length);
						Logger.d("设备SN:" + tid);

						// The second command runs only after the serial is read; its reply minus
						// the status, as hex, is the PSAM ID.
						byte[] apdu2 = { (byte) 0xF0, (byte) 0xB0, 0x00, 0x00, 0x00 };
						byte[] recvBuf2 = new byte[300];// 存放SDK返回的数据

						int intRet = deviceApi.transCommand(apdu2, apdu2.length, recvBuf2, 3000);

						if (intRet > 0) {
							byte[] result = new byte[intRet];
							System.arraycopy(recvBuf2, 0, result, 0, intRet);
							if (result[intRet - 2] == (byte) 0x90 && result[intRet - 1] == 0x00) {// 成功

								String pid = Utils.bytesToHexString(result, intRet - 2);
								Logger.d("PSAMID:" + pid);

								terminalInfo = new PosDataPair();
								terminalInfo.setPart1(tid);
								terminalInfo.setPart2(pid);

								ret = 0;
							} else {
								ret = -23;
								Logger.d("获取psamId失败");
							}
						} else {
							Logger.d("超时");
							ret = -21;
						}
						
					} else {
						ret = -22;
						Logger.d("获取terminalId失败");
					}
				} else {
					ret = -21;
					Logger.d("指令超时");
				}
			}
		} catch (Exception e) {
			Logger.e("error occurs trying to involke getDeviceID");
			ret = -24;
		}

		return ret;
	}

	@Override
	public int doSwipe(int timeout) {

		Logger.d("开始doSwipe");

		// Cleared at the start so the trade getters return null unless this read fully succeeds.
		tradeResult = null;
		int ret = -100;

		// doSwipe always sends a zero amount, unlike doTrade, which takes the amount from the
		// caller.
		byte[] amount = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		// The 12 digits of the timestamp become 6 bytes, two digits per byte, through hexToBytes.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		byte[] dateTime = HexUtil.hexToBytes(sdf.format(new Date()));

		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				ret = -1;
			} else {
				byte[] apduHead = { (byte) 0xF0, (byte) 0xE7, 0x00, 0x00, 0x0E };
				// The 14 data bytes, matching the 0x0E length in the header, are laid out as
				// amount in bytes 0-5, timestamp in 6-11, the track value (fixed at 1 here) in 12
				// and the timeout in 13.
				byte[] apduData = new byte[14];

				System.arraycopy(amount, 0, apduData, 0, amount.length);
				System.arraycopy(dateTime, 0, apduData, amount.length, 6);
				apduData[12] = 0x01;
				// The timeout is cut to its low byte, so 200 is sent as 0xC8 and 300 as 0x2C (44).
				apduData[13] = (byte) timeout;

				byte[] apdu = new byte[apduHead.length + apduData.length];
				System.arraycopy(apduHead, 0, apdu, 0, apduHead.length);
				System.arraycopy(apduData, 0, apdu, apduHead.length,apduData.length);

				byte[] recvBuf = new byte[300];

				int intRet = deviceApi.transCommand(apdu, apdu.length, recvBuf,3000);

				// A transCommand result of -3 is mapped to -41 and any other non-positive result
				// to -42.
				if (intRet <= 0) {
					if (intRet == -3) {//指令交互超时
						Logger.e("指令交互超时");
						ret = -41;
					} else {
						Logger.e("刷卡指令交互出错,ret=" + intRet);
						ret = -42;
					}
				} else {
					byte[] resp = new byte[intRet];
					System.arraycopy(recvBuf, 0, resp, 0, intRet);

					if (resp[intRet - 2] == (byte) 0x80
							&& resp[intRet - 1] == 0x27) {
						Logger.d("刷卡超时");
						ret = -43;
					} else if (resp[intRet - 2] == (byte) 0x80
							&& resp[intRet - 1] == 0x04) {
						Logger.d("确认卡号超时");
						ret = -44;
					} else if (resp[intRet - 2] == (byte) 0x80
							&& resp[intRet - 1] == 0x05) {
						Logger.d("用户取消了刷卡操作");
						ret = -45;
					} else if (resp[intRet - 2] == (byte) 0x90
							&& resp[intRet - 1] == 0x00) {
						// Drops the leading type byte and the two status bytes, so a 50-byte reply
						// leaves 47 bytes starting at index 1.
						byte[] checkCardResult = new byte[intRet - 3];
						System.arraycopy(resp, 1, checkCardResult, 0,checkCardResult.length);

						// The parser is given tags 01 through 0A, and items come back in an order
						// that the index-based mapping below relies on.
						TlvParser tlvParser = new TlvParser(new byte[] { 0x01,
								0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09,
								0x0A });
						TlvItem[] tlvItems = tlvParser.parse(checkCardResult);

						String[] result = null;

						// The first reply byte picks the layout: 0x00 is a magnetic stripe read
						// with the card number in item 0, and anything else is a chip read with
						// the card number in item 1.
						if (resp[0] == 0x00) {//磁条
							// This early return skips stopTransaction and leaves tradeResult null.
							if (tlvItems == null || tlvItems.length < 5) {
								Logger.d("checkCard返回信息不全！");
								return -12;
							}

							result = new String[tlvItems.length];
							for (int i = 0; i < tlvItems.length; i++) {
								if (tlvItems[i].getValue() != null
										&& tlvItems[i].getValue().length > 0) {
									result[i] = Utils.bytesToHexString(
											tlvItems[i].getValue(),
											tlvItems[i].getValue().length)
											.toUpperCase();
								}
							}

							// If an F appears anywhere after the first character, the last
							// character is dropped, so "1234567890123456789F" becomes
							// "1234567890123456789".
							if (result[0].indexOf("F") > 0) {
								result[0] = result[0].substring(0,
										result[0].length() - 1);
							}

							tradeResult = new PosDataRecord();
							// Only counts of 6 and 5 fill the record; with 5 items there is no
							// second track, so part3 stays null and later items shift down one
							// slot.
							if (tlvItems.length == 6) {
								tradeResult.setPart1(result[0]);// 卡号
								tradeResult.setPart2(result[1]);
								tradeResult.setPart3(result[2]);
								tradeResult.setPart4(result[3]);
								tradeResult.setPart5(result[4]);
								tradeResult.setPart10(result[5]);// 随机数
							} else if (tlvItems.length == 5) {
								tradeResult.setPart1(result[0]);// 卡号
								tradeResult.setPart2(result[1]);
								tradeResult.setPart4(result[2]);
								tradeResult.setPart5(result[3]);
								tradeResult.setPart10(result[4]);// 随机数
							}

							//结束交易
							stopTransaction();
							ret = 0;

						} else {
							// A chip reply needs at least four items (sequence, card number, field
							// 55 and track data) before the record is built.
							if (tlvItems == null || tlvItems.length < 4) {
								Logger.d("checkCard ic返回信息不全！");
								return -46;
							}
							if (tlvItems.length >= 4) {
								result = new String[tlvItems.length];
								for (int i = 0; i < tlvItems.length; i++) {
									if (tlvItems[i].getValue() != null
											&& tlvItems[i].getValue().length > 0) {
										result[i] = Utils.bytesToHexString(
												tlvItems[i].getValue(),
												tlvItems[i].getValue().length)
												.toUpperCase();
									}
								}
							}

							if (result[1].indexOf("F") > 0) {
								result[1] = result[1].substring(0,
										result[1].length() - 1);
							}

							tradeResult = new PosDataRecord();
							// A leading "0" is added to the sequence number before it is stored.
							tradeResult.setPart6("0"+result[0]);//流水号
							tradeResult.setPart1(result[1]);//卡号
							tradeResult.setPart7(result[2]);//55域
							tradeResult.setPart2(result[3]);
							if (result.length > 4) {
								// Stores only the first four characters of item 4 as the expiry.
								tradeResult.setPart4(result[4].substring(0, 4));//有效期
							}

							if (result.length > 5) {
								tradeResult.setPart10(result[5]);//随机数
							}
							
                            //结束交易
							stopTransaction();
							ret = 0;

						}
					} else {
						Logger.d("指令错误");
						ret = -47;
					}
				}
			}  
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("error occurs trying to involke checkCard.");
			ret = -48;
		}

		return ret;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public int doTrade(String amount, int track, int timeout) {

		Logger.d("开始checkCard");

		tradeResult = null;
		int ret = -100;

		// The amount is zero-padded to 12 digits and packed into 6 bytes, so "100" is sent as 00
		// 00 00 00 01 00.
		byte[] amoutTemp = HexUtil.hexToBytes(paddingLeft(String.valueOf(amount)));

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		byte[] dateTime = HexUtil.hexToBytes(sdf.format(new Date()));

		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				ret = -1;
			} else {

				byte[] apduHead = { (byte) 0xF0, (byte) 0xE7, 0x00, 0x00, 0x0E };
				byte[] apduData = new byte[14];

				// Only the first 6 bytes are used, so a 13-digit amount padded to
				// "000000000001234567890123" is sent as 00 00 00 00 00 01.
				System.arraycopy(amoutTemp, 0, apduData, 0, 6);
				System.arraycopy(dateTime, 0, apduData, 6,
						6);
				// Unlike doSwipe, the track byte comes from the caller.
				apduData[12] = (byte) track;
				apduData[13] = (byte) timeout;

				byte[] apdu = new byte[apduHead.length + apduData.length];
				System.arraycopy(apduHead, 0, apdu, 0, apduHead.length);
				System.arraycopy(apduData, 0, apdu, apduHead.length,
						apduData.length);

				byte[] recvBuf = new byte[300];

				int intRet = deviceApi.transCommand(apdu, apdu.length, recvBuf,
						3000);

				if (intRet <= 0) {
					if (intRet == -3) {// 指令交互超时
						Logger.e("指令交互超时");
						ret = -41;
					} else {
						Logger.e("刷卡指令交互出错,ret=" + intRet);
						ret = -42;
					}
				} else {
					byte[] resp = new byte[intRet];
					System.arraycopy(recvBuf, 0, resp, 0, intRet);

					if (resp[intRet - 2] == (byte) 0x80
							&& resp[intRet - 1] == 0x27) {
						Logger.d("刷卡超时");
						ret = -43;
					} else if (resp[intRet - 2] == (byte) 0x80
							&& resp[intRet - 1] == 0x04) {
						Logger.d("确认卡号超时");
						ret = -44;
					} else if (resp[intRet - 2] == (byte) 0x80
							&& resp[intRet - 1] == 0x05) {
						Logger.d("用户取消了刷卡操作");
						ret = -45;
					} else if (resp[intRet - 2] == (byte) 0x90
							&& resp[intRet - 1] == 0x00) {
						byte[] checkCardResult = new byte[intRet - 3];
						System.arraycopy(resp, 1, checkCardResult, 0,
								checkCardResult.length);

						TlvParser tlvParser = new TlvParser(new byte[] { 0x01,
								0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09,
								0x0A });
						TlvItem[] tlvItems = tlvParser.parse(checkCardResult);

						String[] result = null;

						if (resp[0] == 0x00) {//磁条
							if (tlvItems == null || tlvItems.length < 5) {
								Logger.d("checkCard返回信息不全！");
								return -12;
							}

							result = new String[tlvItems.length];
							for (int i = 0; i < tlvItems.length; i++) {
								if (tlvItems[i].getValue() != null
										&& tlvItems[i].getValue().length > 0) {
									result[i] = Utils.bytesToHexString(
											tlvItems[i].getValue(),
											tlvItems[i].getValue().length)
											.toUpperCase();
								}
							}

							if (result[0].indexOf("F") > 0) {
								result[0] = result[0].substring(0,
										result[0].length() - 1);
							}

							// 请求密码
							String pwd = requestPIN(0);

							tradeResult = new PosDataRecord();
							if (tlvItems.length == 6) {
								tradeResult.setPart1(result[0]);// 卡号
								tradeResult.setPart2(result[1]);
								tradeResult.setPart3(result[2]);
								tradeResult.setPart4(result[3]);
								tradeResult.setPart5(result[4]);
								tradeResult.setPart10(result[5]);// 随机数
								tradeResult.setPart9(pwd);
							} else if (tlvItems.length == 5) {
								tradeResult.setPart1(result[0]);// 卡号
								tradeResult.setPart2(result[1]);
								tradeResult.setPart4(result[2]);
								tradeResult.setPart5(result[3]);
								tradeResult.setPart10(result[4]);// 随机数
								tradeResult.setPart9(pwd);
							}

							//结束交易
							stopTransaction();
							ret = 0;

						} else {
							if (tlvItems == null || tlvItems.length < 4) {
								Logger.d("checkCard ic返回信息不全！");
								return -46;
							}
							if (tlvItems.length >= 4) {
								result = new String[tlvItems.length];
								for (int i = 0; i < tlvItems.length; i++) {
									if (tlvItems[i].getValue() != null
											&& tlvItems[i].getValue().length > 0) {
										result[i] = Utils.bytesToHexString(
												tlvItems[i].getValue(),
												tlvItems[i].getValue().length)
												.toUpperCase();
									}
								}
							}

							if (result[1].indexOf("F") > 0) {
								result[1] = result[1].substring(0,
										result[1].length() - 1);
							}

							// 请求密码
							String pwd = requestPIN(0);

							tradeResult = new PosDataRecord();
							tradeResult.setPart6("0"+result[0]);//流水号
							tradeResult.setPart1(result[1]);//卡号
							tradeResult.setPart7(result[2]);//55域
							tradeResult.setPart2(result[3]);
							if (result.length > 4) {
								tradeResult.setPart4(result[4].substring(0, 4));//有效期
							}

							if (result.length > 5) {
								tradeResult.setPart10(result[5]);//随机数
							}
							tradeResult.setPart9(pwd);//密码

							//结束交易
							stopTransaction();
							ret = 0;

						}
					} else {
						Logger.d("指令错误");
						ret = -47;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("error occurs trying to involke checkCard.");
			ret = -48;
		}

		return ret;
	}

	@Override
	public int doUpdateMainKey(String key) {
		// -62 covers bad key input and stays the result when the key fails the even-length check.
		int ret = -62;

		if (key == null || key.length() < 40) {
			Logger.e("更新主密钥失败:传入的数据长度有误");
			return -62;
		}

		boolean dataValid = false;
		byte[] apdu = new byte[25];

		// Needs an even number of hex characters; only the first 20 bytes (40 hex characters) go
		// into the command, so a 42-character key has its last byte ignored.
		if (key.trim().length() > 0 && (key.length() % 2 == 0)) {// 传入的密钥数据正确
			byte[] apduHead = new byte[] { (byte) 0xF0, (byte) 0xEB, 0x00,
					0x00, 0x14 };
			byte[] data = HexUtil.hexToBytes(key);

			System.arraycopy(apduHead, 0, apdu, 0, 5);
			System.arraycopy(data, 0, apdu, 5, 20);

			dataValid = true;
		}

		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				ret = -1;
			} else {
				// An invalid key is rejected only after the connection check, so a disconnected
				// device reports -1 even for bad input.
				if (dataValid) {
					byte[] recvBuf = new byte[300];

					int len = deviceApi.transCommand(apdu, apdu.length, recvBuf,
							3000);

					if (len > 0) {
						byte[] resultData = new byte[len];
						System.arraycopy(recvBuf, 0, resultData, 0, len);

						if (resultData[len - 2] == (byte) 0x90
								&& resultData[len - 1] == 0x00) {// STATUS_OK
							Logger.d("更新主密钥成功");
							return 0;
						}
						ret = -63;
						Logger.d("更新主密钥失败");
					} else {
						ret = -61;
						Logger.d("指令交互超时");
					}
				} else {
					Logger.e("更新主密钥失败:传入的数据有误");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("error occurs trying to involke getDeviceID");
			ret = -64;
		}

		return ret;
	}

	@Override
	public ArrayList getBTBondedDevices() {
		// Returns null, not an empty list, when there is no adapter or no bonded device.
		if (btAdapter != null) {
			ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			if (pairedDevices != null && pairedDevices.size() > 0) {

				for (BluetoothDevice bluetoothDevice : pairedDevices) {
					deviceList.add(bluetoothDevice);
				}

				return deviceList;
			}
		}

		return null;
	}

	@Override
	public String getMac() {
		String result = null;
		if (macResult != null) {
			result = macResult.getPart1();
		}
		return result;
	}

	@Override
	@SuppressLint("NewApi")
	public int getMacData(String data) {
		int ret = -100;

		// Empty or blank input is rejected with -72 before any command is built.
		if (data == null || data.trim().length() == 0) {
			Logger.e("计算MAC失败:传入的数据长度有误");
			return -72;
		}

		byte[] oriData = HexUtil.hexToBytes(data);

		byte[] apduHead;
		// Payloads under 256 bytes use a one-byte length; longer ones use a zero byte plus two
		// length bytes, so 300 bytes gives 0x00 0x01 0x2C.
		if (oriData.length < 256) {
			apduHead = new byte[] { (byte) 0xF0, (byte) 0xEE, 0x00, 0x00,
					(byte) oriData.length };
		} else {
			int lc1 = oriData.length / 256;
			int lc2 = oriData.length % 256;
			apduHead = new byte[] { (byte) 0xF0, (byte) 0xEE, 0x00, 0x00,
					0x00, (byte) lc1, (byte) lc2 };
		}

		byte[] apdu = new byte[apduHead.length + oriData.length];
		System.arraycopy(apduHead, 0, apdu, 0, apduHead.length);
		System.arraycopy(oriData, 0, apdu, apduHead.length, oriData.length);

		try {
			if (!isConnected()) {
				Logger.e("当前无设备连接");
				ret = -1;
			} else {
				byte[] recvBuf = new byte[300];

				int len = deviceApi.transCommand(apdu, apdu.length, recvBuf,
						3000);

				if (len > 0) {
					byte[] resultData = new byte[len];
					System.arraycopy(recvBuf, 0, resultData, 0, len);

					if (resultData[len - 2] == (byte) 0x90
							&& resultData[len - 1] == (byte) 0x00) {
						Logger.d("计算MAC成功");

						// macResult is replaced only on success, so getMac still returns the
						// previous MAC after a failed call.
						macResult = new PosDataItem();
						byte[] mac = Arrays.copyOfRange(resultData, 0,
								resultData.length - 2);
						macResult.setPart1(HexUtil.bytesToHex(mac).toUpperCase());

						ret = 0;
					} else {
						ret = -73;
						Logger.d("计算MAC失败");
					}
				} else {
					ret = -71;
					Logger.d("指令交互超时");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = -74;
		}

		return ret;
	}

	@Override
	public String getPBOCTradeMessage() {
		// part7 is set only by the chip branches, so this returns null after a magnetic stripe
		// read.
		String result = null;
		if (tradeResult != null) {
			result = tradeResult.getPart7();
		}
		return result;
	}

	@Override
	public String getRandomNum() {
		// part10 is set only when the reply had enough items to hold the random number.
		String result = null;
		if (tradeResult != null) {
			result = tradeResult.getPart10();
		}
		return result;
	}

	@Override
	public String getSequenceNum() {
		// Sequence numbers come only from chip reads and carry the "0" prefix added when the
		// record was built.
		String result = null;
		if (tradeResult != null) {
			result = tradeResult.getPart6();
		}
		return result;
	}

	@Override
	public String getTerminalIDPid() {
		String result = null;
		if (terminalInfo != null) {
			result = terminalInfo.getPart2();
		}
		return result;
	}

	@Override
	public String getTerminalIDTid() {
		String result = null;
		if (terminalInfo != null) {
			result = terminalInfo.getPart1();
		}
		return result;
	}

	@Override
	public String getTradeResultCardInfo() {
		String result = null;

		if (tradeResult != null) {

			// Joins part2 then part3 and skips either one if it is null or empty; the result is an
			// empty string when both are missing and null when no trade succeeded.
			StringBuffer sb = new StringBuffer();

			String part2 = tradeResult.getPart2();
			String part3 = tradeResult.getPart3();

			if (part2 != null && part2.length() != 0) {
				sb.append(part2);
			}
			if (part3 != null && part3.length() != 0) {
				sb.append(part3);
			}

			result = sb.toString();
		}

		return result;
	}

	@Override
	public String getTradeResultCardNum() {
		String result = null;
		if (tradeResult != null) {
			result = tradeResult.getPart1();
		}
		return result;
	}

	@Override
	public String getTradeResultCardPwd() {
		String result = null;
		if (tradeResult != null) {
			// Only doTrade sets part9, so this is null after doSwipe.
			result = tradeResult.getPart9();
		}
		return result;
	}

	@Override
	public String getTradeResultExpiryDate() {
		String result = null;
		if (tradeResult != null) {
			// For magnetic stripe reads this is the item mapped to part4, and for chip reads the
			// first four characters of item 4.
			result = tradeResult.getPart4();
		}
		return result;
	}

	@Override
	public int giveup() {
		// Returns -100 when deviceApi is missing or cancel reports false, and 0 otherwise.
		int result = deviceApi == null || deviceApi.cancel() == false?-100:0;
		return result;
	}

	@Override
	public boolean isBTDiscovering() {
		if (btAdapter != null) {
			return btAdapter.isDiscovering();
		} else {
			return false;
		}
	}

	@Override
	public boolean isBTEnabled() {
		if (btAdapter != null) {
			return btAdapter.isEnabled();
		} else {
			return false;
		}
	}

	@Override
	public boolean isConnected() {
		// Both static flags must be true: the SDK connection state and the ACL link state.
		if (BlueToothConfig.BT_CONN_STATE && BlueToothUtil.ACL_BT_CONN_STATE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean removeAllBonded() {
		// Returns true once any bonded device is found, whatever each removeBonded call returns,
		// and false when none is bonded.
		try {
			if (btAdapter != null) {
				Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
				if (pairedDevices != null && pairedDevices.size() > 0) {
					for (BluetoothDevice bluetoothDevice : pairedDevices) {
						removeBonded(bluetoothDevice.getAddress());
					}
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean removeBonded(String address) {

		if (btAdapter != null) {
			BluetoothDevice device = btAdapter.getRemoteDevice(address);

			if (device == null) {
				Logger.d("未找到mac地址对应的设备");
				return false;
			}

			// A device that is not bonded counts as already removed and returns true.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				return true;
			} else {
				try {
					// removeBond is looked up by reflection; each reflection failure is caught and
					// falls through to false.
					Method removeBond = BluetoothDevice.class.getMethod("removeBond");
					removeBond.invoke(device);

					// Polls every 10 ms for BOND_NONE and gives up with false after 3000 ms.
					long waitStart = SystemClock.elapsedRealtime();
					do {
						long waitTime = SystemClock.elapsedRealtime() - waitStart;
						if (waitTime >= 3000) {
							break;
						}

						if (device.getBondState() == BluetoothDevice.BOND_NONE) {
							Logger.d("清除配对耗时:" + waitTime+ "毫秒");
							return true;
						}

						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while (true);

				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void setDebugMode(boolean isOpen) {
		// Logger's debug setting is shared, so this affects every caller that uses Logger, not
		// just this manager.
		Logger.setDebug(isOpen);
	}

	@Override
	public boolean setListener(Context context, StatusListener listener) {

		// Destroy runs before the fields are overwritten, so an earlier receiver is unregistered
		// through the context it was registered on.
		Destroy();
		this.context = context;
		this.listener = listener;

		// Each call unregisters any earlier receiver before registering a new one, so Destroy
		// reaches the only registered receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);// 每扫描到一个设备,系统都会发送此广播。
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);// 设备断开连接
		receiver = new YyBluetoothReceiver(this);

		// 注册接收器,监听设备断开连接和搜索结果
		this.context.getApplicationContext().registerReceiver(receiver,
				intentFilter);

		return true;
	}

	@Override
	public boolean startBTDiscovery() {
		if (btAdapter != null) {
			return btAdapter.startDiscovery();
		} else {
			return false;
		}
	}
}
