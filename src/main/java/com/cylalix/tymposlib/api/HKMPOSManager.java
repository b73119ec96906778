/*
 * Drives a Bluetooth card reader through one shared deviceApi. SetBlueToothAddress connects first;
 * doGetTerminalID, updatePinkey and doTrade then send APDUs through transmit and branch on the
 * last two bytes of each answer, checked by statusIs. doTrade reads the card, asks for the PIN,
 * ends the trade and stores a PosDataRecord in tradeResult. doGetTerminalID stores a PosDataPair
 * in terminalInfo. The getters only read those two fields and return null until the matching call
 * has succeeded. setListener registers a receiver for device-found and disconnect broadcasts.
 */
package com.cylalix.tymposlib.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;

import com.cylalix.adiplugins.ADIPlugin;
import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.bluetooth.manage.util.BlueToothUtil;
import com.cylalix.bluetoothsdk.util.Utils;
import com.cylalix.device.inter.AndroidDeviceApi;
import com.cylalix.tymposlib.hkinter.MPosManager;
import com.cylalix.tymposlib.hkinter.StatusListener;
import com.cylalix.tymposlib.model.ErrorCode;
import com.cylalix.tymposlib.model.PosDataPair;
import com.cylalix.tymposlib.model.PosDataRecord;
import com.cylalix.tymposlib.utils.HexUtil;
import com.cylalix.tymposlib.utils.Logger;
import com.cylalix.tymposlib.utils.TlvItem;
import com.cylalix.tymposlib.utils.TlvParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * MPosManager实现类，所有天喻刷卡页面共用一个实例
 *
 * The reader is driven through AndroidDeviceApi with the APDUs YYMPOSManager sends (F0 E7 read card,
 * F0 E8 PIN, F0 D4 end of trade, FE 01 01 06 00 serial number, F0 B0 PSAM number); the PIN key is
 * loaded with the 20-byte key command of its doUpdateMainKey (F0 EB, Lc 0x14). Every answer ends in a
 * status word: 9000 success, 8027 and 8004 timeouts, 8005 cancelled on the reader.
 */
public class HKMPOSManager implements MPosManager {
	/**
	 * A single shared instance, created on the first getHkmposManager call and kept for the life
	 * of the process.
	 */
	private static HKMPOSManager instance;

	Context context;
	StatusListener listener;
	/** The address SetBlueToothAddress was last asked to connect to. */
	String terminalAddress;
	/**
	 * The same device object carries every command; SetBlueToothAddress runs init on it again
	 * before each connection attempt.
	 */
	AndroidDeviceApi deviceApi = new AndroidDeviceApi();
	private HkBluetoothReceiver receiver;
	/**
	 * Cleared at the start of each doTrade and set only when the whole trade succeeds, so the
	 * trade getters return null after a failed trade.
	 */
	private PosDataRecord tradeResult;
	/**
	 * Cleared at the start of each doGetTerminalID and set only after both the SN and the PSAM
	 * reads succeed.
	 */
	private PosDataPair terminalInfo;

	private HKMPOSManager(Context context) {
		this.context = context;
	}

