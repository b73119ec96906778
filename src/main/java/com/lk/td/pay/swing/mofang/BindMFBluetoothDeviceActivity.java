/*
 * Lists the phone's paired Bluetooth devices, lets the user pick one, connects the card terminal
 * SDK to it, reads the terminal's serial number and then opens the confirmation screen. onCreate
 * sets up the views, then the SDK through Controller.init, then the device list; if nothing is
 * paired, the system Bluetooth settings open and onActivityResult reloads the list. A connect
 * attempt runs on a worker thread while a 15-second Timer waits to post message 2; when connectPos
 * returns, message 0 makes the handler check the link and call readDeviceInfo. On a good read the
 * timer is cancelled and EquAddConfirmActivity starts with ksn and macAddress.
 */
package com.lk.td.pay.swing.mofang;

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
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.Controller;
import com.mf.mpos.pub.result.PosStatusResult;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 魔方设备绑定页面。
 *
 */
public class BindMFBluetoothDeviceActivity extends BaseActivity implements
		View.OnClickListener,AdapterView.OnItemClickListener{

	/**
	 * Fetched once when the activity object is built; every bonded-device query goes through it.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	private CommonTitleBar titleBar;
	private LinearLayout backButton;
	private TextView searchText;
	private Button connectButton;
	private BluetoothDeviceAdapter deviceAdapter;
	private ListView deviceListView;

	private ProgressDialog progressDialog;
	
	/**
	 * Written on the connect worker thread, then read by the handler and openConfirmActivity.
	 */
	private String macAddress;
	private final int requestCode = 1;
	/**
	 * Holds the terminal serial number returned by queryDeviceInfo; it is passed on as the "ksn"
	 * extra.
	 */
	private String ksn = "";
	/**
	 * A new Timer is made for each connect attempt; openConfirmActivity, handler case 2 and
	 * onDestroy cancel it.
	 */
	private Timer timeoutTimer;

	/**
	 * 连接并读取设备信息；
	 */
	private void readDeviceInfo(final String readContent) {

		// SDK calls block, so the whole read runs off the UI thread; DialogUtils is called from
		// this worker.
		new Thread() {
			public void run() {

				// 显示正在连接
				DialogUtils.showProgress(BindMFBluetoothDeviceActivity.this,
						readContent, getString(R.string.connecting));

				// checkReady is only sent to a live link, and the link is tested again below
				// before any read.
				if(Controller.isConnected()){
					Controller.checkReady();
				}

				if(Controller.isConnected()) {

					// Only the get_device_info label triggers the query; any other label just
					// shows the connecting text.
					if (readContent.equals(getString(R.string.get_device_info))) {
						DialogUtils.showProgress(
								BindMFBluetoothDeviceActivity.this, readContent,
								getString(R.string.read_pos_info));

						PosStatusResult psr = Controller.queryDeviceInfo();
						psr.result.getMessage();
						// On any result other than NOERROR, ksn keeps its old value and the screen
						// stays open; the progress is dismissed either way.
						if (psr.result.equals(COMMRET.NOERROR)) {
							ksn = psr.serialNumber;
							// This runs on the worker thread, so finish is requested from off the
							// UI thread.
							openConfirmActivity();
						}

						DialogUtils
								.dismissProgress(BindMFBluetoothDeviceActivity.this);
					}
				}
			}
		}.start();
	}
	
	private void initViews(){
		titleBar = (CommonTitleBar)findViewById(R.id.titlebar_devicelist);
		
		backButton = titleBar.getBtn_back();
		backButton.setOnClickListener(this);
		
		searchText = titleBar.getTv_more();
		searchText.setText(R.string.search);
		searchText.setOnClickListener(this);
		
		connectButton = (Button)findViewById(R.id.bind_device_connectBtn);
		connectButton.setOnClickListener(this);
		
		// 创建蓝牙设备列表
		deviceAdapter = new BluetoothDeviceAdapter(this);
		deviceListView = (ListView) findViewById(R.id.bind_device_listview);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setFastScrollEnabled(true);
		deviceListView.setOnItemClickListener(this);
	}
	
	/**
	 * Bluetooth must be enabled before the bonded set is read; an empty set sends the user to
	 * pairing instead.
	 */
	private void initDeviceList(){
		// 确认蓝牙适配器已打开
		SystemUtils.ensureBluetooth(this);

		// 如果未绑定匹配蓝牙，则直接打开匹配；
		if (bluetoothAdapter.getBondedDevices().size() > 0) {
			refreshBondedDevices();
		} else {
			openBluetoothSettings();
		}
	}
	
	private void initPosSdk(){
		// 初始化魔方SDK
		CommEnum.CONNECTMODE connectMode = getConnectMode();
		Logger2.printWithTag("版本", Controller.getSdkVersion());
		// Uses the mode chosen by getConnectMode and the value 5 as given; the SDK version is
		// logged first.
		Controller.init(this, connectMode, 5);
	}
	
	/**
	 * Always returns the first constant in CONNECTMODE's declared order.
	 */
	private CommEnum.CONNECTMODE getConnectMode() {
		CommEnum.CONNECTMODE[] items = CommEnum.CONNECTMODE.values();
		return items[0];
	}
	
	private void connectSelectedDevice(){
		// A negative selected index means no row has been tapped, so a toast is shown instead.
		if (deviceAdapter.getSelectedIndex() >= 0) {
			progressDialog=ProgressDialog.show(BindMFBluetoothDeviceActivity.this, getString(R.string.connnecting_bluetooth), getString(R.string.waiting),
					true);
			// 设置连接超时计时器
			timeoutTimer = new Timer();
			// After 15000 ms, message 2 is posted unless the timer was cancelled first by a
			// successful read or by onDestroy.
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(2);
				}
			}, 15000);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Any existing link is dropped first so connectPos targets only the newly
					// chosen address.
					if (Controller.isConnected()) {
						Controller.disconnectPos();
					}
					macAddress = ((BluetoothDeviceBean) deviceAdapter
							.getItem(deviceAdapter.getSelectedIndex())).getAddress();
					Controller.connectPos(macAddress);
					// Message 0 is sent whether or not connectPos worked; the handler decides by
					// calling isConnected.
					handler.sendEmptyMessage(0);
				}
			}).start();
		} else {
			Toast.makeText(MApplication.getAppContext(), "请选择要连接的蓝牙",
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void openConfirmActivity(){
		timeoutTimer.cancel();
		Intent intent = new Intent(this, EquAddConfirmActivity.class);
		intent.putExtra("ksn", ksn);
		intent.putExtra("macAddress", macAddress);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Only the settings screen is started for a result, so the list is reloaded whatever the
	 * result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		refreshBondedDevices();
	}

	/**
	 * 刷新已配对的蓝牙设备列表。
	 */
	protected void refreshBondedDevices() {
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter
				.getBondedDevices();
		deviceAdapter.clear();
		for (BluetoothDevice d : bondedDevices) {
			deviceAdapter.addItem(new BluetoothDeviceBean(d.getName(), d
					.getAddress(), false));
		}
		deviceAdapter.notifyDataSetChanged();
		// Scrolls to the last entry; with an empty list this passes -1.
		deviceListView.setSelection(deviceAdapter.getCount() - 1);
	}

	/**
	 * 打开系统蓝牙设置界面。
	 */
	protected void openBluetoothSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		deviceAdapter.selectItem(position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		//初始化视图表
		initViews();
		//初始化Pos终端sdk
		initPosSdk();
		//初始化设备列表
		initDeviceList();
	}
	
	@Override
	protected void onDestroy() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		handler.removeMessages(2);
		if (Controller.isConnected()){
			Controller.disconnectPos();
		}
		Controller.resetMessageChannel();
		// progressDialog is null if no connect was ever started; the catch absorbs that.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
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
            connectSelectedDevice();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		BluetoothBindWaiter.bindInProgress = false;
		Controller.disconnectPos();
		Controller.setStandby();
		finish();
	}

	/**
	 * Built during activity construction on the main thread, so these callbacks run on the UI
	 * thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 连接成功
                if (progressDialog!=null)
                   progressDialog.dismiss();
                if (Controller.isConnected()){
					// Reports result code 1 and the connected address to the caller before the
					// device info is read.
					setResult(1, new Intent().putExtra("macAddress", macAddress));
					BluetoothBindWaiter.bindInProgress = false;
					readDeviceInfo(getString(R.string.get_device_info));
				}else{
					Toast.makeText(MApplication.getAppContext(), getString(R.string.pos_connect_fail_try_again), Toast.LENGTH_LONG).show();
				}
				break;
		case 2:// 连接超时
				timeoutTimer.cancel();
				Toast.makeText(MApplication.getAppContext(), getString(R.string.pos_connect_fail_try_again), Toast.LENGTH_LONG).show();
				break;
			}
			return false;
		}
	});
}
