/*
 * Sends request frames to the terminal over the current channel and waits for the matching reply.
 * exchange and exchangeWithTimeout build a frame from a MessageBuilder into a 2048-byte buffer.
 * sendAndReceive sends it and calls receiveResponse, and the resulting length or negative
 * TRANSERROR code is wrapped in a MessageReader. All state is static and shared: the current
 * channel, the initialized flag, the contexts and the userCancelled flag that setCancelled can
 * raise to stop a wait. init picks and initializes the channel by mode, and connect and the
 * exchanges then use it.
 */
package com.mf.mpos.message;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.audio.AudioRecordManager;
import com.mf.mpos.message.channel.RenveZa;
import com.mf.mpos.message.channel.BluetoothComm;
import com.mf.mpos.message.channel.CommChannel;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controller;
import com.mf.mpos.util.ByteUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 该类用来封装与MPOS终端的通讯传输
 * 
 */
public class MessageComm {

	static String logTag = "MessageComm";

	// 通信接口，支持蓝牙(BluetoothComm)和音频(RenveZa)两种
	static CommChannel bluetoothComm = new BluetoothComm();
	static CommChannel renveZa = new RenveZa();
	/**
	 * Starts as the channel that getConnectMode reports as AUDIO; init replaces it when a
	 * different mode is requested.
	 */
	static CommChannel currentComm = renveZa;

	/**
	 * destroy clears this, so the next init runs the channel's own init again.
	 */
	static boolean initialized = false; // 通信通道是否初始化
	static Context context = null; // 用于连接设备的上下文
	public static Context appContext = null; // 应用上下文

	/**
	 * The receive loop polls this flag; setting it true ends a wait early with USERCANCELERROR.
	 */
	public static boolean userCancelled = false; // 用户是否取消操作

	// 传输错误类型
	enum TRANSERROR {
		/**
		 * Every code is negative, so callers can tell an error from a positive received length.
		 */
		CONNECTERROR(-1), SENDERROR(-2), RECVTIMEOUTERROR(-3), USERCANCELERROR(
				-4), DISCONNECTERROR(-5), OTHERERROR(-7);
		private int code = -7;

