/*
 * Manages one classic Bluetooth link to a remote device and relays Bluetooth events to a
 * BluetoothCallback. The constructor registers a receiver that forwards adapter, discovery and
 * bond broadcasts straight to the callback. connect() starts a ConnectThread that cancels
 * discovery, opens an RFCOMM socket and hands it to a ConnectedThread. That thread joins incoming
 * bytes into frames with PacketFramer, answers each complete frame with the stored ack frame and
 * delivers it to the DataListener through the CallbackDispatcher. The state field (0, 1, 2) and
 * waitingResponse are shared between caller threads and worker threads, and most changes to them
 * are made while holding the client's monitor.
 */
package com.dalledor.zxbbluetooth.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import b.a.a.a.a_2;

import com.dalledor.zxbbluetooth.sdk.util.Logger;
import com.dalledor.zxbbluetooth.sdk.util.PacketFramer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * 蓝牙客户端实现
 */
public class BluetoothClient {

    /**
     * Service-record UUID given to createInsecureRfcommSocketToServiceRecord: the standard Serial
     * Port Profile UUID.
     */
    private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context context;
    private BluetoothAdapter adapter;
    private CallbackDispatcher dispatcher;
    private StateReceiver receiver;

    // 连接状态：0 未连接，1 连接中，2 已连接
    private int state;
    /**
     * Set by ConnectThread once the socket connects and cleared by disconnect(); in this class it
     * is only used for logging.
     */
    private BluetoothDevice connectedDevice;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * True from a write() until the next complete frame or the next notifyState; while it is true,
     * write() reports error -5 instead of sending.
     */
    private boolean waitingResponse;

    /**
     * Must be set before any broadcast or connection event arrives, because every use calls it
     * without a null check.
     */
    private BluetoothCallback callback;
    private DataListener dataListener;

    /**
     * 构造器
     *
     * @param context 上下文
     */
    public BluetoothClient(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        this.receiver = new StateReceiver();
        // The receiver stays registered until close() unregisters it, so each client must be
        // closed to release it.
        context.registerReceiver(receiver, filter);
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // Dispatcher callbacks are posted to the main looper, so they run on the UI thread
        // whichever worker thread raised them.
        this.dispatcher = new CallbackDispatcher(new Handler(Looper.getMainLooper()));
        this.state = 0;
        this.waitingResponse = false;
    }

    protected void setCallback(BluetoothCallback callback) {
        this.callback = callback;
    }

    protected void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    // /////////////////////////////////////////////////////////////////////////

    /**
     * 响应状态广播
     */
    private class StateReceiver extends BroadcastReceiver {

        /**
         * Runs on the thread the receiver was registered for and calls the callback directly, not
         * through the dispatcher.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.info("蓝牙已关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.info("蓝牙已打开");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.info("正在打开蓝牙");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.info("正在关闭蓝牙");
                        break;
                }
                // The raw EXTRA_STATE value is forwarded even when it matches none of the four
                // logged cases.
                callback.onAdapterState(state);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices whose name is null are dropped, so onDeviceFound only ever sees named
                // devices.
                if (device.getName() != null) {
                    short rssi = intent.getExtras().getShort(
                            BluetoothDevice.EXTRA_RSSI);
                    Logger.debug("搜索到设备 " + device.getName() + ", RSSI:" + rssi);
                    callback.onDeviceFound(device, rssi);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Logger.debug("开始搜索蓝牙设备");
                callback.onDiscoveryStarted();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.debug("搜索蓝牙设备结束");
                callback.onDiscoveryFinished();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bondState = intent.getExtras().getInt(
                        BluetoothDevice.EXTRA_BOND_STATE);
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        Logger.info("已取消绑定 " + device.getName());
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Logger.info("正在绑定 " + device.getName());
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Logger.info("已绑定 " + device.getName());
                        break;
                }
                callback.onBondState(device, bondState);
            }
        }

    }

    // /////////////////////////////////////////////////////////////////////////

    /**
     * 更新连接状态
     */
    private void notifyState(BluetoothDevice device, int state) {
        // Every state change clears waitingResponse, so a request left pending by a lost or
        // replaced link cannot block later writes.
        waitingResponse = false;
        Logger.debug("蓝牙连接状态: " + state);
        this.state = state;
        // The state is stored now but the callback runs later on the main thread, so getState()
        // may already show a newer value by then.
        dispatcher.dispatchConnectionState(callback, device, state);
    }

    /**
     * 释放资源
     */
    public void close() {
        // Discovery and the link are shut down first. IllegalArgumentException, which
        // unregisterReceiver throws for an unregistered receiver, is swallowed, and nulling
        // context makes a second close() skip unregistering.
        try {
            cancelDiscovery();
            disconnect();
            if (context != null) {
                context.unregisterReceiver(receiver);
                context = null;
            }
        } catch (IllegalArgumentException e) {
            // do nothing
        }
    }

    // /////////////////////////////////////////////////////////////////////////

