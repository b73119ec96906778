/*
 * Manages one RFCOMM link to a Bluetooth device. connect() tears down any existing link and starts
 * a ConnectThread, which opens the socket and, on success, hands it to a ConnectedThread that
 * reassembles incoming frames and posts them to the DataListener. Connection state, awaitingReply
 * and the two thread references are shared by the caller's thread and both worker threads. The
 * thread references change only while the client's monitor is held, and each worker checks them
 * before reporting, so a stale thread cannot override a newer connection. Adapter, discovery and
 * bond broadcasts reach the BluetoothListener through a receiver that the constructor registers
 * and close() unregisters.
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import common.lib.util.codec.ByteConverter;
import com.dalledor.qpos.sdk.util.Logger2;
import com.dalledor.qpos.sdk.util.PacketCodec;

/**
 * 蓝牙客户端.
 */
public class BluetoothClient
{
    /**
     * Standard Serial Port Profile UUID, used as the service record when ConnectThread creates its
     * socket.
     */
    private static final UUID serialUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothListener listener;
    private DataListener dataListener;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private BluetoothReceiver receiver;
    private BluetoothDevice connectedDevice;
    // 连接状态: 0 未连接, 1 正在连接, 2 已连接
    private volatile int state;
    /**
     * Set by sendData once its checks pass, and cleared when a complete frame is read or on any
     * state change; while it is true, sendData rejects new requests with error -4.
     */
    private volatile boolean awaitingReply;

    /**
     * Posts connection, error and data callbacks to the main looper, so those listener calls never
     * run on the worker threads.
     */
    private CallbackExecutor dispatcher;

    /**
     * The receiver registered here stays registered until close() runs, so each client should be
     * closed when it is no longer needed.
     */
    public BluetoothClient(Context context)
    {
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        receiver = new BluetoothReceiver();
        context.registerReceiver(receiver, filter);
        adapter = BluetoothAdapter.getDefaultAdapter();

        dispatcher = new CallbackExecutor(new Handler(Looper.getMainLooper()));
        state = 0;
        awaitingReply = false;
    }

    /**
     * Every connection state change goes through here. It clears awaitingReply so a pending
     * request cannot keep blocking sendData after a drop or reconnect, forgets connectedDevice on
     * state 0, and posts onConnectionState to the main thread. It is called both inside and
     * outside the client's monitor.
     */
    private void setConnectionState(BluetoothDevice device, int state)
    {
        this.awaitingReply = false;
        Logger2.debug("蓝牙连接状态: " + state);
        this.state = state;
        if (this.state == 0)
        {
            this.connectedDevice = null;
        }
        dispatcher.dispatchConnectionState(listener, device, state);
    }

    /**
     * 蓝牙设备广播接收器.
     */
    private class BluetoothReceiver extends BroadcastReceiver
    {
        /**
         * Runs on the thread that delivers broadcasts and calls the listener directly, not through
         * the dispatcher; each branch logs, then forwards values taken from the intent's extras.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // 蓝牙状态改变
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // Every adapter state, including any not matched by the cases below, is forwarded
                // unchanged to onAdapterStateChanged.
                int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                switch (state)
                {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger2.warn("正在打开蓝牙");
                        break;

                    case BluetoothAdapter.STATE_ON:
                        Logger2.warn("蓝牙已打开");
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger2.warn("正在关闭蓝牙");
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        Logger2.warn("蓝牙已关闭");
                        break;
                }
                BluetoothClient.this.listener.onAdapterStateChanged(state);
            }
            // 发现蓝牙设备
            else if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // RSSI arrives as a short extra and is passed on unchanged.
                short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
                Logger2.debug("搜索到设备 " + device.getName() + ", RSSI:" + (int) rssi);
                BluetoothClient.this.listener.onDeviceFound(device, rssi);
            }
            // 开始搜索蓝牙设备
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
            {
                Logger2.debug("开始搜索蓝牙设备");
                BluetoothClient.this.listener.onDiscoveryStarted();
            }
            // 搜索蓝牙设备结束
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {
                Logger2.debug("搜索蓝牙设备结束");
                BluetoothClient.this.listener.onDiscoveryFinished();
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int bond = intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);
                switch (bond)
                {
                    case BluetoothDevice.BOND_BONDING:
                        Logger2.warn("正在绑定 " + device.getName());
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Logger2.warn("已绑定 " + device.getName());
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Logger2.warn("已取消绑定 " + device.getName());
                        break;
                }
                BluetoothClient.this.listener.onBondStateChanged(device, bond);
            }
        }

    }

    /**
     * 蓝牙数据收发线程.
     *
     */
    private class ConnectedThread extends Thread
    {
        private BluetoothDevice device;
        private BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        /**
         * Collects bytes across reads until they form one complete frame; it is reset after each
         * dispatch.
         */
        private ByteArrayOutputStream buffer;

