/*
 * Lets the user pick a paired Bluetooth card reader, connect to it through CardReaderApi, read its
 * device information and hand that to EquAddConfirmActivity. Connecting starts a 15-second Timer
 * and a worker thread. The reader callback dismisses the progress dialog once the link is up and
 * requests the device id. onDeviceInfo then cancels the timer, closes the reader and opens the
 * confirm page. If the timer fires first, messageHandler shows a failure toast, and the paired
 * list reloads whenever the user returns from system Bluetooth settings.
 */
package com.lk.td.pay.swing;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalledor.qpos.reader.api.QPosCallback;
import com.dalledor.qpos.reader.api.CardReaderApi;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.adapter.BluetoothDeviceAdapter;
import com.lk.td.pay.beans.BluetoothDeviceBean;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BindQPOSBluetoothDeviceActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	//需要使用的控件 Need to use of controls
	private CommonTitleBar titleBar;
	private LinearLayout backButton;
	private TextView searchButton;
	private Button connectButton;
	private ListView deviceListView;

	// 设备连接
	private QPosCallback qposCallback;
	/**
	 * Obtained in initQposApi with the callback built in onCreate; closed before leaving for the
	 * confirm page and again in onDestroy.
	 */
	private CardReaderApi qposApi;
	

	private final int connectMode = 1;

	/**
	 * Created anew on each connect attempt; both the timeout handler and openConfirmPage cancel
	 * it.
	 */
	private Timer connectTimer;
	private BluetoothDeviceAdapter deviceAdapter;

	private ProgressDialog progressDialog;

	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Filled from the reader's device information and sent as the ksn extra.
	 */
	private String ksn = "";


	/**
	 * Written by the connect worker thread and read later on the callback path to build the
	 * confirm intent.
	 */
	private String macAddress;

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that builds
	 * the activity, and the timeout's dialog and toast work runs there instead of on the Timer
	 * thread.
	 */
	Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// The only message handled; startConnect's timeout task posts it 15 seconds after a
			// connect attempt begins.
			case 2:
				connectTimer.cancel();
				if(progressDialog != null)
					progressDialog.dismiss();
				Toast.makeText(MApplication.getAppContext(), BindQPOSBluetoothDeviceActivity.this.getString(R.string.pos_connect_fail_try_again), Toast.LENGTH_LONG).show();
				break;
			}
			return false;
		}
	});
	
	
	/**
	 * 初始化控件 Initialize control
	 */
	private void initViews() {

		titleBar = (CommonTitleBar)findViewById(R.id.titlebar_devicelist);
		backButton = titleBar.getBtn_back();
		backButton.setOnClickListener(this);
		searchButton = titleBar.getMoreView();
		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(this);
		
		connectButton = (Button)findViewById(R.id.bind_device_connectBtn);
		connectButton.setOnClickListener(this);

		deviceAdapter = new BluetoothDeviceAdapter(this);
		deviceListView = (ListView) findViewById(R.id.bind_device_listview);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setFastScrollEnabled(true);
		deviceListView.setOnItemClickListener(this);

	}

	/**
	 * If nothing is paired yet, the system Bluetooth settings open instead, and onActivityResult
	 * reloads the list on return.
	 */
	private void checkBluetoothAndLoad() {
		SystemUtils.ensureBluetooth(this);
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			loadBondedDevices();
		} else {
			openBluetoothSettings();
		}
	}

	/**
	 * Must run after qposCallback is assigned, because the field's current value is what gets
	 * registered.
	 */
	private void initQposApi() {
		qposApi = CardReaderApi.getInstance(this);
		qposApi.setCallback(qposCallback);
		qposApi.setDebug(true);
	}

	/**
	 * With no row selected (a negative selected index), it only shows a toast. Otherwise it shows
	 * a progress dialog, arms a 15000 ms timeout and connects on a new thread; the outcome arrives
	 * later through onConnectionState.
	 */
	private void startConnect() {		
		if(deviceAdapter.getSelectedIndex() >= 0){

			progressDialog = ProgressDialog.show(this, getString(R.string.connecting), "请稍等。。。", true);
			connectTimer = new Timer();
			connectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					messageHandler.sendEmptyMessage(2);
				}
			}, 15000);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The MAC is read from the adapter on the worker thread and stored so
					// openConfirmPage can pass it on.
					macAddress = ((BluetoothDeviceBean) deviceAdapter.getItem(
							deviceAdapter.getSelectedIndex())).getMAC();
					qposApi.connectByAddress(macAddress);
				}
			}).start();
		}else{
			Toast.makeText(MApplication.getAppContext(), "请选择要连接的蓝牙", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Cancels the timeout first so a late timer cannot report failure after success, then releases
	 * the reader before starting the confirm screen and finishing this one.
	 */
	private void openConfirmPage(){
		connectTimer.cancel();
		if(qposApi!=null)
		{
			qposApi.close();
		}
		Intent intent = new Intent(BindQPOSBluetoothDeviceActivity.this,EquAddConfirmActivity.class);
		intent.putExtra("ksn", ksn);
		intent.putExtra("macAddress", macAddress);
		startActivity(intent);
		finish();
	}
	private QPosCallback qposCallback2(){
		QPosCallback qposCallback=new QPosCallback(){

			@Override
			public void onError(int requestCode) {
			}

			@Override
			public void onBondStateChanged(BluetoothDevice device, int status) {
			}

			@Override
			public void onDeviceInfo(String deviceInfo,String ksn) {
				// The deviceInfo argument, not the ksn argument, is what is stored and forwarded
				// as the ksn extra.
				BindQPOSBluetoothDeviceActivity.this.ksn = deviceInfo;
				openConfirmPage();
				DialogUtils.dismissProgress(BindQPOSBluetoothDeviceActivity.this);
				
			}

			@Override
			public void onMagCardData(String cardNo, String expiredate,
					String trackdata, String termno, String macKsn,
					String termType, String macString) {
			}

			@Override
			public void onSignIn() {
			}

			@Override
			public void onIcCardData(String macKsn, String posid, String cardno,
					String randnum, String posrandum, String cardsequence,
					String trackdata) {
			}

			@Override
			public void onConnectionState(BluetoothDevice device, int connectState) {
				switch (connectState) {
				// Only the connected state is handled: it hides the dialog and requests the device
				// id, whose answer comes back through onDeviceInfo. Other states leave the timeout
				// running.
				case android.bluetooth.BluetoothProfile.STATE_CONNECTED:
					if(progressDialog != null)
						progressDialog.dismiss();
					qposApi.getDeviceId();
					break;
				}
			}

			@Override
			public void onDiscoveryStarted() {
			}

			@Override
			public void onDiscoveryFinished() {
			}

			@Override
			public void onDeviceFound(BluetoothDevice device, short rssi) {
			}

			@Override
			public void onAdapterStateChanged(int requestCode) {
			}
		};
		return qposCallback;
	}


	protected void loadBondedDevices() {
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		// Cleared first so repeated loads do not duplicate entries.
		deviceAdapter.clear();
		for (BluetoothDevice device : pairedDevices) {
			BluetoothDeviceBean phoneDevice = new BluetoothDeviceBean(device.getName(), device.getAddress(), false);
			deviceAdapter.addItem(phoneDevice);
		}
		deviceAdapter.notifyDataSetChanged();
		deviceListView.setSelection(deviceAdapter.getCount() - 1);//scroll to the bottom and select the last item.
	}

	protected void openBluetoothSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores both codes, so any return, including from the settings screen, reloads the
		// bonded devices.
		loadBondedDevices();
	}


	@Override
	public void onBackPressed() {
		// Clears the shared static bindInProgress flag on both back paths, the system back key and
		// the title-bar back button.
		BluetoothBindWaiter.bindInProgress = false;
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.common_title_back:
				onBackPressed();
				break;
			case R.id.common_title_more:
				openBluetoothSettings();
				break;
			case R.id.bind_device_connectBtn:
				startConnect();
				break;
			default:
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_bind_device);
		// The callback must exist before initQposApi registers it, and the views must exist before
		// checkBluetoothAndLoad fills the list.
		this.qposCallback=this.qposCallback2();
		initViews();
		initQposApi();
		checkBluetoothAndLoad();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both fields are checked because the screen can close before any connect attempt creates
		// the timer.
		if(connectTimer != null){
			connectTimer.cancel();
		}
		if(qposApi != null){
			qposApi.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Only records the selection; connecting waits for the connect button.
		deviceAdapter.selectItem(position);
	}

}
