/*
 * Lets the user pick one of the phone's already-paired Bluetooth devices and connect to it through
 * the TianYu MPosManager. It reads the device's terminal ID and passes that ID, the MAC address
 * and the equipment type to EquAddConfirmActivity. onCreate lists the bonded devices, or opens
 * system Bluetooth settings when none are paired and reloads the list on return. Pressing connect
 * arms a 15-second Timer whose expiry posts message 2 to the handler, which ends the attempt,
 * while a successful terminal-ID read cancels that timer first. The posManager and statusListener
 * fields are static, so every instance shares them.
 */
package com.lk.td.pay.swing.tianyu;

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

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.adapter.BluetoothDeviceAdapter;
import com.lk.td.pay.beans.BluetoothDeviceBean;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.swing.newland.SwingCardDevice;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.cylalix.tymposlib.api.HKMPOSManager;
import com.cylalix.tymposlib.hkinter.MPosManager;
import com.cylalix.tymposlib.hkinter.StatusListener;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BindTianYuBluetoothActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	private LinearLayout backButton;
	private Button connectButton;
	private ListView deviceListView;
	private BluetoothDeviceAdapter deviceAdapter;
	private BluetoothAdapter bluetoothAdapter;
	private final int bindType = 1;
	private ProgressDialog progressDialog;
	private static MPosManager posManager;
	private SwingCardDevice posHelper = null;
	private static StatusListener statusListener;
	private CommonTitleBar titleBar;
	private TextView searchButton;
	private String macAddress;
	private Timer timer;
	/**
	 * Stays empty until doGetTerminalID returns 0; it is then forwarded as the "ksn" extra.
	 */
	private String ksn = "";
	/**
	 * Defaults to 10, is replaced by the "type" extra in onCreate, and is forwarded unchanged as
	 * "type" to the confirm screen.
	 */
	private int equipType = 10;

	public BindTianYuBluetoothActivity() {
		// Fetched in the constructor, before onCreate, so initBluetooth and loadBondedDevices can
		// use it directly.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Every message dismisses the connect progress dialog. Only what == 2, posted by the timeout
	 * task in startConnect, also stops the timer, closes the manager and shows the retry toast.
	 * Returning false lets the Handler's own handleMessage run as well.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case 2:
				timer.cancel();
				posManager.Close();
				Toast.makeText(MApplication.getInstance(), getString(R.string.pos_connect_fail_try_again), Toast.LENGTH_LONG).show();
				break;
			}
			return false;
		}
	});
	
	/**
	 * Runs the Bluetooth connect and terminal-ID read on NewlandExecutor so the UI thread is not
	 * blocked, and posts every toast back with runOnUiThread.
	 */
	private void connectDevice(final String address){
		DialogUtils.showProgress(this, getString(R.string.get_device_info), getString(R.string.connecting));
		DialogUtils.showProgress(this, getString(R.string.get_device_info), getString(R.string.read_pos_info));

		NewlandExecutor.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// A fresh TianYuStatusListener is registered on the shared manager before each
					// attempt, replacing the previous static one.
					statusListener = new TianYuStatusListener();
					posManager.setListener(getApplicationContext(), statusListener);
					if (posManager.isBTEnabled()) {
						if (posManager.SetBlueToothAddress(address)) {// 通过蓝牙地址连接
							// Only a result of 0 counts as success. Any other value shows nothing
							// here, so the 15-second timeout message is what reports that attempt
							// as failed.
							if (posManager.doGetTerminalID() == 0) {
								ksn = posManager.getTerminalIDTid();
								openConfirmActivity();
							}
						}else{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									posManager.Close();
									ToastUtil.showShortToast(getString(R.string.pos_connect_fail_try_again));
								}
							});
							DialogUtils.dismissProgress(BindTianYuBluetoothActivity.this);
						}
					} else {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ToastUtil.showShortToast(getString(R.string.connect_fail_non_mac));
							}
						});
					}
				} catch (Exception e) {
					// Any exception thrown by the manager closes it on the UI thread and asks the
					// user to retry.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ToastUtil.showShortToast(getString(R.string.pos_connect_fail_try_again));
							posManager.Close();
						}
					});
					DialogUtils.dismissProgress(BindTianYuBluetoothActivity.this);
					e.printStackTrace();
				}
			}
		});

		DialogUtils.dismissProgress(this);
	}

	private void initViews() {
		// Shows the bind-device tip only on the device makers that SystemUtils checks for.
		if (SystemUtils.isOppoDevice() | SystemUtils.isVivoDevice()) {
			findViewById(R.id.bing_device_tip).setVisibility(View.VISIBLE);
		}
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
		backButton = titleBar.getBtn_back();
		backButton.setOnClickListener(this);

		searchButton = titleBar.getMoreButton();
		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(this);

		connectButton = (Button) findViewById(R.id.bind_device_connectBtn);
		connectButton.setOnClickListener(this);

		deviceAdapter = new BluetoothDeviceAdapter(this);
		deviceListView = (ListView) findViewById(R.id.bind_device_listview);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setFastScrollEnabled(true);
		deviceListView.setOnItemClickListener(this);
	}

	private void initBluetooth() {
		SystemUtils.ensureBluetooth(currentActivity);
		// With zero paired devices the user is sent to Bluetooth settings, and onActivityResult
		// reloads the list when they come back.
		if(bluetoothAdapter.getBondedDevices().size()>0){
			loadBondedDevices();	
		}else{
			openBluetoothSettings();
		}
		// The manager is created here, so it exists before the connect button can start a
		// connection.
		posManager = HKMPOSManager.getHkmposManager(context);
	}

	private void startConnect() {

		// Connect does nothing until a row has been picked through onItemClick; a negative index
		// means no selection.
		if (this.deviceAdapter.getSelectedIndex() >= 0) {
			progressDialog = ProgressDialog.show(this, getString(R.string.connnecting_bluetooth), getString(R.string.waiting), true);
			this.timer = new Timer();
			// Connection timeout after 15 seconds
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.sendEmptyMessage(2);
				}
			}, 15000);
			// Stored in the field so openConfirmActivity can forward it as the "macAddress" extra.
			this.macAddress = ((BluetoothDeviceBean) this.deviceAdapter.getItem(this.deviceAdapter.getSelectedIndex())).getAddress();
			connectDevice(macAddress);
		}
	}

	private void openConfirmActivity(){
		// Cancelling first keeps the timeout from posting message 2 after a successful read; Close
		// runs on its own thread while the intent is built and started.
		timer.cancel();
		new Thread(){
			public void run() {
				posManager.Close();
			};
		}.start();
		Intent intent=new Intent(context,EquAddConfirmActivity.class);
		intent.putExtra("ksn", ksn);
		intent.putExtra("macAddress", macAddress);
		intent.putExtra("type", equipType);
		startActivity(intent);
		finish();
		
	}

	protected void loadBondedDevices() {
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

		this.deviceAdapter.clear();
		for (BluetoothDevice d : bondedDevices) {
			this.deviceAdapter.addItem(new BluetoothDeviceBean(d.getName(), d.getAddress(), false));
		}
		this.deviceAdapter.notifyDataSetChanged();
		// Scrolls to the last row; with an empty list this passes -1.
		this.deviceListView.setSelection(this.deviceAdapter.getCount() - 1);
	}

	protected void openBluetoothSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		// Request code 0 is not checked in onActivityResult, which reloads the bonded list for any
		// result.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loadBondedDevices();
	}

	@Override
	public void onBackPressed() {
		// Clears the shared bind flag so other screens no longer see a bind in progress.
		BluetoothBindWaiter.bindInProgress = false;
		finish();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.common_title_back:
			onBackPressed();
			break;
		case R.id.common_title_more:
			openBluetoothSettings();
			break;
		case R.id.bind_device_connectBtn:
			startConnect();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		equipType = getIntent().getIntExtra("type", 10);
		initViews();
		SystemUtils.enableBluetooth();
		initBluetooth();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		// Drops any queued timeout message so the handler does not run after the screen is gone.
		handler.removeMessages(2);
		try {
			// progressDialog is null when connect was never pressed; the catch absorbs that case.
			this.progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only marks the row; the connection starts from the connect button.
		this.deviceAdapter.selectItem(position);
	}
}