        /**
         * If the stream lookup fails, the error is only logged and the stream fields stay null.
         */
        public ConnectedThread(BluetoothDevice device, BluetoothSocket socket)
        {
            this.device = device;
            this.socket = socket;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try
            {
                inputStream = this.socket.getInputStream();
                outputStream = this.socket.getOutputStream();
                buffer = new ByteArrayOutputStream();
            }
            catch (IOException e)
            {
                Logger2.error("蓝牙Socket未创建!");
            }
            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }

        public void close()
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Logger2.error("蓝牙Socket关闭异常!");
            }
        }

        /**
         * Loops on blocking reads until the socket fails or reaches end of stream. Each read of up
         * to 100 bytes is appended to buffer, and the whole buffer is checked after every read.
         * Example: a 13-byte frame arrives as 8 bytes, then 5. The first check fails because the
         * buffer holds fewer than 9 bytes; the second passes because the declared length works out
         * to 13.
         */
        @Override
        public void run()
        {
            int len = 0;
            byte[] bytes = new byte[100];
            while (true)
            {
                try
                {
                    // 读数据
                    len = inputStream.read(bytes);
                    // End of stream ends the link like a read failure.
                    if (len == -1)
                    {
                        throw new IOException("end of stream");
                    }
                    if (len != -1)
                    {
                        buffer.write(bytes, 0, len);
                        // A partial frame keeps waiting for more bytes; nothing is dispatched
                        // until the buffer size equals the size the header declares.
                        if (!PacketCodec.isValidFrame(buffer.toByteArray()))
                        {
                            continue;
                        }
                    }

                    awaitingReply = false;
                    Logger2.debug("readData = " + ByteConverter.toHexString(buffer.toByteArray()));

                    // toByteArray returns a fresh copy, so resetting the buffer right afterwards
                    // does not change the array the main thread receives.
                    dispatcher.dispatchData(dataListener, buffer.toByteArray());

                    buffer.reset();
                }
                catch (IOException e)
                {
                    Logger2.error(device.getName() + " connection was lost");
                    // Any read failure ends this thread and reports state 0, unless a newer
                    // connection has taken over. This includes the socket being closed by disconnect().
                    synchronized (BluetoothClient.this)
                    {
                        // connect() calls disconnect() and assigns the new connectThread within
                        // one hold of the monitor, so when this check runs, a newer connection is
                        // visible and its state 1 is not overwritten with 0.
                        if (connectThread == null && (connectedThread == null || connectedThread == this))
                        {
                            setConnectionState(device, 0);
                        }
                    }
                    break;
                }
            }
        }


