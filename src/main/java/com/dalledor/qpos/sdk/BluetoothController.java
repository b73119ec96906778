/*
 * Wraps the default Android Bluetooth adapter to discover, bond with and connect to one remote
 * device over an RFCOMM socket, then exchanges request and response packets with it. A broadcast
 * receiver registered in the constructor forwards adapter, discovery and bond events to the
 * BluetoothListener. connect starts a ConnectThread that blocks on the socket connect and, on
 * success, hands the socket to a ConnectedThread that buffers reads until PacketsUtils accepts a
 * complete packet. mState and mIsRunning are shared between callers and worker threads:
 * sendRequest allows one outstanding request, and each complete response or state change clears
 * the busy flag. Responses, errors and connection changes reach the listeners on the main thread
 * through ExecutorDelivery, so both listeners should be set right after construction.
 */
package com.dalledor.qpos.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import cn.com.fmsh.util.FM_Bytes;

import com.dalledor.qpos.dfh.api.Logger;
import com.dalledor.qpos.sdk.utils.PacketsUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙控制器
 *
 */
public class BluetoothController {

    /**
     * From BluetoothAdapter.getDefaultAdapter(), which is null on a device without Bluetooth;
     * every adapter call below then throws.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private BluetoothReceiver mBluetoothReceiver;

    /**
     * Set by ConnectThread once the socket connects; cleared by disconnect and by
     * setState(STATE_NONE).
     */
    private BluetoothDevice mConnectedDevice;

    /**
     * Gets adapter, discovery and bond events straight from onReceive, and connection states and
     * error codes through ExecutorDelivery; it is called without a null check.
     */
    private BluetoothListener mBluetoothListener;
    /**
     * Gets each complete response packet on the main thread.
     */
    private DataListener mResponseListener;

    /**
     * The standard Serial Port Profile UUID, used to open the RFCOMM socket to the device.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * 蓝牙包转发处理类
     */
    private ExecutorDelivery mExecutorDelivery;

    /**
     * 连接线程
     */
    private ConnectThread mConnectThread;
    /**
     * 保持连接线程
     */
    private ConnectedThread mConnectedThread;

    /**
     * STATE_NONE covers both idle and a failed or lost link; setState sends each of these values
     * to onConnectionState.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * 连接状态 0:出错, 1: 正在连接, 2: 已连接
     */
    private int mState;

    /**
     * 是否正在发包接包中
     */
    private boolean mIsRunning;

