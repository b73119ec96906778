/*
 * Scans for nearby Bluetooth devices for a fixed time and reports each named device once to a
 * listener. start registers a receiver for found and discovery-finished broadcasts. It also
 * launches a thread that starts discovery and polls until a deadline, a stop request or the
 * adapter being turned off. A discovery cycle can end early, so the receiver restarts it while
 * more than a second remains. On exit the thread unregisters the receiver, stops discovery and
 * posts onFinished. The singleton's device list, adapter and scan thread are shared by the
 * receiver, the scan thread and the callers of start and stop.
 */
package com.pax.commonlib.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;

import com.pax.commonlib.log.AppDebug;

import java.util.ArrayList;

public class BluetoothScan {
    
    /**
     * Both callbacks are posted through handler, so they run on the Looper of the thread that
     * created the scanner.
     */
    public interface BtScanListener {
        public void onDiscovered(BtDevice btDevice);
        public void onFinished();
    }
    
    public static class BtDevice {
        private String name;
        private String address;
        
        public String getAddress() {
            return address;
        }
        
        public String getName() {
            return name;
        }
        
        public void setAddress(String address) {
            this.address = address;
        }
        
        public void setName(String name) {
            this.name = name;
        }
    }
    
    private Context context;
    private BtScanListener listener;
    private long timeoutSeconds;
    private ArrayList<BtDevice> devices;
    private static BluetoothScan instance;
    private BluetoothAdapter adapter;
    /**
     * new Handler() binds to the creating thread's Looper and throws if that thread has none.
     */
    private Handler handler = new Handler();
    /**
     * Set by stop() and polled by the scan thread; volatile so the loop sees the change without
     * locking.
     */
    private volatile boolean stopRequested;
    /**
     * Wall-clock end time in milliseconds, set in runScan and read by the receiver when a
     * discovery cycle ends.
     */
    private long deadline;

    private BluetoothScan(Context c, BtScanListener listener, long timeoutSeconds) {
        this.context = c;
        this.listener = listener;
        this.timeoutSeconds = timeoutSeconds;
    }
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Nameless devices are not recorded, so a later report of the same address with a
                // name is still accepted.
                if (device.getName() == null || device.getName().isEmpty()) {
                    AppDebug.w("BluetoothScan", "scanned device " + device.getAddress() + " with empty name ("+device.getName() + "), ignore it, may report later!");
                    return;
                }
                // Uses the same monitor as start() and stop(), so the address-based duplicate
                // check and the add cannot interleave with stop() clearing the list.
                synchronized (BluetoothScan.this) {
                for (BtDevice dev : devices) {
                    if (dev.getAddress().equals(device.getAddress())) {
                        AppDebug.w("BluetoothScan", device.getName() + "  " + device.getAddress() + " already scanned! ignore it");
                        return;
                    }
                }
                final BtDevice btDevice = new BtDevice();
                btDevice.setAddress(device.getAddress());
                btDevice.setName(device.getName());
                devices.add(btDevice);
                // callback onDiscovered() through the handler
                if (listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onDiscovered(btDevice);
                        }
                    });
                }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // When discovery
                // finishes, try restart scanning, until time's up
                long timeLeft = deadline - System.currentTimeMillis();
                AppDebug.d("BluetoothScan", "ACTION_DISCOVERY_FINISHED, time left " + timeLeft);
                // With 5000 ms left, discovery is restarted here; with 800 ms left, stop() ends
                // the scan instead.
                if (timeLeft > 1000 && scanThread != null) {
                    if (adapter != null) {
                        AppDebug.d("BluetoothScan", "restart scanning");
                        adapter.cancelDiscovery();
                        adapter.startDiscovery();
                    } else {
                        AppDebug.e("BluetoothScan", "should NOT happen!");
                        BluetoothScan.this.stop();
                    }
                } else {
                    AppDebug.d("BluetoothScan", "stop scan");
                    BluetoothScan.this.stop();
                }
            }
        }
    };

    private Thread scanThread;
    
    /**
     * A call while scanThread is set only logs. Each scan gets a fresh device list, so duplicates
     * are filtered per scan.
     */
    public synchronized void start() {
        if (scanThread != null) {
            AppDebug.w("BluetoothScan", "Scanning is already in progress, ignore current operation!");
        } else {
            AppDebug.d("BluetoothScan", "start scanning...");
            // Register for broadcasts when a device is discovered
            devices = new ArrayList<BtDevice>();
            adapter = BluetoothAdapter.getDefaultAdapter();
            // onFinished is still posted when Bluetooth is off, and no thread is created, so start
            // can be retried later.
            if (!adapter.isEnabled()) {
                AppDebug.e("BluetoothScan", "please enable bt firstly!");
                if (listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onFinished();
                        }
                    });
                }
            } else {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                context.registerReceiver(receiver, filter);
                filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                context.registerReceiver(receiver, filter);
                scanThread = new Thread(new Runnable() {
                    public void run() {
                        runScan();
                    }
                });
                // Reset before the thread starts, so a stop() from an earlier scan does not end
                // this one at once.
                stopRequested = false;
                scanThread.start();
            }
        }
    }
    
    private void runScan() {
        // Any running discovery is cancelled first so that startDiscovery begins a fresh cycle.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        adapter.startDiscovery();
        // A timeoutSeconds of 12 gives a deadline 12000 ms from now.
        deadline = System.currentTimeMillis() + timeoutSeconds * 1000;
        // Polls every 10 ms. The cleanup below runs once the loop ends, whether a stop request,
        // the deadline or a disabled adapter ended it.
        while (!stopRequested && 
               System.currentTimeMillis() < deadline) {
            SystemClock.sleep(10);
            if (!adapter.isEnabled()) {
                AppDebug.w("BluetoothScan", "bt adapter disabled, quit scanning!");
                break;
            }
        }
        AppDebug.d("BluetoothScan", "unregisterReceiver...");
        try {
        	// One unregister removes the receiver from both filters; a failure is printed and
        	// cleanup continues.
        	context.unregisterReceiver(receiver);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        stop();
        if (listener != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onFinished();
                }
            });
        }
        // Cleared last, after onFinished is posted, so start() refuses a new scan until cleanup is
        // done.
        scanThread = null;
    }

    /**
     * Only signals the scan thread; unregistering and onFinished happen in runScan. The device
     * list, which is the duplicate filter, is emptied here.
     */
    public synchronized void stop() {
        if (devices != null) {
            devices.clear();
        }
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (scanThread != null) {
            stopRequested = true;
        }
    }
    
    /**
     * Only the first call's context, listener and timeout are kept; later calls return the same
     * instance unchanged.
     */
    public synchronized static BluetoothScan getInstance(Context context, BtScanListener listener, int timeoutSeconds) {
        if (instance == null) {
            instance = new BluetoothScan(context, listener, timeoutSeconds);
        }
        return instance;
    }
}
