/*
 * Drives a Bluetooth card reader through BlueManager and reports each step to a SwiperCallback.
 * Public methods run on the caller's thread. Blocking device calls run on short-lived threads that
 * store the reply in responseMap and post a numbered message to the Handler, which parses that map
 * and calls the callback. A card session starts with startPos, which leads to message 1014 and
 * dealOpenDevice. There the detected card type queues a magnetic, chip or contactless read (1021,
 * 1025 or 1069), whose reply returns as 1022 or 1026 and becomes a flat map for onTrackDataReady.
 * The busy flag blocks a second startPos or getDeviceInfo while an operation runs.
 */
package com.zenrebex.anf01.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.manager.BlueManager;
import com.zenrebex.anf01.lib.util.CommonUtil;
import com.zenrebex.anf01.lib.util.GlobalData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SwiperController
{
  private Context context = null;
  private SwiperCallback callback = null;
  /**
   * When true, the next dealOpenDevice call cancels the device operation and clears the flag
   * instead of starting a card read.
   */
  private boolean pinRequested = false;
  /**
   * True only while the worker thread started by startPos is blocked in startSwiper.
   */
  private boolean startingTransaction = false;
  private BlueManager blueManager = null;
  private BluetoothAdapter bluetoothAdapter = null;
  private List<AFBleDevice> devices = new ArrayList<AFBleDevice>();
  /**
   * Latest raw device reply, keyed by tag string, with the status under "0000". Each worker thread
   * writes it before posting its message, so the handler reads the new reply; the next operation
   * overwrites it.
   */
  private Map<String, String> responseMap = null;
  /**
   * Result of the last parse; null when the parser has already reported an error.
   */
  private Map<String, String> processedMap = null;
  /**
   * While true, startPos and getDeviceInfo refuse with error 1008; result messages clear it.
   */
  private boolean busy = false;
  /**
   * Set by setSwiperParameter type 1 and passed to the chip and contactless reads.
   */
  private int transactionType = 0;
  /**
   * Passed to startSwiper and to the chip and contactless reads; startPos stores "0.00" for null
   * or empty input.
   */
  private String amount = "";
  private String cardNumber = "";
  private AFCardType cardType;
 
 /**
  * Turns BlueManager state changes into Handler messages, so the matching callbacks run on the
  * handler's thread.
  */
 private SwiperDeviceListener blueListener = new SwiperDeviceListener()
  {
    public void onScanStateChanged(int paramInt, AFBleDevice paramAFBleDevice)
    {
      CommonUtil.logDebug("CAFSwiperController", "state::" + paramInt);
      // State 1 refreshes the device list before posting 1063, so onDevicesFound sees the new
      // entries. State 0 posts 1064 (scan over), and other states are ignored.
      if (paramInt == 1)
      {
        SwiperController.this.refreshDevices();
        if (SwiperController.this.handler != null)
          SwiperController.this.handler.sendEmptyMessage(1063);
      }
      // Acts as an if: it returns unless the state is 0 and the handler exists, so state 1 never
      // also posts 1064.
      while ((paramInt != 0) || (SwiperController.this.handler == null))
        return;
    
      SwiperController.this.handler.sendEmptyMessage(1064);
    }

    public void onConnectionChanged(int paramInt, AFBleDevice paramAFBleDevice)
    {
      CommonUtil.logDebug("CAFSwiperController", "state::" + paramInt);
      // State 0 posts 1002 (onSwipeSuccess), state 1 posts 1001 (onConnected), and any other value
      // posts 1004 (onDisconnected); 1002 and 1004 also clear busy.
      if (paramInt == 0)
      {
        if (SwiperController.this.handler != null)
          SwiperController.this.handler.sendEmptyMessage(1002);
      }
      else if (paramInt == 1)
      {
        if (SwiperController.this.handler != null)
          SwiperController.this.handler.sendEmptyMessage(1001);
      }
      else if (SwiperController.this.handler != null)
        SwiperController.this.handler.sendEmptyMessage(1004);
    }
  };
  /**
   * The no-argument constructor binds this Handler to the Looper of the thread that constructs
   * SwiperController, so that thread needs a Looper, and every handler callback runs on it.
   */
  private Handler handler = new Handler()
  {
    public void handleMessage(Message paramMessage)
    {
      // A request case starts a worker thread, and the matching result case handles the reply:
      // 1021 leads to 1022, 1025 and 1069 lead to 1026, and 1066 leads to 1067. 1021, 1025 and
      // 1069 set busy, and each result case clears it.
      switch (paramMessage.what)
      {
      case 1001:
        SwiperController.this.callback.onConnected();
        break;
      case 1002:
        SwiperController.this.busy = false;
        SwiperController.this.callback.onSwipeSuccess();
        break;
      case 1003:
        SwiperController.this.busy = false;
        SwiperController.this.callback.onNotConnected();
        break;
      case 1004:
        SwiperController.this.busy = false;
        CommonUtil.logDebug("CAFSwiperController", "AFConstant.STATE_DISCONNECTED");
        SwiperController.this.callback.onDisconnected();
        break;
      case 1014:
        SwiperController.this.busy = false;
        // Reply from startSwiper, posted by startPos; dealOpenDevice may queue the follow-up read.
        SwiperController.this.dealOpenDevice(SwiperController.this.responseMap);
        break;
      case 1021:
        SwiperController.this.busy = true;
        new Thread(new Runnable()
        {
          public void run()
          {
            // The device call blocks, so it runs off the handler thread and hands its reply over
            // only through responseMap and message 1022.
            SwiperController.this.responseMap = SwiperController.this.blueManager.getTrackInfo();
            SwiperController.this.handler.sendEmptyMessage(1022);
          }
        }).start();
        break;
      case 1022:
        SwiperController.this.busy = false;
        SwiperController.this.processedMap = SwiperController.this.parseTrackInfo(SwiperController.this.responseMap);
        if (SwiperController.this.processedMap != null)
          SwiperController.this.callback.onTrackDataReady(SwiperController.this.processedMap);
        break;
      case 1025:
        SwiperController.this.busy = true;
        new Thread(new Runnable()
        {
          public void run()
          {
            CommonUtil.logDebug("CAFSwiperController", "dealPBOCStandTrans before..." + String.valueOf(SwiperController.this.transactionType));
            SwiperController.this.responseMap = SwiperController.this.blueManager.pbocStandardTrans(SwiperController.this.transactionType, SwiperController.this.amount);
            SwiperController.this.handler.sendEmptyMessage(1026);
          }
        }).start();
        break;
      case 1026:
        SwiperController.this.busy = false;
        SwiperController.this.processedMap = SwiperController.this.parsePBOCTransTLV(SwiperController.this.responseMap);
        if (SwiperController.this.processedMap != null)
        {
          // Added after parsing, so results from both the chip read (1025) and the contactless
          // read (1069) carry ICCARDFLAG "01".
          SwiperController.this.processedMap.put("ICCARDFLAG", "01");
          SwiperController.this.callback.onTrackDataReady(SwiperController.this.processedMap);
        }
        break;
      case 1028:
        SwiperController.this.busy = false;
        SwiperController.this.dealPBOCTransTwoTLV(SwiperController.this.responseMap);
        break;
      case 1032:
        SwiperController.this.busy = false;
        SwiperController.this.dealPinBlock(SwiperController.this.responseMap);
        break;
      case 1063:
        CommonUtil.logDebug("CAFSwiperController", "AFConstant.STATE_SCAN_SUCCESS");
        SwiperController.this.callback.onDevicesFound(SwiperController.this.devices);
        break;
      case 1064:
        CommonUtil.logDebug("CAFSwiperController", "AFConstant.STATE_SCAN_OVER");
        SwiperController.this.callback.onScanOver();
        break;
      case 1065:
        new Thread(new Runnable()
        {
          public void run()
          {
            // Runs on its own thread, and nothing is posted back when it ends.
            SwiperController.this.blueManager.cancel();
          }
        }).start();
        break;
      case 1066:
        new Thread(new Runnable()
        {
          public void run()
          {
            // Posts 1067 only when the device reports PIN entry; a false result posts nothing.
            if (SwiperController.this.blueManager.queryEnterState())
              SwiperController.this.handler.sendEmptyMessage(1067);
          }
        }).start();
        break;
      case 1067:
        SwiperController.this.busy = false;
        SwiperController.this.callback.onPinEntered();
        break;
      case 1068:
        SwiperController.this.busy = false;
        SwiperController.this.dealMoneyBlock(SwiperController.this.responseMap);
        break;
      case 1069:
        SwiperController.this.busy = true;
        new Thread(new Runnable()
        {
          public void run()
          {
            CommonUtil.logDebug("CAFSwiperController", "dealPBOCStandTrans before..." + String.valueOf(SwiperController.this.transactionType));
            SwiperController.this.responseMap = SwiperController.this.blueManager.rfCardTrans(SwiperController.this.transactionType, SwiperController.this.amount);
            // Contactless replies reuse message 1026 and are parsed by parsePBOCTransTLV.
            SwiperController.this.handler.sendEmptyMessage(1026);
          }
        }).start();
        break;
      default:
        break;
      }
    }
  };

  /**
   * Passes blueListener to BlueManager.getInstance, and scan and connection events then arrive
   * through it.
   */
  public SwiperController(Context paramContext, SwiperCallback paramSwiperCallback)
  {
    this.context = paramContext;
    this.callback = paramSwiperCallback;
    this.blueManager = BlueManager.getInstance(this.context, this.blueListener);
    this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
  }

  /**
   * Handles the startSwiper reply. Status "0001" gives error 1001, "0002" gives onCancelled and
   * "0006" gives onDeviceError, each ending the session. Otherwise the card type under "01" picks
   * the read to queue, and "02" is stored in GlobalData.openResult.
   */
  private void dealOpenDevice(Map<String, String> paramMap)
  {
    CommonUtil.logDebug("CAFSwiperController", "dealOpenDevice...");
    // Checks the field, not the parameter; the only caller passes responseMap, so both refer to
    // the same map.
    if (this.responseMap == null)
    {
      CommonUtil.logDebug("CAFSwiperController", "dealOpenDevice...resMap is null");
      this.callback.onError(1001);
      return;
    }
    String str1 = paramMap.get("0000");
    if ("0001".equals(str1))
    {
      this.callback.onError(1001);
      return;
    }
    if ("0002".equals(str1))
    {
      this.callback.onCancelled();
      return;
    }
    if ("0006".equals(str1))
    {
      this.callback.onDeviceError();
      return;
    }
    // Cancels through requestDisconnect instead of reading the card. Clearing the flag means only
    // one reply is skipped.
    if (this.pinRequested == true)
    {
   	  requestDisconnect();
      this.pinRequested = false;
      
      return;
    }
    String str2=paramMap.get("01");
    if (str2!= null)
    {
    // first byte: 1 magnetic stripe, 2 IC chip, 3 contactless
    if (str2.charAt(0) == 2)
    {
      this.cardType = AFCardType.IC_CARD;
      // The !busy guard keeps a second read from being queued; the queued case sets busy when it
      // runs.
      if (!this.busy)
        this.handler.sendEmptyMessage(1025);
    }
    else if (str2.charAt(0) == 1)
    {
      this.cardType = AFCardType.MAGNETIC_CARD;
      if (!this.busy)
        this.handler.sendEmptyMessage(1021);
    }
    else if (str2.charAt(0) == 3)
    {
      this.cardType = AFCardType.RF_CARD;
      if (!this.busy)
        this.handler.sendEmptyMessage(1069);
    }
    else
    {
      this.callback.onError(1001);
    }
    // Called right after the read is queued, so the callback fires before the read itself starts.
    this.callback.onCardTypeDetected(this.cardType);
    }
    String str3 = paramMap.get("02");
    if (str3 != null)
    {
      // Stored whether or not "01" was present.
      GlobalData.openResult = str3;
    }
  
  }

  /**
   * Turns a magnetic-stripe reply into the callback map, or returns null after reporting an error.
   * Status "0001" gives 1001, "0002" gives onCancelled, "0003" gives 2005 and "0005" gives
   * onDeviceBusy. After that, "04", "06" and a non-empty "0A" are required.
   */
  private Map<String, String> parseTrackInfo(Map<String, String> paramMap)
  {
    Map<String, String> localMap2 = new HashMap<String, String>();
    CommonUtil.logDebug("CAFSwiperController", "getTrackInfoTLV...");
    String str1 = paramMap.get("0000");
    if ("0001".equals(str1))
    {
      this.callback.onError(1001);
      localMap2 = null;
    }
    else if ("0002".equals(str1))
    {
      this.callback.onCancelled();
      localMap2 = null;
    }
    else if ("0003".equals(str1))
    {
      this.callback.onError(2005);
      localMap2 = null;
    }
    else if ("0005".equals(str1))
    {
      this.callback.onDeviceBusy();
      localMap2 = null;
    }
    else
    {
      String str2 = paramMap.get("01");
      // A missing "01" is accepted; only a present value other than "00" fails with 1002.
      if((str2!=null)&&(! "00".equals(str2)))
      {
        this.callback.onError(1002);
        localMap2 = null;
      }
      else
      {
        String str3 = paramMap.get("04");
        if (str3 != null)
        {
          localMap2.put("RANDOM", str3);
          String str12 = paramMap.get("05");
          if (str12 != null)
          {
            // Removes every 'F', wherever it occurs: "6222021234567890FFF" becomes
            // "6222021234567890".
            this.cardNumber = str12.replaceAll("F", "");
            if (this.cardNumber == null)
            {
              this.callback.onError(1002);
              return null;
            }
            localMap2.put("CARDNUMBER", this.cardNumber);
          }
          String str11 = paramMap.get("06");
          if (str11 != null)
          {
            localMap2.put("EXPIRED", str11);
            String str13 = paramMap.get("08");
            // A value of "00" or "FF" rejects the card with 2002 before track 2 is looked at.
            if ((str13 != null) && (("00".equals(str13)) || ("FF".equals(str13))))
            {
              this.callback.onError(2002);
              localMap2 = null;
            }
            else
            {
              String str14 = paramMap.get("09");
              if ((str14 != null) && ((str14 != null) && (!("00".equals(str14)))))
                "FF".equals(str14);

              String str15 = paramMap.get("0A");
              if ((str15 == null) || (str15.length() <= 0))
              {
                this.callback.onError(2002);
                localMap2 = null;
              }
              else
              {
                localMap2.put("TRACK2", str15);
                // Counts the characters of the string as received, so "1234D2512" gives "9".
                localMap2.put("TRACK2LENGTH", String.valueOf(str15.length()));
                String str16 = paramMap.get("0B");
                if (str16 != null)
                {
                  localMap2.put("TRACK3", str16);
                  localMap2.put("TRACK3LENGTH", String.valueOf(str16.length()));
                }
                // Every successful stripe read asks for a PIN.
                localMap2.put("NEEDPIN", "01");
              }
            }
          }
          else
          {
            this.callback.onError(1002);
            localMap2 = null;
          }
        }
        else
        {
          this.callback.onError(1002);
          localMap2 = null;
        }
      }
    }
    return localMap2;
  }

  /**
   * Puts "01" under PINBLOCK and "02" under RANDOM. Both are required, and a null map or a missing
   * key gives error 1001.
   */
  private void dealPinBlock(Map<String, String> paramMap)
  {
    CommonUtil.logDebug("CAFSwiperController", "dealPinBlock...");
    if (paramMap == null)
    {
      this.callback.onError(1001);
      return;
    }
    HashMap<String, String> localHashMap = new HashMap<String, String>();
    String str1 = paramMap.get("0000");
    String str2;
    String str3;
    if ("0001".equals(str1))
    {
      this.callback.onError(1001);
      return;
    }
    if ("0002".equals(str1))
    {
      this.callback.onCancelled();
      return;
    }
    if ("0006".equals(str1))
    {
      this.callback.onDeviceError();
      return;
    }
    str2 = paramMap.get("01");
    if (null == str2)
    {
      this.callback.onError(1001);
      return;
    }
    str3 = paramMap.get("02");
    if(null == str3)
    {
      this.callback.onError(1001);
      return;
    }
    localHashMap.put("PINBLOCK", str2);
    
    localHashMap.put("RANDOM", str3);
    this.callback.onPinBlockReady(localHashMap);
  }

  /**
   * Passes "01" to onAmountInput after the same status checks as dealOpenDevice.
   */
  private void dealMoneyBlock(Map<String, String> paramMap)
  {
    CommonUtil.logDebug("CAFSwiperController", "dealMoneyBlock...");
    String str1 = paramMap.get("0000");
    if ("0001".equals(str1))
    {
      this.callback.onError(1001);
      return;
    }
    if ("0002".equals(str1))
    {
      this.callback.onCancelled();
      return;
    }
    if ("0006".equals(str1))
    {
      this.callback.onDeviceError();
      return;
    }
    String str2 = paramMap.get("01");
    if (str2 == null)
    {
      this.callback.onError(1001);
      return;
    }
    this.callback.onAmountInput(str2);
  }

  /**
   * Refills the same list object that onDevicesFound receives, so a holder of that list sees it
   * change on the next scan and empty after release.
   */
  private void refreshDevices()
  {
    this.devices.clear();
    Iterator localIterator = this.blueManager.getDevices().iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return;
      AFBleDevice localAFBleDevice = (AFBleDevice)localIterator.next();
      CommonUtil.logInfo("CAFSwiperController", "address::" + localAFBleDevice.getAddress());
      this.devices.add(localAFBleDevice);
    }
  }

  /**
   * Status "0003" gives 2005. The first character of "DF75" is matched as a numeric code, and a
   * missing DF75 reports nothing.
   */
  private void dealPBOCTransTwoTLV(Map<String, String> paramMap)
  {
    CommonUtil.logDebug("CAFSwiperController", "dealPBOCTransTwoTLV...");
    String str1 = paramMap.get("0000");
    if ("0001".equals(str1))
    {
      this.callback.onError(1001);
      return;
    }
    if ("0002".equals(str1))
    {
      this.callback.onCancelled();
      return;
    }
    if ("0003".equals(str1))
    {
      this.callback.onError(2005);
      return;
    }
    String str2 = paramMap.get("DF75");
    if (str2 != null)
    {
      char flag = str2.charAt(0);
      // The char widens to int, so onIcCardFlag receives 1 or 2, the same value compared here.
      if (flag == 1)
        this.callback.onIcCardFlag(flag);
      else if (flag == 2)
        this.callback.onIcCardFlag(flag);
      else if (flag == 4)
        this.callback.onError(1004);
      else if (flag == 5)
        this.callback.onError(1005);
      else
        this.callback.onError(1006);
    }
  }

  /**
   * Turns a chip or contactless reply into the callback map, or returns null after reporting an
   * error. The keys are EMV tag names: 57 is the track 2 equivalent, 5A the PAN, 5F34 the PAN
   * sequence number and 5F24 the expiry date.
   */
  private Map<String, String> parsePBOCTransTLV(Map<String, String> paramMap)
  {
    Map<String, String> localMap1=null;
    CommonUtil.logDebug("CAFSwiperController", "dealPBOCTransTLV...");
    Map<String, String> localMap2 = new HashMap<String, String>();
    String str1 = paramMap.get("0000");
    if ("0001".equals(str1))
    {
      this.callback.onError(1001);
      localMap2 = null;
    }
    else if ("0002".equals(str1))
    {
      this.callback.onCancelled();
      localMap2 = null;
    }
    else if ("0003".equals(str1))
    {
      this.callback.onError(2005);
      localMap2 = null;
    }
    else
    {
      String str2 = paramMap.get("57");
     // Tag 57 is required; without it the result is null and error 2002 is reported.
     if(null!=(str2= paramMap.get("57")))
      {

        localMap2.put("TRACK2LENGTH", String.valueOf(str2.length()));
        localMap2.put("TRACK2", str2);
        String str15 = paramMap.get("5A");
       if (null!=str15)
        {
        // Strips every 'F' from the PAN. An all-F value leaves "" and fails with 1002.
        this.cardNumber = str15.replaceAll("F", "");
        if ((this.cardNumber == null) || ("".equals(this.cardNumber)))
          {
            this.callback.onError(1002);
            return localMap1;
          }
        localMap2.put("CARDNUMBER", this.cardNumber);
        }
        // Missing or empty values become "00", so the map always holds CRDSQN, EXPIRED and RANDOM.
        String str7 = paramMap.get("5F34");
        if ((str7 != null) && (!("".equals(str7))))
          localMap2.put("CRDSQN", str7);
        else
          localMap2.put("CRDSQN", "00");
        String str8 = paramMap.get("5F24");
        if ((str8 != null) && (!("".equals(str8))))
          localMap2.put("EXPIRED", str8);
        else
          localMap2.put("EXPIRED", "00");
        String str9 = paramMap.get("random");
        if ((str9 != null) && (!("".equals(str9))))
          localMap2.put("RANDOM", str9);
        else
          localMap2.put("RANDOM", "00");
        String str10 = paramMap.get("DF75");
        // With DF75 absent, the map is returned without ICDATA or NEEDPIN.
        if (str10 != null)
        {
          String str11;
          // "09" passes tag 55 on as received and asks for a PIN. "03" passes it through a hex
          // round trip and asks for none. "02", "05" and any other value report 1004, 1005 or 1006
          // and return null.
          if ("09".equals(str10))
          {
            str11 = paramMap.get("55");
           	CommonUtil.logDebug("CAFSwiperController", "region_55_Str::" + str11);
            localMap2.put("ICDATA", str11);
            localMap2.put("NEEDPIN", "01");
          }
          else if ("03".equals(str10))
          {
        	  str11 = paramMap.get("55");
        		CommonUtil.logDebug("CAFSwiperController", "region_55_Str::" + str11);
            localMap2.put("ICDATA", new String(CommonUtil.bytesToHex(CommonUtil.hexToBytes(str11))));
            localMap2.put("NEEDPIN", "00");
          }
          else if ("02".equals(str10))
          {
              this.callback.onError(1004);
              localMap2 = null;  
          }
          else if ("05".equals(str10))
          {
             this.callback.onError(1005);
             localMap2 = null;  
          }
          else
          {
            this.callback.onError(1006);
            localMap2 = null;
          }
        }
      }
      else
      {
        this.callback.onError(2002);
        return localMap1;
      }

    }
    return localMap2;
    }
    
  /**
   * Posts 1065, which runs blueManager.cancel() on a worker thread; blueManager.disconnect() is
   * not called on this path.
   */
  private void requestDisconnect()
  {
    this.handler.sendEmptyMessage(1065);
  }

  /**
   * After this, only isConnected and disconnectDevice tolerate the null blueManager. The callback
   * is kept, so messages already queued can still reach it.
   */
  public void release()
  {
    this.busy = false;
    this.devices.clear();
    this.responseMap = null;
    this.processedMap = null;
    this.transactionType = 0;
    this.amount = "";
    this.cardNumber = "";
    this.blueManager.release();
    this.blueManager = null;
    this.bluetoothAdapter = null;
    this.context = null;
  }

  /**
   * Type 1 parses String.valueOf(value) as an int, which throws NumberFormatException for
   * non-numeric input; other types are ignored.
   */
  public void setSwiperParameter(int parameterType, Object parameterValue)
  {
    CommonUtil.logDebug("CAFSwiperController", "enter setSwiperParameters ......");
    switch (parameterType)
    {
    case 1:
    	this.transactionType = Integer.parseInt(String.valueOf(parameterValue));
    break;
    default:
    }

  }

  /**
   * timeOut is given in seconds and passed on in milliseconds, so 15 becomes 15000. A disabled
   * adapter gives error 1003 at once; otherwise the outcome arrives later through
   * onConnectionChanged.
   */
  public void connectDevice(String devAddress, long timeOut)
  {
    CommonUtil.logDebug("CAFSwiperController", "enter connectDevice ......");
    if (!(this.bluetoothAdapter.isEnabled())) {
      this.callback.onError(1003);
    } else {
    this.blueManager.connect(devAddress, timeOut * 1000L);
    }
  }

  /**
   * Runs cancel and then disconnect on the caller's thread, and does nothing after release.
   */
  public void disconnectDevice()
  {
    CommonUtil.logDebug("CAFSwiperController", "enter disconnectDevice ......");
    if (this.blueManager != null) {
      this.blueManager.cancel();
      this.blueManager.disconnect();
    }
  }

  /**
   * Sets busy and calls onTransactionStart before the worker thread calls startSwiper, and the
   * reply reaches dealOpenDevice through message 1014.
   */
  public void startPos(String paramString, final long timeout)
  {
    CommonUtil.logDebug("CAFSwiperController", "enter startPos ......");
    if (!(this.blueManager.isConnected())) {
      this.callback.onNotConnected();
    } else if (this.busy) {
      this.callback.onError(1008);
    } else {
      if (paramString == null || "".equals(paramString))
        this.amount = "0.00";
      else {
       this.amount = paramString;
      }
      this.busy = true;
      this.callback.onTransactionStart();
      new Thread(new Runnable()
      {
        public void run() {
          // The local keeps the null check and the call on the same reference even if release
          // clears the field meanwhile.
          BlueManager manager = SwiperController.this.blueManager;
          if (manager != null) {
            SwiperController.this.startingTransaction = true;
            // timeout is narrowed to int and passed on as given, without the
            // seconds-to-milliseconds step used in connectDevice.
            SwiperController.this.responseMap = manager.startSwiper((byte)3, SwiperController.this.amount, (int)timeout);
            SwiperController.this.startingTransaction = false;

            CommonUtil.logDebug("CAFSwiperController", "startCSwiper end......");
            SwiperController.this.handler.sendEmptyMessage(1014);
          } else {
            CommonUtil.logInfo("CAFSwiperController", "startCSwiper... m_blueManager is null");
          }
        }
      }).start();
    }
  }

  /**
   * False after release, when blueManager is null.
   */
  public boolean isConnected() {
    return (this.blueManager != null) ? this.blueManager.isConnected() : false;
  }

  /**
   * Blocks the caller's thread for the whole device call, and busy is held only during that call.
   * "01", "02" and "06" map to TERMINALSN, INIT and KSN, and a missing key leaves a null value.
   */
  public void getDeviceInfo()
  {
    CommonUtil.logDebug("CAFSwiperController", "enter getDeviceInfo ......");
    if (!(this.blueManager.isConnected())) {
      this.callback.onNotConnected();
    } else if (this.busy) {
      this.callback.onError(1008);
    } else {
      this.busy = true;
      Map<String, String> deviceMap= this.blueManager.getDeviceInfo();
      this.busy = false;
      if (null==deviceMap)
    {
    	CommonUtil.logDebug("CAFSwiperController", "dealOpenDevice...resMap is null");
      this.callback.onError(1001);
      return;
    }
      else {
    	  String str1 = deviceMap.get("0000");
    if ("0001".equals(str1))
    {
      this.callback.onError(1001);
    }
    else if ("0002".equals(str1))
    {
      this.callback.onCancelled();
    }
    else
    {
    	Map<String, String> localHashMap = new HashMap<String, String>();
    	localHashMap.put("TERMINALSN", deviceMap.get("01"));
        localHashMap.put("INIT", deviceMap.get("02"));
        localHashMap.put("KSN", deviceMap.get("06"));
      this.callback.onDeviceInfo(localHashMap);
    }
      }
  }
}
}
