/*
 * Drives a Bluetooth card-reading payment terminal through the MPosManager interface. It manages
 * the phone's Bluetooth adapter (enable, disable, discovery, bonding), connects to one terminal by
 * address, and sends byte commands to it through AndroidDeviceApi.transCommand. Every command
 * reply is read into a 300-byte buffer, and a reply whose last two bytes are 0x90 0x00 counts as
 * success; other replies map to negative return codes. Results of doGetTerminalID, doTradeUnit and
 * getMacData are cached in terminalInfo, cardInfo and macInfo, and the getters read those fields,
 * so each getter returns null until its producing call has succeeded. setListener must run before
 * SetBlueToothAddress, because the connect wait reports through statusListener.
 */
package com.cylalix.tymposlib.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.hkrt.ipaynow.Logger;
import com.hkrt.ipaynow.MPosManager;
import com.hkrt.ipaynow.StatusListener;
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
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

public class TYQiMPOSManager implements MPosManager {
    /**
     * Set by setListener and used only through getApplicationContext() to register and unregister
     * the receiver.
     */
    Context context;
    /**
     * Set by setListener; SetBlueToothAddress calls onStatus(101) on it once the connection is up,
     * so it must be set before connecting.
     */
    StatusListener statusListener;
    String terminalAddress;//SetBlueToothAddress最后要连接的设备地址
    /**
     * Filled by doTradeUnit: part1 card number, part2 track 2, part3 track 3, part4 expiry, part5
     * service code, part6 sequence number, part7 IC data, part9 PIN block. doTradeUnit sets it to
     * null first, so a failed trade leaves every card getter returning null.
     */
    private PosDataRecord cardInfo;
    /**
     * Filled by doGetTerminalID with the terminal id in part1 and the PSAM id in part2; it is
     * cleared at the start of each call.
     */
    private PosDataPair terminalInfo;
    /**
     * Holds the uppercase hex MAC from the last successful getMacData; a failed call leaves the
     * previous value in place.
     */
    private PosDataItem macInfo;
    /**
     * Created and registered in setListener, unregistered and set back to null in Destroy.
     */
    private TyQiBluetoothReceiver receiver;
    /**
     * getDefaultAdapter() returns null on hardware without Bluetooth, so the adapter methods below
     * test for null before use.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Carries every terminal command and the disconnect in Close.
     */
    AndroidDeviceApi deviceApi = new AndroidDeviceApi();

    // 该方法没有实现
    @Override
    public int waitUser(int i) {
        return 0;
    }

    /**
     * Returns true at once if the adapter is already on. Otherwise it requests enable and polls
     * the state every 20 ms, blocking the caller for up to 8 seconds, and returns false on timeout
     * or when there is no adapter.
     */
    @Override
    public boolean OpenBT() {
        if (!isBTEnabled()) {
            if (null == bluetoothAdapter) {
                return false;
            }
            bluetoothAdapter.enable();
            // elapsedRealtime is a monotonic clock, so changes to the wall clock during the wait
            // cannot stretch or cut the 8-second limit.
            long starttime = SystemClock.elapsedRealtime();
            //等待打开成功
            while (true) {
                long stoptime = SystemClock.elapsedRealtime();
                // Example: if the adapter reports STATE_ON after 1.5 s, the loop sleeps about 75
                // times, logs roughly 1500 and returns true.
                if (stoptime - starttime >= 8000) {
                    return false;
                }
                if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    try {
                        // An interrupt is only logged and polling goes on, so the 8-second limit
                        // still decides the outcome.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {
                    Logger.d("打开蓝牙耗时:" + (stoptime - starttime) + "");
                    return true;
                }

            }
        } else {
            return true;
        }

    }

    /**
     * The wait loop in SetBlueToothAddress keeps polling only while this is true; setting it to
     * false ends that wait early, and the method then returns false.
     */
    boolean waiting = true;

