/*
 * Drives a card reader through AudioController by sending hex command strings with getCSwiper and
 * parsing the byte replies, where a first byte of 0x90 marks success. Synchronous calls such as
 * getDeviceInfo, writeIdKey and changeToUpgradeMode return integer result codes. requestSwipeCard
 * starts a CardNumberThread that polls the reader and then chains either the magnetic-track read
 * or the IC-card reads, reporting results through setEvent, a Handler, dispatchEvent and finally
 * StatusListener. The static mBoolean flag is shared between callers and the polling thread to
 * stop loops, and each command calls cancelSwipeCard before sending, so issuing one aborts any
 * swipe in progress.
 */
package com.zenmeza.xswipe.dfh.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.fmsh.util.FM_Bytes;

import com.zenmeza.xswipe.dfh.utils.L;
import com.zenmeza.xswipe.dfh.utils.Lw;
import com.zenmeza.xswipe.dfh.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * 功能：刷卡集成实现层 主要控制外设刷卡器、获取刷卡器数据
 */
public class POSManage {
	/**
	 * Set true by the polling loops and cleared to stop them, both by the loops themselves and by
	 * cancelSwipeCard from another thread.
	 */
	public static Boolean mBoolean;
	
	// 超时时间
	private int TIME_OUT_NORMAL = 20;
	private static final String TAG = "SwipeSdk_Reader";
	// Handler回传事件
	public static final int PLUG_IN = 0x21C0; // 插入刷卡器
	/**
	 * These what codes run consecutively from 0x21C0 to 0x21CA, and dispatchEvent maps each one to
	 * a listener method; any other code, such as the 12 sent with 10109, falls to the default
	 * branch and reaches onError.
	 */
	public static final int PLUG_OUT = 0x21C1; // 拔出刷卡器
	public static final int ERROR = 0x21C2; // 错误
	public static final int CARD_NUMBER = 0x21C3; // 刷卡返回卡号
	public static final int CARD_DATA = 0x21C4; // 刷卡返回磁道数据
	public static final int DETECT_ICCARD = 0x21C5; // 检测到IC卡
	public static final int ICCARD_NUMBER = 0x21C6; // IC卡卡号
	public static final int ICCARD_DATA55 = 0x21C7; // IC卡55域
	public static final int ICCARD_DATANO55 = 0x21C8; // IC卡非55域
	public static final int STARTADAPTE = 0x21C9; // 开始侦听是否需要适配
	public static final int ADAPTEFINSH = 0x21CA; // 适配完成
	// 声音通道控制
	private AudioController control;
	/**
	 * Stays null until setListener runs and is only used for Lw.WriteLog.
	 */
	private Context context;
	// POSManage单例
	private static POSManage mPOSManage = null;
	// 标志一个随机因子
	private String mRandom;
	// Handler回传监听
	private StatusListener listener = null;
	// 主线程Handler
	private Handler handler = null;
	// 主线程Looper
	private Looper looper = null;
	// 子线程Looper
	private SubThreadLooper mSubThreadLooper;
	// 事件锁
	private byte[] eventLock = null;

	// 刷卡
	private CardNumberThread mCardNumberThread;

	// 事件
	private Event mEvents = new Event() {
		@Override
		public void setEvent(int what, Object obj) {
			// Handed to AudioController by setListener so that its events go through the same
			// handler and lock as setEvent; unlike setEvent, this path does not check whether
			// listener is null.
			synchronized (eventLock) {
				Message message = Message.obtain();
				message.what = what;
				message.obj = obj;
				handler.sendMessage(message); // Handler进行事件发送
			}
		}
	};

	/**
	 * 单例获取POSManage
	 * 
	 * @param context
	 * @return POSManage
	 */
	public synchronized static POSManage getInstance(Context context) {
		// The context is used only on the first call; later calls return the same object until
		// Destroy resets mPOSManage.
		if (mPOSManage == null) {
			mPOSManage = new POSManage(context);
		}
		return mPOSManage;
	}

