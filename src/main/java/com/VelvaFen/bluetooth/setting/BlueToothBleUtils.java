/*
 * Runs a classic Bluetooth RFCOMM link to a card reader and the byte protocol spoken over it.
 * Three inner threads do the socket work: AcceptThread waits for incoming links, ConnectThread
 * dials a chosen device and ConnectedThread reads and writes. The synchronized methods start,
 * cennectDevice, connected and stop swap these threads and update mState under the object's lock.
 * Outgoing commands are built as hex text, decoded, framed by DataUtil.packageData and sent
 * through writeData in pieces of at most 20 bytes. Incoming bytes become hex text, are reassembled
 * into frames by judgePackage and unpacked, then makeData, judgeNum and judgeCard fill the public
 * fields and call the BuletoothBLEListenter, which must be set before connecting.
 */
package com.VelvaFen.bluetooth.setting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.VelvaFen.bluetooth.utils.DataUtil;
import com.VelvaFen.bluetooth.codec.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

// 蓝牙通信设置
public class BlueToothBleUtils {
	// 调试使用
	private static final boolean D = true;
	private static final String TAG = "BluetoothChatService";
	/**
	 * NAME and MY_UUID are used both when listening in AcceptThread and when dialing in
	 * ConnectThread, so both directions depend on the same service record.
	 */
	private static final String NAME = "BluetoothChat";
	private static final UUID MY_UUID = UUID
			.fromString("");
	public Context mcontext;
	// 本地蓝牙适配器
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	/**
	 * Changed only through setState, which holds the object's lock; the synchronized methods read
	 * it under that lock, while AcceptThread's loop reads it without one.
	 */
	private int mState;
	// 线程
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	// 连接状态
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// 标签
	// 硬件输出标签
	public String GETSN;
	public String pan;// 卡号
	public String ExpireDate;// 有效期
	public String EncryTrack2;// 刷卡加密2磁道数据
	public String EncryTrack3;// 刷卡加密3磁道数据
	public String Track2;// 刷卡未加密2磁道数据
	public String Track3;// 刷卡未加密3磁道数据
	public String EncryICfile55;// IC卡加密55域数据
	public String ICEncryTrack2;// IC卡加密2磁道数据
	public String ICTrack2;// IC卡未加密2磁道数据
	public String ICseq;// IC卡序列号
	public String getRandom;// 随机数
	public boolean isIc;
	
	// 磁条卡
	public String McEncryTrack2;// 磁条卡加密2磁道数据
	public String McTrack2;// 磁条卡未加密2磁道数据
	public String McEncryTrack3;// 磁条卡加密3磁道数据
	public String McTrack3;// 磁条卡未加密3磁道数据
	
	public String ICfile55;// load55域
	public String EncryPin;// 加密Pin
	public String CalculateMac;// 计算Mac
	public String DeviceInfo;// 扩展信息
	public String IcData;// IC域数据
	public String IcSeq;// IC卡号内部序列号
	public String random;
	public String KeyAns;
	String EncryIcData;
	// 刷IC卡用到的参数
	public int EMVProcessCode;

	// 构造方法
	public BlueToothBleUtils(Context context, Handler handler) {
		// Only stores the adapter, handler and context and sets STATE_NONE; no socket or thread
		// exists until start() or cennectDevice() is called.
		if (D)
			Log.i(TAG, "create BluetoothChatService");
		mcontext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
		mHandler = handler;
	}

	public void initBlueToothChat() {
	}
	
	// 设置连接状态
	private synchronized void setState(int state) {
		if (D)
			Log.d("BluetoothChatService", "setState() " + mState + " -> "
					+ state);
		mState = state;
	}

	// 返回连接状态
	public synchronized int getState() {
		return mState;
	}

