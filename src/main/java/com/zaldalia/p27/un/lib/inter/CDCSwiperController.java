/*
 * Drives a Bluetooth card reader for an app: scanning, connecting, reading a magnetic-stripe or
 * chip card, importing working keys, computing MACs and encrypting PINs, with every outcome
 * reported through DCSwiperControllerListener. BlueManager callbacks arrive in the
 * BlueStateListener, which only posts numbered messages to mHandler. Blocking device calls for a
 * swipe or PIN run on worker threads that store their result in resMap and post a message, so
 * parsing and listener calls happen on the handler's thread. The isTransfering flag is shared by
 * all operations: public methods answer DCSWIPER_ERROR_TRANSMITING while it is set, and the
 * handler cases clear it when a result arrives. A swipe runs in stages: open the device, choose
 * the stripe or chip path, parse the result map, and record m_cardType, which encryptPin requires.
 */
package com.zaldalia.p27.un.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.zaldalia.p27.un.lib.bluetooth4.DcBleDevice;
import com.zaldalia.p27.un.lib.model.BlueManager;
import com.zaldalia.p27.un.lib.util.DCCharUtils;
import com.zaldalia.p27.un.lib.util.DCPackageOrder;
import com.zaldalia.p27.un.lib.util.DcConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance owns one BlueManager, created in the constructor and destroyed by
 * resetSwiperController; the fields below hold per-transaction state that reset restores.
 */
public class CDCSwiperController 
{
	private static final String TAG = "CDCSwiperController";
	
	//刷卡控制器回调函数返回值 
	public static final int DCSWIPER_ERROR_OK = 0x0000;
	public static final int DCSWIPER_ERROR_FAILED = 0x10001;
	public static final int DCSWIPER_ERROR_READ_CARDNUMBER = 0x1002;
	public static final int DCSWIPER_ERROR_READ_TRACK1 = 0x1003;
	public static final int DCSWIPER_ERROR_READ_TRACK2 = 0x1004;
	public static final int DCSWIPER_ERROR_READ_TRACK3 = 0x1005;
	public static final int DCSWIPER_ERROR_SWIPER_IC = 0x1006;
	/**
	 * Reported by every device operation that finds isTransfering already set; that operation does
	 * nothing else.
	 */
	public static final int DCSWIPER_ERROR_TRANSMITING = 0x1007;
	/**
	 * Sent by encryptPin when no card has been read yet, and by both result parsers when the
	 * status key "0000" is "0003".
	 */
	public static final int DCSWIPER_ERROR_OPERATE_CARD = 0x1008;
	public static final int DCSWIPER_ERROR_ENC_PIN = 0x1009;   
	public static final int DCSWIPER_ERROR_TRANS_REFUSE = 0x2000;
	public static final int DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW = 0x2001;
	public static final int DCSWIPER_ERROR_TRANS_EXCEPTION = 0x2002;
	/**
	 * Reported by startScan and connectDevice when the adapter is still disabled at their
	 * deadline.
	 */
	public static final int DCSWIPER_ERROR_BLT_SERVICE_DONT_USE = 0x2003;
	
	//返回数据Map中的键
	public static final String DCSWIPER_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";
	/**
	 * Keys of the maps given to onReturnCardInfo and onReturnDeviceInfo. The two card parsers fill
	 * different subsets: only the chip path sets CRDSQN, EXPIRED and ICDATA, and the handler adds
	 * ICCARDFLAG to chip results.
	 */
	public static final String DCSWIPER_RETURN_MAP_KEY_CRDSQN = "CRDSQN";
	public static final String DCSWIPER_RETURN_MAP_KEY_EXPIRED = "EXPIRED";
	public static final String DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";
	public static final String DCSWIPER_RETURN_MAP_KEY_ICDATA = "ICDATA";
	public static final String DCSWIPER_RETURN_MAP_KEY_KSN = "KSN";
	public static final String DCSWIPER_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";
	public static final String DCSWIPER_RETURN_MAP_KEY_RANDOM = "RANDOM";
	public static final String DCSWIPER_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1 = "TRACK1";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK1LENGTH = "TRACK1LENGTH";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2 = "TRACK2";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3 = "TRACK3";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";
	
