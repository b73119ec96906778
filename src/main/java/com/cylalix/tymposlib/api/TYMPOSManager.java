/*
 * Drives a Bluetooth card-reader terminal through the MPosManager interface. It switches the local
 * adapter on and off, manages bonds and discovery, connects to a terminal, and then exchanges byte
 * commands with it through an AndroidDeviceApi. Each device operation checks isConnected() and
 * sends a request with transCommand, using a 300-byte response buffer and a 3000 timeout. A reply
 * ending in 0x90 0x00 counts as success, and other trailing status pairs map to distinct negative
 * return codes. Results are cached in three fields that the getters read back, so a getter returns
 * null until its matching do… call has filled them. setListener must run first, because
 * SetBlueToothAddress and Destroy rely on the context and listener it stores.
 */
package com.cylalix.tymposlib.api;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.dalledor.buybal.test.Logger;
import com.dalledor.buybal.test.MPosManager;
import com.dalledor.buybal.test.StatusListener;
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

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * Holds per-session state in plain fields. doGetTerminalID, doGetCardNum and doTrade clear their
 * result field before talking to the device, so a failed call leaves the matching getters
 * returning null. getMacData only replaces macInfo on success, so after a failed call the previous
 * MAC is still readable.
 */
public class TYMPOSManager implements MPosManager{
    Context context;
    /**
     * Registered in setListener and unregistered and nulled in Destroy; a non-null value means a
     * registration is still live.
     */
    private TyBluetoothReceiver receiver;//蓝牙广播接收 
    /**
     * Captured once at construction and null on hardware without Bluetooth, which is why the
     * adapter methods below check it before use.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Receives onStatus(101) when SetBlueToothAddress sees the link come up; it stays null until
     * setListener is called.
     */
    StatusListener listener;//状态监听
    /**
     * Assigned just before the connect thread starts, so it holds the last address a connection
     * was attempted to, whether or not that attempt succeeded.
     */
    String terminalAddress;//SetBlueToothAddress最后要连接的设备地址
    
    /**
     * SetBlueToothAddress sets this to true and keeps polling only while it stays true. Setting it
     * to false from elsewhere ends that wait early, and the call then returns false.
     */
    boolean pending = true;
    
    /**
     * The single channel that every command method sends through; Close disconnects it.
     */
    AndroidDeviceApi deviceApi = new AndroidDeviceApi();
    
    /**
     * doGetCardNum fills only part1 of this record, while doTrade fills the card fields for the
     * magnetic or IC path. The card getters read it back.
     */
    private PosDataRecord cardInfo;
    /**
     * part1 holds the TID and part2 the PSAMID, and both are set together only when both commands
     * in doGetTerminalID succeed.
     */
    private PosDataPair terminalInfo;
    /**
     * part1 holds the upper-case hex MAC produced by getMacData.
     */
    private PosDataItem macInfo;
    
    @Override
    public boolean setListener(Context context, StatusListener listener) {
        // Destroy runs first, using the previous context, so a second setListener call does not
        // leave the old receiver registered.
        Destroy();
        this.context = context;
        this.listener = listener;
        
        // 注册公共广播监听器 
        IntentFilter filter = new IntentFilter();
        // ACTION_FOUND delivers the results of startBTDiscovery, and ACTION_ACL_DISCONNECTED
        // reports link loss to the receiver.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        receiver = new TyBluetoothReceiver(this);
        // Registration goes through the application context so it is not tied to a short-lived
        // component. Destroy unregisters on that same application context.
        this.context.getApplicationContext().registerReceiver(receiver, filter);
        
        return true;
    }
    
    @Override
    public void Destroy() {
        // 取消广播注册
        try {
            // These guards make Destroy a no-op before setListener has run. Nulling the receiver
            // makes a second Destroy call skip the unregister.
            if (this.context != null && receiver != null) {
                this.context.getApplicationContext().unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            // Errors from unregistering are only printed. In that case the receiver field is left
            // as it was.
            e.printStackTrace();
        }
    }
    
    /**
     * 打开蓝牙设配器 
     * @return  boolean 打开成功或已经处于打开状态 true;处于关闭状态但无法打开 false
     */
    @Override
    public boolean OpenBT() {
        // If the adapter is already on, the method returns true at once without touching it.
        if (!isBTEnabled()) {
            if (bluetoothAdapter != null) {
                // enable() returns before the adapter is actually on, which is why the loop below
                // polls getState until it reports STATE_ON.
                bluetoothAdapter.enable();
            } else {
                return false;
            }
            // Both values come from elapsedRealtime, which is monotonic and unaffected by
            // wall-clock changes, so the elapsed time starts at about zero.
            long now_clock = SystemClock.elapsedRealtime();
            long start_clock = SystemClock.elapsedRealtime();
            boolean enable = false;
            // Polls every 20 ms for at most 8000 ms. On timeout it returns false, even though the
            // adapter may still finish turning on later.
            while (now_clock - start_clock < 8000) {// 8s内确保打开
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    // now_clock is refreshed only in the else branch, so the logged time is the
                    // reading from the previous pass and can fall short by about one poll
                    // interval.
                    Logger.d("" + "打开蓝牙耗时:" + (now_clock - start_clock) + "");
                    enable = true;
                    break;
                } else {
                    now_clock = SystemClock.elapsedRealtime();
                }
                
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return enable;
        } else {
            return true;
        }
    }
    
    /**
     * 判断蓝牙设配器是否处于打开状态 
     * @return  boolean 处于打开状态 true;处于关闭状态 false
     */
    @Override
    public boolean isBTEnabled() {
        return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
    }
    
    /**
     * 关闭蓝牙设配器 
     * @return  boolean 关闭成功 true;无法关闭 false
     */
    @Override
    public boolean closeBT() {
        // Unlike OpenBT, this calls disable() even when the adapter is already off. The loop then
        // sees STATE_OFF on its first pass and returns true.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        } else {
            return false;
        }
        long now_clock = SystemClock.elapsedRealtime();
        long start_clock = SystemClock.elapsedRealtime();
        boolean disable = false;
        // Polls every 10 ms for at most 8000 ms, and returns false if STATE_OFF has not been
        // reached by then.
        while (now_clock - start_clock < 8000) {// 8s内确保关闭
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                Logger.d("" + "断开蓝牙耗时:" + (now_clock - start_clock) + "");
                disable = true;
                break;
            } else {
                now_clock = SystemClock.elapsedRealtime();
            }
            
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return disable;
    }
    