	// 开始服务
	public synchronized void start() {
		// Returns the service to listening: any dialing or connected thread is dropped, and
		// ConnectThread also calls this after a failed connect.
		if (D)
			Log.e("BluetoothChatService", "==start");
		// 连接线程释放，重新开始连接
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		// 通信线程释放，重新开始连接
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// 监听连接
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	// 连接设备
	public synchronized void cennectDevice(BluetoothDevice device) {
		// Runs before any state check, so the listener must already be set or this throws a
		// NullPointerException.
		mbuletoothBLEListenter.cennecttingBuletoothDevice();
		if (D)
			Log.e("BluetoothChatService", "==connect to: " + device);
		// 若在连接，释放后连接的线程
		if (mState == STATE_CONNECTING) {
			if (mConnectThread != null) {
				mConnectThread.cancel();
				mConnectThread = null;
			}
		}
		// 将通信线程释放
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		// 开启连接线程，连接设备
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
		Log.e("BluetoothChatService", "connecting service: "+device);
	}

	// 主动断开蓝牙链接
	public void disCannect() {
		// Same effect as stop(): every thread is cancelled and the state becomes STATE_NONE.
		this.stop();
	}

	/**
	 * 连接成功后初始化后初始化连接线程
	 */
	public synchronized void connected(BluetoothSocket socket,
			BluetoothDevice device) {
		// Called with the lock held from ConnectThread after a successful dial or from
		// AcceptThread after accept(); it makes the new socket the only link by dropping every
		// other thread before starting ConnectedThread.
		if (D)
			Log.e("BluetoothChatService", "==connected");

		// 结束连接线程
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// 将通信线程释放
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// 将监听连接线程释放
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		// 开启连接通信线程，开始通信
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		setState(STATE_CONNECTED);
		// These callbacks run on ConnectThread or AcceptThread while this object's lock is still
		// held, not on the main thread.
		mbuletoothBLEListenter.peripheralIsCannect(true);
		mbuletoothBLEListenter.cennectBuletoothDeviceName(device.getName());

		Log.e("BluetoothChatService", "==设备连接上了");
	}

	// 停止
	public synchronized void stop() {
		// Closing the connected socket makes ConnectedThread's blocking read fail, so once this
		// method releases the lock that thread runs connectionLost(), which sets STATE_LISTEN and
		// reports the lost connection to the listener.
		if (D)
			Log.d(TAG, "stop");
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		setState(STATE_NONE);
	}

	// 写资料
	public void write(byte[] out) {
		// The thread is taken under the lock but written outside it, so a slow socket write does
		// not block connect, stop or state changes; when not connected the bytes are dropped
		// without any error.
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
		Log.e("BluetoothChatService", "==r.write(out):");
	}

	// 连接失败的处理
	private void connectionFailed() {
		// Runs on ConnectThread after connect() fails; that thread then closes its socket and
		// calls start() to listen again.
		setState(STATE_LISTEN);
		mbuletoothBLEListenter.onComandError("Unable to connect device");

	}

	// 连接丢失的处理
	private void connectionLost() {
		// Runs on ConnectedThread when a read fails or the stream ends; it only sets the state and
		// reports, starting no new AcceptThread.
		setState(STATE_LISTEN);
		mbuletoothBLEListenter.onComandError("Device connection was lost");

	}

	/**
	 * 保存工作密钥
	 * 
	 * @param strTPK
	 */
	public void writeWorkKey(String strTPK) {
		// Requires at least 40 characters, otherwise substring throws
		// StringIndexOutOfBoundsException; characters after the 40th are ignored.
		Log.e("MYTAG", "---- 写入工作密钥");

		var str = strTPK.substring(0, 40);

		var strData = "";
		// The 40-character key is repeated three times, giving 120 hex characters before decoding.
		for (var i = 0; i < 3; i++) {
			strData = strData.concat(str);
		}

		var cData = strData.toCharArray();// 转换等待加密的数值

		var bData = DataUtil.decodeHex(cData);// 转换密钥

		var packedBuffer = new byte[] {};
		packedBuffer = DataUtil.plusBytes(packedBuffer, bData);
		Log.e("MYTAG", "");

		DataUtil.packageData(packedBuffer);

		// The framed payload is passed to writeData, which splits it into pieces of at most 20
		// bytes.
		writeData(DataUtil.packageData(packedBuffer));

	}

	/**
	 * 读取工作密钥
	 */
	public void readWorkKey() {
		Log.e("MYTAG", "----读取工作密钥");

	}

	/**
	 * 读取主密钥
	 */
	public void readMainKey() {
		Log.e("MYTAG", "----读取工作密钥");
		// Sends a frame built from an empty payload, so the command carries no data of its own.
		var bfr = new byte[] {};
		writeData(DataUtil.packageData(bfr));
		
	}

	/**
	 * 保存主密钥
	 * 
	 * @param strTMK
	 */
	public void writeMainKey(String strTMK) {
		Log.e("MYTAG", "");

		// Unlike writeWorkKey, the whole string is decoded with no length check or truncation.
		var cData = strTMK.toCharArray();// 转换等待加密的数

		var bData = DataUtil.decodeHex(cData);// 转换密钥

		var packedBuffer = new byte[] {};
		packedBuffer = DataUtil.plusBytes(packedBuffer, bData);

		Log.e("MYTAG", "");
		writeData(DataUtil.packageData(packedBuffer));

	}

	// 将字符串转为16进制
	public static String convertStringToHex1(String str) {

		// Each char's code is written in hex with no padding: "A1" gives "4131", but a char below
		// 0x10 gives one digit and one above 0xFF gives three or four, which shifts every later
		// pair.
		char[] chars = str.toCharArray();

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			hex.append(Integer.toHexString((int) chars[i]));
		}

		return hex.toString();
	}
	
