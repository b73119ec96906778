/*
 * Runs a Bluetooth RFCOMM link to a card-reader device, sends framed hex commands to it and turns
 * its replies into card, key and status events for a ChatCallback. One of three worker threads
 * owns the link at a time. AcceptThread listens, ConnectThread dials out, and ConnectedThread
 * reads once a socket is open, while the synchronized state int moves through 0 stopped, 1
 * listening, 2 connecting and 3 connected. Outgoing commands are built as hex, wrapped by
 * FrameCodec.buildFrame and written in 20-byte pieces. Incoming bytes become hex strings, are
 * reassembled into whole frames and passed to processResponse, which routes them to handleStatus
 * and parseCardData. parseCardData stores raw card responses in shared fields until a card-info
 * reply makes processCardRead slice them and report them. setCallback must run before connect or
 * any traffic, because callback is used without a null check.
 */
package com.VelvaFen.bluetooth.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.VelvaFen.bluetooth.codec.FrameCodec;
import com.VelvaFen.bluetooth.codec.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BluetoothChatService {
   private static final String TAG = "BluetoothChatService";
   /**
    * Shared by AcceptThread and ConnectThread, so the listening and dialling sides register and
    * look up the same service record.
    */
   private static final UUID SERVICE_UUID =  UUID.fromString("");
   /**
    * Every event goes through this reference, from the caller's thread in connect and from worker
    * threads everywhere else.
    */
   public ChatCallback callback;
   public String cardNumber;
   public String cardSerial;
   public String encryptedTrack2;
   public String encryptedTrack3;
   public String expiryDate;
   public String extraData;
   /**
    * Holds a raw response string kept by parseCardData; processCardRead later strips its leading
    * header characters (10 here, 8 for the other raw fields).
    */
   public String icEncryptedField55;
   public String icEncryptedTrack2;
   public String icServiceCodeRaw;
   public String icTrack2;
   public boolean isIcCard;
   public String mcEncryptedTrack2;
   public String mcEncryptedTrack3;
   public String mcTrack2;
   public String mcTrack3;
   public String message;
   public String payload;
   public String result;
   public String secondaryData;
   /**
    * 0 stopped, 1 listening, 2 connecting, 3 connected; write() sends nothing unless it is 3, and
    * AcceptThread stops listening once it becomes 3.
    */
   private int   state;
   public int   status;
   public String track2;
   public String track3;
   public String tertiaryData;
   private AcceptThread acceptThread;
   private final BluetoothAdapter adapter;
   private ConnectThread connectThread;
   private ConnectedThread connectedThread;
   public Context          context;
   /**
    * Raw card-info response; processCardRead takes cardSerial from its character 8 onward, and
    * parseCardData sets it just before each call.
    */
   public String cardInfo;
   String        icField55;
   private final Handler handler;
   String placeholder = "";
   public String serialNumber;
   public String serviceCode;

   public BluetoothChatService(Context context, Handler handler) {
      Log.i(TAG, "create BluetoothChatService");
      this.context = context;
      this.adapter = BluetoothAdapter.getDefaultAdapter();
      this.state = 0;
      this.handler = handler;
   }

   private synchronized void setState2(int status) {
      Log.d(TAG, "setState() " + this.state + " -> " + status);
      this.state = status;
   }

   /**
    * Appends each character's code in hex with no padding, so "A1" gives "41" + "31" = "4131". A
    * code below 0x10 yields one digit, so the output has two digits per character only for codes
    * 0x10 to 0xFF.
    */
   public static String toHex(String txt) {
      char[] chars = txt.toCharArray();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < chars.length; i++) {
         sb.append(Integer.toHexString(chars[i]));
      }
      return sb.toString();
   }

   /**
    * Subtracts 0x12 from each character code and appends the result in decimal. For digits this
    * gives their ASCII code in hex: '1' (49) gives 31 and '2' (50) gives 32, so "12" becomes
    * "3132".
    */
   public static String decodeNumeric(String str) {
      char[] chars = str.toCharArray();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < chars.length; i++) {
         if (chars[i] <= '\t' || chars[i] >= '\0') {
            sb.append(String.valueOf(chars[i] - 0x12));
         }
      }
      return sb.toString();
   }

   /**
    * Runs on ConnectThread after a failed connect; it falls back to state 1, and the caller then
    * restarts listening.
    */
   private void connectionFailed() {
      setState2(1);
      callback.onError("Unable to connect device");
   }

   private void connectionLost() {
      setState2(1);
      callback.onError("Device connection was lost");
   }

   public synchronized int getState() {
      return state;
   }

   /**
    * A pending dial is cancelled only while state is 2, and any open link is closed before the new
    * ConnectThread starts. AcceptThread is left running, so an incoming connection can still win
    * the race.
    */
   public synchronized void connect(BluetoothDevice device) {
      callback.onConnecting();
      Log.e(TAG, "==connect to: " + device);
      if (state == 2 && connectThread != null) {
         connectThread.cancel();
         connectThread = null;
      }

      if (connectedThread != null) {
         connectedThread.cancel();
         connectedThread = null;
      }

      this.connectThread = new ConnectThread(device);
      connectThread.start();
      setState2(2);
      Log.e(TAG, "connecting service: " + device);
   }

   /**
    * Shared by the outgoing and incoming paths. It tears down every other worker and hands the
    * socket to a new ConnectedThread.
    */
   public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
      Log.e(TAG, "==connected");
      if (connectThread != null) {
         connectThread.cancel();
         connectThread = null;
      }

      if (connectedThread != null) {
         connectedThread.cancel();
         connectedThread = null;
      }

      // Closing the server socket ends AcceptThread's accept loop; the socket already accepted
      // stays open because it is a separate object.
      if (acceptThread != null) {
         acceptThread.cancel();
         acceptThread = null;
      }

      connectedThread = new ConnectedThread(socket);
      connectedThread.start();

      // Set only after the reader has started, so write() cannot send to a link whose reader is
      // not yet running.
      setState2(3);
      callback.onConnected(true);
      callback.onDeviceName(device.getName());
      Log.e(TAG, "==设备连接上了");

   }

   public void setCallback(ChatCallback  cb) {
      this.callback = cb;
   }

   /**
    * Takes the first 40 hex characters (20 bytes) and repeats them three times, giving 120 hex
    * characters, which is a 60-byte body. A key shorter than 40 characters throws
    * StringIndexOutOfBoundsException here.
    */
   public void writeWorkKey(String keString) {
      byte[] strBytes;
      Log.e("MYTAG", "---- 写入工作密钥");
      String substring = keString.substring(0, 40);
      System.out.println(substring);

      // 将前 40 个字符重复三次
      String str = "";
      for (int i = 0; i < 3; i++) {
         str = str.concat(substring);
      }
      byte[] bytes = FrameCodec.hexCharsToBytes(str.toCharArray());
      strBytes = FrameCodec.join(new byte[]{}, bytes);

      Log.e("MYTAG", "" + HexUtils.bytesToHexString(FrameCodec.buildFrame(strBytes)));

      // The frame is built three times, but only the one passed to writeInChunks is sent; the
      // others only feed the log or are discarded.
      FrameCodec.buildFrame(strBytes);
      writeInChunks(FrameCodec.buildFrame(strBytes));
   }

   /**
    * Clears the stored raw track fields first, so a card read for this payment cannot pick up
    * responses left over from an earlier one.
    */
   public void sendPayment(String paymentAmount, String paymentType) {
      encryptedTrack2 = "";
      encryptedTrack3 = "";
      track2 = "";
      track3 = "";
      icTrack2 = "";
      icEncryptedTrack2 = "";
      extraData = "";
      icEncryptedField55 = "";
      icServiceCodeRaw = "";
      mcEncryptedTrack2 = "";
      mcTrack2 = "";
      mcEncryptedTrack3 = "";
      mcTrack3 = "";

      String SPDH = new SimpleDateFormat("").format(new Date());

      String s = "";

      // Type "0" maps to code "22" and "1" to "01"; any other type leaves the code empty and
      // shortens the command.
      if (paymentType.equals("0")) {
         s = "22";
      } else if (paymentType.equals("1")) {
         s = "01";
      }

      // Converts the amount to whole cents: "12.34" gives 1234. A non-numeric amount throws
      // NumberFormatException here.
      String payAmountStr = Integer.toString((int) Math.round(Double.parseDouble(paymentAmount) * 100));
      String inputPayAmt = "";
      if (!TextUtils.isEmpty(payAmountStr)) {
         System.out.println("" + payAmountStr);
         Log.e("MYTAG", "" + payAmountStr);
         // Left-pads to 12 digits, so 1234 is sent as "000000001234". At 12 digits or more no
         // padding is added.
         if (payAmountStr.length() < 12) {
            int fillLength = 12 - payAmountStr.length();  // 需要补零的位数
            StringBuffer fillBuffer = new StringBuffer();

            for (int i = 0; i < fillLength; i++) {
               fillBuffer.append("0");
            }

            inputPayAmt = fillBuffer.toString();
            Log.e("MYTAG", "==处理后输入金额：" + inputPayAmt + payAmountStr);
         }
      }
      Log.e("MYTAG", "");
      // The command hex is "00", then the type code, then the formatted current time, then the
      // 12-digit amount, all turned into bytes.
      byte[] commandData = FrameCodec.hexCharsToBytes(("00" + s + SPDH + inputPayAmt + payAmountStr).toCharArray());
      byte[] body = FrameCodec.join(new byte[]{}, commandData);

      // 打印数据（调试用）
      Log.e("MYTAG", "" + FrameCodec.formatBytes(body).toString());
      Log.e("MYTAG", "" + HexUtils.bytesToHexString(FrameCodec.buildFrame(body)));

      // 发送完整的帧数据到蓝牙
      writeInChunks(FrameCodec.buildFrame(body));
   }

   /**
    * Fills the card fields from raw responses that parseCardData stored earlier, removing each
    * response's header characters, then reports them through onCardData or reports onError.
    */
   public void processCardRead(boolean isIcCard) {
      Log.e("MYTAG", "======银行卡读取成功");
      cardNumber = "";
      expiryDate = "";
      encryptedTrack2 = "";
      encryptedTrack3 = "";
      track2 = "";
      track3 = "";
      serialNumber = "";
      serviceCode = "";
      cardSerial = "";
      icField55 = "";
      if (isIcCard) {
         // All three raw IC responses must already be present. The card number runs from character
         // 8 to the separator, and the expiry is the 4 characters after it.
         if (icEncryptedField55 != "" && icEncryptedTrack2 != "" && icTrack2 != "") {
            icField55 = icEncryptedField55.substring(10, icEncryptedField55.length());
            encryptedTrack2 = icEncryptedTrack2.substring(8, icEncryptedTrack2.length());
            track2 = icTrack2.substring(8, icTrack2.length());

            int equalsIndex = icTrack2.indexOf("");
            cardNumber = icTrack2.substring(8, equalsIndex);

            int expirationDateStartIndex = icTrack2.indexOf("") + 1;
            expiryDate = icTrack2.substring(expirationDateStartIndex, expirationDateStartIndex + 4);

            // A raw service-code response of 8 characters or fewer has no data after its header,
            // so "00" is used.
            if (icServiceCodeRaw.length() > 8) {
               serviceCode = icServiceCodeRaw.substring(8, icServiceCodeRaw.length());
            } else {
               serviceCode = "00";
            }

            cardSerial = cardInfo.substring(8, cardInfo.length());
            callback.onCardData(isIcCard, cardNumber, expiryDate, encryptedTrack2, encryptedTrack3, track2, track3, icField55, serialNumber, serviceCode, cardSerial);

         } else {
            callback.onError("");
         }
      } else {

         // 刷卡交易
         if (mcEncryptedTrack2 != "" && mcTrack2 != "") {

            // 获取服务码
            String serviceCodeDigit = mcTrack2.substring(mcTrack2.indexOf("") + 5, mcTrack2.indexOf("") + 6);
            Log.e(TAG, "" + serviceCodeDigit);

            // A first service-code digit of 2 or 6 marks a chip card. A swipe of such a card is
            // refused as a fallback transaction.
            if (!serviceCodeDigit.equals("2") && !serviceCodeDigit.equals("6")) {

               encryptedTrack2 = mcEncryptedTrack2.substring(8, mcEncryptedTrack2.length());

               // 提取卡号
               cardNumber = mcTrack2.substring(8, mcTrack2.indexOf(""));
               track2 = mcTrack2.substring(8, mcTrack2.length());
               // 提取失效期
               int equalsIndex = mcTrack2.indexOf("");
               // 失效期
               expiryDate = mcTrack2.substring(equalsIndex + 1, equalsIndex + 5);

               if (mcEncryptedTrack3.length() > 8) {
                  encryptedTrack3 = mcEncryptedTrack3.substring(8, mcEncryptedTrack3.length());
               } else {
                  encryptedTrack3 = "";
               }
               // The raw track-3 response carries a 12-character header, one more than the 8 used
               // for the other raw fields.
               if (mcTrack3.length() > 12) {
                  track3 = mcTrack3.substring(12, mcTrack3.length());
               } else {
                  track3 = "";
               }
               cardSerial = cardInfo.substring(8, cardInfo.length());
               callback.onError("");
               callback.onCardData(isIcCard, cardNumber, expiryDate, encryptedTrack2, encryptedTrack3, track2, track3, icField55, serialNumber, serviceCode, cardSerial);
            } else {
               Log.e(TAG, "==不允许降级交易");
               callback.onError("不允许降级交易");
            }

         } else {
            callback.onError("");
         }
      }
   }

   /**
    * Copies the thread reference under the lock and writes outside it, so a slow socket write does
    * not block connect or stop. When not connected the data is dropped with no error.
    */
   public void write(byte[] out) {
      ConnectedThread r;
      synchronized (this) {
         if (state != 3) {
            return;
         }

         r = connectedThread;
      }

      r.write(out);
      Log.e(TAG, "==r.write(out):");
   }

   /**
    * Copies the range [beg, end). If end is past the array, the tail is left as zero bytes. For a
    * 25-byte array, (0, 20) gives 20 bytes and (20, 25) gives 5.
    */
   public byte[] subArray(byte[] array, int beg, int end) {
      int length = end - beg;
      if (length < 0) {
         throw new IllegalArgumentException(beg + " > " + end);
      } else {
         byte[] copy = new byte[length];
         System.arraycopy(array, beg, copy, 0, Math.min(array.length - beg, length));
         return copy;
      }
   }

   /**
    * Enters listening mode. It closes any dial or open link but keeps an existing AcceptThread, so
    * repeated calls do not open a second server socket.
    */
   public synchronized void start2() {
      Log.e(TAG, "==start");

      if (connectThread != null) {
         connectThread.cancel();
         connectThread = null;
      }

      if (connectedThread != null) {
         connectedThread.cancel();
         connectedThread = null;
      }

      if (acceptThread == null) {
         acceptThread = new AcceptThread();
         acceptThread.start();
      }

      setState2(1);
   }

   public void sendHexString(String input) {
      Log.e("MYTAG", "");
      byte[] hexBytes = FrameCodec.hexCharsToBytes(input.toCharArray());
      byte[] fullFrame = FrameCodec.join(new byte[]{}, hexBytes);
      Log.e("MYTAG", "" + HexUtils.bytesToHexString(FrameCodec.buildFrame(fullFrame)));

      writeInChunks(FrameCodec.buildFrame(fullFrame));
   }

   /**
    * Frames over 20 bytes are sent 20 at a time with a 200 ms pause after each piece. A 45-byte
    * frame goes out as 20, 20 and 5 bytes and blocks the caller for about 400 ms.
    */
   public void writeInChunks(byte[] bytes) {
      Log.e("MYTAG", "------------开始写入数据");
      byte[] tmp = bytes;

      // 超过 20 字节时分批发送
      while (tmp.length > 20) {
         Log.i("MYTAG", "");
         tmp = writeChunk(tmp);
      }

      write(tmp);
   }

   public void shutdown() {
      stop();
   }

   /**
    * Sends the first 20 bytes, waits 200 ms and returns the rest. It is only called while more
    * than 20 bytes remain, so both subArray ranges are in bounds.
    */
   public byte[] writeChunk(byte[] tmp) {
      byte[] temp = subArray(tmp, 0, 20);
      write(temp);
      Log.e("MYTAG", "" + FrameCodec.formatBytes(temp));

      SystemClock.sleep(200);
      byte[] temp2 = subArray(tmp, 20, tmp.length);

      if (temp.length + temp2.length == tmp.length) {
         Log.e("MYTAG", "数据分批处理完成");
      }

      return temp2;
   }

   /**
    * Closes all three workers and sets state 0. Unlike start2, it leaves nothing listening.
    */
   public synchronized void stop() {
      Log.d(TAG, "stop");
      if (connectThread != null) {
         connectThread.cancel();
         connectThread = null;
      }

      if (connectedThread != null) {
         connectedThread.cancel();
         connectedThread = null;
      }

      if (acceptThread != null) {
         acceptThread.cancel();
         acceptThread = null;
      }

      setState2(0);
   }

   /**
    * Sends a frame with an empty body. The logged value is the array reference, not its contents.
    */
   public void sendSetValue() {
      Log.e("MYTAG", "");

      Log.e("MYTAG", "--setValue--" + FrameCodec.buildFrame(new byte[]{}));

      writeInChunks(FrameCodec.buildFrame(new byte[]{}));
   }

   /**
    * The amount digits become their ASCII hex through decodeNumeric, after a fixed 01 16 00
    * header. "100" becomes the body 01 16 00 31 30 30.
    */
   public void sendCommandWithHeader(String tmpAmountString) {
      String amountString = tmpAmountString;
      Log.e("MYTAG", "");
      byte[] amountBytes = FrameCodec.hexCharsToBytes(decodeNumeric(amountString).toCharArray());
      byte[] headerAndAmountBytes = FrameCodec.join(new byte[]{0x1, 0x16, 0x0}, amountBytes);

      Log.e("MYTAG", "" + FrameCodec.formatBytes(headerAndAmountBytes).toString());
      Log.e("MYTAG", "" + HexUtils.bytesToHexString(FrameCodec.buildFrame(headerAndAmountBytes)).toString());

      writeInChunks(FrameCodec.buildFrame(headerAndAmountBytes));
   }

   /**
    * The argument must already be hex text; it is sent as bytes without change.
    */
   public void sendMacRequest(String congzhi) {
      Log.e("MYTAG", "");

      byte[] bytes = FrameCodec.hexCharsToBytes(congzhi.toCharArray());
      byte[] body = FrameCodec.join(new byte[]{}, bytes);

      writeInChunks(FrameCodec.buildFrame(body));
      Log.e("MYTAG", "请求加密MAC时，加密MAC转字节数组输出：" + FrameCodec.formatBytes(FrameCodec.buildFrame(body)));
   }

   /**
    * A null response is only logged. Each other response is handled on its own new thread, so
    * callbacks arrive on background threads and the order between separate responses is not fixed.
    */
   public void processResponse(String response) {
      if (response != null) {
         new Thread(new Runnable() {
            @Override
            public void run() {
               String TIC;
               if (response.contains("")) {
                  Log.e(TAG, "");
                  if (response.length() > 4) {
                     // From character 6 on, the hex payload is decoded to text and delivered as
                     // decrypted data.
                     payload = response.substring(6, response.length());
                     TIC = HexUtils.hexToString(payload);
                     callback.onDecryptedData(TIC);
                  }
               } else if (response.contains("")) {
                  Log.e(TAG, "");
                  if (response.length() > 4) {
                     TIC = response.substring(4, response.length());
                     Log.e(TAG, TIC);
                     // A status reply counts as success only when its last byte is "00".
                     if (TIC.endsWith("00")) {
                        callback.onStatusResult(true);
                     } else {
                        callback.onStatusResult(false);
                     }
                  }
               } else {
                  // Generic replies go through handleStatus first. Its onError call therefore
                  // fires before any card data that parseCardData reports for the same reply.
                  handleStatus(response);
                  parseCardData(response);
               }
            }
         }).start();
      } else {
         Log.e(TAG, "");
      }

   }

   /**
    * Each marker test is independent, so one response can fill several fields. The card-info tests
    * at the end call processCardRead, which relies on the track responses having been stored by
    * earlier calls.
    */
   public void parseCardData(String response) {

      if (response.contains("")) {
         icEncryptedField55 = response;
         Log.e(TAG, "");
      }

      if (response.contains("")) {
         icEncryptedTrack2 = response;
         Log.e(TAG, "");
      }

      if (response.contains("")) {
         icTrack2 = response;
         Log.e(TAG, "");
      }

      if (response.contains("")) {
         icServiceCodeRaw = response;
         Log.e(TAG, "");
      } else if (response.contains("")) {
         icServiceCodeRaw = response;
      }

      // Resets the public status to 0 and reports it.
      if (response.contains("")) {
         status = 0;
         callback.onStateChanged(status);
      }

      if (response.contains("")) {
         mcEncryptedTrack2 = response;
      }
      if (response.contains("")) {
         mcTrack2 = response;
      }
      if (response.contains("")) {
         mcEncryptedTrack3 = response;
      }
      if (response.contains("")) {
         mcTrack3 = response;
      }

      // A card-info reply of 8 characters or fewer has no data after its header and is ignored.
      if (response.contains("")) {
         // 确保长度大于 8 后再提取卡信息
         if (response.length() > 8) {
            // 保存原始响应作为卡信息
            cardInfo = response;
            isIcCard = true;
            processCardRead(isIcCard);
         }

      } else if (response.contains("")) {
         // 确保长度大于 8 后再提取卡信息
         if (response.length() > 8) {
            // 保存原始响应作为卡信息
            cardInfo = response;
            isIcCard = false;
            processCardRead(isIcCard);
         }

      }
   }

   /**
    * Characters 2-3 are a decimal command number and 4-5 are a result code. "009100" gives command
    * 91 and code "00", which reports a successful key result. Input under six characters uses
    * everything after character 2 as the command and an empty code.
    */
   public void handleStatus(String data) {
      // 第 2-3 位为命令码，第 4-5 位为状态码
      String command;
      String cardType;
      if (data.length() <= 6 && data.length() != 6) {
         command = data.substring(2, data.length());
         cardType = "";
      } else {
         command = data.substring(2, 4);
         cardType = data.substring(4, 6);
      }
      // A command that is not decimal, such as "A1", throws NumberFormatException and ends this
      // response's thread.
      int errorCode = Integer.parseInt(command);
      result = "";
      switch (errorCode) {
         case 50 :
            Log.e("MYTAG", "");
            result = "" + getErrorMessage(cardType);
            break;

         case 51 :
            result = "" + getErrorMessage(cardType);
            break;

         case 81 :
            Log.e("MYTAG", "会话申请成功！");
            break;

         case 82 :
            // Everything after the six-character header is passed on as an information message.
            message = data.substring(6, data.length());
            if (message != null && message != "") {
               callback.onInfo(message);
            }
            break;

         case 83 :
            Log.e("MYTAG", "");
            result = "" + getErrorMessage(cardType);
            break;

         case 90 :
            Log.e("MYTAG", "");
            break;

         case 91 :
            Log.e("MYTAG", "");
            result = "" + getErrorMessage(cardType);
            if (cardType.equals("00")) {
               callback.onKeyResult(true, "");
            } else {
               callback.onKeyResult(false, result);
            }
            break;

         case 92 :
            Log.e("MYTAG", "读取主密钥信息");
            break;

         case 93 :
            result = "写入工作密钥信息" + getErrorMessage(cardType);
            // Command 93 reports a work-key write; success is result code "00", and any other code
            // sends the error text.
            if (cardType.equals("00") && !cardType.equals("")) {
               callback.onWriteKeyResult(true, "");
            } else {
               callback.onWriteKeyResult(false, result);
            }
            break;

         case 94 :
            Log.e("MYTAG", "");
            break;

         case 95 :
            Log.e("MYTAG", "");
            break;

         case 96 :
            Log.e("MYTAG", "");
            result = "" + getErrorMessage(cardType);
            // On success the data after the header is delivered; otherwise the error text is
            // delivered through the same callback.
            secondaryData = data.substring(6, data.length());
            if (cardType.equals("00")) {
               callback.onSecondaryData(secondaryData);
            } else {
               callback.onSecondaryData(result);
            }
            break;

         case 97 :
            Log.e("MYTAG", "");
            result = "" + getErrorMessage(cardType);
            tertiaryData = data.substring(6, data.length());
            // Command 97 delivers its data only on success; failures show up only through the
            // final onError.
            if (cardType.equals("00")) {
               callback.onTertiaryData(tertiaryData);
            }
            break;

         case 98 :
            Log.e("MYTAG", "刷磁条卡/IC卡的信息");
            result = "刷磁条卡/IC卡的信息" + getErrorMessage(cardType);
            break;

         default:
            break;
      }
      // 所有错误最后都会在这里提示出来
      callback.onError(result);
   }

   /**
    * Sends the header 49 31 00 followed by each character of icData as one byte via toHex. The
    * first frame built is only logged.
    */
   public void sendIcCommand(String icData) {
      Log.e("MYTAG", "");
      byte[] headerBytes = new byte[]{0x49, 0x31, 0x0};

      Log.e("MYTAG", "--setValue--" + FrameCodec.buildFrame(headerBytes));
      String filed55 = icData;

      byte[] filed55Bytes = FrameCodec.hexCharsToBytes(toHex(filed55).toCharArray());
      headerBytes = new byte[]{0x49, 0x31, 0x0};

      // The header is rebuilt just before the join, so the body always starts with these three
      // bytes.
      byte[] de = FrameCodec.join(headerBytes, filed55Bytes);

      String frameHex = HexUtils.bytesToHexString(FrameCodec.buildFrame(de));
      Log.e("MYTAG--bytesToHexString:", frameHex);
      writeInChunks(FrameCodec.buildFrame(de));
   }

   /**
    * Maps a two-character result code to text, first match winning. Unrecognised codes give
    * "ERROR_UNKNOWN", while "FF" returns the code itself.
    */
   public String getErrorMessage(String cardType) {
      String errorMessage = "";
      if (cardType.equals("00")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("01")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("02")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("03")) {
         Log.e("MYTAG", "工作秘钥错误");
         errorMessage = "工作秘钥错误";
      } else if (cardType.equals("04")) {
         Log.e("MYTAG", "主密钥不存在");
         errorMessage = "主密钥不存在";
      } else if (cardType.equals("05")) {
         Log.e("MYTAG", "工作密钥不存在");
         errorMessage = "工作密钥不存在";
      } else if (cardType.equals("06")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("07")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("08")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("09")) {
         Log.e("MYTAG", "刷卡超时：一定时间没有刷卡");
         errorMessage = "刷卡超时：一定时间没有刷卡";
      } else if (cardType.equals("10")) {
         Log.e("MYTAG", "卡号长度错误");
         errorMessage = "卡号长度错误";
      } else if (cardType.equals("11")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("12")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("13")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("14")) {
         Log.e("MYTAG", "IC卡序列号不存在");
         errorMessage = "IC卡序列号不存在";
      } else if (cardType.equals("15")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("")) {
         Log.e("MYTAG", "EMV_ERROR");
         errorMessage = "EMV_ERROR";
      } else if (cardType.equals("")) {
         Log.e("MYTAG", "");
         errorMessage = "";
      } else if (cardType.equals("FF")) {
         Log.e("MYTAG", "ERROR_UNKNOWN");
         errorMessage = "FF";
      } else if (cardType.equals("")) {
         Log.e("MYTAG", "回复命令后1字节为空");
         errorMessage = "回复命令后1字节为空";
      } else {
         errorMessage = "ERROR_UNKNOWN";
      }
      return errorMessage;
   }

   /**
    * Most methods are invoked from worker threads (ConnectThread, AcceptThread, ConnectedThread or
    * the per-response threads), so implementations must move UI work to the main thread.
    */
   public interface ChatCallback {
      void onConnecting();

      void onStateChanged(int state);

      void onDeviceName(String deviceName);

      void onKeyResult(boolean b, String result);

      // 接收IC卡或磁道数据
      void onCardData(boolean isIcCard, String cardNumber, String expiryDate, String encryptedTrack2,
                      String encryptedTrack3, String track2, String track3, String icField55,
                      String serialNumber, String cardSerialNumber, String extraData);

      void onConnected(boolean b);

      void onInfo(String message);

      void onStatusResult(boolean b);

      void onWriteKeyResult(boolean b, String s);

      void onSecondaryData(String secondaryData);

      void onTertiaryData(String tertiaryData);

      void onError(String errorMessage);

      void onDecryptedData(String decryptedData);

   }

   /**
    * If listen() fails, serverSocket stays null and run() returns at once without accepting
    * anything.
    */
   private class AcceptThread extends Thread {
      private final BluetoothServerSocket serverSocket;

      public AcceptThread() {
         Log.i(BluetoothChatService.TAG, "==create AcceptThread");
         BluetoothServerSocket tmp = null;

         try {
            tmp = adapter.listenUsingRfcommWithServiceRecord("BluetoothChat", BluetoothChatService.SERVICE_UUID);
         } catch (IOException e) {
            Log.e(BluetoothChatService.TAG, "listen() failed", e);
         }

         serverSocket = tmp;
      }

      /**
       * Closing the server socket makes a blocked accept() throw, which breaks the loop in run().
       */
      public void cancel() {
         Log.d(TAG, "cancel " + this);

         try {
            if (serverSocket != null) {
               serverSocket.close();
            }
         } catch (IOException e) {
            Log.e(BluetoothChatService.TAG, "close() of server failed", e);
         }

      }

      @Override
      public void run() {
         Log.i(BluetoothChatService.TAG, "==BEGIN AcceptThread" + this);
         setName("AcceptThread");

         // 如果当前状态不是已连接，就一直监听（listen() 失败时 serverSocket 为 null，不监听）
         while (serverSocket != null && state != 3) {

            BluetoothSocket socket;
            try {
               socket = serverSocket.accept();
            } catch (IOException e1) {
               Log.e(BluetoothChatService.TAG, "accept() failed", e1);
               break;
            }

            if (socket != null) {
               synchronized (BluetoothChatService.this) {
                  // The lock keeps state from changing between this check and connected(), which
                  // reenters the same monitor. When stopped or already connected, the extra socket
                  // is closed.
                  switch (state) {
                     case 0:
                     case 3:
                        try {
                           socket.close();
                        } catch (IOException e1) {
                           Log.e(BluetoothChatService.TAG, "Could not close unwanted socket", e1);
                        }
                        break;

                     case 1:
                     case 2:
                        connected(socket, socket.getRemoteDevice());
                        break;

                     default:
                        break;
                  }
               }
            }
         }

         Log.i(BluetoothChatService.TAG, "END mAcceptThread");
      }
   }

   /**
    * Dials one device. On success it hands its socket to connected(); on failure it reports the
    * error and returns the service to listening.
    */
   private class ConnectThread extends Thread {
      private final BluetoothDevice device;
      private final BluetoothSocket socket;

      public ConnectThread(BluetoothDevice device) {
         BluetoothSocket tmp=null;
         Log.i(BluetoothChatService.TAG, "==create() ConnectThread");
         this.device = device;

         try {
            tmp = device.createRfcommSocketToServiceRecord(BluetoothChatService.SERVICE_UUID);
         } catch (IOException e1) {
            Log.e(BluetoothChatService.TAG, "create() failed", e1);
         }
         socket=tmp;
      }

      public void cancel() {
         try {
            socket.close();
         } catch (IOException e1) {
            Log.e(BluetoothChatService.TAG, "close() of connect socket failed", e1);
         }

      }

      @Override
      public void run() {
         Log.i(BluetoothChatService.TAG, "==BEGIN ConnectThread");
         setName("ConnectThread");
         // Device discovery slows an RFCOMM connect, so it is stopped before connect() blocks.
         adapter.cancelDiscovery();

         try {
            socket.connect();
         } catch (IOException e2) {
            connectionFailed();

            try {
               socket.close();
            } catch (IOException e3) {
               Log.e(BluetoothChatService.TAG, "unable to close() socket during connection failure", e3);
            }

            // Restarts listening so the service stays reachable after a failed dial.
            start2();
            return;
         }

         // Clearing the field first stops connected() from cancelling this thread, which would
         // close the socket it has just opened.
         synchronized (BluetoothChatService.this) {
            connectThread = null;
         }

         connected(socket, device);
      }
   }

   /**
    * Owns the open socket; pendingData holds a partial frame between reads and is touched only by
    * this thread's run().
    */
   private class ConnectedThread extends Thread {
      private final InputStream inputStream;
      private final OutputStream outputStream;
      private final BluetoothSocket socket;
      String pendingData;

      public ConnectedThread(BluetoothSocket socket) {
         pendingData = "";
         Log.i(BluetoothChatService.TAG, "==create ConnectedThread");
         this.socket = socket;
         InputStream  tmpIn = null;
         OutputStream tmpOut = null;

         try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
         } catch (IOException e) {
            Log.e(BluetoothChatService.TAG, "temp sockets not created", e);
         }

          inputStream = tmpIn;
          outputStream = tmpOut;
      }

      public void cancel() {
         try {
            socket.close();
         } catch (IOException e1) {
            Log.e(BluetoothChatService.TAG, "close() of connect socket failed", e1);
         }

      }

      // 按包头、包尾拼接或拆分收到的数据，每得到一个完整包就交给 processResponse
      public void handleIncomingData(String data) {

         // Sorts each chunk into five cases: a whole frame; a frame start with no end (buffered);
         // an end with no start (joined to the buffer); a buffered tail followed by a whole second
         // frame; and a whole frame followed by the start of the next one. A chunk matching none
         // of these is dropped.
         if (data.startsWith("") && !data.contains("") && data.endsWith("FF")) {

            String sData = HexUtils.bytesToHexString(FrameCodec.unpackFrame(HexUtils.hexStringToBytes(data)));
            processResponse(sData);
         } else if (data.startsWith("") && !data.contains("") && !data.endsWith("FF")) {

            pendingData = data;
         } else if (!data.startsWith("") && !data.contains("") && data.endsWith("FF")) {

            data = pendingData.concat(data);
            String sData = HexUtils.bytesToHexString(FrameCodec.unpackFrame(HexUtils.hexStringToBytes(data)));
            processResponse(sData);

            pendingData = "";
         } else if (!data.startsWith("") &&
                 data.contains("") && data.endsWith("FF")) {

            // The +2 keeps the two hex characters of the end byte with the first frame, and the
            // remainder starts the next frame.
            String data1 = data.substring(0, data.indexOf("") + 2);
            data1 = pendingData.concat(data1);
            String sData = HexUtils.bytesToHexString(FrameCodec.unpackFrame(HexUtils.hexStringToBytes(data1)));
            processResponse(sData);
            // 清空缓存
            pendingData = "";

            // 前面一个包处理完，接着处理后面一个包
            String data2 = data.substring(data.indexOf("") + 2);
            sData = HexUtils.bytesToHexString(FrameCodec.unpackFrame(HexUtils.hexStringToBytes(data2)));
            processResponse(sData);
         } else if (data.startsWith("") &&
                 data.contains("") &&
                 !data.endsWith("FF")) {

            String data1 = data.substring(0, data.indexOf("") + 2);
            String sData = HexUtils.bytesToHexString(FrameCodec.unpackFrame(HexUtils.hexStringToBytes(data1)));
            processResponse(sData);

            // 剩余部分留待与后面的数据拼接
            String data2 = data.substring(data.indexOf("") + 2);
            pendingData = data2;

         }
      }

      /**
       * Write failures are only logged. The caller is not told, and the reader thread notices a
       * dead link on its next read.
       */
      public void write(byte[] out) {
         try {
            outputStream.write(out);
            Log.e(TAG, "Write to the connected OutStream");
         } catch (IOException e1) {
            Log.e(TAG, "Exception during write", e1);
         }

      }

      @Override
      public void run() {
         Log.e(BluetoothChatService.TAG, "==BEGIN mConnectedThread");
         byte[] inData = new byte[1024];

         while (true) {
            try {
               // One read can hold part of a frame or more than one frame, which is why
               // handleIncomingData reassembles by markers rather than by read boundaries.
               int  read = inputStream.read(inData);
               byte[] chunk = new byte[read];
               StringBuffer hexBuff = new StringBuffer();

               for (int i = 0; i < read; ++i) {
                  hexBuff.append(String.format("", new Object[]{inData[i]}));
                  chunk[i] = inData[i];
               }

               String response = HexUtils.bytesToHexString(chunk);
               handleIncomingData(response);
            } catch (IOException e1) {
               Log.e(BluetoothChatService.TAG, "disconnected", e1);
               // A read failure marks the link lost and ends the thread; nothing reconnects
               // automatically.
               connectionLost();
               return;
            }
         }
      }
   }
}