	/**
	 * 保存上下文
	 */
	private Context  m_ctx = null;
	
	
	private CDCSwiperController m_swiperController = null;


	/**
	 * 设备控制器回调接口，用于向APP通知相关信息
	 */
	private DCSwiperControllerListener m_swiperControllerListener = null;
	
	/**
	 * 当前选中的蓝牙刷卡器
	 */
	private DcBleDevice m_btDevice = null;
	
	/**
	 * 蓝牙管理器
	 */
	private BlueManager m_blueManager = null;
	
	/**
	 * 蓝牙适配器
	 */
	private BluetoothAdapter m_bluetoothAdapter = null;
	
	/**
	 * Copy of BlueManager's discovered devices, refilled by changeList. This same list object is
	 * passed to onDeviceListRefresh, so the next refresh clears and refills what the app holds.
	 */
	private List<DcBleDevice> list = new ArrayList<DcBleDevice>(); 
	
	/**
	 * Raw result of the last BlueManager call made for a swipe, track read, chip transaction or
	 * PIN block. Worker threads write it, then the handler case chosen by their message reads it;
	 * each operation overwrites the previous one.
	 */
	private Map<String,String> resMap = null;
	/**
	 * Parsed card map from the most recent stripe or chip read; null when parsing failed.
	 */
	private Map<String,String> cardInfos = null;
	
	/***
	 * 是否执行读卡操作
	 */
	private boolean isTransfering = false;
	
	/**
	 * 刷卡交易类型
	 */
	private int m_transType = 0;
	
	
	/**
	 * 交易金额
	 */
	private String m_amount = "";
	
	/**
	 * 当前刷卡类型
	 */
	private char m_cardType = 0x03;
	
	/**
	 * 卡号
	 */
	private String m_cardNumber = "";
	
	/**
	 * 当前交易是否需要输入密码
	 */
	private boolean m_bNeedInputPin = true;

	
	
	
	
	/**
	 * Field initializers, including listener and mHandler, run before this body, so the listener
	 * handed to BlueManager is already set. mHandler is bound to the looper of the thread that
	 * constructs this object.
	 */
	public CDCSwiperController(Context ctx,DCSwiperControllerListener swiperControllerListener)
	{
		m_ctx = ctx;
		m_swiperControllerListener = swiperControllerListener;
		
		m_blueManager = BlueManager.creatBlueManager(
				m_ctx, listener);
		
		// Null on a device without Bluetooth; startScan then does nothing and calls no listener
		// method.
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 

	}
	
	public void resetSwiperController()
	{
		isTransfering = false;
		list.clear();
		
		resMap = null;
		cardInfos = null;
		
		/**
		 * 当前交易类型
		 */
		m_transType = 0;
		
		
		/**
		 * 交易金额
		 */
		m_amount = "";
		
		/**
		 * 当前刷卡类型
		 */
		m_cardType = 0x03;
		
		/**
		 * 卡号
		 */
		m_cardNumber = "";
		
		/**
		 * 当前交易是否需要输入密码
		 */
		m_bNeedInputPin = true;

		// With m_blueManager null, worker threads that check it log an error instead of calling
		// it. The public methods dereference it directly, so a new controller is needed after
		// this.
		m_blueManager.onDestroy();
		m_blueManager = null;
		m_bluetoothAdapter = null;
		m_swiperController = null;
		m_ctx = null;
	}