    /**
     * 连接蓝牙设备
     *
     * @param device 待连接的远程蓝牙设备
     */
    public void connect(BluetoothDevice device) {
        // A connect() during connecting (state 1) is ignored; an established link (state 2) is
        // replaced instead.
        synchronized (this) {
            if (state == 1)
                return;
        }
        if (device != null) {
            Logger.debug("正在连接: " + device.getName());
            // Closes any earlier connect or connected thread before the new one is built.
            disconnect();
            // The constructor creates the socket on this thread; on failure it reports -2 and
            // leaves the socket null, and run() then falls back to state 0.
            connectThread = new ConnectThread(device);
            synchronized (this) {
                // State 1 is set before the thread starts, so a concurrent connect() already sees
                // it.
                notifyState(device, 1);
            }
            connectThread.start();
        }
    }

    /**
     * 按MAC地址连接蓝牙设备
     *
     * @param mac 待连接蓝牙设备的MAC地址
     */
    public void connectAddress(String mac) {
        connect(adapter.getRemoteDevice(mac));
    }

    /**
     * 启用或停用日志记录
     *
     * @param enabled 是否启用
     */
    public void setLogEnabled(boolean enabled) {
        Logger.setEnabled(enabled);
    }

    // /////////////////////////////////////////////////////////////////////////

    /**
     * 与蓝牙连接的数据线程
     */
    private class ConnectedThread extends Thread {

        private BluetoothDevice device;
        private BluetoothSocket socket;

        private InputStream inputStream;
        private OutputStream outputStream;

        /**
         * Collects bytes across reads until PacketFramer recognises an ack frame or a complete
         * frame; it is reset after each.
         */
        private ByteArrayOutputStream frameBuffer;

        /**
         * Holds the latest ack frame received. Bytes past 12 are cut off, and a shorter frame
         * leaves older trailing bytes in place. It is echoed back after every complete data frame.
         */
        private byte[] ackFrame = new byte[12]; // 响应帧
        private byte[] readBuffer; // 完整帧

        /**
         * 构造器
         *
         * @param device 已连接的蓝牙设备
         * @param socket 已连接的Socket
         */
        public ConnectedThread(BluetoothDevice device, BluetoothSocket socket) {
            this.device = device;
            this.socket = socket;
            // If getting either stream fails, the streams stay null and only a log line is
            // written.
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
                this.frameBuffer = new ByteArrayOutputStream();
            } catch (IOException e) {
                Logger.error("蓝牙Socket未创建!");
            }
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        /**
         * 释放资源
         */
        public void close() {
            // Closing the socket makes the blocking read in run() throw, which ends the loop.
            try {
                socket.close();
            } catch (IOException e) {
                Logger.error("蓝牙Socket关闭异常!");
            }
        }

        /**
         * 发送数据
         *
         * @param writeData 待发送数据
         */
        public void write(byte[] writeData) {
            try {
                Logger.debug("writeData = " + a_2.a(writeData));
                outputStream.write(writeData);
            } catch (IOException e) {
                Logger.error("蓝牙发送数据异常!");
            }
        }

        @Override
        public void run() {
            // Data is read in chunks of up to 64 bytes; longer frames arrive over several reads
            // and are joined in frameBuffer.
            byte[] buffer = new byte[64];
            int bytes;
            // 循环读取输入流
            while (true) {
                try {
                    bytes = inputStream.read(buffer);
                    if (bytes == -1)
                        throw new IOException("end of stream");
                    if (bytes != -1) { // 读取完成应该为-1
                        frameBuffer.write(buffer, 0, bytes);
                        // Holds all bytes since the last reset. For example, a 70-byte frame read
                        // as 40 + 30 bytes is incomplete on the first pass and kept; on the second
                        // pass all 70 bytes are checked.
                        byte[] receivedData = frameBuffer.toByteArray();
                        // 分析帧类型
                        if (PacketFramer.isAckFrame(receivedData)) {
                            // 响应帧内容缓冲
                            System.arraycopy(receivedData, 0, ackFrame,
                                    0, Math.min(receivedData.length, ackFrame.length));
                            frameBuffer.reset();
                            continue;
                        } else if (!PacketFramer.isCompleteFrame(receivedData)) {
                            continue;
                        }
                    }
                    // Only a complete frame reaches this point: it allows the next write, replies
                    // with ackFrame, and delivers a fresh array, so resetting the buffer
                    // afterwards does not change the delivered data.
                    waitingResponse = false;
                    outputStream.write(ackFrame); // 发送响应帧
                    readBuffer = frameBuffer.toByteArray();
                    Logger.debug("readData = " + a_2.a(readBuffer));
                    dispatcher.dispatchData(dataListener, readBuffer);
                    frameBuffer.reset();
                } catch (IOException e) {
                    // Any IOException lands here, including end of stream and a socket closed by
                    // disconnect(), and the loop then ends.
                    Logger.error(device.getName() + " connection was lost");
                    // A link replaced by a newer connect() does not report state 0.
                    synchronized (BluetoothClient.this) {
                        if (state == 2)
                            notifyState(device, 0);
                    }
                    break;
                }
            }
        }

    }

