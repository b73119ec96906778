/*
 * Wraps a BluetoothAdapter for device discovery. setBluetoothAdapter stores the adapter and
 * context and registers a receiver for device-found and discovery-finished broadcasts.
 * scanBluetoothDevice restarts discovery and notifies the AddBleListener, and the receiver passes
 * each found device to that listener. doDestroy cancels discovery and unregisters the receiver.
 * Call setOnAddBleListener and setBluetoothAdapter before scanning, and doDestroy last.
 */
package com.VelvaFen.bluetooth.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Set;

/**
 * 
 * 类名称：BluetoothAdapterUtils
 * <br>
 * 功能：蓝牙适配器类
 *
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
@SuppressLint("NewApi")
public class BluetoothAdapterUtils {
	
	private AddBleListener addlistenter;
	
	private BluetoothAdapter mBtAdapter;
	Set<BluetoothDevice> bondedDevices;
	private Context context;
	public static BluetoothAdapterUtils instance;
	
	/**
	 * Lazily creates one shared instance on the first call; every later call returns that same
	 * object, with whatever adapter and listener were set on it.
	 */
	public static BluetoothAdapterUtils getInstance() {
		if(instance == null)
			instance = new BluetoothAdapterUtils();
		return instance;
	}
	
	@SuppressLint("NewApi")
	public BluetoothAdapter initBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}
	
	public void setBluetoothAdapter(BluetoothAdapter mBluetoothAdapter,Context mcontext) {
		
		this.mBtAdapter = mBluetoothAdapter;
		this.context = mcontext;
		// Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once per filter, so it gets both device-found and
        // discovery-finished broadcasts; doDestroy must unregister it later.
        context.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
        
	}
	
   

    /**
     * 停止搜索蓝牙
     */
    public void stopScanBluetooth(){
    	mBtAdapter.cancelDiscovery();
    }
    
    /**
     * 搜索蓝牙
     */
    @SuppressLint("NewApi")
    public void scanBluetoothDevice(){

        // 判断是否在搜索,如果在搜索，就取消搜索
        if (mBtAdapter.isDiscovering()) {
        	// An ongoing discovery is cancelled first so that startDiscovery begins a fresh scan.
        	stopScanBluetooth();
        }

        // The listener is called without a null check, so setOnAddBleListener must run before
        // scanning.
        addlistenter.findingBt();
        // 开始搜索
        mBtAdapter.startDiscovery();


        bondedDevices = mBtAdapter.getBondedDevices();

        unpairDevice(bondedDevices);

    }
    private void unpairDevice(Set<BluetoothDevice> pairedDevices){
    	  if (pairedDevices.size() > 0) {
    	        for (BluetoothDevice device : pairedDevices) { 
    	            }
    	    }
    	}
    /**
     * 销毁蓝牙适配器
     */
    @SuppressLint("NewApi")
    public void doDestroy(){
    	if (mBtAdapter != null) {
    		mBtAdapter.cancelDiscovery();
        }

    	// Uses the context stored by setBluetoothAdapter, so that method must have run first.
    	context.unregisterReceiver(mReceiver);
    }

    /**
     * 广播接收者 搜索蓝牙
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	addlistenter.didFoundBt(device);
          }

        }
    };
    
    
    public interface AddBleListener {
		void findingBt();
		void didFoundBt(BluetoothDevice device);
	}
    
	public void setOnAddBleListener(AddBleListener addBleListener) {
		addlistenter = addBleListener;
	}

}