	private BlueStateListener listener = new BlueStateListener() 
	{

		@Override
		public void scanDeviceState(int state, DcBleDevice devices) 
		{
			DCCharUtils.showLogD(TAG, "state::" + state);
			// State 1 means a device was found: the list is copied before posting 1063 so the
			// handler delivers the current snapshot. State 0 means the scan finished; any other
			// state is only logged.
			if (state == 1) 
			{//搜索成功
				changeList();
				if (mHandler != null)
					mHandler.sendEmptyMessage(1063);
			} else if (state == 0) 
			{//搜索结束
				// Discovery is stopped explicitly when the scan ends, before the app hears
				// onDeviceScanStopped through 1064.
				m_blueManager.stopDiscovery();
				if (mHandler != null)
					mHandler.sendEmptyMessage(1064);
			}
		}  

		@Override
		public void conDeviceState(int state, DcBleDevice device) 
		{
			DCCharUtils.showLogD(TAG, "state::" + state);
			// The device is recorded for every state, including a failed connection or a
			// disconnect.
			m_btDevice= device;
			// State 0 posts 1002 (failed), 1 posts 1001 (connected), and any other value posts
			// 1004 (disconnected); 1002 and 1004 clear isTransfering, 1001 does not.
			if(state == 0)
			{//连接失败
				if (mHandler != null)
					mHandler.sendEmptyMessage(1002);
			}
			else if (state == 1) 
			{//连接成功
				if (mHandler != null)
					mHandler.sendEmptyMessage(1001);
				
			} 
			else
			{//连接断开
				if (mHandler != null)
					mHandler.sendEmptyMessage(1004);
			} 
		} 

		@Override
		public void deviceNoConnect() 
		{
			// Posts 1003, which clears isTransfering and tells the app to wait for a device.
			if (mHandler != null)
				mHandler.sendEmptyMessage(1003);
		} 
	};
	
	public void startScan(String[] filterName,long timeout)
	{
		
		DCCharUtils.showLogD(TAG, "enter startScan ......timeout ＝ "+timeout);
		List<String> btNameFilter = null;
		// The timeout is in seconds; for example timeout 10 sets a deadline 10000 ms ahead, and
		// the same 10000 ms is later passed to startDiscovery.
		if (m_bluetoothAdapter != null)
		{
			// This blocks the calling thread, polling every 100 ms, until the adapter reports
			// enabled. The wait is bounded by the scan timeout.
			long deadline = SystemClock.elapsedRealtime() + 1000L * timeout;
			while (!m_bluetoothAdapter.isEnabled())
			{
				// If Bluetooth is still off at the deadline, the error is reported and the scan
				// never starts.
				if (SystemClock.elapsedRealtime() >= deadline)
				{
					m_swiperControllerListener.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
					return;
				}
				//打开蓝牙适配器
				DCCharUtils.showLogE(TAG, "startScan..."+m_bluetoothAdapter.isEnabled());
				// Enabling is requested again on each 100 ms pass, and any discovery in progress
				// is cancelled.
				m_bluetoothAdapter.enable();
				m_bluetoothAdapter.cancelDiscovery();
				SystemClock.sleep(100);
			}
			
			// A null or empty filterName leaves btNameFilter null, and null is what setNameFilter
			// receives.
			if(filterName != null && filterName.length != 0)
			{
				btNameFilter = new ArrayList<String>();
				for(int i = 0; i < filterName.length;i++)
				{
					btNameFilter.add(filterName[i]);
				}
				
			}
			// The app is told scanning has begun before discovery starts; found devices and the
			// end of the scan arrive later as messages 1063 and 1064.
			m_swiperControllerListener.onDeviceScanning();
			
			//设置蓝牙过滤器，超时由秒换算为毫秒
			m_blueManager.setNameFilter(btNameFilter);
			m_blueManager.startDiscovery(1000L * timeout);
		}
	}
	
	/**
	 * 停止寻卡
	 */
	public void stopScan()
	{
		DCCharUtils.showLogD(TAG, "enter stopScan ......");
		m_blueManager.stopDiscovery();
	}
	
	/**
	 * 连接设备
	 * @param devAddress 蓝牙设备地址
	 * @param timeout 超时
	 */
	public void connectDevice(String devAddress,long timeout)
	{
		DCCharUtils.showLogD(TAG, "enter connectDevice ......");
		// This is the same 100 ms poll as in startScan; the caller blocks until Bluetooth is on
		// or the connect timeout passes.
		long deadline = SystemClock.elapsedRealtime() + 1000L * timeout;
		while (!m_bluetoothAdapter.isEnabled())
		{
			if (SystemClock.elapsedRealtime() >= deadline)
			{
				m_swiperControllerListener.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
				return;
			}
			//打开蓝牙适配器
			DCCharUtils.showLogE(TAG, "connectDevice..."+m_bluetoothAdapter.isEnabled());
			m_bluetoothAdapter.enable();
			m_bluetoothAdapter.cancelDiscovery();
			SystemClock.sleep(100);
		}
		
		// The timeout is converted from seconds to milliseconds; the outcome arrives through
		// conDeviceState as message 1001, 1002 or 1004.
		m_blueManager.startConnect(devAddress, 1000L * timeout);
	}
	