    /**
     * 蓝牙广播接收类
     */
    private class BluetoothReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.w("蓝牙已关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.w("蓝牙已打开");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.w("正在打开蓝牙");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.w("正在关闭蓝牙");
                        break;
                }
                // Called for every adapter state, including values the switch above does not log.
                mBluetoothListener.onAdapterStateChanged(state);
            } else if(BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bundle.getShort gives 0 when the extra is absent.
                short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                Logger.d("搜索到设备 " + device.getName() + ", RSSI:" + rssi);
                mBluetoothListener.onDeviceFound(device, rssi);
            } else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                Logger.d("开始搜索蓝牙设备");
                mBluetoothListener.onDiscoveryStarted();
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                Logger.d("搜索蓝牙设备结束");
                mBluetoothListener.onDiscoveryFinished();
            } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        Logger.w("已取消绑定 " + device.getName());
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Logger.w("正在绑定 " + device.getName());
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Logger.w("已绑定 " + device.getName());
                        break;
                }
                mBluetoothListener.onBondStateChanged(device, bondState);
            }
        }
    }

    /**
     * Registers the receiver on the given context; destroy must be called later to unregister it.
     */
    public BluetoothController(Context context){
        mContext = context;

        //注册广播接收监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mBluetoothReceiver = new BluetoothReceiver();
        // Registered without a Handler, so onReceive runs on the main thread.
        context.registerReceiver(mBluetoothReceiver, intentFilter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //主线程
        mExecutorDelivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        mState = STATE_NONE;
        mIsRunning = false;
    }

    /**
     * The receiver, the worker threads and ExecutorDelivery all call this listener, so it should
     * be set before connecting or scanning.
     */
    protected void setBluetoothListener(BluetoothListener bluetoothListener) {
        mBluetoothListener = bluetoothListener;
    }

    protected void setResponseListener(DataListener responseListener) {
        mResponseListener = responseListener;
    }

    /**
     * Returns true at once when already on; otherwise returns enable(), which only starts the
     * switch, with the result reported as ACTION_STATE_CHANGED to onAdapterStateChanged.
     */
    public boolean openBluetooth(){
        return !isEnabled() ? mBluetoothAdapter.enable() : true;
    }
    /**
     * Mirrors openBluetooth: true when already off, else the result of starting disable().
     */
    public boolean closeBluetooth(){
        return isEnabled() ? mBluetoothAdapter.disable() : true;
    }
    public boolean isEnabled(){
        return mBluetoothAdapter.isEnabled();
    }
    public boolean isDiscovery(){
        return mBluetoothAdapter.isDiscovering();
    }
    public Set<BluetoothDevice> getBondedDevices(){
        return mBluetoothAdapter.getBondedDevices();
    }

    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    /**
     * Asynchronous: devices arrive later as ACTION_FOUND broadcasts, bracketed by discovery
     * started and finished events.
     */
    public boolean startDiscovery(){
        return mBluetoothAdapter.startDiscovery();
    }
    /**
     * Returns true when no discovery is running, so callers can treat true as stopped.
     */
    public boolean cancelDiscovery(){
        return  isDiscovery() ? mBluetoothAdapter.cancelDiscovery() : true;
    }

    /**
     * Cancels discovery first because an active scan slows bonding, then calls createBond by
     * reflection; any reflection failure is printed and gives false.
     */
    public boolean createBond(BluetoothDevice bluetoothDevice){
        try {
            cancelDiscovery();
            Method mCreateBond = bluetoothDevice.getClass().getMethod("createBond");
            // True only means bonding started; the outcome comes through ACTION_BOND_STATE_CHANGED
            // to onBondStateChanged.
            return (Boolean) mCreateBond.invoke(bluetoothDevice);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed MAC address.
     */
    public boolean createBond(String macAddress){
        return createBond(mBluetoothAdapter.getRemoteDevice(macAddress));
    }

    /**
     * Same reflection pattern as createBond, for the hidden removeBond method; false on any lookup
     * or invocation failure.
     */
    public boolean removeBond(BluetoothDevice bluetoothDevice){
        try {
            cancelDiscovery();

            Logger.w("正在取消绑定 " + bluetoothDevice.getName());

            Method removeBond = bluetoothDevice.getClass().getMethod("removeBond");
            return (Boolean) removeBond.invoke(bluetoothDevice);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean removeBond(String macAddress){
        return removeBond(mBluetoothAdapter.getRemoteDevice(macAddress));
    }

    /**
     * Unbonds every paired device; each call's result is ignored.
     */
    public void removeAllBond(){
        Set<BluetoothDevice> deviceList = getBondedDevices();
        for (BluetoothDevice device: deviceList){
            removeBond(device);
        }
    }

    /**
     * Ignores the call while an attempt is in progress; otherwise tears down any existing link
     * first so only one connect or connected thread is alive.
     */
    public void connect(BluetoothDevice bluetoothDevice){
        synchronized (this) {
            if (mState == STATE_CONNECTING) {
                return;
            }
        }

        Logger.d("正在连接: " + bluetoothDevice.getName());

        // Closes sockets held by a previous attempt or link before the new ConnectThread opens its
        // own.
        disconnect();
        mConnectThread = new ConnectThread(bluetoothDevice);
        // Set before start so a second connect call during the attempt returns early at the check
        // above.
        setState(bluetoothDevice, STATE_CONNECTING);
        mConnectThread.start();
    }

    public void connect(String macAddress){
        connect(mBluetoothAdapter.getRemoteDevice(macAddress));
    }

    /**
     * Only closes sockets and forgets the device; a ConnectedThread blocked in read then fails and
     * reports STATE_NONE itself.
     */
    public void disconnect(){
        if(mConnectThread != null){
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if(mConnectedThread != null){
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        if (mConnectedDevice != null) {
            Logger.e("断开连接: " + mConnectedDevice.getName());
            mConnectedDevice = null;
        }
    }

    /**
     * 发送数据包
     * @param requestPackage
     */
    protected void sendRequest(byte[] requestPackage){
        // The thread is captured under the lock and written to outside it, so a blocking write
        // does not hold the monitor.
        ConnectedThread r ;
        //同步查看是否正在进行接包发包操作
        synchronized (this) {
            // Error -3: no connected link.
            if(mState != STATE_CONNECTED){
                mExecutorDelivery.postError(mBluetoothListener, -3);
                return;
            }
            // Error -4: a previous request has not received its complete response yet.
            if(mIsRunning){
                mExecutorDelivery.postError(mBluetoothListener, -4);
                return;
            }
            r = mConnectedThread;
            // Cleared again by ConnectedThread when a full packet arrives, or by setState on any
            // connection change.
            mIsRunning = true;
        }
        r.write(requestPackage);
    }

    /**
     * 发送数据包(忽略接包发包验证)
     * @param requestPackage
     * @param isIgnoreRunning
     */
    protected void sendRequest(byte[] requestPackage, boolean isIgnoreRunning) {
        // Clears the busy flag to send even while a previous response is pending; when false
        // the normal busy check applies.
        if(isIgnoreRunning) {
            mIsRunning = false;
        }
        sendRequest(requestPackage);
    }

    /**
     * Cancels discovery, closes the link and unregisters the receiver; the catch covers a receiver
     * that is already unregistered.
     */
    public void destroy(){
        try {
            cancelDiscovery();
            disconnect();
            if (mContext != null) mContext.unregisterReceiver(mBluetoothReceiver);
            // Nulling the context makes later destroy calls skip unregistering.
            mContext = null;
        } catch (IllegalArgumentException e) {
            //该广播没有注册或者已被注销,无需处理
        }
    }

    public void setDebug(boolean isDebug){
        Logger.setDebug(isDebug);
    }

    /**
     * 连接线程
     */
    private class ConnectThread extends Thread {
        private BluetoothSocket mSocket;
        private BluetoothDevice mDevice;

        /**
         * The socket is created on the caller's thread; on failure error -1 is posted and mSocket
         * stays null, which run turns into STATE_NONE.
         */
        public ConnectThread(BluetoothDevice device) {
            mDevice = device;
            BluetoothSocket tmp = null;

            //获取BluetoothSocket,用于连接,如果调用异常,通知错误
            try {
                tmp = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                Logger.e("蓝牙Socket创建异常!");
                mExecutorDelivery.postError(mBluetoothListener, -1);
            }
            mSocket = tmp;
        }

        public void run() {
            //取消搜索蓝牙，以免影响连接
            cancelDiscovery();
            // Socket creation failed in the constructor; report the attempt as ended.
            if (mSocket == null) {
                setState(mDevice, STATE_NONE);
                return;
            }
            try {
                //这个调用是阻塞的，须在新的线程中完成此任务
                mSocket.connect();
            } catch (IOException connectException) {
                // On failure the socket is closed, then STATE_NONE and error -2 are posted to the
                // same handler, so onConnectionState arrives before onError.
                try {
                    mSocket.close();
                } catch (IOException e2) {
                    Logger.e("蓝牙Socket关闭异常!");
                }
                Logger.e("连接失败: " + mDevice.getName());
                setState(mDevice, STATE_NONE);
                mExecutorDelivery.postError(mBluetoothListener, -2);
                return;
            }

            //连接成功,获取该蓝牙设备连接设备
            mConnectedDevice = mDevice;

            // 连接成功，重置ConnectThread
            synchronized (BluetoothController.this) {
                // Cleared under the lock so a later disconnect does not call cancel here and close
                // the socket now owned by ConnectedThread.
                mConnectThread = null;
            }
            //执行保持连接线程
            mConnectedThread = new ConnectedThread(mDevice, mSocket);
            // The reader starts before the state becomes CONNECTED; sendRequest rejects requests
            // until setState below runs.
            mConnectedThread.start();

            Logger.d("已连接: " + mDevice.getName());
            setState(mDevice, STATE_CONNECTED);
        }
        /**
         * 释放该连接
         */
        public void cancel() {
            // Closing the socket also aborts a connect() blocked in run, which then posts error
            // -2.
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                Logger.e("蓝牙Socket关闭异常!");
            }
        }
    }

    /**
     * Called from callers and worker threads; clearing the busy flag on every change keeps a
     * request lost with the link from blocking later sends.
     */
    private void setState(BluetoothDevice device, int state) {
        //重置接包发包状态
        mIsRunning = false;
        Logger.d("蓝牙连接状态: " + state);
        mState = state;
        //连接异常断开
        if(mState == STATE_NONE){
            mConnectedDevice = null;
        }
        // 在主线程通知蓝牙连接状态变化
        mExecutorDelivery.postConnectStateChanged(mBluetoothListener, device, state);
    }

    /**
     * 连接之后读写线程
     */
    private class ConnectedThread extends Thread {
        private BluetoothDevice mDevice;
        private BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;
        /**
         * Accumulates partial reads until PacketsUtils.checkPacketsLength accepts the buffered
         * bytes as one packet.
         */
        private ByteArrayOutputStream baos;

        public ConnectedThread(BluetoothDevice device, BluetoothSocket socket) {
            mDevice = device;
            mSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            //获取BluetoothSocket输入输出流,用于接收发送数据
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
                baos = new ByteArrayOutputStream();
            } catch (IOException e) {
                Logger.e("蓝牙Socket未创建!");
            }

            mInStream = tmpIn;
            mOutStream = tmpOut;
        }

        public void run() {
            // A packet longer than 100 bytes takes several reads: if it arrives as 100, 100 and 50
            // bytes, baos holds 100, 200, then 250 bytes before delivery.
            byte[] buffer = new byte[100];
            int bytes = 0;

            // 持续监听InputStream是否有数据
            while (true) {
                try {
                    // 从InputStream获取数据，并把它以字节型数组的方式写入buffer
                    bytes = mInStream.read(buffer);
                    // End of stream ends the link like a read failure.
                    if(bytes == -1) throw new IOException("end of stream");
                    if(bytes != -1){
                        baos.write(buffer,0, bytes);
                        //判断返回的数据包长度与实际接收的数据包是否相等,不相等则未接收完
                        if(!PacketsUtils.checkPacketsLength(baos.toByteArray())) continue;
                    }
                    // Cleared before posting, so a listener on the main thread can send the next
                    // request straight from onData.
                    mIsRunning = false;
                    Logger.d("readData = " + FM_Bytes.bytesToHexString(baos.toByteArray()));
                    // toByteArray returns a copy, so the reset below does not alter the array
                    // handed to the listener.
                    mExecutorDelivery.postResponse(mResponseListener, baos.toByteArray());
                    baos.reset();
                } catch (IOException e) {
                    //连接断开
                    Logger.e(mDevice.getName() + " connection was lost");
                    // The loop ends on a read failure, end of stream, or a socket closed by
                    // cancel.
                    setState(mDevice, STATE_NONE);
                    break;
                }
            }
        }

        /**
         * 写数据
         * @param buffer
         */
        public void write(byte[] buffer) {
            // A write failure is only logged; no error callback is posted.
            try {
                Logger.d("writeData = " + FM_Bytes.bytesToHexString(buffer));
                mOutStream.write(buffer);
            } catch (IOException e) {
                Logger.e("蓝牙发送数据异常!");
            }
        }

        /**
         * 释放该连接
         */
        public void cancel() {
            // Closing the socket makes the pending read in run throw, which reports STATE_NONE and
            // ends the thread.
            try {
                mSocket.close();
            } catch (IOException e) {
                Logger.e("蓝牙Socket关闭异常!");
            }
        }
    }

}
