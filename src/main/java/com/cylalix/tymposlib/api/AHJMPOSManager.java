/*
 * Implements MPosManager on top of the default Bluetooth adapter and an AndroidDeviceApi command
 * channel to the terminal. The adapter methods switch Bluetooth on or off, scan, and remove bonds,
 * several of them by polling the adapter state until a time limit. setListener registers a
 * broadcast receiver and stores the listener. SetBlueToothAddress refuses to run until setListener
 * has been called; it then starts a connect thread and polls isConnected for up to 30 s. doTrade
 * and doGetTerminalID send byte commands through transCommand and check the two-byte status word
 * at the end of each reply. Their parsed results go into tradeResult and terminalInfo, which the
 * getters read, returning null until a successful call, while failures come back as negative int
 * codes.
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
import com.cylalix.tymposlib.ahjinter.MPosManager;
import com.cylalix.tymposlib.ahjinter.StatusListener;
import com.cylalix.tymposlib.model.PosDataPair;
import com.cylalix.tymposlib.model.PosDataRecord;
import com.cylalix.tymposlib.utils.HexUtil;
import com.cylalix.tymposlib.utils.Logger;
import com.cylalix.tymposlib.utils.TlvItem;
import com.cylalix.tymposlib.utils.TlvParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

public class AHJMPOSManager implements MPosManager
{
	Context context;
	StatusListener listener;
	/** The address SetBlueToothAddress was last asked to connect to. */
	String terminalAddress;
	/**
	 * Loop flag for SetBlueToothAddress: it is set true before each connect attempt, and the wait
	 * loop ends with false as soon as it reads false; it is package-visible, and this manager is
	 * handed to the connect thread and the receiver.
	 */
	boolean connecting = true;
	/**
	 * Command channel to the terminal; every exchange in doTrade, requestPIN, stopTransaction and
	 * doGetTerminalID goes through transCommand, whose result is treated as a response byte count
	 * when positive and as a failure when zero or below.
	 */
	AndroidDeviceApi deviceApi = new AndroidDeviceApi();
	/**
	 * Card data from the last successful doTrade; reset to null at the start of every doTrade, so
	 * the card getters return null after a failed trade.
	 */
	private PosDataRecord  tradeResult;
	/**
	 * SN and PSAM ID from the last doGetTerminalID in which both commands succeeded; null
	 * otherwise.
	 */
	private PosDataPair  terminalInfo;
	/**
	 * Null when the device has no Bluetooth, which is why each adapter method checks it first.
	 */
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Registered by setListener on the application context and unregistered by Destroy; null while
	 * none is registered.
	 */
	private AhjBluetoothReceiver receiver;

	@Override
	public void Destroy()
	{
		try
		{
			// Without a stored context there is nothing to unregister from; exceptions, such as
			// unregistering a receiver that is not registered, are only printed.
			if(context != null && receiver != null)
			{
				context.getApplicationContext().unregisterReceiver(receiver);
				// Clearing the field keeps a later Destroy, for example the one inside
				// setListener, from unregistering the same receiver twice.
				receiver = null;
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean OpenBT()
	{
		// Already on: skip enable() and the wait.
		if(isBTEnabled() == true)
		{
			return true;
		}
		
		if (adapter != null)
		{
			// enable() only starts the switch; the loop polls the state every 20 ms and gives up
			// after 8000 ms, so this call can block its thread for up to 8 s.
			adapter.enable();
			long start = SystemClock.elapsedRealtime();
			long end;
			while (true)
			{	
				end = SystemClock.elapsedRealtime();
				if (end - start >= 8000)
				{
					return false;
				}
				if (adapter.getState() == BluetoothAdapter.STATE_ON)
				{
					Logger.d("\u6253\u5f00\u84dd\u7259\u8017\u65f6:" + (end - start) + "\u6beb\u79d2");
					return true;
				}
				
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean closeBT()
	{
		if (adapter != null)
		{
			// Same polling scheme as OpenBT, but every 10 ms until STATE_OFF; if Bluetooth is
			// already off, the first state check returns true.
			adapter.disable();
			long start = SystemClock.elapsedRealtime();
			long end;
			while (true)
			{
				end = SystemClock.elapsedRealtime();
				if (end - start >= 8000)
				{
					return false;
				}
				if (adapter.getState() == BluetoothAdapter.STATE_OFF)
				{
					Logger.d("\u65ad\u5f00\u84dd\u7259\u8017\u65f6:" + (end - start) + "\u6beb\u79d2");
					return true;
				}
				
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean startBTDiscovery()
	{
		return adapter != null ? adapter.startDiscovery() : false;
	}

	@Override
	public boolean cancelBTDiscovery()
	{
		return adapter != null ? adapter.cancelDiscovery() : false;
	}
	
	@Override
	public boolean isBTDiscovering()
	{
		return adapter != null ? adapter.isDiscovering() : false;
	}
	
	@Override
	public boolean isBTEnabled()
	{
		return adapter != null ? adapter.isEnabled() : false;
	}
	
	

	/**
	 * 获取所有的配对列表
	 * @return
	 */
	@Override
	public ArrayList getBTBondedDevices()
	{
		if (adapter != null)
		{
			ArrayList list = new ArrayList();
			Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
			// No adapter or no bonded devices yields null rather than an empty list, so callers
			// must check for null.
			if (bondedDevices == null || bondedDevices.size() <= 0)
			{
				return null;
			}
			for (BluetoothDevice device : bondedDevices)
			{
				list.add(device);
			}
			return list;
		}
		else
		{
			return null;
		}
	}

	@Override
	public boolean removeAllBonded()
	{
		try
		{
			if (adapter != null)
			{
				Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
				if (bondedDevices == null || bondedDevices.size() <= 0)
				{
					// Nothing bonded counts as failure.
					return false;
				}
				for (BluetoothDevice device : bondedDevices)
				{
					// Each result is ignored: the method returns true once removal was tried for
					// every bonded device, even if some stayed bonded.
					removeBonded(device.getAddress());
				}
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public boolean removeBonded(String mac)
	{
		boolean flag = true;
		
		if (adapter != null)
		{
			BluetoothDevice deviceRemote = adapter.getRemoteDevice(mac);
			if (deviceRemote == null)
			{
				Logger.d("\u672a\u627e\u5230mac\u5730\u5740\u5bf9\u5e94\u7684\u8bbe\u5907");
				return false;
			}
			// A device that is not bonded needs no work and counts as success.
			if (deviceRemote.getBondState() != BluetoothDevice.BOND_BONDED)
			{
				return flag;
			}
			try
			{
				// removeBond is looked up by reflection because it is not part of the public
				// BluetoothDevice API; any reflection failure is printed and ends in the final
				// return false.
				Method removeMethod = BluetoothDevice.class.getMethod("removeBond");
				removeMethod.invoke(deviceRemote);
				// Unbonding finishes asynchronously, so the bond state is polled every 10 ms for
				// up to 3000 ms until it reaches BOND_NONE.
				long start = SystemClock.elapsedRealtime();
				long end;
				while (true)
				{
					end = SystemClock.elapsedRealtime();
					if (end - start >= 3000)
					{
						return false;
					}
					if (deviceRemote.getBondState() == BluetoothDevice.BOND_NONE)
					{
						Logger.d("\u6e05\u9664\u914d\u5bf9\u8017\u65f6:" + (end - start) + "\u6beb\u79d2");
						return true;
					}
					
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
		
		return false;
	}

	@Override
	public boolean setListener(Context appContext, StatusListener listener)
	{
		// Unregistering any earlier receiver first means repeated calls leave only one
		// registration.
		Destroy();
		this.context = appContext;
		this.listener = listener;
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND);
		intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// The receiver is given this manager, and only the two actions added above are delivered
		// to it.
		receiver = new AhjBluetoothReceiver(this);
		// Registration uses the application context, the same one Destroy unregisters from.
		context.getApplicationContext().registerReceiver(receiver, intent);
		return true;
	}	
	
	@Override
	public void CancelListener()
	{
		// After this, SetBlueToothAddress returns false until setListener is called again.
		Destroy();
		this.context = null;
		this.listener = null;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public int doTrade(String factMoney, int cardType, int inputMode)
	{
		Logger.d("\u5f00\u59cbcheckCard");
		// Cleared first so no card data from an earlier trade survives a failure.
		tradeResult = null;
		// The amount is left-padded with zeros to a multiple of 12 characters before conversion;
		// the first 6 resulting bytes go into the command, e.g. "1000" becomes "000000001000".
		byte[] cashBytes = HexUtil.hexStringToBytes(paddingLeft(String.valueOf(factMoney)));
		// The current local time as 12 digits in yyMMddHHmmss form supplies the next 6 bytes.
		String transTime = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
		byte[] timeBytes = HexUtil.hexStringToBytes(transTime);
		try
		{
			if (!isConnected())
			{
				Logger.e("\u5f53\u524d\u65e0\u8bbe\u5907\u8fde\u63a5");
				return -1;
			}
			// Five-byte header whose last byte, 0x0E, equals the 14-byte body appended after it,
			// giving a 19-byte command.
			byte[] checkCardCmd = new byte[]
			{ (byte) 0xF0, (byte) 0xE7, 0x00, 0x00, 0x0E };
			
			// Body layout: bytes 0–5 hold the amount, 6–11 the time, 12 the cardType argument and
			// 13 the inputMode argument.
			byte[] content = new byte[14];

			content[12] = (byte) cardType;
			content[13] = (byte) inputMode;
			
			System.arraycopy(cashBytes, 0, content, 0, 6);
			System.arraycopy(timeBytes, 0, content, 6, 6);
			byte[] cmds = new byte[checkCardCmd.length + 14];
			System.arraycopy(checkCardCmd, 0, cmds, 0, 5);
			System.arraycopy(content, 0, cmds, 5, 14);
			
			byte[] response = new byte[300];
			long timeout = 3000;
			
			// Waits up to 3000 ms for the reply; a positive return is the number of response
			// bytes, and the buffer holds at most 300.
			int ret = deviceApi.transCommand(cmds, cmds.length, response, timeout);

			// Zero or negative means no usable reply: -3 maps to -41 and every other value to -42.
			if(ret <= 0)
			{
				if(ret == -3)
				{
					Logger.e("\u6307\u4ee4\u4ea4\u4e92\u8d85\u65f6");
					return -41;
				}
				
				Logger.e("\u5237\u5361\u6307\u4ee4\u4ea4\u4e92\u51fa\u9519,ret=" + ret);
				return -42;
			}
			
			byte[] result = new byte[ret];
			System.arraycopy(response, 0, result, 0, result.length);
			
			// The last two bytes form a status word: three specific 0x80xx words map to -43, -44
			// and -45, 0x9000 means success, and any other word returns -47.
			if(result[result.length-2] == (byte) 0x80 && result[result.length-1] == (byte) 0x27)
			{
				Logger.d("\u5237\u5361\u8d85\u65f6");
				return -43;
			}
			else if(result[result.length-2] == (byte) 0x80 && result[result.length-1] == (byte) 0x04)
			{
				Logger.d("\u786e\u8ba4\u5361\u53f7\u8d85\u65f6");
				return -44;
			}
			else if(result[result.length-2] == (byte) 0x80 && result[result.length-1] == (byte) 0x05)
			{
				Logger.d("\u7528\u6237\u53d6\u6d88\u4e86\u5237\u5361\u64cd\u4f5c");
				return -45;
			}
			else if(result[result.length-2] == (byte) 0x90 && result[result.length-1] == (byte) 0x00)
			{
				TlvParser parser = null;
				// For example, a 40-byte reply gives 37 bytes of TLV data, taken from indices 1 to
				// 37.
				byte[] retData = new byte[result.length -3];//去掉刷卡类型和状态码
				System.arraycopy(result, 1, retData, 0, result.length -3);
				TlvItem[] items = null;
				String[] itemArray = null;
				
				// The parser accepts the ten single-byte tags 0x01 to 0x0A.
				byte[] tags = new byte[] {(byte)0x01, (byte)0x02, (byte)0x03,
						(byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07,
						(byte)0x08, (byte)0x09, (byte)0x0a};
				parser = new TlvParser(tags);
				items = parser.parse(retData);
				
				// A first byte of 0x00 takes the branch that needs at least 5 items; any other
				// value takes the branch that needs at least 6.
				if(result[0] == 0x00)
				{
					if (items == null || items.length < 5)
					{
						Logger.d("checkCard\u8fd4\u56de\u4fe1\u606f\u4e0d\u5168\uff01");
						return -12;
					}
					itemArray = new String[items.length];
					for (int i = 0; i < items.length; i++)
					{
						// A null or empty item value leaves its slot null.
						if (items[i].getValue() != null && items[i].getValue().length > 0)
						{
							itemArray[i] = (Utils.bytesToHexString(items[i].getValue(),items[i].getValue().length)).toUpperCase();
						}							
					}
					
					// If an F appears after the first character, only the last character is
					// dropped, e.g. "1234F" becomes "1234".
					if(itemArray[0].indexOf("F") > 0)
					{
						itemArray[0] = itemArray[0].substring(0,itemArray[0].length() - 1);
					}
					// The PIN step runs before the record is built; a failed PIN step yields null,
					// which is stored as Part9 without failing the trade.
					String PIN = requestPIN(0);
				
					tradeResult = new PosDataRecord();
					// With 6 items the third is stored as Part3, which getTradeResultCardInfo
					// appends after Part2; with 5 items there is no Part3; with more than 6, no
					// record fields are set.
					if(items.length == 6)
					{
						tradeResult.setPart1(itemArray[0]);
						tradeResult.setPart2(itemArray[1]);
						tradeResult.setPart3(itemArray[2]);
						tradeResult.setPart4(itemArray[3]);
						tradeResult.setPart5(itemArray[4]);
						tradeResult.setPart10(itemArray[5]);
						tradeResult.setPart9(PIN);
					}
					else if(items.length == 5)
					{
						tradeResult.setPart1(itemArray[0]);
						tradeResult.setPart2(itemArray[1]);
						tradeResult.setPart4(itemArray[2]);
						tradeResult.setPart5(itemArray[3]);
						tradeResult.setPart10(itemArray[4]);
						tradeResult.setPart9(PIN);
					}
					// The end command is sent after the record is stored; its outcome is only
					// logged and does not change the return value.
					stopTransaction();
				}
				else		
				{
					if(items == null || items.length < 6)
					{
						Logger.d("checkCard ic\u8fd4\u56de\u4fe1\u606f\u4e0d\u5168\uff01");
						return -46;
					}
					if(items.length == 6)
					{
						itemArray = new String[items.length];
						for (int i = 0; i < items.length; i++)
						{
							if (items[i].getValue() != null && items[i].getValue().length > 0)
							{
								itemArray[i] = (Utils.bytesToHexString(items[i].getValue(),items[i].getValue().length)).toUpperCase();
							}							
						}
					}
					// The same trailing-F trim as in the other branch, applied here to the card
					// number at index 1.
					if(itemArray[1].indexOf("F") > 0)
					{
						itemArray[1] = (itemArray[1]).substring(0, itemArray[1].length() - 1);
					}
					String PIN = requestPIN(0);
					tradeResult = new PosDataRecord();
					// Mapping in this branch: item 0 with a "0" prefix becomes the sequence number
					// (Part6), item 1 the card number (Part1), item 2 the PBOC message (Part7),
					// item 3 Part2, item 4 Part4 and item 5 the random number (Part10).
					tradeResult.setPart6("0" + itemArray[0]);
					tradeResult.setPart1(itemArray[1]);
					tradeResult.setPart7(itemArray[2]);
					tradeResult.setPart2(itemArray[3]);
					tradeResult.setPart4(itemArray[4]);
					tradeResult.setPart10(itemArray[5]);
					tradeResult.setPart9(PIN);
					stopTransaction();
				}
			}
			else
			{
				Logger.d("\u6307\u4ee4\u9519\u8bef");
				return -47;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e("error occurs trying to involke checkCard.");
			return -48;
		}
		
		// 0 is reached only after a record was built in one of the two branches.
		return 0;
	}
	

	/**
	 * 命令POS上输入银行卡密码
	 * @param accessMode
	 * @return 
	 */
	private String requestPIN(int accessMode)
	{
		byte[] pwdcmd = new byte[]
		{ (byte) 0xF0, (byte) 0xE8, 0x00, 0x00, 0x00 };
		// Only modes 0 and 1 are accepted, and the mode is written into command byte 2; doTrade
		// always passes 0.
		if (accessMode == 0x00)
			pwdcmd[2] = 0x00;
		else if (accessMode == 0x01)
			pwdcmd[2] = 0x01;
		else
		{
			Logger.e("pin mode error.");
			return null;
		}

		String password = null;

		try
		{
			// Every failure path returns null, so callers see a missing PIN rather than an error
			// code.
			if (!isConnected())
			{
				Logger.e("\u5f53\u524d\u65e0\u8bbe\u5907\u8fde\u63a5");
				return password;
			}
			byte[] response = new byte[300];
			int timeout = 3000;
			int ret = deviceApi.transCommand(pwdcmd, pwdcmd.length, response, timeout);
			if(ret <= 0)
			{
				if(ret == -3)
				{
					Logger.e("\u6536\u5230\u53d6\u6d88\u6307\u4ee4");
					return password;
				}
				
				Logger.e("\u8f93\u5bc6\u7801\u6307\u4ee4\u4ea4\u4e92\u51fa\u9519,ret=" + ret);
				return password;
			}
			
			byte[] result = new byte[(int) ret];
			System.arraycopy(response, 0, result, 0, result.length);	
			// The three 0x80xx words and any unknown word are only logged, and password stays
			// null.
			if(result[result.length-2] == (byte)0x80 && result[result.length-1] == (byte)0x27)
			{
				Logger.d("\u8f93\u5165\u5bc6\u7801\u8d85\u65f6");
			}
			else if(result[result.length-2] == (byte)0x80 && result[result.length-1] == (byte)0x04)
			{
				Logger.d("\u5bc6\u7801\u786e\u8ba4\u8d85\u65f6");
			}
			else if(result[result.length-2] == (byte)0x80 && result[result.length-1] == (byte)0x05)
			{
				Logger.d("\u7528\u6237\u53d6\u6d88\u4e86\u8f93\u5bc6\u7801\u64cd\u4f5c");
			}
			else if(result[result.length-2] == (byte)0x90 && result[result.length-1] == (byte)0x00)
			{
				// A bare 0x9000 reply, with no data before the status word, yields sixteen F
				// characters instead of null.
				if(result.length == 2)
				{
					password = "FFFFFFFFFFFFFFFF";
				}
				else
				{
					// Otherwise the bytes before the status word become an upper-case hex string,
					// e.g. 8 data bytes give 16 characters.
					byte[] retdata = new byte[result.length - 2];
					System.arraycopy(result, 0, retdata, 0, retdata.length);
					password = Utils.bytesToHexString(retdata,retdata.length).toUpperCase();
				}
			}
			else
			{
				Logger.d("\u6307\u4ee4\u9519\u8bef");
			}
		}
		catch (Exception e)
		{
			Logger.e("error occurs trying to involke getDeviceID");
			e.printStackTrace();
		}
		
		return password;
	}
	

	/**
	 * Sends a fixed 5-byte command and only logs whether the reply ended in 0x9000; no error
	 * reaches the caller, and exceptions are logged without a stack trace.
	 */
	private void stopTransaction()
	{
		byte[] cmd = new byte[]
		{ (byte) 0xF0, (byte) 0xD4, 0x00, 0x00, 0x00 };
		try
		{
			if (!isConnected())
			{
				Logger.e("\u5f53\u524d\u65e0\u8bbe\u5907\u8fde\u63a5");
				return;
			}
			byte[] response = new byte[300];
			int timeout = 3000;
			int ret = deviceApi.transCommand(cmd,
					cmd.length, response, timeout);
			
			boolean stopSuccess = false;
			
			// A reply of zero or fewer bytes counts as failure.
			if(ret > 0)
			{
				byte[] result = new byte[(int) ret];
				System.arraycopy(response, 0, result, 0, result.length);
				if(result[result.length-2] == (byte)0x90 && result[result.length-1] == (byte)0x00)
					stopSuccess = true;
			}
			
			if(stopSuccess)
				Logger.d("\u4ea4\u6613\u7ed3\u675f\u6307\u4ee4\u6267\u884c\u6210\u529f");
			else
				Logger.d("\u7ed3\u675f\u4ea4\u6613\u6307\u4ee4\u6267\u884c\u5931\u8d25");
		}
		catch (Exception e)
		{
			Logger.e("error occurs trying to involke checkDevice");
		}
	}
	
//  终端信息（同步） 

	@Override
	public int doGetTerminalID()
	{
		// Cleared first so the getters return null unless both steps below succeed.
		terminalInfo = null;
		
		try
		{
			if (!isConnected())
			{
				Logger.e("\u5f53\u524d\u65e0\u8bbe\u5907\u8fde\u63a5");
				return -1;
			}
			// Step one: a fixed command whose reply, minus its status word, is TLV data holding
			// tag 06.
			byte[] tagBytes = new byte[]
			{ (byte) 0xFE, 0x01, 0x01, 0x06, 0x00 };
			byte[] response = new byte[300];
			long timeout = 3000;
			int ret = deviceApi.transCommand(tagBytes, tagBytes.length, response, timeout);
			if (ret > 0)
			{
				byte[] result = new byte[(int) ret];
				System.arraycopy(response, 0, result, 0, result.length);
				if (result[result.length-2] != (byte) 0x90 || result[result.length-1] != 0x00)
				{
					Logger.d("\u83b7\u53d6terminalId\u5931\u8d25");
					return -22;
				}
				
				byte[] realdata = new byte[result.length - 2];
				System.arraycopy(result, 0, realdata, 0, realdata.length);
				// The data is hex-encoded and decoded back to bytes before being parsed with the
				// string tag "06"; the first item's value, as hex, becomes the SN, and a reply
				// without such an item throws and returns -24.
				String tlv = Utils.bytesToHexString(realdata,realdata.length);
				TlvParser parser = new TlvParser(new String[]{"06"});
				TlvItem[] SN = parser.parse(Utils.hexString2Bytes(tlv));
				String sn = Utils.bytesToHexString(SN[0].getValue(), SN[0].getValue().length);
				Logger.d("\u8bbe\u5907SN:" + sn);

				// Step two runs only after step one succeeded; the bytes of its reply before the
				// status word, as hex, form the PSAM ID.
				byte[] cmd = new byte[]	
				{ (byte) 0xF0, (byte) 0xB0, 0x00, 0x00, 0x00 };
				byte[] response1 = new byte[300];
				timeout = 3000;
				
				ret = deviceApi.transCommand(cmd,
						cmd.length, response1, timeout);
				
				// Zero or fewer bytes in either step return -21; a status other than 0x9000
				// returns -22 in step one and -23 in step two.
				if (ret > 0)
				{
					result = new byte[(int) ret];
					System.arraycopy(response1, 0, result, 0, result.length);
					if (result[result.length-2] != (byte) 0x90 || result[result.length-1] != 0x00)
					{
						Logger.d("\u83b7\u53d6psamId\u5931\u8d25");
						return -23;
					}
				
					realdata = new byte[result.length - 2];
					System.arraycopy(result, 0, realdata, 0, realdata.length);
					String psamID = Utils.bytesToHexString(realdata,realdata.length);
					Logger.d("PSAMID:" + psamID);
					
					// Both values are stored together, so the two getters always reflect the same
					// call.
					terminalInfo = new PosDataPair();
					terminalInfo.setPart1(sn);
					terminalInfo.setPart2(psamID);
					
					return 0;
				}
				else
				{
					Logger.d("\u8d85\u65f6");
					return -21;
				}
				
			}
			else
			{
				Logger.d("\u6307\u4ee4\u8d85\u65f6");
				return -21;
			}
		}
		catch (Exception e)
		{
			Logger.e("error occurs trying to involke getDeviceID");
			return -24;
		}
	}
	
	/**
	 * 左补0，使长度为12的倍数
	 * @param factMoney
	 * @return
	 */
	private String paddingLeft(String factMoney)
	{
		// Pads to the next multiple of 12: "1000" gives start 8, so eight zeros are added; a
		// 12-character or empty string gives start 12 and is returned unchanged; 13 characters get
		// 11 zeros, for 24 in total.
		int start = 12 - (factMoney.length()) % 12;
		StringBuilder paddingString = new StringBuilder();
		if (start != 12)
		{
			for (int i = 0; i < start; i++)
			{
				paddingString.append("0");
			}
			factMoney = paddingString.toString().concat(factMoney);
		}
		return factMoney;
	}
	
	@Override
	public String getTradeResultCardInfo()
	{
		if(tradeResult != null)
		{
			// The account data is Part2 followed by Part3, skipping either one when null or empty;
			// a trade with neither gives an empty string, not null.
			String track2Data = tradeResult.getPart2();
			String track3Data = tradeResult.getPart3();

			StringBuffer accountID = new StringBuffer();
			if (track2Data != null && track2Data.length() != 0)
				accountID.append(track2Data);
			if (track3Data != null && track3Data.length() != 0)
				accountID.append(track3Data);

			return accountID.toString();
		}
		else
		{
			return null;
		}
	}

	@Override
	public String getPBOCTradeMessage()
	{
		return tradeResult != null ? tradeResult.getPart7() : null;
	}

	@Override
	public String getSequenceNum()
	{
		return tradeResult != null ? tradeResult.getPart6() : null;
	}

	@Override
	public String getRandomNum()
	{
		return tradeResult != null ? tradeResult.getPart10() : null;
	}

	@Override
	public String getTerminalIDTid()
	{
		return terminalInfo != null ? terminalInfo.getPart1() : null;
	}

	@Override
	public String getTerminalIDPid()
	{
		return terminalInfo != null ? terminalInfo.getPart2() : null;
	}

	@Override
	public String getTradeResultCardNum()
	{
		return tradeResult != null ? tradeResult.getPart1() : null;
	}
	
	@Override
	public String getTradeResultCardPwd()
	{
		return tradeResult != null ? tradeResult.getPart9() : null;
	}
	
	@Override
	public void Close()
	{
		// Nothing is sent when not connected; disconnect errors are only printed.
		if (!isConnected())
		{
			Logger.e("\u65e0\u8bbe\u5907\u8fde\u63a5\uff0c\u65e0\u9700\u8981\u65ad\u5f00\uff01");
			return;
		}
		
		try
		{
			deviceApi.disConnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean SetBlueToothAddress(String address)
	{
		// setListener must come first; without a listener the call returns false before any
		// connection work.
		if (listener == null)
		{
			Logger.e("\u672a\u8bbe\u7f6e\u76d1\u542c");
			return false;
		}
		
		try
		{
			// Reset before each attempt so that the wait loop below runs.
			connecting = true;
			if (deviceApi == null)
			{
				Logger.e("SDK\u672a\u521d\u59cb\u5316");
				return false;
			}
			
			if (address == null || address.length() == 0)
			{
				Logger.e("\u4f20\u5165\u7684\u53c2\u6570\u8bbe\u5907MAC\u4e0d\u6b63\u786e");
				return false;
			}
			
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice remote = adapter.getRemoteDevice(address);
			if (remote == null)
			{
				Logger.d("\u65e0\u6cd5\u627e\u5230MAC\u5bf9\u5e94\u7684\u8bbe\u5907");
				return false;
			}
			
			Logger.d("\u51c6\u5907\u8fde\u63a5\u8bbe\u5907:" + address);
			
			// The key comes from the address prefix and is null for addresses that do not match.
			String keyBefore = getDevicePN(address);
			Logger.d("\u8bbe\u5907\u7c7b\u578b:" + keyBefore);
			
			terminalAddress = address;
			// The connection is made on a separate thread, which is given this manager, the key
			// and the address; this method only waits for the result.
			AhjBtConnectThread th = new AhjBtConnectThread(this, keyBefore, address);
			th.start();
			long start = SystemClock.elapsedRealtime();
			long end = 0;
			// Polls every 10 ms: it succeeds once isConnected is true, reporting status 101 to the
			// listener, and returns false after 30 s or as soon as connecting reads false.
			while (connecting)
			{
				end = SystemClock.elapsedRealtime();
				if ((end - start) > 30 * 1000)
					return false;
				if (isConnected())
				{
					listener.onStatus(101);
					return true;
				}
				Thread.sleep(10);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e("\u84dd\u7259\u8fde\u63a5\u51fa\u73b0\u5f02\u5e38:\u672a\u77e5\u9519\u8bef");
		}
		
		return false;
	}
	 
	 
	/**
	 * Colons are removed and the address is upper-cased before the prefix test, so colon-separated
	 * and lower-case forms of the same address give the same answer.
	 */
	public static boolean isTYDevice(String address)
	{
		if(address.replaceAll(":", "").toUpperCase(Locale.getDefault()).startsWith("74F8DB7") )
			return true;
		
		return false;
	}
	
	private String getDevicePN(String address)
	{
		// Same prefix test as isTYDevice; a matching address gets a fixed key, and any other gets
		// null.
		if(address.replaceAll(":", "").toUpperCase(Locale.getDefault()).startsWith("74F8DB7") )
			return "P20071242";
		
		return null;
	}
	
	@Override
	public void setDebugMode(boolean mode)
	{
		Logger.setDebug(mode);
	}

	@Override
	public boolean isConnected()
	{
		// Both flags, held in other classes, must be true; either one alone does not count as
		// connected.
		return BlueToothConfig.BT_CONN_STATE && BlueToothUtil.ACL_BT_CONN_STATE;
	}

	@Override
	public int giveup()
	{
		// Returns 0 only when deviceApi.cancel reports success, and -100 otherwise.
		boolean cancel = false;
		if(deviceApi != null)
		{
			cancel = deviceApi.cancel();
		}
		if(cancel == false)
			return -100;
		
		return 0;
	}

}