	/**
	 * 构造方法
	 */
	private POSManage(Context context) {
		eventLock = new byte[0];
		// With no Looper on the calling thread, a SubThreadLooper thread creates handler on its
		// own looper inside run; otherwise the handler is bound to the caller's looper.
		looper = Looper.myLooper();
		if (looper == null) {
			// 自定义子线程的Looper
			mSubThreadLooper = new SubThreadLooper();
			mSubThreadLooper.start();
		} else {
			// 主线程Looper
			MainThreadLooper();
		}
		// Reset here because the flag is static and would otherwise outlive a destroyed instance.
		mBoolean = false;
		// 实例化声音通道控制
		control = new AudioController(context);
	}

	/**
	 * 注册事件监听
	 */
	public boolean setListener(Context context, StatusListener listener) {
		// The result is whatever AudioController reports for registering mEvents.
		this.context = context;
		this.listener = listener;
		// 把真正的事件注入AudioController
		return control.setListener(context, mEvents);
	}

	/**
	 * 刷卡器发送命令的回调
	 */
	public void setSendListener(AudioController.SendListener l) {
		control.setSendListener(l);
	}

	/**
	 * 刷卡器设备是否在线
	 * 
	 * @return boolean
	 */
	public boolean isPluged() {
		// Polled on every pass of the card loops, so unplugging the reader ends them.
		return control.getPlugIn();
	}

	/**
	 * 设置是否打印数据
	 * 
	 * @param isDebugMode
	 */
	public void setDebugMode(boolean isDebugMode) {
		L.isOpenLog(isDebugMode);
		Lw.setWrite(isDebugMode);
		control.setDebugMode(isDebugMode);
	}

	/**
	 * 打开刷卡器
	 * 
	 * @return boolean
	 */
	public boolean open() {
		return control.openCswiper();
	}

	/**
	 * 关闭刷卡器以及事件
	 */
	public void close() {
		// Equivalent to Destroy; afterwards control is null, so a fresh getInstance is needed
		// before any other call.
		Destroy();
	}

	/**
	 * 销毁并关掉子线程Looper
	 */
	public void Destroy() {
		// Cancelling first is required because cancelSwipeCard still uses control to close the
		// reader before it is destroyed.
		cancelSwipeCard();
		if (control != null) {
			control.Destroy();
			control = null;
		}
		if (mSubThreadLooper != null) {
			mSubThreadLooper.interrupt();
			mSubThreadLooper = null;
		}
		mPOSManage = null;
	}
	

	/**
	 * 取消刷卡
	 */
	public int cancelSwipeCard() {
		// Stops the polling thread only while a swipe is active, but always calls
		// closeCswiper(true) and always returns 0.
		if (mBoolean) {
			Log.e("刷卡取消", "命令");
			Lw.WriteLog(context,"刷卡取消命令");
			mBoolean = false;
			// getICCardNumber, getICCard55Data and getICCardNo55Data run on the card thread and
			// call this method, so the self-check keeps that thread from interrupting itself,
			// which would make its later sleep throw.
			if (mCardNumberThread != null && mCardNumberThread.isAlive() && mCardNumberThread != Thread.currentThread()) {
				mCardNumberThread.interrupt();
			}
			mCardNumberThread = null;
		}
		if (control!=null) {
			control.closeCswiper(true);
		}
		
		return 0;
	}
	