		TRANSERROR(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * 接收MFM60的响应数据
	 */
	public static int receiveResponse(int timeout, byte[] respData) {
		// Reads one whole frame into respData and returns its length. When the loop ends by
		// cancel, disconnect or timeout, checked in that order, it returns a negative TRANSERROR
		// code instead. rLen counts the bytes kept so far; headerSize, once known, is the full
		// frame size.
		int rLen = 0;
		long ts = System.currentTimeMillis();
		int headerSize = 0;

		while ((System.currentTimeMillis() - ts < timeout) && !userCancelled
				&& currentComm.isConnected()) {
			try {
				// 数据源没有数据了，等待
				if (currentComm.available() <= 0) {
					Thread.sleep(10);
					continue;
				}

				// 查找包头 0x4D 0x46
				if (rLen == 0 && currentComm.read(respData, 0, 1) == 1
						&& respData[0] == 0x4D
						&& currentComm.read(respData, 1, 1) == 1
						&& respData[1] == 0x46) {
					headerSize = 0;
					rLen = 2;
				}

				if (rLen >= 2 && rLen < 4) {
					// The two length bytes may arrive in pieces, so only what is missing up to
					// offset 4 is read.
					rLen += currentComm.read(respData, rLen, 4 - rLen);
					if (rLen == 4) {
						headerSize = 0;
						try {
							// Each length byte is BCD: printing it as two hex digits and parsing
							// them as decimal gives its value, e.g. 0x01 0x23 gives 1*100+23 =
							// 123. A nibble above 9 makes the parse fail, and the header search
							// starts over.
							headerSize += Integer.parseInt(String.format("%02X",
									(0xFF & respData[2])));
							headerSize *= 100;
							headerSize += Integer.parseInt(String.format("%02X",
									(0xFF & respData[3])));
						} catch (NumberFormatException e) {
							rLen = 0;
							headerSize = 0;
							continue;
						}
						// Adding 6 turns PacketLen into the size of the whole frame, e.g. 123
						// becomes 129.
						headerSize += (2/* 0x4D,0x46 */+ 2/* PacketLen */+ 1 /* STX */+ 1/* command/respon */);
						// A frame too big for respData is dropped, and the header search starts
						// over.
						if (headerSize > respData.length) {
							Log.w(logTag, "ReceiveData length error: "
									+ headerSize);
							rLen = 0;
							headerSize = 0;
							continue;
						}
					}
				}

				if (rLen < 4) {
					continue;
				}

				// Asks only for the bytes still missing; a short read leaves rLen below
				// headerSize, and the loop reads again.
				int dataCount = currentComm.read(respData, rLen, headerSize
						- rLen);
				rLen += dataCount;
				if (rLen != headerSize) {
					continue;
				}

				// 验证id
				boolean idRight = (MessageBuilder.sequence + 1) == respData[7];
				// 序号在0-127之间循环使用
				if (MessageBuilder.sequence == 127 && respData[7] == 0) {
					idRight = true;
				}
				if (!idRight) {
					ByteUtils.logHex(logTag, "recv data:", respData, rLen);
					Log.w(logTag, "ReceiveData id error");
					rLen = 0;
					continue;
				}
			} catch (Exception e) {
				// A read failure keeps the bytes gathered so far and tries again after 300 ms,
				// still bounded by the timeout.
				Log.e(logTag, "socket read fail." + e.getMessage());
				try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			return rLen;
		}

		int ret = 0;
		if (userCancelled) {
			ret = TRANSERROR.USERCANCELERROR.getCode();
		} else if (!currentComm.isConnected()) {
			ret = TRANSERROR.DISCONNECTERROR.getCode();
		} else {
			ret = TRANSERROR.RECVTIMEOUTERROR.getCode();
		}
		return ret;
	}

	/**
	 * 发送及接收数据
	 * 
	 * @param sendData
	 *            发送数据
	 * @param sLen
	 *            发送数据长度
	 * @param recvData
	 *            接收数据
	 * @param timeout
	 *            接收超时(毫秒)
	 * @return 接收数据长度，或负数错误码
	 */
	public static int sendAndReceive(byte[] sendData, int sLen,
			byte[] recvData, int timeout) {
		int ret = 0;
		// Resetting the flag here means a cancel raised before this exchange does not abort it.
		setCancelled(false);
		try {
			// Unread input is discarded before sending, so stale bytes are not taken for this
			// reply.
			currentComm.clearInput();
			long t1 = System.currentTimeMillis();
			int sLen2 = currentComm.send(sendData, 0, sLen);
			// A partial send returns SENDERROR without waiting for a reply.
			if (sLen2 == sLen) {
				DateFormat dateformat = new SimpleDateFormat("HH:mm:ss");
				ByteUtils
						.logHex(logTag, "MFM60SEND("
								+ dateformat.format(new Date()) + "):",
								sendData, sLen);
				int rLen = receiveResponse(timeout, recvData);
				ret = rLen;
				if (rLen > 0) {
					ByteUtils.logHex(logTag,
							"MFM60RECV(" + dateformat.format(new Date()) + "):",
							recvData, rLen);
				}

				long t2 = System.currentTimeMillis();
				long ct = (t2 - t1);
				// Throughput in bytes per second, used only for the log; e.g. 20 bytes sent and 50
				// received in 350 ms gives 70*1000/350 = 200. Math.max keeps a 0 ms run from
				// dividing by zero.
				long bsd = (sLen + rLen) * 1000 / Math.max(ct, 1);
				String logstr = String.format(
						"t=%d sendlen=%d recvlen=%d  d= %d ", ct, sLen, rLen,
						bsd);
				logstr += " recvheaderdata=" + AudioRecordManager.decodeReady;
				Log.w(logTag, logstr);
			} else {
				ret = TRANSERROR.SENDERROR.getCode();
			}
		} catch (Exception e) {
			// Any exception thrown here becomes OTHERERROR (-7).
			e.printStackTrace();
			ret = TRANSERROR.OTHERERROR.getCode();
		}
		return ret;
	}

	/**
	 * 与POS机之间交换数据，超时5000毫秒
	 */

	public static MessageReader exchange(MessageBuilder message) {

		return exchangeWithTimeout(message, 5000);
	}

	/**
	 * 与POS机之间交换数据
	 * 
	 * @param message
	 *            发送的报文
	 * @param timeout
	 *            接收超时(毫秒)
	 * @return 响应读取器
	 */
	public static MessageReader exchangeWithTimeout(MessageBuilder message,
			int timeout) {
		MessageReader reader = null;
		// Without a connection no frame is built, so the sequence stays unchanged. The reader
		// carries SENDERROR (-2), which getCommRet reports as CONNDISCONNECT.
		if (!isConnected()) {
			reader = new MessageReader(null, -2);
		} else {
			// buildPacket advances the shared sequence, so every call, retries included, sends a
			// new ID.
			byte[] sendBuf = new byte[2048];
			byte[] receiveBuf = new byte[2048];
			// 创建数据包 拿到数据长度
			int packetLen = message.buildPacket(sendBuf);
			// 将数据发送到 pos机上
			final int ret = MessageComm.sendAndReceive(sendBuf, packetLen,
					receiveBuf, timeout);
			// 如果是 连接断开
			if (ret == MessageComm.TRANSERROR.DISCONNECTERROR.getCode()) {
				// A lost link makes the controller drop the POS connection.
				Log.w(logTag, "TRANSERROR.DISCONNECTERROR disconnectPos");
				Controller.disconnectPos();
			}
			reader = new MessageReader(receiveBuf, ret);
			if (reader.getCommRet() == CommEnum.COMMRET.CANCEL) {
				Controller.checkReady();
			}
		}
		return reader;
	}

	/**
	 * 与POS机交换，如果超时重试多次
	 * 
	 * @param message
	 *            发送的报文
	 * @param timeout
	 *            接收超时(毫秒)
	 * @param retry
	 *            重试次数
	 * @return 响应读取器
	 */
	public static MessageReader exchangeWithRetry(MessageBuilder message,
			int timeout, int retry) {

		MessageReader reader = null;
		// Only TIMEOUT repeats; any other result, success included, is returned at once. retry is
		// the total number of attempts, so 3 means up to three exchanges, and 0 or less returns
		// null.
		for (int i = retry; i > 0; --i) {
			reader = exchangeWithTimeout(message, timeout);

			if (reader.getCommRet() != CommEnum.COMMRET.TIMEOUT) {
				break;
			}
			Log.w(logTag, "blue_comm_prc TIMEOUT trycount " + (i - 1));
		}
		return reader;
	}

	/**
	 * 将错误码转为错误信息
	 * 
	 * @param retcode
	 *            传输错误码
	 * @return 通讯结果
	 */
	public static CommEnum.COMMRET toCommRet(int retcode) {
		// Unknown codes, OTHERERROR included, map to OTHERERR; SENDERROR and DISCONNECTERROR both
		// map to CONNDISCONNECT.
		CommEnum.COMMRET ret = CommEnum.COMMRET.OTHERERR;
		if (retcode == TRANSERROR.CONNECTERROR.getCode())
			ret = CommEnum.COMMRET.CONNFAIL;
		else if (retcode == TRANSERROR.SENDERROR.getCode())
			ret = CommEnum.COMMRET.CONNDISCONNECT;
		else if (retcode == TRANSERROR.RECVTIMEOUTERROR.getCode())
			ret = CommEnum.COMMRET.TIMEOUT;
		else if (retcode == TRANSERROR.USERCANCELERROR.getCode())
			ret = CommEnum.COMMRET.CANCEL;
		else if (retcode == TRANSERROR.DISCONNECTERROR.getCode())
			ret = CommEnum.COMMRET.CONNDISCONNECT;
		return ret;
	}

	public static CommEnum.CONNECTMODE getConnectMode() {
		// Any channel other than RenveZa is reported as Bluetooth.
		if (currentComm instanceof RenveZa) {
			return CommEnum.CONNECTMODE.AUDIO;
		} else {
			return CommEnum.CONNECTMODE.BLUETOOTH;
		}
	}

	public static void init(Context context, CommEnum.CONNECTMODE mode) {

		// context must be non-null, since its toString is called here.
		Log.w(logTag, "init " + context.toString() + " " + mode.name());

		// A different context tears down the current channel, so it is initialized again below
		// with the new context.
		if (MessageComm.context != context) {
			destroy();
		}
		MessageComm.context = context;

		if (MessageComm.context != null) {
			appContext = MessageComm.context.getApplicationContext();
		}

		// Switching mode destroys the old channel before the other one becomes current.
		if (getConnectMode() != mode) {
			destroy();

			if (mode == CommEnum.CONNECTMODE.BLUETOOTH) {
				currentComm = bluetoothComm;
			} else {
				currentComm = renveZa;
			}
		}

		// The channel's init runs once, until destroy clears the flag.
		if (!initialized) {
			Log.w(logTag, "comm.init " + context.toString() + " " + mode.name());
			currentComm.init(context);
			initialized = true;
		}
	}

	/**
	 * 用户取消
	 * 
	 * @param cancelled
	 *            是否取消
	 */
	public static void setCancelled(boolean cancelled) {
		userCancelled = cancelled;
	}

	/**
	 * 连接设备
	 * 
	 * @param address
	 *            设备地址
	 * @return 是否连接成功
	 */
	public static boolean connect(String address) {
		// Clears any leftover cancel before connecting.
		userCancelled = false;
		return currentComm.connect(address);
	}

	/**
	 * 断开连接
	 */
	public static void disconnect() {
		currentComm.disconnect();
	}

	public static void destroy() {
		Log.w(logTag, "destory " + getConnectMode().name());
		// Errors from the channel's destroy are logged and ignored, so initialized is still reset.
		try {
			currentComm.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		initialized = false;
	}

	/**
	 * 判断是否连接
	 * 
	 * @return true:连接
	 */
	public static boolean isConnected() {
		return currentComm.isConnected();
	}

}