    /**
     * Checks the address, resolves the remote device, stores the address, starts a
     * TyQiBtConnectThread, then polls isConnected every 10 ms for up to 30 s. It returns true and
     * reports status 101 once connected. Any other path returns false: a null or empty address, an
     * unresolved device, a timeout, waiting being cleared, or any exception, such as the
     * IllegalArgumentException that getRemoteDevice throws for a malformed address.
     */
    @Override
    public boolean SetBlueToothAddress(String address) {
        try {

            // Re-armed on every call, so a false left over from an earlier wait does not end this
            // one at once.
            waiting = true;
            if (deviceApi == null) {
                Logger.e("");
            } else {
                if (address == null || address.length() == 0) {
                    Logger.e("传入的参数设备MAC不正确");
                } else {
                    //获取蓝牙连接用的BluetoothDevice
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                    if (null != device) {
                        Logger.d("" + address);
                        String devicePN = getDevicePN(address);
                        Logger.d("" + devicePN);
                        // Stored before the connection attempt, so it holds the last address
                        // requested even when the connection never comes up.
                        terminalAddress = address;
                        TyQiBtConnectThread connectThread = new TyQiBtConnectThread(this, devicePN, address);
                        connectThread.start();
                        long starttime = SystemClock.elapsedRealtime();
                        // 30 * 1000 = 30000 ms; with 10 ms sleeps that is at most about 3000
                        // isConnected checks.
                        while (waiting && (SystemClock.elapsedRealtime() - starttime <= 30 * 1000)) {
                            if (isConnected()) {
                                // A null statusListener here throws, and the outer catch turns
                                // that into a false return even though the link is up.
                                statusListener.onStatus(101);
                                return true;
                            }
                            Thread.sleep(10);
                        }
                    } else {
                        Logger.d("无法找到MAC对应的设备");
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("");
        }
        return false;
    }

    @Override
    public boolean cancelBTDiscovery() {
        // Returns false when no adapter exists; otherwise returns whatever cancelDiscovery
        // reports.
        if (null != bluetoothAdapter) {
            return bluetoothAdapter.cancelDiscovery();
        } else {
            return false;
        }
    }

    /**
     * Mirrors OpenBT but waits for STATE_OFF, polling every 10 ms for up to 8 s. disable() is
     * called even when the adapter is already off, in which case the first poll returns true.
     */
    @Override
    public boolean closeBT() {
        if (null != bluetoothAdapter) {
            bluetoothAdapter.disable();
            long starttime = SystemClock.elapsedRealtime();
            while (true) {
                long stoptime = SystemClock.elapsedRealtime();
                if (stoptime - starttime >= 8000) {
                    return false;
                }
                if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                Logger.d("断开蓝牙耗时:" + (stoptime - starttime) + "");
                return true;
            }
        } else {
            return false;
        }
    }

    // 该方法没有实现
    @Override
    public boolean createBond(String address) {

        return true;
    }

    /**
     * Runs two commands. The first reply is parsed as TLV with tag "06", and its first item's
     * value as hex becomes the terminal id. The second reply's data, without the status bytes,
     * becomes the PSAM id. Return codes: -1 not connected, -21 no reply, -22 or -23 for a bad
     * status on the first or second reply, -24 for any exception, including a reply shorter than
     * two bytes or a TLV parse with no items.
     */
    @Override
    public int doGetTerminalID() {
        try {
            terminalInfo = null;
            if (!isConnected()) {
                Logger.e("当前无设备连接");
                return -1;
            }
            byte[] cmd = new byte[0];
            byte[] out = new byte[300];
            int len = deviceApi.transCommand(cmd, cmd.length, out, 3000L);

            // transCommand returns the number of bytes written into out; zero or a negative value
            // means no usable reply.
            if (len <= 0) {
                Logger.d("");
                return -21;
            }
            String resultHex;
            byte[] result = new byte[len];
            System.arraycopy(out, 0, result, 0, len);
            // The last two bytes are the status word; only 0x90 0x00 is accepted and the rest is
            // payload.
            if (result[len - 2] != (byte) 0x90 || result[len - 1] != (byte) 0x00) {
                Logger.d("");
                return -22;
            }
            // Converts only the payload. Example: a 12-byte reply gives the first 10 bytes as 20
            // hex characters.
            resultHex = Utils.bytesToHexString(result, result.length - 2);
            TlvParser parser1 = new TlvParser(new String[]{"06"});
            // Converts the hex back to bytes for the parser; tlvItems1[0] is read without a length
            // check, so an empty parse ends in the catch with -24.
            TlvItem[] tlvItems1 = parser1.parse(Utils.hexString2Bytes(resultHex));
            String tid = Utils.bytesToHexString(tlvItems1[0].getValue(), tlvItems1[0].getValue().length);
            Logger.d("" + tid);

            cmd = new byte[0];
            out = new byte[300];
            len = deviceApi.transCommand(cmd, cmd.length, out, 3000L);
            if (len <= 0) {
                Logger.d("");
                return -21;
            }
            result = new byte[len];
            System.arraycopy(out, 0, result, 0, len);
            if (result[len - 2] != (byte) 0x90 || result[len - 1] != (byte) 0x00) {
                Logger.d("");
                return -23;
            }
            String psamId = Utils.bytesToHexString(result, result.length - 2);
            Logger.d("PSAMID:" + psamId);
            terminalInfo = new PosDataPair();
            terminalInfo.setPart1(tid);
            terminalInfo.setPart2(psamId);
            return 0;
        } catch (Exception e) {
            Logger.e("error occurs trying to involke getDeviceID");
            return -24;
        }
    }

    // 该方法没有实现
    @Override
    public int doPrint(String[] lines) {
        return -100;
    }

    /**
     * Splits keyData into a PIN-key part (characters 0 to 39) and a MAC-key part (the rest). Each
     * part that is non-empty and of even length is decoded and sent as a 25-byte command: 5 header
     * bytes plus 20 key bytes. The PIN key goes first, and the MAC key is not sent if the PIN
     * write fails. Return codes: -32 bad length, -1 not connected, -31 no reply, -34 PIN key
     * rejected, -35 MAC key rejected, -36 exception.
     */
    @Override
    public int doSignIn(String keyData) {
        if (keyData == null || keyData.length() < 80) {
            Logger.e("更新工作密钥失败:传入的数据长度有误");
            return -32;
        }

        String encPin = keyData.substring(0, 40).trim();
        // Example: with 80 characters, both parts are 40 hex characters, which decode to the 20
        // bytes each copy needs. Longer input makes the MAC part longer, and only its first 20
        // decoded bytes are copied.
        String encMac = keyData.substring(40, keyData.length()).trim();
        byte[] ack1 = new byte[0], ack2 = new byte[0];
        byte[] cmdEncPin = new byte[25];
        byte[] cmdEncMac = new byte[25];
        boolean encPinFlag = false, encMacFlag = false;
        if (encPin != null && encPin.trim().length() > 0
                && encPin.length() % 2 == 0) {
            encPinFlag = true;
            System.arraycopy(ack1, 0, cmdEncPin, 0, 5);
            System.arraycopy(HexUtil.hexToBytes(encPin), 0, cmdEncPin, 5, 20);
        }
        if (encMac != null && encMac.length() > 0 && encMac.length() % 2 == 0) {
            encMacFlag = true;
            System.arraycopy(ack2, 0, cmdEncMac, 0, 5);
            System.arraycopy(HexUtil.hexToBytes(encMac), 0, cmdEncMac, 5, 20);
        }
        try {
            if (!isConnected()) {
                Logger.e("当前无设备连接");
                return -1;
            }
            byte[] result;
            byte[] out;
            int len;
            // Skipped when the PIN part had odd length, so only the MAC key may be written and the
            // method can still return 0.
            if (encPinFlag) {
                boolean isWriteEncPinSuccess = false;
                out = new byte[300];
                len = deviceApi.transCommand(cmdEncPin, cmdEncPin.length, out, 3000L);
                if (len <= 0) {
                    Logger.d("指令交互超时");
                    return -31;// IO TIMEOUT
                }
                result = new byte[len];
                System.arraycopy(out, 0, result, 0, len);
                if (result[len - 2] == (byte) 0x90
                        && result[len - 1] == (byte) 0x00) {
                    Logger.d("");
                    isWriteEncPinSuccess = true;
                }
                if (!isWriteEncPinSuccess) {
                    Logger.d("");
                    return -34;// WRITE PIN KEY FAIL
                }
            }

            // Skipped when the MAC part had odd length; if both parts were skipped, nothing is
            // sent and the method returns 0.
            if (encMacFlag) {
                boolean isWriteEncMacSuccess = false;
                out = new byte[300];
                len = deviceApi.transCommand(cmdEncMac, cmdEncMac.length, out, 3000L);
                if (len <= 0) {
                    Logger.d("指令交互超时");
                    return -31;// IO TIMEOUT
                }
                result = new byte[len];
                System.arraycopy(out, 0, result, 0, len);
                if (result[len - 2] == (byte) 0x90
                        && result[len - 1] == (byte) 0x00) {
                    Logger.d("");
                    isWriteEncMacSuccess = true;
                }
                if (!isWriteEncMacSuccess) {
                    Logger.d("");
                    return -35;// WRITE MAC KEY FAIL
                }
            }
            Logger.d("工作密钥更新成功");
            return 0;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("error occurs trying to involke getDeviceID");
            return -36;
        }

    }

    /**
     * Builds a 14-byte trade request: a 6-byte amount, 6 date bytes, a no-amount marker and the
     * caller's flag. It adds a 5-byte header and sends the 19-byte command, then waits for a card.
     * A successful reply is split into magnetic-stripe or IC fields, after which a PIN is
     * requested, cardInfo is filled and stopTransaction is sent. Return codes: -1 not connected,
     * -41 timeout, -42 other transport error, -43/-44/-45 device statuses, -12 or -46 too few
     * fields, -47 unknown status, -48 exception, 0 success.
     */
    @Override
    public int doTradeUnit(String amount, int cashbackAmount, String extraInfo,
                           String message, int flag) {
        Logger.d("开始checkCard");
        cardInfo = null;
        String tempAmt = null;
        if (amount == null) {
            tempAmt = "0";
            tempAmt = paddingLeft(tempAmt);
        } else {
            // Example: amount "100" pads to "000000000100", which hexToBytes turns into 00 00 00
            // 00 01 00, keeping each decimal digit in its own nibble as the 6-byte amount field.
            tempAmt = paddingLeft(String.valueOf(amount));
        }
        byte[] amt = HexUtil.hexToBytes(tempAmt);
        SimpleDateFormat sDateFormat = new SimpleDateFormat("");
        String date = sDateFormat.format(new Date());

        byte[] dateByte = HexUtil.hexToBytes(date);
        try {
            if (!isConnected()) {
                Logger.e("当前无设备连接");
                return -1;
            }

            byte[] ack = new byte[0];
            byte[] cmdData = new byte[14]; //命令数据
            //命令数据参数
            System.arraycopy(amt, 0, cmdData, 0, 6);
            System.arraycopy(dateByte, 0, cmdData, 6, 6);
            // Byte 12 is 0x31 only when no amount was passed, which lets the terminal tell a
            // missing amount from an amount of zero.
            if (amount == null) {
                cmdData[12] = (byte) 0x31;
            } else {
                cmdData[12] = 0;
            }
            // The cast keeps only the low 8 bits of flag, so values above 255 wrap.
            cmdData[13] = (byte) flag;

            //完整的命令
            byte[] bCmd = new byte[19];
            System.arraycopy(ack, 0, bCmd, 0, 5);
            System.arraycopy(cmdData, 0, bCmd, 5, 14);
            //发送扫描指令
            byte[] out = new byte[300];
            int len = deviceApi.transCommand(bCmd, bCmd.length, out, 3000L);

            //检卡结果
            String cardNumber = "";
            String expiryDate = "";
            String serviceCode = "";
            String pinBlock = "";
            String encTrack2Ex = "";
            String encTrack3Ex = "";
            String cardSeqNum_Ic = "";
            String cardNumber_Ic = "";
            String icData_Ic = "";
            String encTrack2_Ic = "";
            String pinBlock_Ic = "";
            String expiryDate_Ic = "";
            int result = 0;
            // transCommand's -3 is reported as a timeout (-41); every other non-positive length
            // maps to -42.
            if (len <= 0) {
                if (len == -3) {
                    Logger.e("指令交互超时");
                    result = -41;
                } else {
                    Logger.e("" + len);
                    result = -42;
                }
            } else {
                //操作结果拼接处理
                byte[] outData = new byte[len];
                System.arraycopy(out, 0, outData, 0, len);
                Hashtable<String, String> retData = new Hashtable<String, String>();
                // Status word mapping: 0x80 0x27 gives -43, 0x80 0x04 gives -44 (card number
                // confirmation timeout), 0x80 0x05 gives -45 (user cancelled), 0x90 0x00 is
                // success, and anything else gives -47.
                if (outData[len - 2] == (byte) 0x80
                        && outData[len - 1] == (byte) 0x27) {
                    Logger.d("");
                    result = -43;
                } else if (outData[len - 2] == (byte) 0x80
                        && outData[len - 1] == (byte) 0x04) {
                    Logger.d("确认卡号超时");
                    result = -44;
                } else if (outData[len - 2] == (byte) 0x80
                        && outData[len - 1] == (byte) 0x05) {
                    Logger.d("用户取消了刷卡操作");
                    result = -45;
                } else if (outData[len - 2] == (byte) 0x90
                        && outData[len - 1] == (byte) 0x00) {
                    //成功分为磁条成功和ic卡成功
                    //读取磁道信息
                    byte[] swipeCard = new byte[len - 3];
                    int lt = len - 3;
                    System.arraycopy(outData, 1, swipeCard, 0, lt);
                    //判断是否ic
                    if (outData[0] == 0x00) {
                        byte[] pbocTags1 = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                        TlvParser parser = new TlvParser(pbocTags1);
                        TlvItem[] tlvItems = parser.parse(swipeCard);
                        if (tlvItems == null || tlvItems.length < 4) { //返回字段最小4个
                            Logger.d("checkCard返回信息不全！");
                            result = -12;
                        } else {
                            // Which position holds which field depends on the item count. With 4
                            // items: card number, track 2, expiry, service code. With 5 items:
                            // card number, track 2, track 3, expiry, service code. With more than
                            // 5 items, none of these fields are filled.
                            for (int i = 0; i < tlvItems.length; i++) {
                                if (i == 0 && tlvItems.length <= 5) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        cardNumber = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length);
                                        Logger.d("checkCard cardNumber:" + cardNumber);
                                    }
                                }
                                if (i == 1 && tlvItems.length <= 5) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        encTrack2Ex = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length).toUpperCase();
                                        Logger.d("checkCard encTrack2Ex:" + encTrack2Ex);
                                    }
                                }
                                if (i == 2 && tlvItems.length == 5) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        encTrack3Ex = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length).toUpperCase();
                                        Logger.d("checkCard encTrack3Ex:" + encTrack3Ex);
                                    }
                                }
                                if (i == 2 && tlvItems.length == 4) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        expiryDate = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length);
                                        Logger.d("checkCard expiryDate:" + expiryDate);
                                    }

                                }
                                if (i == 4 && tlvItems.length == 5) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        serviceCode = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length);
                                        Logger.d("checkCard serviceCode:" + serviceCode);
                                    }

                                }

                                if (i == 3 && tlvItems.length == 5) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        expiryDate = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length);
                                        Logger.d("checkCard expiryDate:" + expiryDate);
                                    }
                                }

                                if (i == 3 && tlvItems.length == 4) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        serviceCode = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length);
                                        Logger.d("checkCard serviceCode:" + serviceCode);
                                    }
                                }

                            }
                            //去掉卡号最后一位
                            if (cardNumber.toLowerCase().indexOf("") > 0) {
                                cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
                            }

                            // requestPIN returns null when PIN entry fails or is cancelled; the
                            // trade still returns 0, and getTradeResultCardPwd then returns null.
                            final int INPUT_PIN_ACTIVE_DISPLAY = 0;
                            pinBlock = requestPIN(INPUT_PIN_ACTIVE_DISPLAY);
                            cardInfo = new PosDataRecord();
                            cardInfo.setPart1(cardNumber);
                            cardInfo.setPart2(encTrack2Ex);
                            cardInfo.setPart3(encTrack3Ex);
                            cardInfo.setPart4(expiryDate);
                            cardInfo.setPart5(serviceCode);
                            cardInfo.setPart9(pinBlock);
                            // Stripe cards carry no IC data, so part7 gets a fixed string of 24 F
                            // characters, which getPBOCTradeMessage then returns; part6 stays
                            // unset.
                            cardInfo.setPart7("FFFFFFFFFFFFFFFFFFFFFFFF");
                            retData.put("cardNumber", cardNumber);
                            retData.put("expiryDate", expiryDate);
                            retData.put("serviceCode", serviceCode);
                            retData.put("", encTrack2Ex);
                            retData.put("", encTrack3Ex);
                            if (pinBlock != null) {
                                retData.put("", pinBlock);
                            }
                            retData.put("icData", "FFFFFFFFFFFFFFFFFFFFFFFF");
                            result = 0;

                            //交易结束指令
                            stopTransaction();
                        }
                    } else {

                        // Same minimum of 4 items as the stripe branch, but a short parse gives
                        // -46. Positions here are fixed: 0 sequence number, 1 card number, 2 IC
                        // data, 3 track 2, 4 expiry; any later items are ignored.
                        Hashtable<String, String> retData_Ic = new Hashtable<String, String>();
                        byte[] pbocTags = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
                        TlvParser parser = new TlvParser(pbocTags);
                        TlvItem[] tlvItems = parser.parse(swipeCard);
                        if (tlvItems == null || tlvItems.length < 4) { //返回字段最小4个
                            Logger.d("checkCard ic返回信息不全！");
                            result = -46;
                        } else {
                            for (int i = 0; i < tlvItems.length; i++) {
                                if (i == 0) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        // A leading "0" is added to the hex. Example: a single
                                        // value byte 0x01 becomes "01", then "001".
                                        cardSeqNum_Ic = "0" + Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length);
                                        Logger.d("checkCard ic cardSeqNum:" + cardSeqNum_Ic);
                                    }
                                }
                                if (i == 1) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        cardNumber_Ic = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length);
                                        Logger.d("checkCard ic cardNumber:" + cardNumber_Ic);
                                        if (cardNumber_Ic.indexOf("") > 0) {
                                            cardNumber_Ic = cardNumber_Ic.substring(0, cardNumber_Ic.length() - 1);
                                        }
                                    }
                                }
                                if (i == 2) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        icData_Ic = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length).toUpperCase();
                                        Logger.d("checkCard ic icData:" + icData_Ic);
                                    }
                                }
                                if (i == 3) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        encTrack2_Ic = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length).toUpperCase();
                                        Logger.d("checkCard ic encTrack2Ex:" + encTrack2_Ic);
                                    }
                                }
                                if (i == 4) {
                                    if (tlvItems[i].getValue() != null
                                            && tlvItems[i].getValue().length > 0) {
                                        expiryDate_Ic = Utils.bytesToHexString(
                                                tlvItems[i].getValue(),
                                                tlvItems[i].getValue().length);
                                        Logger.d("checkCard ic expiryDate:" + expiryDate_Ic);
                                    }
                                }
                            }

                            final int INPUT_PIN_ACTIVE_DISPLAY = 0;
                            pinBlock_Ic = requestPIN(INPUT_PIN_ACTIVE_DISPLAY);

                            // The IC branch never sets part3 or part5, so track 3 and the service
                            // code stay null for IC cards.
                            cardInfo = new PosDataRecord();
                            cardInfo.setPart1(cardNumber_Ic);
                            cardInfo.setPart6(cardSeqNum_Ic);
                            cardInfo.setPart7(icData_Ic);
                            cardInfo.setPart2(encTrack2_Ic);
                            cardInfo.setPart9(pinBlock_Ic);
                            cardInfo.setPart4(expiryDate_Ic);
                            retData_Ic.put("cardSeqNum", cardSeqNum_Ic);
                            retData_Ic.put("cardNumber", cardNumber_Ic);
                            retData_Ic.put("icData", icData_Ic);
                            retData_Ic.put("", encTrack2_Ic);
                            if (pinBlock_Ic != null) {
                                retData_Ic.put("", pinBlock_Ic);
                            }
                            retData_Ic.put("expiryDate", expiryDate_Ic);
                            result = 0;

                            //交易结束指令
                            stopTransaction();
                        }
                    }
                } else {
                    Logger.d("");
                    result = -47;
                }
            }
            return result;
        } catch (Exception e) {
            // Also catches index errors from replies shorter than the layout needs, so such
            // replies end as -48 rather than propagating.
            e.printStackTrace();
            Logger.e("error occurs trying to involke checkCard.");
            return -48;
        }
    }


    // 左侧补0，使长度为12的倍数
    private String paddingLeft(String str) {
        // Example: "100" has length 3, so 3 % 12 = 3, 9 zeros are added, giving "000000000100". A
        // 13-character string gets 11 zeros and becomes 24 characters long.
        int len = str.length();
        int nTmpMod = len % 12;
        int nCompen = 12 - nTmpMod;// 需要填补的个数
        // nCompen equals 12 exactly when the length is already a multiple of 12, and then the
        // string is returned unchanged.
        if (nCompen != 12) {
            String strTemp = "";
            for (int i = 0; i < nCompen; i++) {
                strTemp += "0";
            }
            str = strTemp + str;
        }
        return str;
    }

    /**
     * 向设备请求输入密码，失败时返回null
     *
     * @param pinMode 0 或 1
     */
    private String requestPIN(int pinMode) {
        byte[] requestPinCmd = new byte[]{};
        switch (pinMode) {
            case 0:
                requestPinCmd[2] = (byte) 0x00;
                break;
            case 1:
                requestPinCmd[2] = (byte) 0x01;
                break;
            // Any mode other than 0 or 1 returns null before a command is built or sent.
            default:
                Logger.e("pin mode error.");
                return null;
        }
        try {
            if (!isConnected()) {
                Logger.e("当前无设备连接");
                return null;
            }
            byte[] out = new byte[300];
            int len = deviceApi.transCommand(requestPinCmd, requestPinCmd.length, out, 3000L);
            String pinBlock = null;
            // A non-positive length leaves pinBlock null, which falls through to the final return;
            // -3 is logged as a cancel.
            if (len <= 0) {
                if (len == -3) {
                    Logger.e("收到取消指令");
                } else {
                    Logger.e("" + len);
                }

            } else {
                byte[] outData = new byte[len];
                System.arraycopy(out, 0, outData, 0, len);
                // The 0x80 0x27, 0x80 0x04 and 0x80 0x05 statuses are only logged, and each
                // returns null.
                if (outData[len - 2] == (byte) 0x80
                        && outData[len - 1] == (byte) 0x27) {
                    Logger.d("输入密码超时");
                } else if (outData[len - 2] == (byte) 0x80
                        && outData[len - 1] == (byte) 0x04) {
                    Logger.d("密码确认超时");
                } else if (outData[len - 2] == (byte) 0x80
                        && outData[len - 1] == (byte) 0x05) {
                    Logger.d("用户取消了输密码操作");
                } else if (outData[len - 2] == (byte) 0x90
                        && outData[len - 1] == (byte) 0x00) {
                    // A success reply of only the status word yields a fixed 16-character F
                    // string, so success without PIN data still returns non-null.
                    if (outData.length == 2) {
                        pinBlock = "FFFFFFFFFFFFFFFF";
                    } else {
                        byte[] tmp = new byte[len - 2];
                        // Example: a 10-byte reply gives 8 payload bytes, returned as 16 uppercase
                        // hex characters.
                        System.arraycopy(outData, 0, tmp, 0, len - 2);
                        pinBlock = Utils.bytesToHexString(tmp,
                                tmp.length).toUpperCase();//交易密码
                    }
                } else {
                    Logger.d("");
                }
                return pinBlock;
            }
            return pinBlock;
        } catch (Exception e) {
            Logger.e("error occurs trying to involke getDeviceID");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 发送交易结束指令
     */
    private void stopTransaction() {
        // Sends the end-of-trade command on a best-effort basis: every failure is only logged, and
        // doTradeUnit's return code does not depend on it.
        try {
            if (!isConnected()) {
                Logger.e("当前无设备连接");
                return;
            }
            byte[] cmd = new byte[0];
            byte[] out = new byte[300];

            int len = deviceApi.transCommand(cmd, cmd.length, out, 3000L);

            if (len > 0) {
                byte[] result = new byte[len];
                System.arraycopy(out, 0, result, 0, len);
                if (result[len - 2] == (byte) 0x90
                        && result[len - 1] == (byte) 0x00) {
                    Logger.d("交易结束指令执行成功");
                    return;
                }
            }
            Logger.d("");
        } catch (Exception e) {
            Logger.e("error occurs trying to involke checkDevice");
        }
    }

    @Override
    public int doTransferKey(String transferKey) {
        // Requires at least 32 hex characters, which decode to the 16 key bytes copied into the
        // 21-byte command after a 5-byte header. Longer keys send only their first 16 bytes.
        if (transferKey == null || transferKey.length() < 32) {
            Logger.e("写传输密钥失败:传入的数据长度有误");
            return -52;
        }
        boolean isTransferKeyCorrect = false;
        byte[] ack = new byte[0];
        byte[] cmdTransferKey = new byte[21];
        // An odd-length key leaves the flag false. The method still checks the connection first,
        // so it returns -1 when disconnected and -52 otherwise.
        if (transferKey != null && transferKey.trim().length() > 0
                && transferKey.length() % 2 == 0) {
            isTransferKeyCorrect = true;
            System.arraycopy(ack, 0, cmdTransferKey, 0, 5);
            System.arraycopy(HexUtil.hexToBytes(transferKey), 0,
                    cmdTransferKey, 5, 16);
        }
        try {
            if (!isConnected()) {
                Logger.e("当前无设备连接");
                return -1;
            }
            byte[] result;
            byte[] out;
            int len;
            // Return codes from here: -51 no reply, -53 status not 0x90 0x00, 0 on success, -54 on
            // any exception.
            if (isTransferKeyCorrect) {
                boolean isWriteEncMtdSuccess = false;
                out = new byte[300];
                len = deviceApi.transCommand(cmdTransferKey, cmdTransferKey.length, out, 3000L);
                if (len <= 0) {
                    Logger.d("指令交互超时");
                    return -51;//write transfer key timeout
                }
                result = new byte[len];
                System.arraycopy(out, 0, result, 0, len);
                if (result[len - 2] == (byte) 0x90
                        && result[len - 1] == (byte) 0x00) {
                    Logger.d("写入传输密钥成功");
                    isWriteEncMtdSuccess = true;
                }
                if (!isWriteEncMtdSuccess) {
                    Logger.d("");
                    return -53;//write transfer key fail
                }
            } else {
                Logger.e("写传输密钥失败:传入的数据有误");
                return -52; //key is error
            }
            return 0;

        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("error occurs trying to involke getDeviceID");
            return -54;
        }
    }

    @Override
    public int doWriteKey(String key1, String key2) {
        // key1 needs at least 32 hex characters and key2 at least 8. Concatenated, the minimum 40
        // characters decode to exactly the 20 bytes copied after the 5-byte header of the 25-byte
        // command; any extra bytes are left out.
        if (key1 == null || key2 == null || key1.length() < 32
                || key2.length() < 8) {
            Logger.e("更新主密钥失败:传入的数据长度有误");
            return -62;
        }
        boolean isMasterKeyCorrect = false;
        byte[] cmdMasterKey = new byte[25];
        byte[] ack = new byte[0];
        // Both keys must be of even length on their own; otherwise the command is not sent and the
        // call returns -62 (or -1 when disconnected).
        if (key1.trim().length() > 0 && key1.length() % 2 == 0
                && key2.trim().length() > 0 && key2.length() % 2 == 0) {
            isMasterKeyCorrect = true;
            System.arraycopy(ack, 0, cmdMasterKey, 0, 5);
            System.arraycopy(HexUtil.hexToBytes(key1 + key2), 0,
                    cmdMasterKey, 5, 20);
        }
        try {
            if (!isConnected()) {
                Logger.e("当前无设备连接");
                return -1;
            }
            byte[] result;
            byte[] out;
            int len;
            // Return codes from here: -61 no reply, -63 status not 0x90 0x00, 0 on success, -64 on
            // any exception.
            if (isMasterKeyCorrect) {
                out = new byte[300];
                len = deviceApi.transCommand(cmdMasterKey, cmdMasterKey.length, out, 3000L);
                if (len <= 0) {
                    Logger.d("指令交互超时");
                    return -61;//write master key timeout
                }
                result = new byte[len];
                System.arraycopy(out, 0, result, 0, len);
                if (result[len - 2] == (byte) 0x90
                        && result[len - 1] == (byte) 0x00) {
                    Logger.d("更新主密钥成功");
                    return 0;
                } else {
                    Logger.d("更新主密钥失败");
                    return -63;//update master key fail
                }

            } else {
                Logger.e("更新主密钥失败:传入的数据有误");
                return -62;//write master data err
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("error occurs trying to involke getDeviceID");
            return -64;
        }
    }

    @Override
    public ArrayList getBTBondedDevices() {
        // Returns null both with no adapter and with no bonded devices, so a non-null result
        // always holds at least one BluetoothDevice.
        ArrayList devices = null;
        if (null != bluetoothAdapter) {
            devices = new ArrayList();
            Set device_set = bluetoothAdapter.getBondedDevices();
            if (null != device_set && device_set.size() > 0) {
                for (Object aDevice_set : device_set) {
                    devices.add(aDevice_set);
                }
            } else {
                return null;
            }
        }
        return devices;
    }

    @Override
    public String getMac() {
        // Returns the result of the most recent successful getMacData, even if later calls failed.
        return macInfo != null ? macInfo.getPart1() : null;
    }

    @SuppressLint("NewApi")
    @Override
    public int getMacData(String data0) {
        // Null or blank input returns -72 before anything is sent.
        if (data0 == null || data0.trim().length() == 0) {
            Logger.e("计算MAC失败:传入的数据长度有误");
            return -72;
        }
        String value = data0;
        // Odd-length hex gets a trailing "0" so it decodes to whole bytes. Example: "ABC" becomes
        // "ABC0", which is 2 bytes.
        if (data0.length() % 2 == 1) {
            value = data0 + "0";
        }
        byte[] data = HexUtil.hexToBytes(value);

        byte[] header = null;
        if (data.length < 256) {
            header = new byte[]{};
        } else {
            // Data of 256 bytes or more gets a 7-byte header whose last two bytes hold the length,
            // high byte first. Example: 300 bytes gives 300 / 256 = 1 and 300 % 256 = 44, so 0x01
            // 0x2C.
            header = new byte[]{(byte) 0xF0, (byte) 0xEE, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) (data.length / 256), (byte) (data.length % 256)};
        }
        byte[] cmdMac = new byte[header.length + data.length];
        System.arraycopy(header, 0, cmdMac, 0, header.length);
        System.arraycopy(data, 0, cmdMac, header.length, data.length);

        try {
            if (!isConnected()) {
                Logger.e("当前无设备连接");
                return -1;
            }
            byte[] result;
            byte[] out;
            int len;
            out = new byte[300];
            len = deviceApi.transCommand(cmdMac, cmdMac.length, out, 3000L);
            if (len <= 0) {
                Logger.d("指令交互超时");
                return -71;
            }
            result = new byte[len];
            System.arraycopy(out, 0, result, 0, len);
            // On 0x90 0x00 the payload without the status word is stored as uppercase hex in
            // macInfo and 0 is returned; any other status gives -73, no reply gives -71, and an
            // exception gives -74.
            if (result[len - 2] == (byte) 0x90
                    && result[len - 1] == (byte) 0x00) {
                Logger.d("");
                //Arrays.copyOfRange appears in API 9
                byte[] tmp = Arrays.copyOfRange(result, 0, result.length - 2);
                macInfo = new PosDataItem();
                macInfo.setPart1(HexUtil.bytesToHex(tmp).toUpperCase());
                return 0;
            } else {
                Logger.d("");
                return -73;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -74;
        }
    }


    @Override
    public String getPBOCTradeMessage() {
        // Returns part7: the IC data for IC cards, or the fixed F string for stripe cards.
        return cardInfo != null ? cardInfo.getPart7() : null;
    }

    @Override
    public String getSequenceNum() {
        // part6 is set only in the IC branch of doTradeUnit, so this is null after a stripe-card
        // trade.
        return cardInfo != null ? cardInfo.getPart6() : null;
    }

    @Override
    public String getTerminalIDPid() {
        // Returns part2 of terminalInfo, the PSAM id read by the second command in
        // doGetTerminalID.
        return terminalInfo != null ? terminalInfo.getPart2() : null;
    }

    @Override
    public String getTerminalIDTid() {
        // Returns part1 of terminalInfo, the TLV tag "06" value from the first command in
        // doGetTerminalID.
        return terminalInfo != null ? terminalInfo.getPart1() : null;
    }

    @Override
    public String getTradeResultCardInfo() {
        // Appends track 2 then track 3, skipping null or empty parts. Example: track 2 "AB12" with
        // no track 3 gives "AB12". The result is empty when both are missing and null when there
        // is no card data.
        StringBuffer sb = new StringBuffer();
        String ret = null;
        if (cardInfo != null) {
            String track2 = cardInfo.getPart2();
            String track3 = cardInfo.getPart3();
            if (track2 != null && track2.length() != 0) {
                sb.append(track2);
            }
            if (track3 != null && track3.length() != 0) {
                sb.append(track3);
            }
            ret = sb.toString();
        }
        return ret;
    }

    @Override
    public String getTradeResultCardNum() {
        // Returns part1 of cardInfo: the card number from either the stripe or the IC branch.
        return cardInfo != null ? cardInfo.getPart1() : null;
    }

    @Override
    public String getTradeResultCardPwd() {
        // Returns part9 of cardInfo, the PIN block from requestPIN, which may be null even after a
        // successful trade.
        return cardInfo != null ? cardInfo.getPart9() : null;
    }

    @Override
    public boolean isBTDiscovering() {
        if (null != bluetoothAdapter) {
            return bluetoothAdapter.isDiscovering();
        } else {
            return false;
        }
    }

    @Override
    public boolean isBTEnabled() {
        if (null != bluetoothAdapter) {
            return bluetoothAdapter.isEnabled();
        } else {
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        // Both static flags must be true to count as connected; this class reads them but never
        // writes them, so connection state is decided elsewhere.
        return BlueToothConfig.BT_CONN_STATE && BlueToothUtil.ACL_BT_CONN_STATE;
    }

    @Override
    public boolean removeAllBonded() {
        // Calls removeBonded for each bonded device and returns true once all were tried, whatever
        // the individual results. It returns false when there are no bonded devices, no adapter,
        // or an exception occurs.
        try {
            if (null != bluetoothAdapter) {
                Set device_set = bluetoothAdapter.getBondedDevices();
                if (null != device_set && device_set.size() > 0) {
                    for (Object aDevice_set : device_set) {
                        removeBonded(((android.bluetooth.BluetoothDevice) aDevice_set).getAddress());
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
    public boolean removeBonded(String macAddress) {
        // Returns false when there is no adapter or the reflective call fails. A device that is
        // not bonded returns true without any call.
        boolean result = false;
        if (null != bluetoothAdapter) {
            //获取蓝牙连接用的BluetoothDevice
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
            if (null == device) {
                Logger.d("");
            } else {
                int bondState = device.getBondState();
                if (bondState != BluetoothDevice.BOND_BONDED) {
                    return true;
                }
                try {
                    // removeBond is not part of the public BluetoothDevice API, so it is looked up
                    // and invoked by reflection.
                    Method createBondMethod = BluetoothDevice.class.getMethod("removeBond");
                    createBondMethod.invoke(device);
                    long starttime = SystemClock.elapsedRealtime();
                    long stoptime;
                    while (true) {
                        stoptime = SystemClock.elapsedRealtime();
                        // After requesting removal, the bond state is polled every 10 ms for up to
                        // 3 s; reaching BOND_NONE returns true, and a timeout returns false.
                        if (stoptime - starttime >= 3000) {
                            result = false;
                            break;
                        }
                        if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        } else {
                            Logger.d("清除配对耗时:" + (stoptime - starttime) + "");
                            result = true;
                            break;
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
        }
        return result;
    }

    @Override
    public void setDebugMode(boolean debug) {
        // Passes the flag straight to Logger, which controls log output globally rather than per
        // manager.
        Logger.setDebug(debug);
    }

    @Override
    public boolean setListener(Context ctx, StatusListener listener) {
        // Destroy runs first, so a repeated call unregisters the previous receiver before a new
        // one is registered. The receiver is tied to the application context to match the
        // unregister in Destroy. It always returns true.
        Destroy();
        context = ctx;
        statusListener = listener;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        receiver = new TyQiBluetoothReceiver(this);
        context.getApplicationContext().registerReceiver(receiver, intentFilter);
        return true;
    }

    @Override
    public boolean startBTDiscovery() {
        if (null != bluetoothAdapter) {
            return bluetoothAdapter.startDiscovery();
        } else {
            return false;
        }
    }

    @Override
    public void Close() {
        // Only disconnects when isConnected reports a link; the receiver stays registered, so
        // Destroy is needed to release it.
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

    @Override
    public void Destroy() {
        // The receiver is cleared only after a successful unregister, so further calls do nothing
        // until setListener registers a new one.
        try {
            if (context != null && receiver != null) {
                context.getApplicationContext().unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getDevicePN(String mac) {
        // Removes colons and uppercases before the prefix check, so "aa:bb:cc" and "AABBCC" are
        // treated alike; the result is passed to TyQiBtConnectThread.
        mac = mac.replaceAll(":", "");
        mac = mac.toUpperCase(Locale.getDefault());
        if (mac.startsWith("")) {
            return "";
        }
        return null;
    }

    public static boolean isTYDevice(String mac) {
        // Uses the same normalization as getDevicePN, so both checks treat a given address the
        // same way regardless of colons or letter case.
        mac = mac.replaceAll(":", "");
        mac = mac.toUpperCase(Locale.getDefault());
        return mac.startsWith("") ? true : false;
    }
}