	public static String convertStringToHex(String str) {

		char[] chars = str.toCharArray();

		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] <= 9 || chars[i] >= 0)
				hex.append(String.valueOf(chars[i] - 18));
		}

		return hex.toString();
	}

	/**
	 * 写入密码
	 * 
	 * @param strPin
	 */
	public void encryPin(String strPin) {
		Log.e("MYTAG", "");
		String string = null;

		string = convertStringToHex(strPin);
		
		// The three-byte header 1, 22, 0 is fixed here and does not change with the PIN's length.
		final byte tempPwd = 1;
		final byte tempLength = 22;
		var cData = string.toCharArray();// 转换等待加密的数

		var bData = DataUtil.decodeHex(cData);

		/*****************************************************
		 * 协议组装封装
		 *******************************************/
		var packedBuffer = new byte[] {};
		var cmdBuffer = new byte[] { tempPwd, tempLength, 0 };
		packedBuffer = DataUtil.plusBytes(cmdBuffer, bData);
		Log.e("MYTAG", "");

		Log.e("MYTAG", "");
		writeData(DataUtil.packageData(packedBuffer));

	}

	/**
	 * 交易启动
	 */
	public void startAutoSwiperWithAmount(String nAmount, String trxType) {
		// Raw packets from an earlier trade are cleared so judgeCard cannot mix them with this
		// swipe; getRandom and isIc are not cleared here.
		EncryTrack2 = "";// 刷卡加密2磁道数据
		EncryTrack3 = "";// 刷卡加密3磁道数据
		Track2 = "";// 未加密2磁道数据
		Track3 = "";// 未加密3磁道数据
		ICTrack2 = "";
		ICEncryTrack2 = "";
		ICfile55 = "";
		EncryICfile55 = "";
		ICseq = "";
		McEncryTrack2 = "";
		McTrack2 = "";
		McEncryTrack3 = "";
		McTrack3 = "";

		var sdf = new SimpleDateFormat("");
		var date = sdf.format(new Date());
		var byType = "";
		// "0" and "1" are the only accepted types; any other value leaves byType at its initial
		// value.
		if (trxType.equals("0")) {
			byType = "22";
		} else if (trxType.equals("1")) {
			byType = "01";
		}

		// The amount is in yuan with decimals and becomes cents: "12.34" becomes 1234. A
		// non-numeric string throws NumberFormatException and null throws NullPointerException.
		double mmoney = Double.parseDouble(nAmount);
		// Math.round returns a long that is narrowed to int, so a cent value beyond the int range
		// wraps around.
		int money = (int) Math.round(mmoney * 100);

		String mmoneyStr = Integer.toString(money);
		var moneyStrPro = "";
		if (!TextUtils.isEmpty(mmoneyStr)) {
			System.out.println("" + mmoneyStr);
			Log.e("MYTAG", "" + mmoneyStr);
			// The cents are left-padded with zeros to 12 digits: 1234 becomes "000000001234". A
			// value with 12 or more digits is sent unpadded.
			if (mmoneyStr.length() < 12) {
				var mmoneyStrlength = 12 - mmoneyStr.length();

				var sb = new StringBuffer();
				for (var i = 0; i < mmoneyStrlength; i++) {
					sb.append("0");
				}
				moneyStrPro = sb.toString();
				Log.e("MYTAG", "==处理后输入金额：" + moneyStrPro
						+ mmoneyStr);
			}
		}

		Log.e("MYTAG", "");

		/**
		 * 交易指令
		 * 
		 */
		String dataStr = "00" + byType + date + moneyStrPro + mmoneyStr;
		var cData = dataStr.toCharArray();// 转换等待加密的数
		var bData = DataUtil.decodeHex(cData);
		var packedBuffer = new byte[] {};
		packedBuffer = DataUtil.plusBytes(packedBuffer, bData);// 设置交易金额

		Log.e("MYTAG", "" + DataUtil.printBytes(packedBuffer).toString());
		// This framed copy is built only for the log; packageData is called again on the next
		// send.
		String data = HexUtils.bytesToHexString(DataUtil
				.packageData(packedBuffer));
		Log.e("MYTAG", "" + data);
		writeData(DataUtil.packageData(packedBuffer));
	}

	/**
	 * 传入交易指令
	 * 
	 * @param data
	 */
	public void writeData(byte[] data) {
		// Example: a 45-byte frame sends 20 bytes, leaving 25, then 20 more, leaving 5, and the
		// last 5 go out through write() below.
		Log.e("MYTAG", "------------开始写入数据");
		// Each pass sends one 20-byte piece and waits 200 ms inside getLengthBytes, so this call
		// blocks its caller for that long per full piece.
		while (data.length > 20) {
			Log.i("MYTAG", "");
			data = getLengthBytes(data);
		}
		write(data);
	}

	/**
	 * 加密MAC
	 * 
	 * @param strMac
	 */
	public void calculateMac(String strMac) {
		Log.e("MYTAG", "");

		// The MAC input is hex text; after sending, the log frames the payload a second time only
		// to print it.
		char[] cData = strMac.toCharArray();// 转换等待加密的数
		byte[] bData = DataUtil.decodeHex(cData);

		byte[] packedBuffer = new byte[] {};
		packedBuffer = DataUtil.plusBytes(packedBuffer, bData);

		writeData(DataUtil.packageData(packedBuffer));

		Log.e("MYTAG", "请求加密MAC时，加密MAC转字节数组输出：" + DataUtil.printBytes(DataUtil.packageData(packedBuffer)));
	}

	// 按照20字节分批
	public byte[] getLengthBytes(byte[] byteA) {
		// Assumes more than 20 bytes, as writeData ensures; with fewer, the second changgeData
		// call would get to < from and throw.
		var byteB = new byte[] {};

		byteB = changgeData(byteA, 0, 20);
		/**
		 * 发送指令
		 * */
		write(byteB);
		String data = "" + DataUtil.printBytes(byteB);

		Log.e("MYTAG", data);

		// The pause blocks the calling thread between pieces; writeData never sleeps after the
		// last piece.
		SystemClock.sleep(200);

		var byteC = new byte[] {};
		byteC = changgeData(byteA, 20, byteA.length);

		// With writeData's input the two parts always add up to the whole, so this check only
		// logs.
		if (byteB.length + byteC.length == byteA.length) {
			Log.e("MYTAG", "数据分批处理完成");
		}
		return byteC;
	}

	/**
	 * 分批拆分
	 * 
	 * @param original
	 * @param from
	 * @param to
	 * @return
	 */
	public byte[] changgeData(byte[] original, int from, int to) {
		// Copies the range [from, to): changgeData([a,b,c], 1, 5) gives [b,c,0,0], padding with
		// zeros past the end. It throws IllegalArgumentException if to < from, and
		// System.arraycopy throws if from is beyond the array.
		var newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + " > " + to);
		var copy = new byte[newLength];
		System.arraycopy(original, from, copy, 0,
				Math.min(original.length - from, newLength));
		return copy;
	}

	/**
	 * Callbacks are invoked from the Bluetooth threads (ConnectThread, AcceptThread or
	 * ConnectedThread), not from the main thread.
	 */
	public interface BuletoothBLEListenter {
		void writeSNIsSucess(boolean isSuccess);

		void getSN(String SN);

		void errorCode(int a, String string);

		void cennecttingBuletoothDevice();

		void peripheralIsCannect(boolean a);

		void cennectBuletoothDeviceName(String name);

		void onComandError(String error);

		void writeWorkKeyIsSucess(boolean isSuccess, String errmsg);

		void WriteMainKeyIsSucess(boolean isSuccess, String errmsg);

		void onSwiperSuccess(boolean isIC, String pan, String ExpireDate,
				String EncryTrack2, String EncryTrack3, String Track2,
				String Track3, String EncryICfile55, String EMVData,
				String IcSeq, String random);

		void onEncryPin(String EncryPin);

		void didReturnDeviceInfo(String DeviceInfo);

		void EMVProcessWithCode(int a);

		void onCalculateMac(String Mac);

		void onMessage(String status);

	}

	/** 代理设置 */
	public BuletoothBLEListenter mbuletoothBLEListenter;

	/***
	 * 代理设置方法
	 * 
	 * @param listener
	 */
	public void setOnBuletoothBLEListenter(BuletoothBLEListenter listener) {
		// Must be called before cennectDevice, before any link is made and before any reply is
		// parsed, since those paths call the listener without a null check.
		mbuletoothBLEListenter = listener;
	}

	/** 刷卡相关返回值设置包括校验 */
	/**
	 * 数据处理组合
	 * 
	 * @param data
	 */
	public void getData(String data) {
		// Entry point for replies given as space-separated hex text; it is separate from
		// ConnectedThread's own reassembly, and the result of parsing is only logged.
		Log.e("BluetoothChatService", "==组合前数据：" + data);
		String recieveData = packagedata(data);
		Log.e("BluetoothChatService", "==组合后数据：" + recieveData);
		String returnData = parsedata(recieveData);
		Log.e("BluetoothChatService", "==解包后数据：" + returnData);
	}

	/**
	 * 拆包
	 * 
	 * @param recieveData
	 * @return
	 */
	private String parsedata(String recieveData) {
		// 返回错误信息
		String errMsg;
		if (recieveData != null) {
			// Only a reassembled frame that begins with "00" and ends with "FF" is unpacked and
			// passed to makeData; any other text returns an error message instead.
			if (recieveData.startsWith("00") && recieveData.endsWith("FF")) {

				// 组装包成功再拆包
				byte[] hexStringToByte = HexUtils.hexStringToByte(recieveData);
				byte[] parseData = DataUtil.parseData(hexStringToByte);
				String bytesToHexString = HexUtils.bytesToHexString(parseData);
				errMsg = bytesToHexString;
				// 将数据传走
				makeData(bytesToHexString);
			} else {
				errMsg = "传入的数据错误";
			}

			return errMsg;
		} else {
			errMsg = "packagedata==null";
			return errMsg;
		}
	}

	/**
	 * Holds the head fragment kept by packagedata until the fragment that ends the frame arrives;
	 * it is separate from ConnectedThread's store.
	 */
	String s = "";

	/**
	 * 组包
	 * 
	 * @param data
	 * @return
	 */
	private String packagedata(String data) {
		// 返回正确组合的数据
		String returnPackage = null;
		// Removes the spaces between hex pairs: a whole frame is returned at once, a head fragment
		// is kept in s, and a tail fragment is appended to s.
		if (data.startsWith("00 ") && data.endsWith("")) {// 完整单包
															// 组合
			String[] split = data.split(" ");
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < split.length; i++) {
				sb.append(split[i]);
			}
			returnPackage = sb.toString();
			return returnPackage;

		} else if (data.startsWith("00 ") && !data.endsWith("")) {// 有包头无包尾
																// 一定等于第一个包
			s = data;
			Log.e("BluetoothChatService", s + "");
		} else if (!data.startsWith("00 ") && data.endsWith("")) {// 无包头有包尾

			// The stored head plus this tail form one frame; the spaces are removed after joining.
			String pacepacket = s.concat(data);// 连接起来重包

			Log.e("BluetoothChatService", pacepacket + "");
			String[] split = pacepacket.split(" ");
			StringBuffer sb = new StringBuffer("");
			for (int i = 0; i < split.length; i++) {
				sb.append(split[i]);
			}

			// Cleared so the next frame does not start with this frame's bytes.
			s = "";
			return sb.toString();
		}

		// Reached when only a head fragment arrived or no case matched; parsedata then returns its
		// null message.
		return null;
	}

	/**
	 * 逻辑解析
	 * Runs on the calling (reading) thread, so the packets of one swipe are taken one after
	 * another, in the order they came.
	 */
	public void makeData(final String data) {
		// A null frame from a failed unpack is logged and dropped.
		if (data == null) {
			Log.e("BluetoothChatService", "");
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (data.contains("")) {
					Log.e("BluetoothChatService", "");
					// 读取序列号
					/**
					 * 解析SN号
					 * */
					if (data.length() > 4) {
						// The serial number is the text from index 6 onward, converted from hex
						// before it is passed to getSN.
						GETSN = data.substring(6, data.length());
						Log.e("BluetoothChatService", GETSN);
						String convertHexToString = HexUtils
								.convertHexToString(GETSN);
						Log.e("BluetoothChatService", convertHexToString);

						mbuletoothBLEListenter.getSN(convertHexToString);
					}
					/**
					 * 读取SN返回 判断是否写入sn成功
					 * */
				} else if (data.contains("")) {
					Log.e("BluetoothChatService", "");
					if (data.length() > 4) {
						// The write-SN reply counts as success when the text from index 4 on ends
						// in "00".
						String WRITESN = data.substring(4, data.length());
						Log.e("BluetoothChatService", WRITESN);
						if (WRITESN.endsWith("00")) {
							mbuletoothBLEListenter.writeSNIsSucess(true);
						} else {
							mbuletoothBLEListenter.writeSNIsSucess(false);
						}
					}

				} else {
					// Any other reply goes first through judgeNum for its command flag and error
					// code, then through judgeCard for card data.
					judgeNum(data);
					judgeCard(data);
				}
			}
		}).run();

	}

	/**
	 * 刷卡返回值判断处理
	 * 
	 * @param data
	 */
	public void judgeCard(String data) {
		// 刷IC卡
		if (data.contains("")) {
			// Each matching packet is stored whole, header included; onSwiperSuccess later cuts
			// the header off at fixed offsets.
			EncryICfile55 = data;
			Log.e("BluetoothChatService", "");
		}

		if (data.contains("")) {
			ICEncryTrack2 = data;
			Log.e("BluetoothChatService", "");
		}
		if (data.contains("")) {
			ICTrack2 = data;
			Log.e("BluetoothChatService", "");
		}
		// 读取序列号
		if (data.contains("")) {
			ICseq = data;
			Log.e("BluetoothChatService", "");
		} else if (data.contains("")) {

			ICseq = data;
		}
		// IC卡判断
		if (data.contains("")) {
			// Reports an EMV process code of 0 as soon as the matching packet is seen, before the
			// swipe is complete.
			EMVProcessCode = 0;
			mbuletoothBLEListenter.EMVProcessWithCode(EMVProcessCode);
		}
		if (data.contains("")) {// 二磁处理
			McEncryTrack2 = data;
		}
		if (data.contains("")) {// 未加密2磁道数据
			McTrack2 = data;
		}
		if (data.contains("")) {// 三磁处理
			McEncryTrack3 = data;
		}
		if (data.contains("")) {// 三磁道未加密数据
			McTrack3 = data;
		}
		// The random-number packet, if longer than 8 characters, completes the swipe; the IC test
		// comes first, so a packet matching both is handled as IC.
		if (data.contains("")) {
			if (data.length() > 8) {
				getRandom = data;
				isIc = true;
				onSwiperSuccess(isIc);
			}
		} else if (data.contains("")) {
			if (data.length() > 8) {
				// 设置刷卡返回数据值
				getRandom = data;
				isIc = false;
				onSwiperSuccess(isIc);
			}
		}
	}

	/**
	 * 判断头文件第二位
	 * 
	 * @param data
	 */
	public void judgeNum(String data) {
		// Layout: characters 2-3 hold the command flag and 4-5 the error code; for "009304" the
		// flag is 93 and the code is "04".
		String commandFlag,
		errCde;
		// Text shorter than six characters has no error code: the flag runs from index 2 to the
		// end, and shorter than two characters throws.
		if (data.length() <= 6 && data.length() != 6) {
			commandFlag = data.substring(2, data.length());

			errCde = "";
		} else {
			commandFlag = data.substring(2, 4);
			errCde = data.substring(4, 6);
		}
		KeyAns = "";
		// The flag is parsed as a decimal number. Hex letters throw NumberFormatException, which
		// is not an IOException, so it escapes makeData and ends ConnectedThread's loop without
		// connectionLost.
		switch (Integer.parseInt(commandFlag)) {

			case 50:
				String string50 = "";
				Log.e("MYTAG", string50);
				// KeyAns is the command's label followed by the text onComandError gives for the
				// error code.
				KeyAns = string50 + onComandError(errCde);

				break;
			case 51:
				String string51 = "";

				KeyAns = string51 + onComandError(errCde);
				break;
			case 81: {
				Log.e("MYTAG", "会话申请成功！");

				break;
			}
			case 83: {

				String string83 = "";

				Log.e("MYTAG", string83);

				KeyAns = string83 + onComandError(errCde);
				break;
			}
			case 90: {
				String string90 = "";

				Log.e("MYTAG", string90);

				break;
			}
			case 91: {

				String string91 = "";
				Log.e("MYTAG", string91);
				KeyAns = string91 + onComandError(errCde);

				// Only the code "00" counts as success; any other code passes KeyAns to the
				// listener as the error message.
				if (errCde.equals("00")) {
					mbuletoothBLEListenter.WriteMainKeyIsSucess(true, "");
				} else {
					mbuletoothBLEListenter.WriteMainKeyIsSucess(false, KeyAns);
				}
				break;
			}
			case 92: {
				String string92 = "读取主密钥信息";

				Log.e("MYTAG", string92);

				break;
			}
			case 93: {

				String string93 = "写入工作密钥信息";

				KeyAns = string93 + onComandError(errCde);
				// For "009304", KeyAns becomes the write-work-key label plus the
				// missing-master-key message, and writeWorkKeyIsSucess(false, KeyAns) is called.
				if (errCde.equals("00")) {
					if (!errCde.equals("")) {
						mbuletoothBLEListenter.writeWorkKeyIsSucess(true, "");
					}
				} else {
					mbuletoothBLEListenter.writeWorkKeyIsSucess(false, KeyAns);
				}
				break;
			}
			case 94: {

				String string94 = "";
				Log.e("MYTAG", string94);

				break;
			}
			case 95: {

				String string95 = "";
				Log.e("MYTAG", string95);

				break;
			}
			case 96: {
				String string96 = "";
				Log.e("MYTAG", string96);
				KeyAns = string96 + onComandError(errCde);
				// The encrypted PIN is everything after the 6-character header; on failure the
				// listener gets KeyAns in place of the PIN.
				EncryPin = data.substring(6, data.length());

				if (errCde.equals("00")) {
					mbuletoothBLEListenter.onEncryPin(EncryPin);
				} else {
					mbuletoothBLEListenter.onEncryPin(KeyAns);
				}
				break;
			}
			case 97: {
				String string97 = "";
				Log.e("MYTAG", string97);
				KeyAns = string97 + onComandError(errCde);
				// The MAC is taken from index 6 on and reported only on success; a failure reaches
				// the listener only through the onComandError call after the switch.
				CalculateMac = data.substring(6, data.length());
				if (errCde.equals("00")) {
					mbuletoothBLEListenter.onCalculateMac(CalculateMac);
				}
				break;
			}

			case 82: {
				// The device info is the text after the 6-character header; shorter input throws
				// StringIndexOutOfBoundsException.
				DeviceInfo = data.substring(6, data.length());
				if (DeviceInfo != null && DeviceInfo != "") {
					mbuletoothBLEListenter.didReturnDeviceInfo(DeviceInfo);
				}
				break;
			}

			case 98: {
				String string98 = "刷磁条卡/IC卡的信息";
				Log.e("MYTAG", string98);
				KeyAns = string98 + onComandError(errCde);
				break;
			}

			default:

				break;
		}
		// Called for every flag, success included; flags that leave KeyAns untouched pass its
		// reset value.
		mbuletoothBLEListenter.onComandError(KeyAns);
	}

	/**
	 * 写入SN
	 * */
	public void writeSN(String WriteSN) {
		Log.e("MYTAG", "");
		// The fixed three-byte header is followed by the serial number, turned into hex text by
		// convertStringToHex1 and then decoded.
		var packedBuffer = new byte[] { 0x49, 0x31, 0 };

		Log.e("MYTAG", "--setValue--" + DataUtil.packageData(packedBuffer));

		String string = null;

		string = convertStringToHex1(WriteSN);

		char[] cData1 = string.toCharArray();// 转换等待加密的数

		byte[] bData = DataUtil.decodeHex(cData1);

		var cmdBuffer = new byte[] { 0x49, 0x31, 0 };
		packedBuffer = DataUtil.plusBytes(cmdBuffer, bData);
		String bytesToHexString = HexUtils.bytesToHexString(DataUtil
				.packageData(packedBuffer));
		Log.e("MYTAG--bytesToHexString:", bytesToHexString);
		writeData(DataUtil.packageData(packedBuffer));

	}

	/**
	 * 读取SN
	 * */
	public void GetSN() {
		Log.e("MYTAG", "");
		// Sends a frame built from an empty payload; the reply is handled in makeData's
		// serial-number branch.
		var packedBuffer = new byte[] {};

		Log.e("MYTAG", "--setValue--" + DataUtil.packageData(packedBuffer));

		packedBuffer = DataUtil.packageData(packedBuffer);
		writeData(packedBuffer);
	}

	/**
	 * 错误处理
	 * 
	 * @param errCde
	 */
	public String onComandError(String errCde) {
		// Maps a two-character error code to message text: "03" gives the work-key error and "09"
		// the swipe timeout. "FF" returns "FF", any unmapped code returns "ERROR_UNKNOWN", and
		// null throws NullPointerException.
		if (errCde.equals("00")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("01")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("02")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("03")) {
			Log.e("MYTAG", "工作秘钥错误");
			String s = "工作秘钥错误";
			return s;
		} else if (errCde.equals("04")) {
			Log.e("MYTAG", "主密钥不存在");
			String s = "主密钥不存在";
			return s;
		} else if (errCde.equals("05")) {
			Log.e("MYTAG", "工作密钥不存在");
			String s = "工作密钥不存在";
			return s;
		} else if (errCde.equals("06")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("07")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("08")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("09")) {
			Log.e("MYTAG", "刷卡超时：一定时间没有刷卡");
			String s = "刷卡超时：一定时间没有刷卡";
			return s;
		} else if (errCde.equals("10")) {
			Log.e("MYTAG", "卡号长度错误");
			String s = "卡号长度错误";
			return s;
		} else if (errCde.equals("11")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("12")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("13")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("14")) {
			Log.e("MYTAG", "IC卡序列号不存在");
			String s = "IC卡序列号不存在";
			return s;
		} else if (errCde.equals("15")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("")) {
			Log.e("MYTAG", "EMV_ERROR");
			String s = "EMV_ERROR";
			return s;
		} else if (errCde.equals("")) {
			Log.e("MYTAG", "");
			String s = "";
			return s;
		} else if (errCde.equals("FF")) {
			Log.e("MYTAG", "ERROR_UNKNOWN");
			String s = "FF";
			return s;
		} else if (errCde.equals("")) {
			Log.e("MYTAG", "回复命令后1字节为空");
			String s = "回复命令后1字节为空";
			return s;
		} else {
			// ERROR_UNKNOWN 此处为未知错误
			String s = "ERROR_UNKNOWN";
			return s;
		}
	}

	/**
	 * 刷卡成功
	 * 
	 * @param isIc
	 */
	public void onSwiperSuccess(boolean isIc) {
		Log.e("MYTAG", "======银行卡读取成功");
		// Output values are reset first, so a failed read does not leave the previous card's
		// values behind.
		pan = "";
		// 有效期
		ExpireDate = "";
		// 二磁道
		EncryTrack2 = "";
		// 三磁道
		EncryTrack3 = "";
		// 硬件产生的明文2磁
		Track2 = "";
		// 硬件产生的明文3磁
		Track3 = "";
		// IC卡用来产生磁条卡数据的2磁道明文数据
		IcData = "";
		IcSeq = "";
		random = "";
		EncryIcData = "";

		if (isIc) {
			Log.e("BluetoothChatService", "EncryICfile55:" + EncryICfile55);
			Log.e("BluetoothChatService", "ICEncryTrack2:" + ICEncryTrack2);

			if (EncryICfile55 == "" || ICEncryTrack2 == ""
					|| ICTrack2 == "") {

				// 读卡失败
				String error = "";
				mbuletoothBLEListenter.onComandError(error);
				return;
			}
			// 加密的IC附加数据
			EncryIcData = EncryICfile55.substring(10, EncryICfile55.length());
			// 加密二磁道数据
			EncryTrack2 = ICEncryTrack2.substring(8, ICEncryTrack2.length());
			// 未加密二磁道数据
			Track2 = ICTrack2.substring(8, ICTrack2.length());
			// 设置卡号
			pan = ICTrack2.substring(8, ICTrack2.indexOf(""));
			// 设置有效期
			ExpireDate = ICTrack2.substring(
					ICTrack2.indexOf("") + 1,
					ICTrack2.indexOf("") + 5);

			// IC卡序列号
			if (ICseq.length() > 8) {
				// Like the cuts above, which drop 10 header characters from the field-55 packet
				// and 8 from the track packets, the sequence number drops 8; a packet of 8
				// characters or fewer gives "00".
				IcSeq = ICseq.substring(8, ICseq.length());
			} else {
				IcSeq = "00";
			}
			// judgeCard sets getRandom before calling this method, and the random value is the
			// text after its 8-character header.
			random = getRandom.substring(8, getRandom.length());// 随机数

			// IcData is only assigned by the reset above, so the EMV data argument always carries
			// that reset value.
			mbuletoothBLEListenter.onSwiperSuccess(isIc, pan, ExpireDate,
					EncryTrack2, EncryTrack3, Track2, Track3, EncryIcData, IcData,
					IcSeq, random);
		} else {
			Log.e("BluetoothChatService", "==EncryTrack3:" + EncryTrack3);
			Log.e("BluetoothChatService", "==McEncryTrack2:" + McEncryTrack2);
			if (McEncryTrack2 == "" || McTrack2 == "") {

				// 刷卡失败
				String error = "";
				mbuletoothBLEListenter.onComandError(error);
				return;
			} else {
				// Reads the single character five places past the separator in the plain track 2
				// packet.
				String subStr1 = McTrack2.substring(McTrack2.indexOf("") + 5,
						McTrack2.indexOf("") + 6);
				Log.e("BluetoothChatService", "" + subStr1);

				// A 2 or 6 at that place makes the swipe fail with the downgrade-not-allowed
				// error, and the success callback is not called.
				if (subStr1.equals("2") || subStr1.equals("6")) {
					Log.e("BluetoothChatService", "==不允许降级交易");
					String errorMsg = "不允许降级交易";
					mbuletoothBLEListenter.onComandError(errorMsg);
					return;

				} else {
					// 验证成功可以数据处理

					// 加密二磁道数据
					EncryTrack2 = McEncryTrack2.substring(8, McEncryTrack2.length());
					// 设置卡号
					pan = McTrack2.substring(8, McTrack2.indexOf(""));
					// 未加密二磁道数据
					Track2 = McTrack2.substring(8, McTrack2.length());
					// 卡有效期
					ExpireDate = McTrack2.substring(McTrack2.indexOf("") + 1,
							McTrack2.indexOf("") + 5);
					// 加密磁道3
					if (McEncryTrack3.length() > 8) {
						// Track 3 packets no longer than their header give an empty track, so a
						// card without track 3 still succeeds.
						EncryTrack3 = McEncryTrack3.substring(8, McEncryTrack3.length());
					} else {
						EncryTrack3 = "";
					}

					// 未加密三磁道
					if (McTrack3.length() > 12) {
						// The plain track 3 packet has a 12-character header, longer than the 8 of
						// the other packets.
						Track3 = McTrack3.substring(12, McTrack3.length());
					} else {
						Track3 = "";
					}
					random = getRandom.substring(8, getRandom.length());// 随机数

					// The listener's error callback is called just before the success callback on
					// the magnetic-stripe path.
					mbuletoothBLEListenter.onComandError("");

					mbuletoothBLEListenter.onSwiperSuccess(isIc, pan, ExpireDate,
							EncryTrack2, EncryTrack3, Track2, Track3, EncryIcData,
							IcData, IcSeq, random);
				}
			}
		}
	}

	/******************* AcceptThread start *************************/
	private class AcceptThread extends Thread {
		/**
		 * Remains null if listening failed in the constructor; run() then ends without accepting.
		 */
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread() {
			if (D)
				Log.i("BluetoothChatService", "==create AcceptThread");
			BluetoothServerSocket tmp = null;

			try {
				// An IOException here is only logged, leaving tmp null.
				tmp = mAdapter
						.listenUsingRfcommWithServiceRecord(BlueToothBleUtils.NAME,
								BlueToothBleUtils.MY_UUID);
			} catch (IOException e) {
				Log.e("BluetoothChatService", "listen() failed", (Throwable) e);
			}
			mmServerSocket = tmp;
		}

		public void run() {
			if (D)
				Log.i("BluetoothChatService", "==BEGIN AcceptThread" + this);
			setName("AcceptThread");
			BluetoothSocket socket = null;

			// listen() failed: there is no server socket to accept on
			while (mmServerSocket != null && mState != STATE_CONNECTED) {
				try {
					// Blocks until a device connects; cancel() closes the server socket, which
					// makes accept throw and the loop end through break.
					socket = mmServerSocket.accept();
				} catch (IOException e) {
					Log.e("BluetoothChatService", "accept() failed",
							(Throwable) e);
					break;
				}

				if (socket != null) {
					// Holding the object's lock makes the state check and connected() a single
					// step with respect to cennectDevice and stop.
					synchronized (BlueToothBleUtils.this) {
						switch (mState) {
							case STATE_LISTEN:
							case STATE_CONNECTING:
								connected(socket, socket.getRemoteDevice());
								break;
							case STATE_NONE:
							case STATE_CONNECTED:
								try {
									// A socket that arrives while stopped or already connected is
									// closed at once, leaving the current link untouched.
									socket.close();
								} catch (IOException e) {
									Log.e("BluetoothChatService",
											"Could not close unwanted socket",
											e);
								}
								break;
						}
					}
				}
			}
			if (D)
				Log.i("BluetoothChatService", "END mAcceptThread");
		}

		/**
		 * Closing the server socket is the only way to end a blocked accept().
		 */
		public void cancel() {
			Log.d("BluetoothChatService", "cancel " + this);
			try {
				if (mmServerSocket != null) {
					mmServerSocket.close();
				}
			} catch (IOException e) {
				Log.e("BluetoothChatService", "close() of server failed",
						(Throwable) e);
			}
		}
	}

	/******************* AcceptThread end *************************/

	/******************* ConnectThread start *************************/
	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			if (D)
				Log.i("BluetoothChatService", "==create() ConnectThread");
			mmDevice = device;
			// The socket is created on the caller's thread inside cennectDevice; a failure leaves
			// it null.
			BluetoothSocket tmp = null;

			try {
				tmp = device
						.createRfcommSocketToServiceRecord(BlueToothBleUtils.MY_UUID);
			} catch (IOException e) {
				Log.e("BluetoothChatService", "create() failed", (Throwable) e);
			}
			mmSocket = tmp;
		}

		public void run() {
			if (D)
				Log.i("BluetoothChatService", "==BEGIN ConnectThread");
			setName("ConnectThread");
			// Discovery is stopped before connecting so that an ongoing scan does not compete with
			// the connection attempt.
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				connectionFailed();
				try {
					mmSocket.close();
				} catch (IOException e1) {
					Log.e("BluetoothChatService",
							"unable to close() socket during connection failure",
							e1);
				}
				BlueToothBleUtils.this.start();
				return;
			}
			synchronized (BlueToothBleUtils.this) {
				// Cleared before connected() so that connected() does not cancel this thread and
				// close the socket just handed on.
				mConnectThread = null;
			}
			connected(mmSocket, mmDevice);
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "close() of connect socket failed",
						(Throwable) e);
			}
		}
	}

	/******************* ConnectThread end *************************/
	/******************* ConnectedThread start *************************/
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;

		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			if (D)
				Log.i("BluetoothChatService", "==create ConnectedThread");
			mmSocket = socket;
			// If getting the streams fails, the fields stay null and the first read or write on
			// them throws.
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "temp sockets not created",
						(Throwable) e);
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			Log.e("BluetoothChatService", "==BEGIN mConnectedThread");
			// One read can return part of a frame or more than one frame, which is why
			// judgePackage reassembles the hex text.
			byte[] buffer = new byte[1024];
			var byteBuffer = new StringBuffer();

			int bytes;

			while (true) {
				try {
					bytes = mmInStream.read(buffer);
					// End of stream ends the link like a read failure.
					if (bytes == -1)
						throw new IOException("end of stream");
					// Only the bytes actually read are copied, so stale bytes from a longer
					// earlier read are not passed on.
					byte[] mybuffer = new byte[bytes];
					byteBuffer.setLength(0);
					for (int i = 0; i < bytes; i++) {
						byteBuffer.append(String
								.format("", Byte.valueOf(buffer[i])));
						mybuffer[i] = buffer[i];
					}

					String bytesToHexString = HexUtils.bytesToHexString(mybuffer);
					judgePackage(bytesToHexString);
				} catch (IOException e) {
					Log.e("BluetoothChatService", "disconnected", (Throwable) e);
					connectionLost();
					break;
				}
			}
		}

		String store = "";

		/**
		 * Chooses a case from how the hex text starts, what it contains and whether it ends in
		 * "FF". A whole frame is unpacked at once; a head fragment is kept in store; a tail is
		 * joined to store. Where two frames share one read, the text is cut two hex characters
		 * past the marker's first occurrence. Text matching no case is dropped.
		 */
		public void judgePackage(String data) {
			if (data.startsWith("") && !data.contains("")
					&& data.endsWith("FF")) {
				Log.e("BluetoothChatService", "0有包头：有包尾" + data);
				byte[] hexStringToByte = HexUtils.hexStringToByte(data);
				byte[] parseData = DataUtil.parseData(hexStringToByte);
				String bytesToHexString = HexUtils.bytesToHexString(parseData);
				BlueToothBleUtils.this.makeData(bytesToHexString);

			} else if (data.startsWith("") && !data.contains("")
					&& !data.endsWith("FF")) {
				// Replaces any earlier stored head, which is then lost.
				store = data;

			} else if (!data.startsWith("") && !data.contains("")
					&& data.endsWith("FF")) {
				String substring = data;
				// The stored head and this tail form one frame; store is cleared after it has been
				// handed to makeData.
				String concat = store.concat(substring);
				Log.e("BluetoothChatService", "0没有包头：没有超过一个包：有包尾:"
						+ concat);
				byte[] hexStringToByte = HexUtils.hexStringToByte(concat);
				byte[] parseData = DataUtil.parseData(hexStringToByte);
				String bytesToHexString = HexUtils.bytesToHexString(parseData);
				BlueToothBleUtils.this.makeData(bytesToHexString);
				store = "";

			} else if (!data.startsWith("") && data.contains("")
					&& data.endsWith("FF")) {
				// The first piece ends the stored frame; the rest of the text is unpacked as a
				// second frame without checking its bounds.
				String substring = data.substring(0,
						data.indexOf("") + 2);
				Log.e("BluetoothChatService", "0没有包头：超过一个包：有包尾:"
						+ substring);
				String concat = store.concat(substring);
				Log.e("BluetoothChatService", "0没有包头：超过一个包：有包尾:"
						+ concat);
				byte[] hexStringToByte = HexUtils.hexStringToByte(concat);
				byte[] parseData = DataUtil.parseData(hexStringToByte);
				String bytesToHexString = HexUtils.bytesToHexString(parseData);
				BlueToothBleUtils.this.makeData(bytesToHexString);
				store = "";
				String substring2 = data.substring(data
						.indexOf("") + 2);
				Log.e("BluetoothChatService", "0没有包头：超过一个包：有包尾:"
						+ substring2);
				byte[] hexStringToByte1 = HexUtils.hexStringToByte(substring2);
				byte[] parseData1 = DataUtil.parseData(hexStringToByte1);
				String bytesToHexString1 = HexUtils.bytesToHexString(parseData1);
				BlueToothBleUtils.this.makeData(bytesToHexString1);

			} else if (data.startsWith("") && data.contains("")
					&& !data.endsWith("FF")) {
				String substring = data.substring(0,
						data.indexOf("") + 2);
				Log.e("BluetoothChatService", "0有包头：超过一个包：沒有包尾:"
						+ substring);
				byte[] hexStringToByte = HexUtils.hexStringToByte(substring);
				byte[] parseData = DataUtil.parseData(hexStringToByte);
				String bytesToHexString = HexUtils.bytesToHexString(parseData);
				BlueToothBleUtils.this.makeData(bytesToHexString);

				String substring2 = data.substring(data
						.indexOf("") + 2);
				Log.e("BluetoothChatService", "0有包头：超过一个包：沒有包尾:"
						+ substring2);
				// The unfinished second frame is kept as the head for the next read.
				store = substring2;
			}
		}

		public void write(byte[] buffer) {
			try {
				// A write error is only logged; neither the caller of write() nor the listener is
				// told.
				mmOutStream.write(buffer);
				Log.e("BluetoothChatService", "Write to the connected OutStream");
			} catch (IOException e) {
				Log.e("BluetoothChatService", "Exception during write",
						(Throwable) e);
			}
		}

		public void cancel() {
			try {
				// Closing the socket also ends the blocking read in run(), which then calls
				// connectionLost().
				mmSocket.close();
			} catch (IOException e) {
				Log.e("BluetoothChatService", "close() of connect socket failed",
						(Throwable) e);
			}
		}
	}
}