	public static synchronized HKMPOSManager getHkmposManager(Context context) {
		if (instance == null) {
			// Only the application context is stored, so the singleton does not hold on to the
			// caller's Activity.
			instance = new HKMPOSManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The receiver of the previous call is unregistered, so the found-device and disconnect
	 * broadcasts reach only the listener given last.
	 */
	@Override
	public boolean setListener(Context mContext, StatusListener mListener) {
		// The previous receiver is unregistered before context is replaced, because it was
		// registered on that older context.
		Destroy();
		context = mContext.getApplicationContext();
		listener = mListener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		receiver = new HkBluetoothReceiver(this);
		// The receiver is registered on the stored application context, and Destroy unregisters it
		// from that same field.
		context.registerReceiver(receiver, filter);
		return true;
	}

	@Override
	public void CancelListener() {
		// Only the callback is dropped; the receiver stays registered until Destroy is called.
		listener = null;
	}

	@Override
	public void Destroy() {
		if (receiver != null) {
			try {
				// On Android, unregistering a receiver that is not registered throws; the
				// exception is logged and receiver is cleared anyway.
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			receiver = null;
		}
	}

	/**
	 * 设置蓝牙适配器地址MAC并连接，连接成功后回调onStatus(101)
	 */
	@Override
	public boolean SetBlueToothAddress(String szBlueToothAddress) {
		if (szBlueToothAddress == null || szBlueToothAddress.length() == 0) {
			Logger.e("传入的参数设备MAC不正确");
			return false;
		}
		terminalAddress = szBlueToothAddress;
		deviceApi.init(context, new Object[] { "BlueToothDevice", null, null, 0, 0, "cancelDiscovery" });
		// Both the plugin call and isConnected must hold; isConnected is checked only when the
		// plugin call returned true.
		if (!ADIPlugin.connectBTDevice(deviceApi, szBlueToothAddress, context) || !isConnected()) {
			Logger.d("设备连接失败(蓝牙)");
			return false;
		}
		Logger.d("设备连接成功(蓝牙)");
		if (listener != null) {
			listener.onStatus(ErrorCode.BT_CONNECTED);
		}
		return true;
	}

	@Override
	public boolean isConnected() {
		// Both static connection flags must be true.
		return BlueToothConfig.BT_CONN_STATE && BlueToothUtil.ACL_BT_CONN_STATE;
	}

	@Override
	public void Close() {
		if (!isConnected()) {
			Logger.e("无设备连接，无需要断开！");
			return;
		}
		deviceApi.disConnect();
	}

	/**
	 * Sends the APDU and returns the answer, status word last; null when nothing came back.
	 */
	private byte[] transmit(byte[] apdu, long timeout) {
		// Answers are received into a 300-byte buffer and copied out at the exact length the
		// device reports.
		byte[] recvBuf = new byte[300];
		int len = deviceApi.transCommand(apdu, apdu.length, recvBuf, timeout);
		// An answer shorter than two bytes cannot hold a status word, so every non-null result has
		// at least the two bytes statusIs reads.
		if (len < 2) {
			Logger.e("指令交互出错,ret=" + len);
			return null;
		}
		byte[] resp = new byte[len];
		System.arraycopy(recvBuf, 0, resp, 0, len);
		return resp;
	}

	private static boolean statusIs(byte[] resp, int sw) {
		// For example, sw 0x9000 matches when the last two bytes are 0x90 and 0x00.
		return resp[resp.length - 2] == (byte) (sw >> 8) && resp[resp.length - 1] == (byte) sw;
	}

	/**
	 * 读取终端SN(TLV标签06)与PSAM卡号
	 */
	@Override
	public int doGetTerminalID() {
		terminalInfo = null;
		if (!isConnected()) {
			Logger.e("当前无设备连接");
			return ErrorCode.NO_CONNECTION;
		}
		byte[] resp = transmit(new byte[] { (byte) 0xFE, 0x01, 0x01, 0x06, 0x00 }, 3000);
		if (resp == null) {
			return ErrorCode.GETTERMINAL_COMMAND_TIMEOUT;
		}
		if (!statusIs(resp, 0x9000)) {
			Logger.d("获取terminalId失败");
			return ErrorCode.GETTERMINAL_TERMINALID_FAIL;
		}
		// Passing resp.length - 2 leaves the status word out of the data; only tag 06 is taken
		// from it.
		TlvItem[] items = new TlvParser(new String[] { "06" }).parse(Utils.hexString2Bytes(Utils.bytesToHexString(resp, resp.length - 2)));
		if (items == null || items.length == 0) {
			return ErrorCode.GETTERMINAL_TERMINALID_FAIL;
		}
		// The SN is the first tag-06 value, written as hex.
		String sn = Utils.bytesToHexString(items[0].getValue(), items[0].getValue().length);
		Logger.d("设备SN:" + sn);

		// The PSAM number is requested only after the SN read has succeeded.
		resp = transmit(new byte[] { (byte) 0xF0, (byte) 0xB0, 0x00, 0x00, 0x00 }, 3000);
		if (resp == null) {
			return ErrorCode.GETTERMINAL_COMMAND_TIMEOUT;
		}
		if (!statusIs(resp, 0x9000)) {
			Logger.d("获取psamId失败");
			return ErrorCode.GETTERMINAL_PSAMID_FAIL;
		}
		terminalInfo = new PosDataPair();
		terminalInfo.setPart1(sn);
		terminalInfo.setPart2(Utils.bytesToHexString(resp, resp.length - 2));
		return ErrorCode.OPERATION_SUCCESSS;
	}

	/**
	 * 获取安全模块TID
	 */
	@Override
	public String getTerminalIDTid() {
		return terminalInfo != null ? terminalInfo.getPart1() : null;
	}

	@Override
	public String getTerminalIDPid() {
		return terminalInfo != null ? terminalInfo.getPart2() : null;
	}

	/**
	 * 更新PIN密钥：密钥密文16字节加校验值4字节，共40位十六进制
	 */
	@Override
	public boolean updatePinkey(String TYAreaCode) {
		// 40 hex characters make 20 bytes: 16 bytes of key ciphertext and 4 bytes of check value.
		if (TYAreaCode == null || TYAreaCode.length() != 40) {
			Logger.e("更新工作密钥失败:传入的数据长度有误");
			return false;
		}
		if (!isConnected()) {
			Logger.e("当前无设备连接");
			return false;
		}
		byte[] apdu = new byte[25];
		// Lc 0x14 announces 20 data bytes, so the APDU is 5 header bytes plus 20, which is 25.
		System.arraycopy(new byte[] { (byte) 0xF0, (byte) 0xEB, 0x00, 0x00, 0x14 }, 0, apdu, 0, 5);
		// A non-hex character makes hexToBytes throw IllegalArgumentException, and this method
		// does not catch it.
		System.arraycopy(HexUtil.hexToBytes(TYAreaCode), 0, apdu, 5, 20);
		byte[] resp = transmit(apdu, 3000);
		if (resp == null || !statusIs(resp, 0x9000)) {
			Logger.d("更新工作密钥失败");
			return false;
		}
		Logger.d("工作密钥更新成功");
		return true;
	}

	/**
	 * 刷卡/插卡并在设备上输入密码
	 *
	 * @param amount  金额(分)，null 表示不带金额
	 * @param track   读卡方式，命令数据第13字节
	 * @param timeout 等待刷卡的秒数，命令数据第14字节
	 */
	@Override
	public int doTrade(String amount, int track, String iTradeCommand, String szTAC, int timeout) {
		Logger.d("开始checkCard");
		tradeResult = null;
		if (!isConnected()) {
			Logger.e("当前无设备连接");
			return ErrorCode.NO_CONNECTION;
		}
		try {
			// Amount digits and yyMMddHHmmss are sent two digits to a byte: "100" goes out as
			// 00 00 00 00 01 00.
			byte[] apdu = new byte[19];
			// Lc 0x0E announces 14 data bytes: 6 for the amount, 6 for the time, then the track
			// byte and the timeout byte, so the APDU is 5 plus 14, which is 19.
			System.arraycopy(new byte[] { (byte) 0xF0, (byte) 0xE7, 0x00, 0x00, 0x0E }, 0, apdu, 0, 5);
			// A null amount is sent as twelve zeros; a non-digit character makes hexToBytes throw,
			// which the catch below turns into TRADE_UNKNOW_EXCEPTION.
			String amountDigits = String.format("%12s", amount == null ? "0" : amount).replace(' ', '0');
			System.arraycopy(HexUtil.hexToBytes(amountDigits), 0, apdu, 5, 6);
			System.arraycopy(HexUtil.hexToBytes(new SimpleDateFormat("yyMMddHHmmss").format(new Date())), 0, apdu, 11, 6);
			// The casts keep only the low 8 bits of track and timeout.
			apdu[17] = (byte) track;
			apdu[18] = (byte) timeout;

			// The host waits as long as the reader is told to, converted to milliseconds.
			byte[] resp = transmit(apdu, timeout * 1000L);
			if (resp == null) {
				return ErrorCode.TRADE_COMMAND_ITERACTION_FAIL;
			} else if (statusIs(resp, 0x8027)) {
				Logger.d("刷卡超时");
				return ErrorCode.TRADE_SWIPE_TIMEOUT;
			} else if (statusIs(resp, 0x8004)) {
				Logger.d("确认卡号超时");
				return ErrorCode.TRADE_CONFIRMCARDNO_TIMEOUT;
			} else if (statusIs(resp, 0x8005)) {
				Logger.d("用户取消了刷卡操作");
				return ErrorCode.TRADE_USER_CANCEL;
			} else if (!statusIs(resp, 0x9000)) {
				Logger.d("指令错误");
				return ErrorCode.TRADE_COMMANDCONTENT_WRONG;
			}

			// Byte 0 is the card kind (00 stripe, else chip); the TLV items follow up to the
			// status word, in the order the reader sends them.
			byte[] body = new byte[resp.length - 3];
			System.arraycopy(resp, 1, body, 0, body.length);
			TlvItem[] items = new TlvParser(new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A }).parse(body);
			boolean stripe = resp[0] == 0x00;
			// && binds tighter than ||, so a chip answer needs at least six items, while a stripe
			// answer passes with exactly five or with six or more.
			if (items == null || items.length < 6 && !(stripe && items.length == 5)) {
				Logger.d("checkCard返回信息不全！");
				return stripe ? ErrorCode.GETCARD_INFO_MISS : ErrorCode.TRADE_INFO_MISS;
			}
			String[] result = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				result[i] = Utils.bytesToHexString(items[i].getValue(), items[i].getValue().length).toUpperCase();
			}

			PosDataRecord record = new PosDataRecord();
			if (stripe) {
				// Without track 3 the reader sends five items and the later ones move up one place.
				int t = items.length == 6 ? 1 : 0;
				record.setPart1(dropPad(result[0]));// 卡号
				record.setPart2(result[1]);
				if (t == 1) {
					record.setPart3(result[2]);
				}
				record.setPart4(result[2 + t]);// 有效期
				record.setPart5(dropPad(result[3 + t]));// 服务码
				record.setPart7("FFFFFFFFFFFFFFFFFFFFFFFF");// 磁条卡没有55域
				record.setPart10(result[4 + t]);// 随机数
			} else {
				// A leading 0 is added, so 01 becomes 001.
				record.setPart6("0" + result[0]);// 卡序列号
				record.setPart1(dropPad(result[1]));// 卡号
				record.setPart7(result[2]);// 55域
				record.setPart2(result[3]);
				record.setPart4(result[4].substring(0, 4));// 有效期
				record.setPart10(result[5]);// 随机数
			}
			// A failed PIN entry leaves Part9 null, but the trade still counts as a success.
			record.setPart9(requestPIN(0));
			// The end-of-trade command is sent whatever the PIN result was; its own outcome is
			// only logged.
			stopTransaction();
			// tradeResult is set only at this point, so an exception anywhere above leaves it
			// null.
			tradeResult = record;
			return ErrorCode.OPERATION_SUCCESSS;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("error occurs trying to involke checkCard.");
			return ErrorCode.TRADE_UNKNOW_EXCEPTION;
		}
	}

	/**
	 * Digit strings with an odd count come padded with one F at the end.
	 */
	private static String dropPad(String digits) {
		// Only one trailing F is removed: 12345F gives 12345, and an even-length string without
		// the pad is returned as it is.
		return digits.endsWith("F") ? digits.substring(0, digits.length() - 1) : digits;
	}

	/**
	 * 请求在设备上输入密码，返回PIN密文；失败为null，空密码为16个F
	 */
	private String requestPIN(int pinType) {
		// pinType goes out as P1, and the reader gets up to 60 seconds for the PIN entry.
		byte[] resp = transmit(new byte[] { (byte) 0xF0, (byte) 0xE8, (byte) pinType, 0x00, 0x00 }, 60000);
		if (resp == null) {
			return null;
		} else if (statusIs(resp, 0x8027)) {
			Logger.d("输入密码超时");
		} else if (statusIs(resp, 0x8004)) {
			Logger.d("密码确认超时");
		} else if (statusIs(resp, 0x8005)) {
			Logger.d("用户取消了输密码操作");
		} else if (statusIs(resp, 0x9000)) {
			// A status-only answer of 2 bytes means an empty PIN, which is returned as sixteen F.
			return resp.length == 2 ? "FFFFFFFFFFFFFFFF" : Utils.bytesToHexString(resp, resp.length - 2).toUpperCase();
		} else {
			Logger.d("指令错误");
		}
		return null;
	}

	/**
	 * 结束交易指令
	 */
	private void stopTransaction() {
		byte[] resp = transmit(new byte[] { (byte) 0xF0, (byte) 0xD4, 0x00, 0x00, 0x00 }, 3000);
		if (resp != null && statusIs(resp, 0x9000)) {
			Logger.d("交易结束指令执行成功");
		} else {
			Logger.d("结束交易指令执行失败");
		}
	}

	/**
	 * 获取IC/RF卡轨道及EMV数据：cardNum, expiryDate, randomNum, icData, serviceCode, encTrack2,
	 * encTrack3, cardSeqNum. A stripe card's icData is 24 F; a chip card has no serviceCode or
	 * encTrack3.
	 */
	@Override
	public Map getCardInfo() {
		if (tradeResult == null) {
			return null;
		}
		Map<String, String> info = new HashMap<String, String>();
		info.put("cardNum", tradeResult.getPart1());
		info.put("encTrack2", tradeResult.getPart2());
		info.put("encTrack3", tradeResult.getPart3());
		info.put("expiryDate", tradeResult.getPart4());
		info.put("serviceCode", tradeResult.getPart5());
		info.put("cardSeqNum", tradeResult.getPart6());
		info.put("icData", tradeResult.getPart7());
		info.put("randomNum", tradeResult.getPart10());
		return info;
	}

	@Override
	public String getTradeResultCardPwd() {
		return tradeResult != null ? tradeResult.getPart9() : null;
	}

	/**
	 * 磁道二加磁道三
	 */
	@Override
	public String getTradeResultCardInfo() {
		if (tradeResult == null) {
			return null;
		}
		StringBuilder tracks = new StringBuilder();
		// Null parts are skipped, so a stripe card without track 3 gives only track 2.
		if (tradeResult.getPart2() != null) {
			tracks.append(tradeResult.getPart2());
		}
		if (tradeResult.getPart3() != null) {
			tracks.append(tradeResult.getPart3());
		}
		return tracks.toString();
	}

	@Override
	public String getPBOCTradeNo55() {
		// Returns the same Part7 data as getPBOCTradeMessage.
		return tradeResult != null ? tradeResult.getPart7() : null;
	}

	@Override
	public String getPBOCTradeMessage() {
		return tradeResult != null ? tradeResult.getPart7() : null;
	}

	// 该方法没有实现
	@Override
	public String getTradeResultMacString() {
		return null;
	}

	// 该方法没有实现
	@Override
	public int getEncPin(String TerminalTime) {
		return ErrorCode.UNKNOW_EXCEPTION;
	}

	// 该方法没有实现
	@Override
	public int doGetShowBalance(String showbalance, int timeout) {
		return ErrorCode.UNKNOW_EXCEPTION;
	}

	// 该方法没有实现
	@Override
	public int doSecurityCommand(byte[] apduCommand) {
		return ErrorCode.UNKNOW_EXCEPTION;
	}

	// 该方法没有实现
	@Override
	public HashMap getDeviceIdentifyKsnInfo() {
		return null;
	}

	@Override
	public int giveup() {
		return deviceApi.cancel() ? ErrorCode.OPERATION_SUCCESSS : ErrorCode.UNKNOW_EXCEPTION;
	}

	@Override
	public void setDebugMode(boolean debug) {
		Logger.setDebug(debug);
	}

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public boolean OpenBT() {
		BluetoothAdapter adapter = adapter();
		// enable() is called only when the adapter is off; on Android it returns once the request
		// is accepted, before the adapter is actually on.
		return adapter != null && (adapter.isEnabled() || adapter.enable());
	}

	@Override
	public boolean closeBT() {
		BluetoothAdapter adapter = adapter();
		return adapter != null && adapter.disable();
	}

	@Override
	public boolean isBTEnabled() {
		BluetoothAdapter adapter = adapter();
		return adapter != null && adapter.isEnabled();
	}

	@Override
	public boolean startBTDiscovery() {
		BluetoothAdapter adapter = adapter();
		return adapter != null && adapter.startDiscovery();
	}

	@Override
	public boolean cancelBTDiscovery() {
		BluetoothAdapter adapter = adapter();
		return adapter != null && adapter.cancelDiscovery();
	}

	@Override
	public boolean isBTDiscovering() {
		BluetoothAdapter adapter = adapter();
		return adapter != null && adapter.isDiscovering();
	}

	@Override
	public ArrayList getBTBondedDevices() {
		BluetoothAdapter adapter = adapter();
		if (adapter == null) {
			return null;
		}
		Set<BluetoothDevice> bonded = adapter.getBondedDevices();
		// An empty bonded set is reported as null, not as an empty list.
		return bonded != null && bonded.size() > 0 ? new ArrayList<BluetoothDevice>(bonded) : null;
	}

	// 该方法没有实现
	@Override
	public boolean removeBonded(String bt_add) {
		return false;
	}

	// 该方法没有实现
	@Override
	public boolean removeAllBonded() {
		return false;
	}
}