        /**
         * A write failure is only logged, and awaitingReply then stays true until a frame arrives
         * or the state changes.
         */
        public void write(byte[] bytes)
        {
            try
            {
                Logger2.debug("writeData = " + ByteConverter.toHexString(bytes));
                outputStream.write(bytes);
            }
            catch (IOException e)
            {
                Logger2.error("蓝牙发送数据异常!");
            }
        }
    }

    /**
     * 蓝牙连接线程.
     *
     *
     */
    private class ConnectThread extends Thread
    {
        private BluetoothSocket socket;
        private BluetoothDevice device;

        /**
         * If socket creation fails, error -1 is posted at once and the socket stays null; run()
         * then reports state 0 if this thread is still the current one.
         */
        public ConnectThread(BluetoothDevice device)
        {
            this.device = device;
            BluetoothSocket socket = null;
            try
            {
                socket = device.createInsecureRfcommSocketToServiceRecord(serialUuid);
            }
            catch (IOException e)
            {
                Logger2.error("蓝牙Socket创建异常!");
                dispatcher.dispatchError(listener, -1);
            }
            this.socket = socket;
        }

        public void close()
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                Logger2.error("蓝牙Socket关闭异常!");
            }
        }

        /**
         * Runs the blocking connect off the caller's thread. connect() holds the monitor while
         * starting this thread, so the synchronized blocks here wait until state 1 has been
         * reported.
         */
        @Override
        public void run()
        {
            if (socket == null)
            {
                synchronized (BluetoothClient.this)
                {
                    if (connectThread == this)
                    {
                        connectThread = null;
                        setConnectionState(device, 0);
                    }
                }
                return;
            }
            // 在连接到远程设备前，请务必停止搜索
            cancelDiscovery();
            try
            {
                // 连接然后返回
                socket.connect();
            }
            catch (IOException e)
            {
                // On failure the socket is closed, then state 0 is reported and error -2 is
                // posted, and both callbacks reach the main thread in that order.
                try
                {
                    socket.close();
                }
                catch (IOException err)
                {
                    Logger2.error("蓝牙Socket关闭异常!");
                }
                Logger2.error("连接失败: " + device.getName());

                // 连接失败, 状态置为未连接
                setConnectionState(device, 0);
                dispatcher.dispatchError(listener, -2);

                return;
            }

            // disconnect() logs and clears this field.
            connectedDevice = this.device;

            // 重置线程引用
            synchronized (BluetoothClient.this)
            {
                // connectThread differs from this thread when disconnect() or a newer connect()
                // replaced it while the socket was connecting.
                if (connectThread != this)
                {
                    // disconnect() closed the socket before the reader started.
                    if (connectThread == null && connectedThread == null)
                    {
                        setConnectionState(device, 0);
                    }
                    return;
                }
                connectThread = null;

                // The socket now belongs to the reader, and from here on disconnect() closes it
                // through connectedThread.
                connectedThread = new ConnectedThread(device, socket);
                connectedThread.start();

                Logger2.debug("已连接: " + device.getName());
                // State 2 is reported while the monitor is still held. If the reader fails at
                // once, its state 0 report waits for the monitor and is posted after this one.
                setConnectionState(device, 2);
            }
        }

    }

    /**
     * Each callback reads the listener when it is dispatched, so replacing it does not affect
     * callbacks that are already posted.
     */
    protected void setListener(BluetoothListener listener)
    {
        this.listener = listener;
    }

    protected void setDataListener(DataListener dataListener)
    {
        this.dataListener = dataListener;
    }

    /**
     * 关闭, 断开所有连接, 注销广播接收器.
     */
    public void close()
    {
        // Discovery and the links are stopped before the receiver is unregistered. Nulling context
        // makes a second call skip unregistering. The empty catch swallows the
        // IllegalArgumentException that unregisterReceiver throws for a receiver that is not
        // registered.
        try
        {
            cancelDiscovery();
            disconnect();
            if (context != null)
            {
                context.unregisterReceiver(receiver);
                context = null;
            }
        }
        catch (IllegalArgumentException e)
        {

        }
    }

    /**
     * 设置是否打印日志信息.
     *
     * @param debug 是否打印
     */
    public void setDebug(boolean debug)
    {
        Logger2.setEnabled(debug);
    }

    /**
     * Checks and claims the single request slot under the monitor, then writes outside it so a
     * blocking write does not hold up disconnect() or state changes. Example: two back-to-back
     * calls while connected; the first sets awaitingReply and writes, and the second gets error -4
     * and sends nothing.
     */
    protected void sendData(byte[] data)
    {
        ConnectedThread thread;
        synchronized (this)
        {
            // -3: 未连接
            if (state != 2 || connectedThread == null)
            {
                dispatcher.dispatchError(listener, -3);
                return;
            }
            // -4: 正在等待上一次的响应
            if (awaitingReply)
            {
                dispatcher.dispatchError(listener, -4);
                return;
            }
            thread = connectedThread;
            awaitingReply = true;
        }
        thread.write(data);
    }

    public void connectByAddress(String address)
    {
        // getRemoteDevice rejects a malformed address with IllegalArgumentException, which reaches
        // the caller.
        connect(adapter.getRemoteDevice(address));
    }

    /**
     * 根据设备连接.
     *
     */
    public void connect(BluetoothDevice device)
    {
        // A call made while state is 1 is ignored, even for a different device; from state 0 or 2
        // any current link is torn down first. Then state 1 is reported and the connect thread is
        // started, all under the monitor.
        synchronized (this)
        {
            if (state == 1)
            {
                return;
            }

            Logger2.debug("正在连接: " + device.getName());
            disconnect();
            connectThread = new ConnectThread(device);
            setConnectionState(device, 1);
            connectThread.start();
        }
    }

    /**
     * 是否正在搜索蓝牙设备.
     */
    public boolean isDiscovering()
    {
        return adapter.isDiscovering();
    }

    /**
     * 取消搜索蓝牙设备.
     *
     */
    public boolean cancelDiscovery()
    {
        // Returns true when no discovery is running; otherwise returns the adapter's own result.
        return isDiscovering() ? adapter.cancelDiscovery() : true;
    }

    /**
     * 断开连接.
     *
     */
    public synchronized void disconnect()
    {
        // Closing a socket makes the worker's blocked connect() or read() fail. That worker then
        // takes the monitor, finds its reference cleared and decides whether to report state 0.
        // This method reports no state itself.
        if (connectThread != null)
        {
            connectThread.close();
            connectThread = null;
        }

        if (connectedThread != null)
        {
            connectedThread.close();
            connectedThread = null;
        }

        if (connectedDevice != null)
        {
            Logger2.error("断开连接: " + connectedDevice.getName());
            connectedDevice = null;
        }
    }

}