    /**
     * 获取当前已匹配的蓝牙设备 
     * @return  ArrayList  已匹配过的设备信息，没有时返回null
     */
    @Override
    public ArrayList<BluetoothDevice> getBTBondedDevices() {
        // Returns null both when there is no adapter and when the bonded set is empty, so callers
        // must test for null rather than for an empty list.
        ArrayList<BluetoothDevice> arrayList = null;
        
        if (bluetoothAdapter != null) {
            arrayList = new ArrayList<BluetoothDevice>();
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                arrayList.clear();
                for (BluetoothDevice device : pairedDevices) {
                    arrayList.add(device);
                }
            } else {
                arrayList = null;
            }
        }
        return arrayList;
    }
    
    /**
     * 解除所有已匹配的设备 
     * @return  boolean 取消成功 true;取消失败 false
     */
    @Override
    public boolean removeAllBonded() {
        // Returns true as soon as removeBonded has been called for every bonded device, whatever
        // each call returned. It returns false when there is no adapter, when there are no bonds,
        // or when an exception occurs.
        try {
            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (pairedDevices != null && pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        removeBonded(device.getAddress());
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 解除指定地址的已匹配设备 
     * @return  boolean 取消成功 true;取消失败 false
     */
    @Override
    public boolean removeBonded(String address) {
        // The address must be a valid Bluetooth MAC string. getRemoteDevice throws
        // IllegalArgumentException for a malformed one, and only reflection exceptions are caught
        // below.
        boolean ret = false;
        
        if (bluetoothAdapter != null) {
            BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(address);
            
            if (btDevice == null) {
                Logger.d("");
            } else if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                // A device that is not bonded already counts as success.
                return true;
            } else {
                try {
                    // removeBond is not part of the public BluetoothDevice API, so it is looked up
                    // and invoked by reflection. Any reflection failure is caught below and leaves
                    // ret false.
                    Method removeMethod = BluetoothDevice.class.getMethod("removeBond");
                    removeMethod.invoke(btDevice);
                    
                    long now_clock = SystemClock.elapsedRealtime();
                    long start_clock = SystemClock.elapsedRealtime();
                    // Unbonding completes in the background, so the loop waits up to 3000 ms in 10
                    // ms steps for BOND_NONE. A timeout returns false.
                    while (now_clock - start_clock < 3000) {// 3s内确保清除配对
                        if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                            Logger.d("" + "清除配对耗时:" + (now_clock - start_clock) + "");
                            ret = true;
                            break;
                        } else {
                            now_clock = SystemClock.elapsedRealtime();
                        }
                        
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (InvocationTargetException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return ret;
    }
    
    /**
     * 开始蓝牙扫描 ，结果通过接收器接收
     */
    @Override
    public boolean startBTDiscovery() {
        // Found devices arrive later as ACTION_FOUND broadcasts to the receiver registered in
        // setListener, not through the return value.
        return bluetoothAdapter != null ? bluetoothAdapter.startDiscovery() : false;
    }
    
    /**
     * 判断蓝牙设配器是否正在扫描 
     * @return  boolean 已启动扫描 true;已停止扫描 false
     */
    @Override
    public boolean isBTDiscovering() {
        return bluetoothAdapter != null ? bluetoothAdapter.isDiscovering() : false;
    }
    
    /**
     * 取消蓝牙扫描 
     * @return  取消扫描 true;处于扫描状态 false
     */
    @Override
    public boolean cancelBTDiscovery() {
        return bluetoothAdapter != null ? bluetoothAdapter.cancelDiscovery() : false;
    }
    
    /**
     * 连接蓝牙设备 
     * @param   address 连接的设备地址
     * @return  boolean 连接成功 true ；连接失败 false
     */
    @Override
    public boolean SetBlueToothAddress(String address) {
        try {
            /* 变量初始化 */
            pending = true;
            if (deviceApi == null) {
                Logger.e("");
                return false;
            }
            // A null or empty address is rejected before any adapter lookup.
            if (address == null || address.length() == 0) {
                Logger.e("传入的参数设备MAC不正确");
                return false;
            }
            // The default adapter is fetched again here rather than taken from the
            // bluetoothAdapter field.
            BluetoothDevice device =
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            if (device == null) {
                Logger.d("无法找到MAC对应的设备");
                return false;
            }
            
            /* 初始化 */
            Logger.d("" + address);
            // Either the normalised address string or null; it is handed to the connect thread
            // unchanged.
            String PN = getDevicePN(address);
            Logger.d("" + PN);
            terminalAddress = address;
            // The connection is made on a separate thread, while this call blocks its caller for
            // up to 30 s. Calling it on the UI thread would freeze the UI for that long.
            new TyBtConnectThread(this, PN, address).start();
            long now_clock = SystemClock.elapsedRealtime();
            long start_clock = SystemClock.elapsedRealtime();
            // The loop ends when isConnected() turns true, when pending is cleared, or after 30000
            // ms, polling every 10 ms. Only the first outcome returns true.
            while (pending && (now_clock - start_clock <= 30000)) {
                if (isConnected()) {
                    // Requires a non-null listener from setListener. Otherwise the
                    // NullPointerException lands in the catch below and the method returns false
                    // even though the link is up.
                    listener.onStatus(101);
                    return true;
                } else {
                    Thread.sleep(10);
                    now_clock = SystemClock.elapsedRealtime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("");
        }
        return false;
    }
    
    /**
     * Strips the colons and upper-cases the address before applying the isTYDevice check. When
     * that check fails the method returns null.
     */
    private String getDevicePN(String address) {
        String ret = null;
        address = address.replaceAll(":", "");
        address = address.toUpperCase(Locale.getDefault());
        if (isTYDevice(address)) {
            ret = "";
        }
        return ret;
    }
    
    /**
     * Static, so callers can run the check without an instance. It strips colons and upper-cases
     * on its own, so any address format is accepted.
     */
    public static boolean isTYDevice(String address) {
        String mac = address.replaceAll(":", "");
        return mac.toUpperCase(Locale.getDefault()).startsWith("");
    }
    
    /**
     * 获取已连接设备PID 
     * @return  String 连接断开或者没有成功获取时返回null
     */
    @Override
    public String getTerminalIDPid() {
        // The PID getter returns the PSAMID stored as part2 by doGetTerminalID.
        return terminalInfo !=null?terminalInfo.getPart2():null;
    }

    /**
     * 获取已连接设备TID 
     * @return  String 连接断开或者没有成功获取时返回null
     */
    @Override
    public String getTerminalIDTid() {
        // Returns the TID value parsed from the first command's TLV reply.
        return terminalInfo !=null?terminalInfo.getPart1():null;
    }
    
    /**
     * 判断是否处于已连接状态 
     * @return  boolean 处于已连接 true；未连接 false
     */
    @Override
    public boolean isConnected() {
        // True only when two static flags in the Bluetooth utility classes are both set. Because
        // they are static, every instance sees the same connection state.
        return (BlueToothConfig.BT_CONN_STATE && BlueToothUtil.ACL_BT_CONN_STATE);
    }
    
    /**
     * 获取设备TID及PSAMID信息
     * @return  int 获取成功 0； 设备未连接时或获取失败 < 0
     */
    @Override
    public int doGetTerminalID() {
        // Sends two commands in sequence. It returns -1 when not connected, -21 when either
        // command gets no reply, -22 or -23 for a bad status on the first or second reply, and -24
        // for any exception. terminalInfo is set only when both commands succeed.
        try {
            terminalInfo = null;
            if(!isConnected()){
                Logger.e("当前无设备连接");
                return -1;
            }
            byte[] apdu = new byte[] {};
            // Replies longer than 300 bytes cannot be received into this buffer.
            byte[] response_buffer = new byte[300];
            byte[] request_buffer = apdu;
            int result = deviceApi.transCommand(request_buffer,
                    request_buffer.length, response_buffer, 3000);
            if (result > 0) {
                byte[] response = new byte[result];
                System.arraycopy(response_buffer, 0, response, 0, result);
                // A one-byte reply makes result - 2 negative. The resulting exception is caught
                // and returned as -24.
                if (response[result - 2] == (byte)0x90
                        && response[result - 1] == (byte)0x00) {
                    // Dropping the two status bytes means the hex covers only the payload. For
                    // example, a 10-byte reply yields 8 bytes and 16 hex characters.
                    result = result - 2;
                    String res = Utils.bytesToHexString(response, result);
                    // 解析获取到的TID
                    TlvParser mTlvParser = new TlvParser(new String[] {"06"} );
                    TlvItem[] items = mTlvParser.parse(Utils.hexString2Bytes(res));
                    res = Utils.bytesToHexString(items[0].getValue(),items[0].getValue().length);
                    Logger.d("" + res);
                    
                    // 获取PSAMID指令
                    apdu = new byte[] {};
                    response_buffer = new byte[300];
                    request_buffer = apdu;
                    result = deviceApi.transCommand(request_buffer,
                            request_buffer.length, response_buffer, 3000);
                    if (result > 0) {
                        response = new byte[result];
                        System.arraycopy(response_buffer, 0, response, 0, result);
                        if (response[result - 2] == (byte)0x90
                                && response[result - 1] == (byte)0x00) {
                            result = result - 2;
                            // The PSAMID is the entire payload of the second reply in hex, with no
                            // TLV parsing.
                            String PSAMID = Utils.bytesToHexString(response, result);
                            Logger.d("PSAMID:" + PSAMID);
                            terminalInfo = new PosDataPair();
                            terminalInfo.setPart1(res);
                            terminalInfo.setPart2(PSAMID);
                            return 0;
                        } else {
                            Logger.d("");
                            return -23;
                        }
                    } else {
                        Logger.d("");
                        return -21;
                    }
                } else {
                    Logger.d("");
                    return -22;
                }
            } else {
                Logger.d("");
                return -21;
            }
        } catch (Exception e) {
            Logger.e("error occurs trying to involke getDeviceID");
            return -24;
        }
    }
    
    /**
     * Left-pads with '0' to the next multiple of 12 characters, which is 6 bytes once hex-decoded.
     * For example, "12345" gives len_pad = 12 - 5 = 7 and becomes "000000012345". A 12-character
     * input gives len_pad 12 and is returned unchanged, and a 13-character input gets 11 zeros and
     * becomes 24 characters long.
     */
    private String paddingLeft(String traceNumber) {
        String padding = "";
        int len_pad = 12 - traceNumber.length() % 12;
        if (len_pad != 12) {
            for (int i = 0; i < len_pad; i++) {
                padding = padding + "0";
            }
            traceNumber = padding + traceNumber;
        }
        return traceNumber;
    }
    
    /**
     * 检测是否有刷卡事件 
     * @return  int 检测完毕，如有刷卡则解析卡号并设置解析对象 ；设备未连接或控制返回非法时 < 0
     */
    @Override
    public int doGetCardNum() {
        int ret;
        cardInfo = null;
        if(!isConnected()){
            Logger.e("无设备连接，无法通讯！");
            return -1;
        }
        byte[] apdu_head =
                Utils.hexString2Bytes(paddingLeft(String.valueOf("000000000000")));
        byte[] apdu_tail = Utils.hexString2Bytes("");
        // Same layout as doTrade's 14 data bytes: six trace-number bytes, six date-time bytes,
        // then two single bytes. Here those last two are 0x31 and 0x64, and 0x64 equals the 100
        // that doTrade also sends.
        byte[] apdu_body = new byte[14];
        System.arraycopy(apdu_head, 0, apdu_body, 0, 6);
        System.arraycopy(apdu_tail, 0, apdu_body, 6, 6);
        apdu_body[12] = (byte) 0x31;
        apdu_body[13] = (byte) 0x64;
        
        byte[] response_buffer = new byte[300];
        byte[] apdu = new byte[] {};// 检测刷卡事件
        
        byte[] request_buffer = new byte[apdu.length];
        // Header byte 4 carries the body length, 14, and the body is then copied in after the five
        // header bytes.
        apdu[4] = (byte) apdu_body.length;
        
        System.arraycopy(apdu, 0, request_buffer, 0, apdu.length);
        
        System.arraycopy(apdu_body, 0, request_buffer, 5, apdu_body.length);
        
        int result = deviceApi.transCommand(request_buffer,
                request_buffer.length, response_buffer, 3000);
        if (result > 0) {
            byte[] response = new byte[result];
            System.arraycopy(response_buffer, 0, response, 0, result);
            // Only 0x90 0x00 leads to parsing. 0x80 0x27 maps to -14, 0x80 0x05 (cancel key) to
            // -15, any other status to -16, and no reply at all to -11.
            if (response[response.length - 2] == (byte)0x90
                    && response[response.length - 1] == (byte)0x00) {
                // Copying from offset 1 skips response[0], which selects the card-number item
                // below. The length leaves out the two status bytes as well.
                byte[] ParserData = new byte[response.length - 2];
                System.arraycopy(response, 1, ParserData, 0,
                        response.length - 3);
                // The parser is given tags 0x01 to 0x0a, and items are then read by position, not
                // by tag.
                TlvParser mTlvParser = new TlvParser(new byte[] {
                        (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 
                        (byte)0x09, (byte)0x0a} );
                TlvItem[] items = mTlvParser.parse(ParserData);

                String cardNumber = "";
                // Fewer than four parsed items returns -12 without stopping the device session.
                if (items == null || items.length < 4) {
                    Logger.d("checkCard返回信息不全！");
                    ret = -12;
                } else {
                    
                    // A leading 0x00 takes the number from item 0 and 0x01 from item 1. Any other
                    // value leaves cardNumber empty, yet the method still stores the record and
                    // returns 0.
                    if (response[0] == (byte) 0x00) {
                        if (items[0].getValue() == null || items[0].getValue().length <= 0) {
                            Logger.e("");
                            return -13;
                        }
                        cardNumber = Utils.bytesToHexString(
                                items[0].getValue(), items[0].getValue().length);
                    }
                    
                    if (response[0] == (byte) 0x01) {
                        if (items[1].getValue() == null || items[1].getValue().length <= 0) {
                            Logger.e("");
                            return -13;
                        }
                        cardNumber = Utils.bytesToHexString(
                                items[1].getValue(), items[1].getValue().length);
                    }

                    if (cardNumber.indexOf("") > 0) {
                        cardNumber = cardNumber.substring(0,
                                cardNumber.length() - 1);
                    }
                    
                    // Only part1 is filled here, so the track, expiry and PIN getters return
                    // whatever an unset record field holds.
                    cardInfo = new PosDataRecord();
                    cardInfo.setPart1(cardNumber);
                    // Ends the device-side card session, but only on success. Among the failure
                    // paths, only the no-reply case (-11) also sends the stop command.
                    stopTransaction();
                    ret = 0;
                }
            } else if (response[response.length - 2] == (byte)0x80
                    && response[response.length - 1] == (byte)0x27) {
                Logger.d("");
                ret = -14;
            } else if (response[response.length - 2] == (byte)0x80
                    && response[response.length - 1] == (byte)0x05) {
                Logger.d("用户按了取消键");
                ret = -15;
            } else {
                Logger.d("");
                ret = -16;
            }
        } else {
            Logger.e("指令交互超时");
            stopTransaction();
            ret = -11;
        }
        
        return ret;
    }
    
    /**
     * Round 0 or 1 is written into byte 2 of the command, and any other value returns null at
     * once. The result is the upper-case hex of the reply without its status word, or null on
     * timeout (0x80 0x27 or 0x80 0x04), user cancel (0x80 0x05), any other status, no reply, not
     * connected, or an exception.
     */
    private String requestPIN(int round) {
        byte[] apdu4Pin = {};
        String pin = null;
        if (round == 0) {
            apdu4Pin[2] = (byte) 0x00;
        } else if (round == 1) {
            apdu4Pin[2] = (byte) 0x01;
        } else {
            Logger.e("pin mode error.");
            return null;
        }
        try {
            if(!isConnected()){
                Logger.e("当前无设备连接");
                return null;
            }
            byte[] response_buffer = new byte[300];
            byte[] request_buffer = apdu4Pin;
            int result = deviceApi.transCommand(request_buffer,
                            request_buffer.length, response_buffer, 3000);
            if (result > 0) {
                byte[] response = new byte[result];
                System.arraycopy(response_buffer, 0, response, 0, result);
                if (response[result - 2] == (byte)0x80
                        && response[result - 1] == (byte)0x27) {
                    Logger.d("输入密码超时");
                    return null;
                } else if (response[result - 2] == (byte)0x80
                        && response[result - 1] == (byte)0x04) {
                    Logger.d("密码确认超时");
                    return null;
                } else if (response[result - 2] == (byte)0x80
                        && response[result - 1] == (byte)0x05) {
                    Logger.d("用户取消了输密码操作");
                    return null;
                    //命令处理成功
                } else if (response[result - 2] == (byte)0x90
                        && response[result - 1] == (byte)0x00) {
                    pin =
                            Utils.bytesToHexString(response, result - 2).toUpperCase();
                    return pin;
                } else {
                    Logger.d("");
                    return null;
                }
            } else if (result == -3) {
                Logger.e("收到取消指令");
            } else {
                Logger.e("" + result);
            }
        } catch (Exception e) {
            Logger.e("error occurs trying to involke getDeviceID");
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * 获取到卡号 
     * @return  String 有效值有获取到详细信息，在checkCard中设置 ；
     */
    @Override
    public String getCardNum() {
        // Both doGetCardNum and doTrade set part1, so this works after either call.
        return cardInfo !=null?cardInfo.getPart1():null;
    }
    
    /**
     * 获取磁道信息 
     * @return  String 有效值有获取到详细信息，在checkCard中设置 ；
     */
    @Override
    public String[] getCardEncTrackData() {
        // part2 and part3 are filled only by the magnetic-stripe path of doTrade. Neither
        // doGetCardNum nor the IC path sets them.
        return cardInfo !=null? new String[]{cardInfo.getPart2(), cardInfo.getPart3()}:null;
    }

    /**
     * 获取有效期 
     * @return  String 有效值有获取到详细信息在checkCard中设置 ；
     */
    public String getExpiryDate() {
        // Both doTrade paths set part4, and doGetCardNum does not.
        return cardInfo !=null?cardInfo.getPart4():null;
    }
    
    /**
     * 获取密码组件 
     * @return  String 有效值有获取到详细信息在checkCard中设置 ；
     */
    @Override
    public String getPinCipher() {
        // Holds the result of requestPIN, which can be null even after doTrade has returned 0.
        return cardInfo !=null? cardInfo.getPart9():null;
    }
    
    /**
     * 停止当前指令 
     */
    private void stopTransaction() {
        // Best effort only: it has no return value, and any failure is just logged, so callers
        // cannot tell whether the device ended the session.
        try {
            if (!isConnected()) {
                Logger.e("当前无设备连接");
                return;
            }
            byte[] apdu = {};
            byte[] response_buffer = new byte[300];
            byte[] request_buffer = apdu;
            int result =
                    deviceApi.transCommand(request_buffer, request_buffer.length,
                            response_buffer, 3000);
            if (result > 0) {
                byte[] response = new byte[result];
                System.arraycopy(response_buffer, 0, response, 0, result);
                if (response[result - 2] == (byte)0x90
                        && response[result - 1] == (byte)0x00) {
                    Logger.d("交易结束指令执行成功");
                    return;
                }
            }
            Logger.d("");
        } catch (Exception e) {
            Logger.e("error occurs trying to involke checkDevice");
        }
        return;
    }
    
    /**
     * 进行交易 
     * @param   seqNo 交易序列号
     * @param   sysDate 交易日期时间
     * @param  tradeType 交易类型
     * @return  int 处理失败 < 0；成功返回0
     */
    @Override
    public int doTrade(String seqNo, String sysDate, byte tradeType) {
        // Returns 0 on success. It returns -1 when not connected, -41 when the result is -3, -42
        // for other non-positive results, -43 to -45 for timeout or cancel status pairs, -46 or
        // -12 when IC or magnetic data is incomplete, -47 for any other status, and -48 for an
        // exception.
        Logger.d("开始checkCard");
        int ret;
        cardInfo = null;
        // These conversions run before the try block, so an exception from them reaches the caller
        // instead of becoming -48.
        byte[] traceNumber = HexUtil.hexToBytes(paddingLeft(String.valueOf(seqNo)));
        byte[] sys_data = HexUtil.hexToBytes(sysDate);
        try {
            if(!isConnected()){
                Logger.e("当前无设备连接");
                return -1;
            }
            byte[] apdu = new byte[] {};
            
            // Layout: bytes 0 to 5 hold the padded trace number, bytes 6 to 11 the date-time, byte
            // 12 tradeType, and byte 13 the fixed value 100. sysDate must therefore decode to at
            // least 6 bytes (12 hex digits), or the copy throws and the method returns -48.
            byte[] tradeData = new byte[14];
            System.arraycopy(traceNumber, 0, tradeData, 0, 6);
            System.arraycopy(sys_data, 0, tradeData, 6, 6);
            tradeData[tradeData.length - 2] = (byte) tradeType;
            tradeData[tradeData.length - 1] = (byte) 100;
            
            // 19 bytes: a five-byte header followed by the 14 trade bytes at offset 5.
            byte[] request_buffer = new byte[19];
            System.arraycopy(apdu, 0, request_buffer, 0, 5);
            System.arraycopy(tradeData, 0, request_buffer, 5, 14);
            
            byte[] response_buffer = new byte[300];
            int result = deviceApi.transCommand(request_buffer,
                    request_buffer.length, response_buffer, 3000);
            if (result > 0) {
                byte[] response = new byte[result];
                System.arraycopy(response_buffer, 0, response, 0, result);
                Hashtable<String, String> h = new Hashtable<String, String>();
                
                // Status pairs: 0x80 0x27 maps to -43, 0x80 0x04 (card-number confirm timeout) to
                // -44, 0x80 0x05 (user cancel) to -45, and 0x90 0x00 to success.
                if (response[response.length - 2] == (byte)0x80
                        && response[response.length - 1] == (byte)0x27) {
                    Logger.d("");
                    ret = -43;
                } else if (response[result - 2] == (byte)0x80
                        && response[result - 1] == (byte)0x04) {
                    Logger.d("确认卡号超时");
                    ret = -44;
                } else if (response[result - 2] == (byte)0x80
                        && response[result - 1] == (byte)0x05) {
                    Logger.d("用户取消了刷卡操作");
                    ret = -45;
                } else if (response[result - 2] == (byte)0x90
                        && response[result - 1] == (byte)0x00) {
                    ret = 0;
                    
                    // Here the buffer is exactly length - 3: it drops the leading card-type byte
                    // and the two status bytes.
                    byte[] ParserData = new byte[response.length - 3];
                    System.arraycopy(response, 1, ParserData, 0,
                            response.length - 3);
                    
                    // A leading 0x00 selects the magnetic-stripe layout, and any other value is
                    // treated as an IC card.
                    if (response[0] == (byte) 0x00) {
                        // 磁条
                        TlvParser mTlvParser = new TlvParser(new byte[] {
                                (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 
                                (byte)0x09, (byte)0x0a} );
                        String cardNo = "";
                        String strEncTrack2 = "";
                        String strEncTrack3 = "";
                        String serviceCode = "";
                        String expiryDate = "";
                        TlvItem[] items = mTlvParser.parse(ParserData);
                        // Five items are read as card number, track 2, track 3, expiry and service
                        // code, and four items as the same without track 3. With more than five
                        // items, neither branch runs and every field stays an empty string.
                        if (items == null || items.length < 4) {
                            Logger.d("checkCard返回信息不全！");
                            return -12;
                        } else if (items.length == 5) {
                            if (items[0].getValue() != null
                                    && items[0].getValue().length > 0) {
                                cardNo = Utils.bytesToHexString(
                                        items[0].getValue(), items[0].getValue().length);
                            }
                            if (items[1].getValue() != null
                                    && items[1].getValue().length > 0) {
                                strEncTrack2 = Utils
                                        .bytesToHexString(items[1].getValue(),
                                                items[1].getValue().length)
                                        .toUpperCase();
                            }
                            if (items[2].getValue() != null
                                    && items[2].getValue().length > 0) {
                                strEncTrack3 = Utils
                                        .bytesToHexString(items[2].getValue(),
                                                items[2].getValue().length)
                                        .toUpperCase();
                            }
                            if (items[3].getValue() != null
                                    && items[3].getValue().length > 0) {
                                expiryDate = Utils.bytesToHexString(
                                        items[3].getValue(), items[3].getValue().length);
                            }
                            if (items[4].getValue() != null
                                    && items[4].getValue().length > 0) {
                                serviceCode = Utils.bytesToHexString(
                                        items[4].getValue(), items[4].getValue().length);
                            }
                        } else if (items.length == 4) {
                            if (items[0].getValue() != null
                                    && items[0].getValue().length > 0) {
                                cardNo = Utils.bytesToHexString(
                                        items[0].getValue(), items[0].getValue().length);
                            }
                            if (items[1].getValue() != null
                                    && items[1].getValue().length > 0) {
                                strEncTrack2 = Utils
                                        .bytesToHexString(items[1].getValue(),
                                                items[1].getValue().length)
                                        .toUpperCase();
                            }
                            if (items[2].getValue() != null
                                    && items[2].getValue().length > 0) {
                                expiryDate = Utils.bytesToHexString(
                                        items[2].getValue(), items[2].getValue().length);
                            }
                            if (items[3].getValue() != null
                                    && items[3].getValue().length > 0) {
                                serviceCode = Utils.bytesToHexString(
                                        items[3].getValue(), items[3].getValue().length);
                            }
                        }
                        
                        if (cardNo.indexOf("") > 0) {
                            cardNo = cardNo.substring(0,
                                    cardNo.length() - 1);
                        }
                        // The PIN is requested while the card session is still open, and
                        // stopTransaction is sent only afterwards. A null PIN does not change the
                        // 0 result.
                        String pinCipher = requestPIN(0);
                        
                        // The magnetic path fills parts 1 to 5 plus part 9.
                        cardInfo = new PosDataRecord();
                        cardInfo.setPart1(cardNo);
                        cardInfo.setPart2(strEncTrack2);
                        cardInfo.setPart3(strEncTrack3);
                        cardInfo.setPart4(expiryDate);
                        cardInfo.setPart5(serviceCode);
                        cardInfo.setPart9(pinCipher);
                        
                        h.put("cardNumber", cardNo);
                        h.put("expiryDate", expiryDate);
                        h.put("serviceCode", serviceCode);
                        h.put("", strEncTrack2);
                        h.put("", strEncTrack3);
                        if (pinCipher != null) {
                            h.put("", pinCipher);
                        }
                        
                        stopTransaction();
                    } else {
                        // IC卡
                        Hashtable<String, String> h1 =
                                new Hashtable<String, String>();
                        
                        String strCardSeqNumber = "";
                        String cardNumber = "";
                        String strIcData = "";
                        String strEncTrack2 = "";
                        String expiryDate = "";
                        TlvParser mTlvParser = new TlvParser(new byte[] { 
                                (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07, (byte)0x08, 
                                (byte)0x09, (byte)0x0a, (byte)0x0b, (byte)0x0c} );
                        // 解析DATA域中的数据
                        TlvItem[] items = mTlvParser.parse(ParserData);
                        // The IC path returns -46 when fewer than four items are parsed. Past this
                        // check the next condition always holds.
                        if (items == null || items.length < 4) {
                            Logger.d("checkCard ic返回信息不全！");
                            return -46;
                        }
                        
                        if (items.length >= 4) {
                            if (items[0].getValue() != null
                                    && items[0].getValue().length > 0) {
                                // The sequence number gets a leading "0", so a value whose hex is
                                // "01" becomes "001".
                                strCardSeqNumber = "0" + Utils.bytesToHexString(
                                        items[0].getValue(), items[0].getValue().length);

                            }
                            if (items[1].getValue() != null
                                    && items[1].getValue().length > 0) {
                                cardNumber = Utils.bytesToHexString(
                                        items[1].getValue(), items[1].getValue().length);
                                if (cardNumber.indexOf("") > 0) {
                                    cardNumber = cardNumber.substring(
                                            0, cardNumber.length() - 1);
                                }
                            }
                            if (items[2].getValue() != null
                                    && items[2].getValue().length > 0) {
                                strIcData = Utils.bytesToHexString(
                                        items[2].getValue(), items[2].getValue().length)
                                        .toUpperCase();
                                strIcData = strIcData.toUpperCase();
                            }
                            if (items[3].getValue() != null
                                    && items[3].getValue().length > 0) {
                                strEncTrack2 = Utils
                                        .bytesToHexString(items[3].getValue(),
                                                items[3].getValue().length)
                                        .toUpperCase();

                            }
                            // A fifth item is optional for IC cards. When it is missing, the
                            // expiry stays an empty string.
                            if (items.length > 4 && items[4].getValue() != null
                                    && items[4].getValue().length > 0) {
                                expiryDate = Utils.bytesToHexString(
                                        items[4].getValue(), items[4].getValue().length);

                            }
                        }
                        String pinCipher = requestPIN(0);
                        // The IC path fills parts 1, 4, 6, 7, 8 and 9. Track 2 goes to part8 here,
                        // not to part2 as on the magnetic path.
                        cardInfo = new PosDataRecord();
                        cardInfo.setPart1(cardNumber);
                        cardInfo.setPart6(strCardSeqNumber);
                        cardInfo.setPart7(strIcData);
                        cardInfo.setPart8(strEncTrack2);
                        cardInfo.setPart9(pinCipher);
                        cardInfo.setPart4(expiryDate);
                        
                        h1.put("cardSeqNum", strCardSeqNumber);
                        h1.put("cardNumber", cardNumber);
                        h1.put("icData", strIcData);
                        h1.put("", strEncTrack2);
                        if (pinCipher != null) {
                            h1.put("", pinCipher);
                        }
                        h1.put("expiryDate", expiryDate);
                        
                        stopTransaction();
                    }
                } else {
                    Logger.d("");
                    ret = -47;
                }
            } else if (result == -3) {
                Logger.e("指令交互超时");
                ret = -41;
            } else {
                Logger.e("" + result);
                ret = -42;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("error occurs trying to involke checkCard.");
            ret = -48;
        }
        
        return ret;
        
    }
    
    /**
     * 获取MAC 
     * @return  String 有效值有获取到详细信息，在getMacData中设置；没有则返回null
     */
    @Override
    public String getMac() {
        return macInfo !=null?macInfo.getPart1():null;
    }
    
    /**
     * 写传输密钥 
     * @param  outKey 传输密钥密文
     * @return  int 0 成功；小于0 失败
     */
    @Override
    public int doTransferKey(String outKey) {
        // Needs at least 32 hex characters, but only the first 16 decoded bytes are sent, at
        // offset 5 of the 21-byte request, so any extra characters are ignored. It returns -51 for
        // no reply, -53 for a bad status and -54 for an exception.
        if (outKey == null || outKey.length() < 32) {
            Logger.e("写传输密钥失败:传入的数据长度有误");
            return -52;
        } else {
            byte[] request_buffer = new byte[21];
            
            int result = 0;
            boolean ready = false;
            // A key that is odd-length or only whitespace is marked not ready. The connection
            // check runs first, though, so a bad key with no device connected returns -1, not -52.
            if (outKey.trim().length() > 0 && outKey.length() % 2 == 0) {
                ready = true;
                System.arraycopy(new byte[] {}, 0, request_buffer, 0, 5);
                // hexToBytes runs outside the try block, so an exception it raises reaches the
                // caller.
                byte[] cipher = HexUtil.hexToBytes(outKey);
                System.arraycopy(cipher, 0, request_buffer, 5, 16);
            }
            try {
                if(!isConnected()){
                    Logger.e("当前无设备连接");
                    return -1;
                }
                if (ready) {
                    byte[] response_buffer = new byte[300];
                    result =
                            deviceApi.transCommand(request_buffer,
                                    request_buffer.length, response_buffer, 3000);
                    if (result > 0) {
                        byte[] response = new byte[result];
                        System.arraycopy(response_buffer, 0, response, 0, result);
                        if (response[result - 2] == (byte)0x90
                                && response[result - 1] == (byte)0x00) {
                            Logger.d("写入传输密钥成功");
                            return 0;
                        } else {
                            Logger.d("");
                            return -53;
                        }
                    } else {
                        Logger.d("指令交互超时");
                        return -51;
                    }
                } else {
                    Logger.e("写传输密钥失败:传入的数据有误");
                    return -52;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("error occurs trying to involke getDeviceID");
                result = -54;
            }
            return result;
        }
    }
    
    /**
     * 写主密钥 
     * @param  outKey 主密钥密文
     * @param  strCV 校验值
     * @return  int 0 成功；小于0 失败
     */
    @Override
    public int doWriteKey(String outKey, String strCV) {
        // The key needs at least 32 hex characters and the check value at least 8. They are
        // concatenated and the first 20 bytes are sent. With exactly 32 + 8 characters, that is 16
        // key bytes followed by 4 check bytes. A 34-character key would shift the split to 17 key
        // bytes and 3 check bytes, so the key must be exactly 32 characters for the check value to
        // land in bytes 21 to 24.
        if (outKey == null || strCV == null || outKey.length() < 32
                || strCV.length() < 8) {
            Logger.e("更新主密钥失败:传入的数据长度有误");
            return -62;
        } else {
            byte[] bulk = new byte[25];
            int result = 0;
            boolean ready = false;
            if (outKey.trim().length() > 0 && outKey.length() % 2 == 0
                    && strCV.trim().length() > 0 && strCV.length() % 2 == 0) {
                ready = true;
                System.arraycopy(new byte[] {}, 0, bulk, 0, 5);
                byte[] cipher = HexUtil.hexToBytes(outKey + strCV);
                System.arraycopy(cipher, 0, bulk, 5, 20);
            }
            try {
                if(!isConnected()){
                    Logger.e("当前无设备连接");
                    return -1;
                }
                if (ready) {
                    byte[] response_buffer = new byte[300];
                    result =
                            deviceApi.transCommand(bulk, bulk.length,
                                    response_buffer, 3000);
                    if (result > 0) {
                        byte[] response = new byte[result];
                        System.arraycopy(response_buffer, 0, response, 0, result);
                        if (response[result - 2] == (byte)0x90
                                && response[result - 1] == (byte)0x00) {
                            Logger.d("更新主密钥成功");
                            return 0;
                        } else {
                            Logger.d("更新主密钥失败");
                            return -63;
                        }
                    } else {
                        Logger.d("指令交互超时");
                        // Both the no-reply case (-61) and a bad status (-63) return immediately,
                        // without sending any stop command.
                        return -61;
                    }
                } else {
                    Logger.e("更新主密钥失败:传入的数据有误");
                    return -62;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("error occurs trying to involke getDeviceID");
                result = -64;
            }
            return result;
        }
        
    }
    
    /**
     * 更新工作密钥 
     * @param  outPin PIN密钥密文
     * @param  outMac MAC密钥密文
     * @param  outTrack 磁道密钥密文
     * @return int 0:更新成功，其他:更新失败
     */
    public int changeKey(String outPin, String outMac, String outTrack) {
        // Each key needs at least 40 hex characters, of which the first 20 bytes are sent. The
        // keys are written in order: PIN, then MAC, then track. The first failure returns, and
        // keys already written stay on the device.
        if (outPin == null || outMac == null || outTrack == null
                || outPin.length() < 40 || outMac.length() < 40
                || outTrack.length() < 40) {
            Logger.e("更新工作密钥失败:传入的数据长度有误");
            return -32;
        } else {
            // 更新PIN
            boolean pinReady = false;
            byte[] pin = new byte[25];
            if (outPin != null && outPin.trim().length() > 0
                    && outPin.length() % 2 == 0) {
                // A key with an odd length is skipped silently. For example, a 41-character MAC
                // key is never sent, yet the method still returns 0 if the other two succeed.
                pinReady = true;
                System.arraycopy(new byte[] {}, 0, pin, 0, 5);
                
                byte[] cipher = HexUtil.hexToBytes(outPin);
                
                System.arraycopy(cipher, 0, pin, 5, 20);
            }
            
            // 更新MAC
            boolean macReady = false;
            byte[] mac = new byte[25];
            if (outMac != null && outMac.trim().length() > 0
                    && outMac.length() % 2 == 0) {
                macReady = true;
                System.arraycopy(new byte[] {}, 0, mac, 0, 5);
                
                byte[] ksn = HexUtil.hexToBytes(outMac);
                System.arraycopy(ksn, 0, mac, 5, 20);
            }
            
            // 更新DES
            boolean desReady = false;
            byte[] des = new byte[25];
            if (outTrack != null && outTrack.trim().length() > 0
                    && outTrack.length() % 2 == 0) {
                System.arraycopy(new byte[] {}, 0, des, 0, 5);
                
                byte[] ksn = HexUtil.hexToBytes(outTrack);
                System.arraycopy(ksn, 0, des, 5, 20);
                desReady = true;
            }
            
            try {
                if(!isConnected()){
                    Logger.e("当前无设备连接");
                    return -1;
                }
                if (pinReady) {
                    byte[] response_buffer = new byte[300];
                    int result =
                            deviceApi.transCommand(pin, pin.length,
                                    response_buffer, 3000);
                    if (result > 0) {
                        byte[] response = new byte[result];
                        System.arraycopy(response_buffer, 0, response, 0, result);
                        if (response[result - 2] == (byte)0x90
                                && response[result - 1] == (byte)0x00) {
                            Logger.d("");
                        } else {
                            Logger.d("");
                            return -33;
                        }
                    } else {
                        Logger.d("指令交互超时");
                        // All three writes share -31 for a missing reply, so the code alone does
                        // not show which key failed. Status failures, by contrast, are told apart
                        // as -33, -34 and -35.
                        return -31;
                    }
                }
                if (macReady) {
                    byte[] response_buffer = new byte[300];
                    int result =
                            deviceApi.transCommand(mac, mac.length,
                                    response_buffer, 3000);
                    if (result > 0) {
                        byte[] response = new byte[result];
                        System.arraycopy(response_buffer, 0, response, 0, result);
                        if (response[result - 2] == (byte)0x90
                                && response[result - 1] == (byte)0x00) {
                            Logger.d("");
                        } else {
                            Logger.d("");
                            return -34;
                        }
                    } else {
                        Logger.d("指令交互超时");
                        return -31;
                    }
                }
                if (desReady) {
                    byte[] response_buffer = new byte[300];
                    int result =
                            deviceApi.transCommand(des, des.length,
                                    response_buffer, 3000);
                    if (result > 0) {
                        byte[] response = new byte[result];
                        System.arraycopy(response_buffer, 0, response, 0, result);
                        if (response[result - 2] == (byte)0x90
                                && response[result - 1] == (byte)0x00) {
                            Logger.d("");
                        } else {
                            Logger.d("");
                            return -35;
                        }
                    } else {
                        Logger.d("指令交互超时");
                        return -31;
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
    }
    
    /**
     * 获取IC卡55域数据 
     * @return  String 有效值且有获取到详细信息 ； 无效时返回 null
     */
    @Override
    public String getIcCardData55() {
        // part7 is set only by the IC path of doTrade, as upper-case hex.
        return cardInfo !=null? cardInfo.getPart7():null;
    }
    
    /**
     * 获取IC卡号 
     * @return  String 有效值 ；无效时返回 null
     */
    @Override
    public String getIcCardNumber() {
        // Reads the same part1 that getCardNum returns.
        return cardInfo !=null? cardInfo.getPart1():null;
    }
    
    /**
     * 获取IC卡序列号 
     * @return  String 有效值 ；无效时返回 null
     */
    @Override
    public String getIcCardSerialNum() {
        // Holds the "0"-prefixed sequence number from the IC path.
        return cardInfo !=null? cardInfo.getPart6():null;
    }
    
    /**
     * 获取IC卡磁道信息 
     * @return  String 有效值 ；无效时返回 null
     */
    @Override
    public String getIcCardEncTrack2Data() {
        // Reads part8, which only the IC path fills. Magnetic-stripe track 2 is under part2.
        return cardInfo !=null? cardInfo.getPart8():null;
    }
    
    /**
     * 计算MAC 
     * @param   data 需要计算的数据
     * @return  int 0 成功；小于0 失败
     */
    @SuppressLint("NewApi")
    @Override
    public int getMacData(String data) {
        // A null or blank input returns -72. Otherwise the MAC is every reply byte before the
        // status word, stored as upper-case hex. It returns -71 for no reply, -73 for a bad status
        // and -74 for an exception, and none of these failures clears a previous macInfo.
        if (data == null || data.trim().length() == 0) {
            Logger.e("计算MAC失败:传入的数据长度有误");
            return -72;
        } else {
            byte[] body = null;
            try {
                // US-ASCII is always available in Java, so the catch does not fire in practice.
                // Characters outside ASCII are encoded as '?'.
                body = data.getBytes("US-ASCII");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            byte[] apdu_head;
            // From 256 bytes up, a seven-byte header is used that ends in the length's high and
            // low bytes. For example, 300 bytes gives 300 / 256 = 1 and 300 % 256 = 44, so the
            // header ends 0x01 0x2C. Lengths of 65536 or more wrap in the high byte.
            if (body.length < 256) {// 真实数据长度<256
                apdu_head = new byte[] {};
            } else {// 真实数据长度 >=256
                apdu_head = new byte[] {(byte) 0xF0, (byte) 0xA6, 0x00, 0x00, 0x00,
                (byte) (body.length / 256), (byte) (body.length % 256) };
            }
            byte[] bulk = new byte[apdu_head.length + body.length];
            System.arraycopy(apdu_head, 0, bulk, 0, apdu_head.length);
            System.arraycopy(body, 0, bulk, apdu_head.length, body.length);
            
            int result = 0;
            try {
                if(!isConnected()){
                    Logger.e("当前无设备连接");
                    return -1;
                }
                // The MAC reply must fit in 300 bytes, status included.
                byte[] response_buffer = new byte[300];
                result =
                        deviceApi.transCommand(bulk, bulk.length, response_buffer,
                                3000);
                if (result > 0) {
                    byte[] response = new byte[result];
                    System.arraycopy(response_buffer, 0, response, 0, result);
                    // calculate
                    if (response[result - 2] == (byte) 0x90
                            && response[result - 1] == 0x00) {
                        Logger.d("");
                        macInfo = new PosDataItem();
                        byte[] mac =
                                Arrays.copyOfRange(response, 0, result - 2);
                        macInfo.setPart1(HexUtil.bytesToHex(mac).toUpperCase());
                        return 0;
                    } else {
                        Logger.d("");
                        return -73;
                    }
                } else {
                    Logger.d("指令交互超时");
                    return -71;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = -74;
            }
            return result;
        }
    }
    
    /**
     * 开启debug log函数
     * 
     * @param enable
     *            Mpos Adapter 内部Log 开关
     */
    @Override
    public void setDebugMode(boolean enable) {
        // Logger's debug switch is static, so this affects the log output of every class that uses
        // Logger, not just this instance.
        Logger.setDebug(enable);
    }
    
    @Override
    public void Close() {
        // Nothing happens when the static connection flags say there is no link. Errors from
        // disconnecting are only printed. The broadcast receiver stays registered until Destroy is
        // called.
        if(!isConnected()){
            Logger.e("无设备连接，无需要断开！");
            return;
        }
        try {
            deviceApi.disConnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