	/**
	 * 断开连接
	 */
	public void disconnectDevice()
	{
		DCCharUtils.showLogD(TAG, "enter disconnectDevice ......");
		// Any pending BlueManager transfer is cancelled first, then the link is dropped; the
		// disconnect is reported later as message 1004.
		m_blueManager.cancleTrans();
		m_blueManager.disconnectDevice();
	}
	
	/**
	 * 获取设备信息
	 */
	public void getDeviceInfo()
	{
		// Unlike a swipe, this runs on the caller's thread; isTransfering is held only for the
		// duration of the blocking call.
		DCCharUtils.showLogD(TAG, "enter getDeviceInfo ......");

		if(!m_blueManager.isConnected())
		{//判断是否连接蓝牙设备
			
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}
		if(isTransfering)
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
		}
		else
		{
			isTransfering = true;
			Map<String, String> devinfos = m_blueManager.getDeviceInfo();
			isTransfering = false;
			// Only a status "0000" under key "0000" produces a callback. Key "01" becomes
			// TERMINALSN and "06" becomes KSN; any other status calls no listener method.
			if(devinfos != null && ((String)devinfos.get("0000")).equals("0000"))
			{
				Map<String, String> returnDevinfos = new HashMap<String, String>();
				returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_TERMINALSN, devinfos.get("01"));
				returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_KSN, devinfos.get("06"));
				m_swiperControllerListener.onReturnDeviceInfo(returnDevinfos);
			}
		}
	}
	
	/**
	 * Only type 1 is handled: the string form of data is parsed as an int into m_transType, which
	 * case 1025 passes to dealPBOCStandTrans. Other types are ignored, and a non-numeric value
	 * throws NumberFormatException.
	 */
	public void setSwiperParameters(int type,Object data)
	{
		DCCharUtils.showLogD(TAG, "enter setSwiperParameters ......");
		switch(type)
		{
			case 1:
				m_transType = Integer.parseInt(String.valueOf(data));
				break;
			default:
				break;
		}
	}
	
	public void startSwiper(final String amount,final long timeout)
	{
		DCCharUtils.showLogD(TAG, "enter startSwiper ......");
		if(!m_blueManager.isConnected())
		{//判断是否连接蓝牙设备
			
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}
		if(isTransfering)
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
		}
		else
		{
			// A null or empty amount becomes "0.01", which case 1025 passes to the chip
			// transaction.
			if(amount == null || "".equals(amount))
			{
				m_amount = "0.01";
			}
			else
			{
				m_amount = amount;
			}
			// Set before the worker starts; message 1014 clears it before dealOpenDevice runs.
			isTransfering = true;
			m_swiperControllerListener.onWaitingForCardSwipe();
			
			new Thread(new Runnable()
			{
				public void run()
				{
					// Card type 3 asks for either a stripe or a chip card. The parsers later set 1
					// or 2, so a new swipe makes encryptPin refuse until a card has been read
					// again.
					m_cardType = 3;//芯片卡和磁条卡都支持
					if (m_blueManager != null)
					{
						resMap = m_blueManager.startCSwiper(m_cardType,
								(int)timeout);
						DCCharUtils.showLogD(TAG, "startCSwiper end......");
						// Message 1014 routes the open result to dealOpenDevice, which starts the
						// stripe or chip stage.
						mHandler.sendEmptyMessage(1014);
					} else
					{
						DCCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
					}

				}
			}).start();
		}
	}
	
	
	public boolean importWorkingKey(String desKey,String pinKey,String macKey)
	{
		boolean bRet = false;
		DCCharUtils.showLogD(TAG, "enter importWorkingKey ......");
		
		byte[] data = new byte[52];
		
		if(!m_blueManager.isConnected())
		{//判断是否连接蓝牙设备
			
			m_swiperControllerListener.onWaitingForDevice();
			return false;
		}
		if(isTransfering)
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
		}
		else
		{
			//进行参数检查
			if(desKey.length() == 40 && pinKey.length() == 40 && macKey.length() == 24)
			{
				byte[] deskey = DCCharUtils.hexString2ByteArray(desKey);
				byte[] pinkey = DCCharUtils.hexString2ByteArray(pinKey);
				byte[] mackey = DCCharUtils.hexString2ByteArray(macKey);
				
				System.arraycopy(pinkey, 0, data, 0, pinkey.length);
				System.arraycopy(mackey, 0, data, pinkey.length, mackey.length);
				System.arraycopy(deskey, 0, data, pinkey.length + mackey.length, deskey.length);
				 
				isTransfering = true;
				// Runs on the caller's thread; the result is returned directly rather than through
				// the listener.
				bRet = m_blueManager.loadWorkKey(1, data, null);
				isTransfering = false;
			}
			else
			{
				m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
				return false;
			}
		}
		// False when busy, as well as when loading fails.
		return bRet;
	}
	
	/**
	 * 计算mac值
	 */
	public String calcMac(String macData)
	{
		String s = null;
		DCCharUtils.showLogD(TAG, "enter calcMac ......");
		
		if(!m_blueManager.isConnected())
		{//判断是否连接蓝牙设备
			
			m_swiperControllerListener.onWaitingForDevice();
			return null;
		}
		if(isTransfering)
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
		}
		else
		{
			// Input must be non-empty hex with an even length: "0A1B" gives 2 bytes, while "0A1"
			// is rejected with DCSWIPER_ERROR_FAILED.
			if(macData == null || macData.length() == 0 || macData.length() % 2 != 0 )
			{
				m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			}
			else
			{
				isTransfering = true;
				byte[] macDataArray = DCCharUtils.hexString2ByteArray(macData);
				Map<String, String> macResMap = m_blueManager.calcMac(1, macDataArray, true);
				isTransfering = false;
				// dealMacTLV reports failure or timeout to the listener and then yields null, so
				// null comes back whenever no MAC was computed.
				s = dealMacTLV(macResMap);
			}
		}
		return s;
	}
	
	public void encryptPin(String strPin)
	{
		
		DCCharUtils.showLogD(TAG, "enter encryptPin ......");
		if(!m_blueManager.isConnected())
		{//判断是否连接蓝牙设备
			
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}
		
		if(isTransfering)
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANSMITING);
		}
		else
		{
			// m_cardType is 1 after a stripe read and 2 after a chip read; the 3 set by
			// startSwiper means no card has been read.
			if(m_cardType != 0x01 && m_cardType != 0x02)
			{//尚未读取磁条卡或IC卡
				m_swiperControllerListener.onError(DCSWIPER_ERROR_OPERATE_CARD);
			}
			else
			{//磁条卡或IC卡
				// The PIN block is built on the caller's thread, before isTransfering is set; only
				// the device call runs in the worker.
				String pinBlockStr = DCPackageOrder.getPinBlockNoPan(strPin);
				
				isTransfering = true;
				
				new Thread(new Runnable()
				{
					public void run()
					{
						if (m_blueManager != null)
						{
							int type = 0;
							// A stripe card (1) sends type 1 and a chip card (2) sends type 0 to
							// getPinBlock.
							if(m_cardType == 0x01)
							{
								type = 1;
							}
							else if(m_cardType == 0x02)
							{
								type = 0;
							}
							resMap = m_blueManager.getPinBlock(DCCharUtils.hexString2ByteArray(pinBlockStr), type);
							DCCharUtils.showLogD(TAG, "startCSwiper end......");
							// Message 1032 routes the result to dealPinBlock, which calls
							// onEncryptPin with keys "01" and "02".
							mHandler.sendEmptyMessage(1032);
						} else
						{
							DCCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
						}

					}
				}).start();
			}
			
		}
	}
	
	/**
	 * Rebuilds the shared list from BlueManager's current list on each device found, so removals
	 * there also show up here.
	 */
	private void changeList() 
	{
		list.clear();
		List<DcBleDevice> t_list = m_blueManager.getDeviceList();
		Iterator<DcBleDevice> t_bleDevices = t_list.iterator();
		while (t_bleDevices.hasNext()) {
			DcBleDevice t_device = t_bleDevices.next();
			DCCharUtils.showLogE(TAG, "address::" + t_device.getAddress());
			list.add(t_device);
		}
	}
	

	
	private Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1063:{ //搜索成功，刷新数据
				DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_SUCCESS");
				m_swiperControllerListener.onDeviceListRefresh(list);
				
				break;
			}
			case 1064:{ //搜索结束
				DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_OVER");
				m_swiperControllerListener.onDeviceScanStopped();
				
				break;
			}
			case 1003: //没有连接设备
				isTransfering = false;
				m_swiperControllerListener.onWaitingForDevice();
				break;
			case 1002:
			{//连接设备失败
				isTransfering = false;
				m_swiperControllerListener.onDeviceConnectedFailed();
				
				break;
			}
			case 1001:
			{//当前已经连接任意一个蓝牙设备
				m_swiperControllerListener.onDeviceConnected();
				
				break;
			}
			case 1004:
			{//已经断开连接
				isTransfering = false;
				DCCharUtils.showLogD(TAG, "DcConstant.STATE_DISCONNECTED");
				m_swiperControllerListener.onDeviceDisconnected();
				
				break;
			}
			case 1014: //开启设备返回
				// Cleared before dealOpenDevice so that its !isTransfering checks pass and it can
				// post 1021 or 1025.
				isTransfering = false;
				dealOpenDevice(resMap);
				break;
				
			case 1021://开始刷卡，读磁道
				// Set again because the track read that follows is a second blocking device call;
				// 1022 clears it.
				isTransfering = true;
				new Thread(new Runnable() 
				{
					public void run() {
						resMap = m_blueManager.getCardNumber();
						mHandler.sendEmptyMessage(1022);
					}
				}).start();
				break;
			case 1022: //处理磁道数据
				isTransfering = false;
				cardInfos = getTrackInfoTLV(resMap);
				if(cardInfos != null)
				{
					// Marks a stripe card so that encryptPin sends PIN type 1.
					m_cardType = 1;
					m_swiperControllerListener.onReturnCardInfo(cardInfos);
				}
				break;
				
			case 1025: //开始PBOC交易
				// The chip transaction uses m_transType from setSwiperParameters and m_amount from
				// startSwiper.
				isTransfering = true;
				new Thread(new Runnable() {

					@Override
					public void run() {
						DCCharUtils.showLogD(TAG, "dealPBOCStandTrans before..."+String.valueOf(m_transType));
						resMap = m_blueManager.dealPBOCStandTrans(m_transType, m_amount);
						mHandler.sendEmptyMessage(1026);
					}

				}).start();
				break;
			case 1026: //处理PBOC交易数据
				isTransfering = false;
				cardInfos = dealPBOCTransTLV(resMap);
				if(cardInfos != null)
				{
					// Marks a chip card; ICCARDFLAG "01" is added only on this path.
					m_cardType = 2;
					cardInfos.put("ICCARDFLAG", "01");
					m_swiperControllerListener.onReturnCardInfo(cardInfos);
				}
				break;
				
			case 1032: //密码加密返回
				isTransfering = false;
				dealPinBlock(resMap);
				break;
			}
		}
	};
	
	/**
	 * 开启设备是返回数据
	 * @param tMap
	 */
	private void dealOpenDevice(Map<String, String> tMap)
	{
		DCCharUtils.showLogD(TAG, "dealOpenDevice...");
		// Status "0001" means failure and "0002" timeout. Otherwise the first character of key
		// "01" chooses the next stage: 0x02 posts 1025 (chip transaction), 0x01 posts 1021 (track
		// read), and anything else ends the swipe with no further callback.
		if(resMap == null)
		{
			DCCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return;
		}
		
		String state = tMap.get("0000");
		if ("0001".equals(state)) 
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
		}
		else if ("0002".equals(state)) 
		{
			m_swiperControllerListener.onTimeout();
		}
		else 
		{
			String value01 = (String)tMap.get("01");
			if (value01 != null)
			{
				if (value01.charAt(0) == 0x02) 
				{
					if (!isTransfering)
						mHandler.sendEmptyMessage(1025);
				} 
				else if (value01.charAt(0) == 0x01) 
				{
					if (!isTransfering) 
					{
						mHandler.sendEmptyMessage(1021);
					}
				}
			}
			
			String value02 = (String) tMap.get("02");
			
			if(value02 != null)
			{
				// Key "02" is stored in the static DcConstant.MACKey, which all controller
				// instances share.
				DcConstant.MACKey = value02;
			}
		}
	}
	
	
	private Map<String, String> getTrackInfoTLV(Map<String, String> tMap) 
	{
		Map<String, String> upcardinfo = new HashMap<String, String>();
		DCCharUtils.showLogD(TAG, "getTrackInfoTLV...");
		
		// Status "0001" means failure, "0002" timeout, "0003" a card error, and "0005" asks the
		// app to insert the card; each returns null after notifying the listener.
		String state = tMap.get("0000");
		if ("0001".equals(state)) 
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return null;
		}
		else if ("0002".equals(state)) 
		{
			m_swiperControllerListener.onTimeout();
			return null;
		} 
		else if ("0003".equals(state)) 
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_OPERATE_CARD);
			return null;
		}
		else if ("0005".equals(state)) 
		{
			m_swiperControllerListener.onInsertICCard();
			return null;
		}
		else 
		{
			int t2Len = 0;
			int t3Len = 0;
			String value01 = (String) tMap.get("01");
			// Tracks are parsed only when key "01" is absent or "00". Key "04" must also be
			// present; without it the card-number error is reported.
			if(value01 == null || "00".equals(value01))
			{
				String value04 = (String) tMap.get("04");
				if(value04 != null)
				{
					upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, value04);
					String value05 = (String) tMap.get("05");
					if(value05 != null)
					{
						// Removes every 'F' in the value, not only padding, so
						// "1234567812345678FFF" becomes "1234567812345678".
						m_cardNumber = value05.replaceAll("F", "");
						if(m_cardNumber == null)
						{
							m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
							return null;
						}
						upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
					}
					
					String value08 = (String) tMap.get("08");
					
					if(value08 != null)
					{
						// A track-2 length of "00" or "FF" aborts with DCSWIPER_ERROR_READ_TRACK2.
						// Otherwise the hex is decoded, and the numeric value of its first
						// character becomes t2Len.
						if(value08 == null || "00".equals(value08) || "FF".equals(value08))
						{
							//没有读取到二磁道
							m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);
							return null;
						}
						else
						{
							String s = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(value08)));
							t2Len = s.charAt(0);
						}
					}
					
					String value09 = (String) tMap.get("09");
	
					if(value09 != null)
					{
						// A missing third track is not an error; t3Len stays 0.
						if(value09 == null || "00".equals(value09) || "FF".equals(value09))
						{
							//没有读取到三磁道
						}
						else
						{
							String s = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(value09)));
							t3Len = s.charAt(0);
						}
					}
					String value0A = (String) tMap.get("0A");
					if(value0A != null)
					{
						// The track data is included only when its length is positive, but the
						// length key is written whenever the data key exists.
						if(t2Len > 0)
						{
							upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, value0A);
						}
						upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(t2Len));
					}
					
					String value0B = (String) tMap.get("0B");
					if(value0B != null)
					{
						if(t3Len > 0)
						{
							upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, value0B);
						}
						upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH, String.valueOf(t3Len));
					}

					// Stripe results always ask for a PIN; the chip path sets this from the
					// transaction result instead.
					upcardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");

					
				}
				else
				{
					m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				}
				
			}
			else
			{
				m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
				return null;
			}

		}
		return upcardinfo;
	}
	
	private String dealMacTLV(Map<String, String> tMap)
	{
		String s = null;
		DCCharUtils.showLogD(TAG, "dealMacTLV...");
		
		String state = tMap.get("0000");
		if ("0001".equals(state))
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
		}
		else if ("0002".equals(state)) 
		{
			m_swiperControllerListener.onTimeout();
		} 
		else 
		{
			String strMac = (String) tMap.get("01");
			// The platform-default bytes of key "01" are passed to showResult16Str, and its string
			// is the MAC returned by calcMac.
			s = DCCharUtils.showResult16Str(strMac.getBytes());
		}
		return s;
	}
	
	private void dealPinBlock(Map<String, String> tMap)
	{
		DCCharUtils.showLogD(TAG, "dealPinBlock...");
		String state = tMap.get("0000");
		if ("0001".equals(state)) 
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
		} 
		else if ("0002".equals(state)) 
		{
			m_swiperControllerListener.onTimeout();
		} 
		else 
		{
			m_swiperControllerListener.onEncryptPin(tMap.get("01"), tMap.get("02"));
		}
	}
	
	private Map<String, String> dealPBOCTransTLV(Map<String, String> tMap) 
	{
		DCCharUtils.showLogD(TAG, "dealPBOCTransTLV...");
		Map<String, String> iccardinfo = new HashMap<String, String>();
			
		String state = tMap.get("0000");
		if ("0001".equals(state)) //失败
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			return null;
		} 
		else if ("0002".equals(state)) //读卡操作超时
		{
			m_swiperControllerListener.onTimeout();
			return null;
		}
		else if ("0003".equals(state)) //交易服务没有找到卡
		{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_OPERATE_CARD);
			return null;
		}
		else 
		{
			String value57 = (String) tMap.get("57");
			if(value57 != null)
			{
				String track2Info = value57;
				// TRACK2LENGTH here is the character count of the "57" string, e.g. a 38-character
				// value gives "38". The stripe path instead uses the decoded first character.
				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(track2Info.length()));
				iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, track2Info);
				
				String reg_55_5A = (String) tMap.get("5A");
				if(reg_55_5A != null)
				{
					// Every 'F' is removed; if nothing remains, the read fails with
					// DCSWIPER_ERROR_READ_CARDNUMBER.
					m_cardNumber = reg_55_5A.replaceAll("F", "");
					if(m_cardNumber == null || "".equals(m_cardNumber))
					{
						m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
						return null;
					}
					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
				}
				
				// CRDSQN, EXPIRED and RANDOM fall back to "00" when missing or empty, so these
				// keys are always present in a successful chip result.
				String value5F34 = (String) tMap.get("5F34");
				if(value5F34 != null && !"".equals(value5F34))
				{
					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, value5F34);
				}
				else
				{
					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, "00");
				}
				
				String value5F24 = (String) tMap.get("5F24");
				if(value5F24 != null && !"".equals(value5F24))
				{
					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, value5F24);
				}
				else
				{
					//没有取到效期时填充00
					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, "00");
				}
				
				String strRandom = (String) tMap.get("random");
				if(strRandom != null && !"".equals(strRandom))
				{
					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, strRandom);
				}
				else
				{
					iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, "00");
				}
				
				String valueDF75 = (String) tMap.get("DF75");
				if(valueDF75 != null)
				{
					// Result "09" returns key "55" unchanged with NEEDPIN "01". Result "03"
					// decodes "55" from hex into characters with NEEDPIN "00". "02" and "05"
					// report refusal and service-not-allowed, and any other value reports
					// DCSWIPER_ERROR_TRANS_EXCEPTION.
					if("09".equals(valueDF75))
					{//联机成功
						
						String region_55_Str = (String) tMap.get("55");
						DCCharUtils.showLogD(TAG, "region_55_Str::"+region_55_Str);
						
						iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str);
						iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
						
						
					}
					else if("03".equals(valueDF75))
					{//脱机成功

						String region_55_Str = (String) tMap.get("55");
						String region_55_Str1 = new String(DCCharUtils.ByteToCharArray(DCCharUtils.hexString2ByteArray(region_55_Str)));
						
						iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str1);
						iccardinfo.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "00");
						
						
					}
					else if("02".equals(valueDF75))
					{//交易拒绝
						m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANS_REFUSE);
						return null;
						
					}
					else if("05".equals(valueDF75))
					{//交易服务不允许或不支持
						m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW);
						return null;
					}
					else
					{//内部错误
						m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANS_EXCEPTION);
						return null;
					}
					
				}
				
			}
			else
			{
				// A chip result without key "57" is treated as an unreadable track 2.
				m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);
				return null;
			}

		}
		// When DF75 is absent, the map is returned without ICDATA or NEEDPIN.
		return iccardinfo;
	}
	
}
