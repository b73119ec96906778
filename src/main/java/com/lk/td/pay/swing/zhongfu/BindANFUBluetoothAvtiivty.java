/*
 * Lists the phone's paired Bluetooth devices, lets the user pick one, connects to it through a
 * SwiperController, reads the device's KSN and then opens the equipment confirmation screen with
 * the KSN, MAC address and device type. The activity is itself the controller's callback, and
 * callbacks post message codes to handler, which shows the dialogs and toasts. onCreate must build
 * the controller before a connect can run, and onDestroy releases it. If nothing is paired yet,
 * the system Bluetooth settings open, and returning from them reloads the list.
 */
package com.lk.td.pay.swing.zhongfu;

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

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.inter.AFCardType;
import com.zenrebex.anf01.lib.inter.SwiperCallback;
import com.zenrebex.anf01.lib.inter.SwiperController;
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BindANFUBluetoothAvtiivty extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwiperCallback{

	private CommonTitleBar titleBar;
	private LinearLayout backButton;
	private TextView searchButton;
	private Button connectButton;
	private ListView deviceListView;
	private BluetoothDeviceAdapter deviceAdapter;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private final int resultCode = 1;
	private String ksn = "";
	private SwiperController bluetoothConnector = null;
	private String macAddress;
	private int deviceType = 10;

	/**
	 * Callbacks post codes here rather than touching views directly, so dialogs and toasts are
	 * shown from this handler's thread. Code 1 carries the KSN in obj; a null or empty KSN shows
	 * an alert and leaves the user on this screen, while any other value closes the progress
	 * dialog and moves on to confirmation.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The field is overwritten before navigateToConfirm runs, because that method
				// reads ksn to build its intent.
				ksn = (String) msg.obj;
				if (ksn == null || ksn.equals("")){
					DialogUtils.dismissProgress(BindANFUBluetoothAvtiivty.this);
					DialogUtils.showAlert(BindANFUBluetoothAvtiivty.this, getString(R.string.prompt), "获取ksn失败");
				}else {
					DialogUtils.dismissProgress(BindANFUBluetoothAvtiivty.this);
					//跳转设备确认页面
					navigateToConfirm();
				}
				break;
			//连接了设备
			case 1001:
				DialogUtils.showProgress(BindANFUBluetoothAvtiivty.this, getString(R.string.connect_state), getString(R.string.connected));
				break;
			case 1002:
				Toast.makeText(MApplication.getInstance(), getString(R.string.pos_connect_fail_try_again),Toast.LENGTH_LONG).show();break;
			case 1003:
				Toast.makeText(BindANFUBluetoothAvtiivty.this, "未连接设备！", Toast.LENGTH_LONG).show();break;
			case 1004:
				Toast.makeText(BindANFUBluetoothAvtiivty.this, "已断开连接！", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};


	/**
	 *初始化视图
	 */
	private void initViews(){

		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
		backButton = titleBar.getBtn_back();
		backButton.setOnClickListener(this);
		searchButton = titleBar.getRightButton();
		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(this);
		connectButton = (Button)findViewById(R.id.bind_device_connectBtn);
		connectButton.setOnClickListener(this);

		deviceAdapter = new BluetoothDeviceAdapter(this);
		deviceListView = (ListView)findViewById(R.id.bind_device_listview);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setFastScrollEnabled(true);
		deviceListView.setOnItemClickListener(this);
	}



	/**
	 * 初始化蓝牙适配器
	 */
	private void initBluetooth(){
		SystemUtils.ensureBluetooth(BindANFUBluetoothAvtiivty.this);
		// With zero paired devices the user is sent to system settings to pair one;
		// onActivityResult reloads the list when they come back.
		if(bluetoothAdapter.getBondedDevices().size() > 0){
			//已经配对的设备列表
			loadBondedDevices();
		}else {
			openBluetoothSettings();
		}

	}


	/**
	 * 连接所选设备
	 */
	private void connectSelectedDevice(){
		int index = deviceAdapter.getSelectedIndex();
		// A negative selected index means no row has been tapped, since onItemClick is the only
		// place that selects one.
		if(index >= 0 ){
			DialogUtils.showProgress(BindANFUBluetoothAvtiivty.this, getString(R.string.connnecting_bluetooth), getString(R.string.waiting));
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The address is stored in the field so navigateToConfirm can forward it
					// later; the connect call's outcome arrives through onConnected, not through a
					// return value.
					macAddress =
							((BluetoothDeviceBean)deviceAdapter.getItem(deviceAdapter.getSelectedIndex())).getAddress();
					bluetoothConnector.connectDevice(macAddress, 20L);
				}
			}).start();

		}else {
			Toast.makeText(BindANFUBluetoothAvtiivty.this, "请选择要连接的蓝牙", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * 跳转到确认页面
	 */
	private void navigateToConfirm(){
		Intent intent = new Intent(BindANFUBluetoothAvtiivty.this, EquAddConfirmActivity.class);
		intent.putExtra("ksn", ksn);
		intent.putExtra("macAddress", macAddress);
		intent.putExtra("type", deviceType);
		startActivity(intent);
		// Finishing here takes this screen off the back stack, so going back from the confirm page
		// does not return to it.
		this.finish();
	}



	/**
	 * 从蓝牙设置页面返回后刷新设备列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs for any request and any result, so devices paired while in settings show up
		// even if the settings screen returns no result.
		this.loadBondedDevices();
	}


	/**
	 * 按返回键
	 */
	@Override
	public void onBackPressed() {
		// The shared bind-in-progress flag is cleared on every exit through back; the title bar's
		// back button is routed here as well.
		BluetoothBindWaiter.bindInProgress = false;
		this.finish();
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back:
			onBackPressed();
			break;
		// The title's right button is labelled as search but opens the system Bluetooth settings
		// instead of scanning.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		// This activity is passed as the SwiperCallback, so every device event below arrives on
		// this object.
		bluetoothConnector = new SwiperController(getApplicationContext(), this);//连接控制器
		// Falls back to 10 when the launching intent has no type extra; the value is only
		// forwarded to the confirm screen.
		deviceType = getIntent().getIntExtra("type", 10);
		initViews();
		initBluetooth();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bluetoothConnector.release();
		bluetoothConnector = null;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id)
	{
		deviceAdapter.selectItem(index);
	}

	/**
	 * 打开蓝牙页面
	 */

	protected void openBluetoothSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivityForResult(intent, 0);
	}

	/**
	 * 获取已完成匹配的蓝牙设备
	 */
	protected void loadBondedDevices() {
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
		// Clearing first keeps repeated reloads from adding the same device twice.
		deviceAdapter.clear();
		for (BluetoothDevice device : devices) {
			deviceAdapter.addItem(new BluetoothDeviceBean(device.getName(), device.getAddress(), false));
		}
		deviceAdapter.notifyDataSetChanged();
		deviceListView.setSelection(deviceAdapter.getCount() - 1);
	}

	/***
	 * 读取到设备信息，取出KSN
	 */
	@Override
	public void onDeviceInfo(Map<String, String> deviceInfo) {
		DialogUtils.showProgress(this, getString(R.string.get_device_info), getString(R.string.read_pos_info));
		Message msg = new Message();
		msg.what = 1;
		// A device info map with no KSN entry yields null here, which the handler treats as a
		// failed read.
		msg.obj = deviceInfo.get("KSN");
		handler.sendMessage(msg);
	}

	/**
	 * 蓝牙设备连接成功
	 * 连接蓝牙之后不保持连接
	 */
	@Override
	public void onConnected() {
		// Device info is requested and the link is dropped right away; the data itself comes back
		// later through onDeviceInfo.
		bluetoothConnector.getDeviceInfo();
		bluetoothConnector.disconnectDevice();
		handler.sendEmptyMessage(1001);
	}

	@Override
	public void onIcCardFlag(int flag) {
	}

	@Override
	public void onTrackDataReady(Map<String, String> data) {
	}

	@Override
	public void onSwipeSuccess() {
		handler.sendEmptyMessage(1002);
	}

	@Override
	public void onPinBlockReady(Map<String, String> data) {
	}

	@Override
	public void onDisconnected() {
		handler.sendEmptyMessage(1004);
	}

	/**
	 * The remaining callbacks are required by SwiperCallback but have no role in binding, so they
	 * do nothing.
	 */
	@Override
	public void onNotConnected() { }

	@Override
	public void onCancelled() { }

	@Override
	public void onTransactionStart() { }

	@Override
	public void onDeviceBusy() { }

	@Override
	public void onPinEntered() { }

	@Override
	public void onDeviceError() { }

	@Override
	public void onAmountInput(String amount) { }

	@Override
	public void onScanOver() { }

	@Override
	public void onError(int errorCode) { }


	@Override
	public void onDevicesFound(List<AFBleDevice> list) { }

	@Override
	public void onCardTypeDetected(AFCardType afCardType) { }

}
