/*
 * Process-wide manager that owns one device driver and its connection and moves through NOT_INIT,
 * DISCONNCECTED, CONNECTING, CONNECTED and DISCONNECTING. The expected order of calls is init,
 * then connect, then disconnect or release. init stores a driver, the connection parameters and a
 * listener. connect asks the driver for a DeviceConnection. disconnect closes that connection on a
 * helper thread. release returns everything to NOT_INIT. Except for the final resets in
 * DisconnectThread and release, state changes happen while holding the static logger's monitor.
 * Calls made in the wrong state are logged and ignored, not thrown.
 */
package com.newland.me.impl;

import android.content.Context;

import com.newland.me.DeviceManager;
import com.newland.mtype.DeviceConnection;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.conn.DeviceParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.log.Logger;
import com.newland.mtype.log.LoggerFactory;

/*
设备管理类
 */
public class DeviceManagerImpl implements DeviceManager {

    private static DeviceManagerImpl instance;
    private static Logger logger = LoggerFactory
            .getLogger(DeviceManagerImpl.class);
    /**
     * Set only by a successful connect() and cleared by DisconnectThread or release(), so
     * getConnection returns null otherwise.
     */
    private DeviceConnection connection;
    private DeviceDriver driver;
    private DeviceEventListener<Object> listener;
    private DeviceParams connParams;
    private DeviceConnState state = DeviceConnState.NOT_INIT;
    private DisconnectThread disconnectThread;
    private Context context;

    private DeviceManagerImpl() {
    }

    /**
     * Lazy singleton creation, guarded by the same monitor used for state changes.
     */
    public static final DeviceManager getInstance() {
        synchronized (logger) {
            if (instance == null) {
                instance = new DeviceManagerImpl();
            }
        }
        return instance;
    }

    /**
     * release() runs first and leaves state at NOT_INIT, so the check below passes unless another
     * thread changes state in between. Afterwards state is DISCONNCECTED and connect() may be
     * called. release() does not clear the listener; it stays until replaced here.
     */
    public void init(Context context, DeviceDriver driver,
                     DeviceParams connParams, DeviceEventListener<Object> listener) {
        this.release();
        synchronized (logger) {
            if (this.state != DeviceConnState.NOT_INIT) {
                logger.info("not expected state to init!" + this.state);
                return;
            }
            this.driver = driver;
            this.connParams = connParams;
            this.context = context;
            this.listener = listener;
            this.state = DeviceConnState.DISCONNCECTED;
        }

    }

    /**
     * Creates the driver through its no-argument constructor. Any failure, including a class that
     * is not a DeviceDriver, becomes a DeviceRTException with code -100.
     */
    @Override
    public void init(Context context, String driverClass,
                     DeviceParams connParams, DeviceEventListener<Object> listener) {
        DeviceDriver driverInstance = null;
        try {
            Class<?> driverClazz = Class.forName(driverClass);
            if (driverClazz == null) {
                throw new DeviceRTException(
                        -100,
                        "driver class not found!" + driverClass);
            }
            driverInstance = (DeviceDriver) driverClazz
                    .newInstance();
        } catch (Exception e) {
            throw new DeviceRTException(
                    -100,
                    "create driver failed!" + driverClass, e);
        }
        this.init(context, driverInstance, connParams, listener);

    }

    /**
     * Proceeds only from DISCONNCECTED. CONNECTING is set first, so a concurrent second connect()
     * returns early.
     */
    @Override
    public void connect() {
        synchronized (logger) {
            if (DeviceConnState.DISCONNCECTED != this.state) {
                logger.info("not expected state to connect!" + this.state);
                return;
            }
            this.state = DeviceConnState.CONNECTING;
        }
        try {
            // The driver call runs outside the lock so a slow connect does not block disconnect()
            // or release(), which may move state away from CONNECTING meanwhile.
            DeviceConnection conn = this.driver.connect(context, this.connParams,
                    this.listener);
            synchronized (logger) {
                if (this.state == DeviceConnState.CONNECTING) {
                    connection = conn;
                    this.state = DeviceConnState.CONNECTED;
                    return;
                }
            }
            // Reached when state left CONNECTING during the driver call; the new connection is
            // closed and never published.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception closeError) {
                    logger.error("failed to disconnect!", closeError);
                }
            }
        } catch (Exception e) {
            // Moves state to DISCONNECTING, and DisconnectThread later sets DISCONNCECTED so
            // connect() can be retried; the error is then rethrown.
            this.disconnect(e);
            throw e;
        }

    }

    @Override
    public DeviceConnection getConnection() {
        return this.connection;
    }

    @Override
    public void disconnect() {
        disconnect(null);

    }

    @Override
    public DeviceConnState getDeviceConnState() {
        return this.state;
    }

    private void disconnect(Throwable cause) {
        synchronized (logger) {
            if (this.state != DeviceConnState.CONNECTED
                    && this.state != DeviceConnState.CONNECTING) {
                logger.info("not expected state to disconnect!" + this.state);
                return;
            }
            this.state = DeviceConnState.DISCONNECTING;
        }
        disconnectThread = new DisconnectThread();
        disconnectThread.start();
        try {
            // Waits at most 300 ms. If closing takes longer, the call returns with state still
            // DISCONNECTING, and connect() is refused until the thread finishes.
            disconnectThread.join(300L);
        } catch (InterruptedException ignore) {

        }

    }

    /**
     * Unlike disconnect(), this waits without limit for the close thread. Even if that wait is
     * interrupted, the finally block clears the connection, driver, parameters and context and
     * sets NOT_INIT.
     */
    public void release() {
        this.disconnect(null);

        try {
            if (this.disconnectThread != null) {
                this.disconnectThread.join();
                this.disconnectThread = null;
            }
        } catch (InterruptedException e) {
            return;
        } finally {
            this.connection = null;
            this.driver = null;
            this.connParams = null;
            this.context = null;
            this.state = DeviceConnState.NOT_INIT;
        }

    }

    /**
     * Closes only if state is still DISCONNECTING. The finally block sets DISCONNCECTED even when
     * close() throws, so a failed close does not block later connects.
     */
    private class DisconnectThread extends Thread {
        @Override
        public void run() {
            try {
                synchronized (logger) {
                    if (state == DeviceConnState.DISCONNECTING
                            && connection != null) {
                        connection.close();
                        connection = null;
                    }
                }
            } catch (Exception e) {
                logger.error("failed to disconnect!", e);
            } finally {
                state = DeviceConnState.DISCONNCECTED;
            }
        }
    }

}