    /**
     * 连接蓝牙的线程
     */
    private class ConnectThread extends Thread {

        private BluetoothDevice device;
        private BluetoothSocket socket;

        /**
         * 构造器
         *
         * @param device 待连接的蓝牙设备
         */
        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket tmp = null;
            try {
                tmp = createSocket(this.device);
            } catch (Exception e) {
                Logger.error("蓝牙Socket创建异常!");
                // Reported through the dispatcher, so onError(-2) runs later on the main thread.
                dispatcher.dispatchError(callback, -2);
            }
            socket = tmp;
        }

        /**
         * 创建连接socket
         */
        private BluetoothSocket createSocket(BluetoothDevice device)
                throws IOException, IllegalAccessException, NoSuchMethodException,
                InvocationTargetException {
            // 常规尝试
            BluetoothSocket socket = device
                    .createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            // 若不行则反射创建
            if (socket == null) {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                if (socket == null) {
                    // Reflective fallbacks call the int-argument socket methods with 6 as the
                    // argument; reflection failures propagate to the constructor's catch.
                    socket = (BluetoothSocket) device.getClass()
                            .getMethod("createInsecureRfcommSocket",
                                    new Class[]{int.class}).invoke(device, 6);
                    if (socket == null) {
                        socket = (BluetoothSocket) device.getClass()
                                .getMethod("createRfcommSocket",
                                        new Class[]{int.class}).invoke(device, 6);
                    }
                }
            }
            // May still be null if every attempt returned null; run() then treats the connection
            // as failed.
            return socket;
        }

        /**
         * 释放资源
         */
        public void close() {
            try {
                // Aborts a blocking socket.connect() in run(), which then takes the failure path.
                socket.close();
            } catch (IOException e) {
                Logger.error("蓝牙Socket关闭异常!");
            }
        }

        @Override
        public void run() {
            // 取消搜索
            cancelDiscovery();
            // Socket creation failed, so the state goes straight back to 0.
            if (socket == null) {
                synchronized (BluetoothClient.this) {
                    connectThread = null;
                }
                notifyState(device, 0);
                return;
            }
            // 阻塞或超时
            try {
                // Blocks until the link is up or fails.
                socket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    socket.close();
                } catch (IOException e1) {
                    Logger.error("蓝牙Socket关闭异常!");
                }
                Logger.error("连接失败: " + device.getName());
                notifyState(device, 0);
                // Failure reports state 0 first and then error -3; both are posted in that order.
                dispatcher.dispatchError(callback, -3);
                return;
            }
            // 更新当前连接会话
            connectedDevice = device;
            // 清除连接线程引用
            synchronized (BluetoothClient.this) {
                connectThread = null;
            }
            // 创建通信线程
            connectedThread = new ConnectedThread(device, socket);
            // 开启通信线程
            connectedThread.start();
            // 记录日志并更新状态
            Logger.debug("已连接: " + device.getName());
            // State 2 is set only after the reader thread has started; until then write() rejects
            // with -4.
            notifyState(device, 2);
            // 重置打包器
            PacketFramer.reset();
        }

    }

    // /////////////////////////////////////////////////////////////////////////

    /**
     * 发送数据
     *
     * @param writeData 待发送数据
     */
    protected void write(byte[] writeData) {
        synchronized (this) {
            // Needs a connected state and a reader thread, or it reports -4; only one request may
            // be outstanding, or it reports -5. Errors are dispatched, never thrown.
            if (state == 2 && connectedThread != null) {
                if (!waitingResponse) {
                    // 等待读取数据
                    waitingResponse = true;
                    // 写入
                    connectedThread.write(writeData);
                } else {
                    dispatcher.dispatchError(callback, -5);
                }
            } else {
                dispatcher.dispatchError(callback, -4);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////

    /**
     * 打开蓝牙
     */
    public boolean enable() {
        // Returns the result of adapter.enable() only when Bluetooth is off, and true when it is
        // already on; the actual change arrives later through onAdapterState.
        if (!isEnabled())
            return adapter.enable();
        return true;
    }

    /**
     * 检查蓝牙是否可用
     */
    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    /**
     * 是否正在枚举远程蓝牙设备
     */
    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    /**
     * 取消枚举远程蓝牙设备
     */
    public boolean cancelDiscovery() {
        // Returns true when no discovery is running; otherwise returns the result of the cancel
        // request.
        return (!isDiscovering() || adapter.cancelDiscovery());
    }

    /**
     * 断开连接
     */
    public void disconnect() {

        // Does not change state itself; closing the sockets makes the threads exit, and
        // ConnectedThread reports 0 only if the state is still 2.
        if (connectThread != null) {
            connectThread.close();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }

        if (connectedDevice != null) {
            Logger.error("断开连接: " + connectedDevice.getName());
            connectedDevice = null;
        }

    }

    /**
     * 获取连接状态
     */
    public int getState() {
        // 0 means not connected, 1 connecting, 2 connected; read without holding the lock.
        return state;
    }

}