	/**
	 * 获取刷卡器信息
	 * 
	 * @param deviceInfo
	 * @return
	 */
	public int getDeviceInfo(String[] deviceInfo) {
		int ret = 0;
		try {
			// An array shorter than 3 returns 10114 without sending a command.
			if (deviceInfo != null && deviceInfo.length >= 3) {
				cancelSwipeCard();
				// On success the reply layout is: byte 3 goes to deviceInfo[2], bytes 4–18 as
				// UTF-8 go to [1], and bytes 19–26 as hex go to [0]; a reply shorter than 27 bytes
				// throws inside the try and returns 10111.
				byte[] rest = control
						.getCSwiper("01", TIME_OUT_NORMAL);
				if (rest == null) {
					ret = 10101;
				} else if (rest[0] == (byte) 0x90) {
					// Concatenation gives the signed decimal value, so 0x85 becomes "-123".
					deviceInfo[2] = rest[3] + "";
					byte[] mDeviceType = new byte[15];
					System.arraycopy(rest, 4, mDeviceType, 0,
							mDeviceType.length);
					deviceInfo[1] = new String(mDeviceType, "UTF-8");
					byte[] deviceId = new byte[8];
					System.arraycopy(rest, 19, deviceId, 0, deviceId.length);
					String tempId = FM_Bytes.bytesToHexString(deviceId);
					// Only one leading "00" pair is removed: "0012AB…" becomes "12AB…" and
					// "0000AB…" becomes "00AB…".
					if (tempId.startsWith("00"))
						deviceInfo[0] = tempId.substring(2);
					else
						deviceInfo[0] = tempId;
					ret = 0;
				} else {
					// Replies longer than 3 bytes map their first two bytes through ErrorNum;
					// shorter ones are converted whole by Utils.byteArrayToInt.
					if (rest.length > 3) {
						ret = ErrorNum(new byte[] { rest[0], rest[1] });
					} else {
						ret = Utils.byteArrayToInt(rest);
					}
				}
			} else {
				ret = 10114;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Lw.WriteLog(context,"获取获取终端信息错误"+ e.getMessage());
			System.out.println("获取获取终端信息错误"+ e.getMessage());
			return 10111;
		}
		return ret;
	}

	/**
	 * 刷卡请求
	 * 
	 * @return 错误码
	 */
	public int requestSwipeCard(String amount) {
		int ret = 0;
		try {
			// mRandom is kept for the whole transaction; it is appended to the 05 and IC commands
			// and handed to the listener with card data, while randomFactor is sent only with the
			// 03 request.
			mRandom = Utils.getRandom();
			byte[] randomFactor = Utils.getRandomFactor();
			cancelSwipeCard();
			byte[] rest = control.getCSwiper(
					("03" + FM_Bytes.bytesToHexString(randomFactor)).toUpperCase(),
					TIME_OUT_NORMAL);
			if (rest == null) {// 底层传输错误
				ret = 10101;
			} else if (rest[0] == (byte) 0x90) {// 成功
				// 此处开启一个线程获取卡号
				mCardNumberThread = new CardNumberThread(amount);
				mCardNumberThread.start();
			} else {
				// Only short error replies also fire an ERROR event; longer ones just return the
				// mapped code.
				if (rest.length > 3) {
					ret = ErrorNum(new byte[] { rest[0], rest[1] });
				} else {
					ret = ErrorNum(rest);
					this
							.setEvent(ERROR,
									ret);
				}
			}
		} catch (Exception e) {
			cancelSwipeCard();
			Lw.WriteLog(context,"刷卡请求错误：" + e.getMessage());
			System.out.println("刷卡请求错误：" + e.getMessage());
			ret = 10111;
		}
		return ret;
	}

	/**
	 * 线程获取卡号
	 * 
	 * @param amount
	 */

	public void getCardNumber(String amount) {
		try {
			// Sleeps 300 ms before each "04" poll, and the loop ends on interrupt, unplug or a
			// cleared flag; each branch re-checks mBoolean, so a cancel during the blocking call
			// suppresses the event.
			mBoolean=true;
			while (!Thread.interrupted() && isPluged() && mBoolean) {
				Thread.sleep(300);
				byte[] swipData = control.getCSwiper("04", TIME_OUT_NORMAL);
				// Clearing the flag before continue makes the loop condition fail, so the thread
				// ends after reporting 21000.
				if (mBoolean && swipData == null) {
					mBoolean=false;
					this.setEvent(ERROR,
							21000);
					continue;
				}else if (mBoolean && swipData[0] == (byte) 0x90) {
					// Byte 1 holds the card-number length n, bytes 2..n+1 hold its characters, and
					// the next 3 bytes hold the service code; for example, with n=16 the service
					// code is at bytes 18–20.
					byte[] nCardNum = new byte[swipData[1]];
					System.arraycopy(swipData, 2, nCardNum, 0, nCardNum.length);
					byte[] mServiceCode = new byte[3];
					System.arraycopy(swipData, nCardNum.length + 2,
							mServiceCode, 0, mServiceCode.length);
					this.setEvent(CARD_NUMBER,
							new String[] {new String(nCardNum),new String(mServiceCode)});
					// Returning after the track read ends the thread, so a swipe yields at most
					// one CARD_NUMBER.
					getMagenticEncryptData(); // 获得磁道密文
					return;
				}else if (mBoolean && swipData[0] == (byte) 0x77 && swipData[1] == (byte) 0x09) {
					this.setEvent(DETECT_ICCARD, null);
					getICCardNumber(amount);
					return;
				}else if (mBoolean && swipData[0] == (byte) 0x77 && swipData[1] == (byte) 0x07) {
					// 继续等待刷卡
				}else if(mBoolean && Arrays.equals(swipData, Utils.IntToHex(10100))){
					//主动取消
					mBoolean=false;
					this.setEvent(ERROR,10100);
				}else if(mBoolean && swipData[0] == (byte) 0x77 && swipData[1] == (byte) 0x08){
					// What code 12 matches no constant, so dispatchEvent delivers 10109 through
					// its default onError branch, and polling continues.
					this.setEvent(12,10109);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during sleep ends the thread without sending any event.
			e.printStackTrace();
		}
	}

	/**
	 * 监测IC卡上电， 获取IC卡卡号
	 */
	private void getICCardNumber(String amount) {
		try {
			// The five-byte command's last two bytes stay zero, and it is sent as hex.
			byte[] data = new byte[5];
			data[0] = 0x7d;
			data[1] = 0x08;
			data[2] = 0x07;
			String command = FM_Bytes.bytesToHexString(data);
			// This runs on the card thread, so cancelSwipeCard clears mBoolean and drops the
			// thread reference without interrupting it.
			cancelSwipeCard();
			byte[] iicdata = control.getCSwiper(command, TIME_OUT_NORMAL);
			if (iicdata == null) {
				this.setEvent(ERROR,
						21000);
			} else {
				// On 0x91 0x00, byte 2 gives the ID length and the following bytes are converted
				// through hex by Utils.ASCIItoHex.
				if (iicdata[0] == (byte) 0x91 && iicdata[1] == (byte) 0x00) {
					byte[] cCardId = new byte[iicdata[2]];
					System.arraycopy(iicdata, 3, cCardId, 0, cCardId.length);
					String cardId = Utils.ASCIItoHex(FM_Bytes
							.bytesToHexString(cCardId));
					String one = cardId.substring(cardId.length() - 1,
							cardId.length());
					// Trailing F padding is stripped one character at a time; for example,
					// "6222…1234F" becomes "6222…1234".
					while (one.equals("F")) {
						cardId = cardId.substring(0, cardId.length() - 1);
						one = cardId.substring(cardId.length() - 1,
								cardId.length());
					}
					setEvent(ICCARD_NUMBER,
							cardId);
					// Its int result is not used, so only the events raised in the IC chain reach
					// the listener.
					getICCard55Data(amount);
				} else {
					if (Arrays.equals(iicdata, Utils.IntToHex(10100))) {
						// 主动取消
						this.setEvent(ERROR,	10100);
					} else if (iicdata[0] == (byte) 0x77
							&& iicdata[1] == (byte) 0x08) {
						this.setEvent(12,
								10109);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including index errors from a short reply, is reported as ERROR
			// 10111.
			this.setEvent(ERROR,10111);
		}

	}

	/**
	 * 获得磁道密文
	 * 
	 * @throws InterruptedException
	 */
	private void getMagenticEncryptData() throws InterruptedException {
		// Sends "05"+mRandom and sleeps 300 ms after each try; count is checked before it is
		// incremented, so 21 unanswered attempts (count 0–20) end with 20900.
		int count = 0;
		mBoolean = true;
		while (!Thread.interrupted() && isPluged() && mBoolean) {
			byte[] mData = control.getCSwiper("05" + mRandom,
					TIME_OUT_NORMAL); // 获得磁道密文
			if (mBoolean && mData == null) {
				mBoolean=false;
				this.setEvent(ERROR,
						20800);
			} else if (mBoolean && mData[0] == (byte) 0x90) {
				
				// Byte 1 is the unsigned track-2 length L, followed by L bytes, then the track-3
				// length and its data; for example, with L=24, track 3's length is at byte 26 and
				// its data starts at 27, and a zero length leaves TDK1 null.
				byte mTrack2[] = new byte[mData[1] & 0xff];
				System.arraycopy(mData, 2, mTrack2, 0, mTrack2.length);
				String TDK = FM_Bytes.bytesToHexString(mTrack2);
				Log.d(TAG, "二磁数据 = " + TDK);
				byte mTrack3[] = null;
				byte mTrack3Len=mData[2+mTrack2.length];
				String TDK1 = null;
				if ((mTrack3Len&0xff)!=0) {
					mTrack3=new byte[mData[2+mTrack2.length]&0xff];
					System.arraycopy(mData, 3+mTrack2.length, mTrack3, 0, mTrack3.length);
					TDK1 = FM_Bytes.bytesToHexString(mTrack3);
				}
				Log.d(TAG, "三磁数据 = " + TDK1);
				this.setEvent(CARD_DATA, new String[] {TDK,TDK1});
				mBoolean = false;
			}else if (mBoolean && mData[0] == 0x00) {
				this.setEvent(ERROR, 10100);
				mBoolean=false;
			} 
			
			if(mBoolean && count >= 20) {
				mBoolean=false;
				this.setEvent(ERROR, 20900);
				break;
			}
			count++;
			// An interrupt here propagates to getCardNumber's catch and ends the thread silently.
			Thread.sleep(300);
		}

	}

	/**
	 * 获得IC卡55域数据
	 * 
	 * @param amount
	 * @return
	 */
	public int getICCard55Data(String amount) {
		int ret = 0;
		// A null amount returns 10114 without contacting the reader.
		if (amount == null) {
			ret = 10114;
		} else {
			try {
				byte keyIndex;
				// The comparison is an exact string match, so "00" selects key index 2.
				if (amount.equals("0"))// 金额为0时密钥索引为1，否则为2
					keyIndex = 1;
				else
					keyIndex = 2;
				int len = amount.length();
				// Left-pads to 12 characters, so "100" becomes "000000000100"; longer strings are
				// left unchanged.
				for (int i = len; i < 12; i++)
					amount = "0" + amount;
				// yyMMddHHmmss
				SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");// 获取时间
				Date date = new Date(System.currentTimeMillis());
				String datestr = format.format(date);
				// The device's local time is split into yyMMdd and HHmmss parts of 6 characters
				// each.
				String transDate = datestr.substring(0, 6);
				String transTime = datestr.substring(6, 12);
				byte[] name = new byte[] { 0x7d, 0x08, 0x00, keyIndex, 0x14 };
				cancelSwipeCard();
				// The command is the hex header, the 12-character amount, the date, the time and
				// mRandom, sent with triple the normal timeout.
				byte[] ICData = control.getCSwiper(
						FM_Bytes.bytesToHexString(name) + amount + transDate
								+ transTime + mRandom, TIME_OUT_NORMAL * 3);
				if (ICData == null) {
					ret = 10101;
				} else if (ICData[0] == (byte) 0x90 && ICData[1] == (byte) 0x00) {
					// The 55 data excludes the 2-byte header and the last 2 bytes, so a 100-byte
					// reply yields bytes 2–97.
					byte[] data55Byte = new byte[ICData.length - 4];
					System.arraycopy(ICData, 2, data55Byte, 0,
							data55Byte.length);
					String data55 = FM_Bytes.bytesToHexString(data55Byte);

					setEvent(ICCARD_DATA55, data55);
					// After ICCARD_DATA55 is sent, this method's return value is the non-55 call's
					// result.
					ret = getICCardNo55Data(); // 获得IC非55域数据
				} else {
					if (ICData.length > 3) {
						ret = ErrorNum(new byte[] { ICData[0], ICData[1] });
					} else {
						ret = Utils.byteArrayToInt(ICData);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Lw.WriteLog(context,"获得金融IC卡55数据域"+ e.getMessage());
				System.out.println("获得金融IC卡55数据域" + e.getMessage());
				return 10111;
			}
		}
		return ret;
	}

	/**
	 * 获得IC卡非55域数据
	 * 
	 * @return
	 */
	public int getICCardNo55Data() {
		int ret = 0;
		try {
			byte[] name = new byte[] { 0x7d, 0x08, 0x04, 0x02, 0x08 };
			cancelSwipeCard();
			byte[] ICNoData = control.getCSwiper(
					FM_Bytes.bytesToHexString(name) + mRandom, TIME_OUT_NORMAL);
			if (ICNoData == null) {
				ret = 10101;
			} else if (ICNoData[0] == (byte) 0x90 && ICNoData[1] == (byte) 0x00) {
				// Each field is a length byte followed by data, with two bytes between a field's
				// end and the next length byte; for example, with card length 8 and serial length
				// 1, the serial length is at byte 14, the expiry length at 18 and the non-55
				// length at 22.
				int cardNumLen = ICNoData[3] & 0xFF; // 获取IC卡卡号
				byte[] cardNum = new byte[cardNumLen];
				System.arraycopy(ICNoData, 4, cardNum, 0, cardNumLen);
				byte[] serialNumber;
				int serialNumLen = ICNoData[6 + cardNumLen] & 0xFF; // 获取IC卡序列号
				serialNumber = new byte[serialNumLen];
				System.arraycopy(ICNoData, 7 + cardNumLen, serialNumber, 0,
						serialNumLen);

				byte[] expiredDate; // 获取IC卡有效期
				int expiredDateLen = ICNoData[9 + cardNumLen + serialNumLen] & 0xFF;
				expiredDate = new byte[expiredDateLen];
				System.arraycopy(ICNoData, 10 + cardNumLen + serialNumLen,
						expiredDate, 0, expiredDateLen);

				byte[] no55Data;
				int no55DataLen = ICNoData[11 + cardNumLen + serialNumLen
						+ expiredDateLen] & 0xFF;
				no55Data = new byte[no55DataLen];
				// The event carries hex strings in the listener's argument order: card number,
				// non-55 data, serial number prefixed with "0" (01 becomes "001"), then expiry;
				// dispatchEvent adds mRandom.
				System.arraycopy(ICNoData, 12 + serialNumLen + expiredDateLen
						+ cardNumLen, no55Data, 0, no55DataLen);

				// 将IC卡非55域数据传回应用层
				this.setEvent(ICCARD_DATANO55,
						new String[] {FM_Bytes.bytesToHexString(cardNum),FM_Bytes.bytesToHexString(no55Data),"0" + FM_Bytes.bytesToHexString(serialNumber),FM_Bytes.bytesToHexString(expiredDate)});
			} else {
				if (ICNoData.length > 3) {
					ret = ErrorNum(new byte[] { ICNoData[0], ICNoData[1] });
				} else {
					ret = Utils.byteArrayToInt(ICNoData);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Lw.WriteLog(context,"获得金融IC卡非55数据域错误" + e.getMessage());
			System.out.println("获得金融IC卡非55数据域错误" + e.getMessage());
			return 10111;
		}
		return ret;
	}

	/**
	 * 写入ID号，密钥
	 * 
	 * @param ID
	 *            16位
	 * @param Key
	 *            40位
	 * @return
	 */
	public int writeIdKey(String ID, String Key) {
		try {
			int ret = 0;
			// ID must be exactly 16 characters and Key exactly 40, otherwise 10114 is returned
			// unsent; a 0x90 reply leaves ret at 0.
			if (ID == null || ID.length() != 8 * 2) {
				ret = 10114;
			} else if (Key == null || Key.length() != 20 * 2) {
				ret = 10114;
			} else {
				cancelSwipeCard();
				byte[] rest = control.getCSwiper("20" + ID + Key,
						TIME_OUT_NORMAL);
				if (rest == null) {
					ret = 10101;
				} else if (rest[0] != (byte) 0x90) {
					if (rest.length > 3) {
						ret = ErrorNum(new byte[] { rest[0], rest[1] });
					} else {
						ret = Utils.byteArrayToInt(rest);
					}
				}
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			Lw.WriteLog(context,"写入密钥错误" + e.getMessage());
			System.out.println("写入密钥错误" + e.getMessage());
			return 10111;
		}
	}

	/**
	 * 写入加密密钥
	 * 
	 * @param key
	 *            32位
	 * @return
	 */
	public int writeTransKey(String key) {
		try {
			int ret = 0;
			// Only a 32-character key is sent, prefixed with "25"; any other length returns 10114.
			if (key == null || key.length() != 8 * 4) {
				ret = 10114;
			} else {
				cancelSwipeCard();
				byte[] rest = control.getCSwiper("25" + key, TIME_OUT_NORMAL);
				if (rest == null) {
					ret = 10101;
				} else if (rest[0] != (byte) 0x90) {
					if (rest.length > 3) {
						ret = ErrorNum(new byte[] { rest[0], rest[1] });
					} else {
						ret = Utils.byteArrayToInt(rest);
					}
				}
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			Lw.WriteLog(context,"写入密钥错误" + e.getMessage());
			System.out.println("写入密钥错误" + e.getMessage());
			return 10111;
		}
	}

	/**
	 * 切换到升级模式
	 * 
	 * @return
	 */
	public int changeToUpgradeMode() {
		int ret = 0;
		try {
			cancelSwipeCard();
			// Uses the same reply handling as writeTransKey: null gives 10101, 0x90 gives 0, and
			// anything else is mapped.
			byte[] rest = control.getCSwiper("83", TIME_OUT_NORMAL);
			if (rest == null) {
				ret = 10101;
			} else if (rest[0] != (byte) 0x90) {
				if (rest.length > 3) {
					ret = ErrorNum(new byte[] { rest[0], rest[1] });
				} else {
					ret = Utils.byteArrayToInt(rest);
				}
			}
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			Lw.WriteLog(context,"切换到升级模式错误" + e.getMessage());
			System.out.println("切换到升级模式错误" + e.getMessage());
			return 10111;
		}

	}

	/**
	 * SDK错误码解析
	 */
	private int ErrorNum(byte[] rest) {
		// Reads rest[1] as a signed int: 0x01–0x04 map to 10102–10105, 0x05 and 0x0e keep 10106,
		// 0x06–0x09 map to 10107–10110, 0x0a also gives 10109, 0x0b gives 10112, and 0x0c or 0x0d
		// give 10100; any other value, such as 0x00, is converted from the whole array.
		int ret=10106;
		int errorcode = rest[1];
		System.out.println("获错误码:" + errorcode);
		Lw.WriteLog(context,"获错误码:" + errorcode);
		if (errorcode == 0x01) {
			ret = 10102;
		} else if (errorcode == 0x02) {
			ret = 10103;
		} else if (errorcode == 0x03) {
			ret = 10104;
		} else if (errorcode == 0x04) {
			ret = 10105;
		} else if (errorcode == 0x05) {
			// 保持默认错误码
		} else if (errorcode == 0x06) {
			ret = 10107;
		} else if (errorcode == 0x07) {
			ret = 10108;
		} else if (errorcode == 0x08) {
			ret = 10109;
		} else if (errorcode == 0x09) {
			ret = 10110;
		} else if (errorcode == 0x0a) {
			ret = 10109;
		} else if (errorcode == 0x0b) {
			ret = 10112;
		} else if (errorcode == 0x0c) {
			ret = 10100;
		} else if (errorcode == 0x0d) {
			ret = 10100;
		} else if (errorcode == 0x0e) {
			// 保持默认错误码
		} else {
			ret = Utils.byteArrayToInt(rest);
		}
		return ret;
	}

	/**
	 * Handler主线程Looper
	 */
	public void MainThreadLooper() {
		// A Handler built without arguments binds to the current thread's looper, which the
		// constructor has just confirmed exists.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dispatchEvent(msg);
			}
		};
	}

	/**
	 * 发送Handler事件
	 */
	private void setEvent(int what, Object obj) {
		// Events are silently dropped until setListener has stored a listener.
		if (eventLock == null || listener == null) {
			return;
		} else {
			synchronized (eventLock) {
				Message message = Message.obtain();
				message.what = what;
				message.obj = obj;
				handler.sendMessage(message); // Handler进行事件发送
			}
		}
	}

	/**
	 * Handler主线程事件派发
	 */
	protected void dispatchEvent(Message msg) {
		try {
			// Casts on msg.obj and listener calls sit in an empty catch, so a wrongly typed
			// payload only drops that event.
			switch (msg.what) {
			case POSManage.PLUG_IN:
				listener.onPlugIn();
				break;
			case POSManage.PLUG_OUT:
				listener.onPlugOut();
				break;
			case POSManage.ERROR:
				listener.onError((Integer) msg.obj);
				break;
			case POSManage.CARD_NUMBER:
				String[] temp0 =(String[]) msg.obj; 
				listener.onCardNum(temp0[0],temp0[1]);
				break;
			case POSManage.CARD_DATA:
				String[] temp=(String[]) msg.obj;
				// mRandom is read at dispatch time, not when the event was posted.
				listener.onCardData(temp[0],temp[1],mRandom);
				break;
			case POSManage.DETECT_ICCARD:
				listener.onDetectICCard();
				break;
			case POSManage.ICCARD_NUMBER:
				listener.onICCard((String) msg.obj);
				break;
			case POSManage.ICCARD_DATA55:
				listener.onGetICData55((String) msg.obj);
				break;
			case POSManage.ICCARD_DATANO55:
				String[] temp1 = (String[]) msg.obj;
				listener.onGetICDataNo55(temp1[0],temp1[1],temp1[2],temp1[3],mRandom);
				break;
			case POSManage.STARTADAPTE:
				listener.onStartAdapte();
				break;
			case POSManage.ADAPTEFINSH:
				listener.onFinishAdapte((Boolean) msg.obj);
				break;
			default:
				listener.onError((Integer) msg.obj);
				break;
			}
		} catch (Exception e) {
		}
	}

	class SubThreadLooper extends Thread {
		@Override
		public void run() {
			// Looper.prepare must come before the Handler is created, and loop blocks this thread
			// while dispatching messages.
			Looper.prepare();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					dispatchEvent(msg);
				}
			};
			Looper.loop();
		}
	}

	/**
	 * Carries the amount from requestSwipeCard to the IC path, which needs it for the 55-field
	 * command.
	 */
	private class CardNumberThread extends Thread {
		private String mAmount;

		public CardNumberThread(String amount) {
			mAmount = amount;
		}

		@Override
		public void run() {
			getCardNumber(mAmount);
		}
	}

}
