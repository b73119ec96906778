/*
 * Lists the phone's paired Bluetooth devices, lets the user pick one, and connects to it through
 * the BluetoothConnManager singleton to read the terminal's serial number. onCreate builds the
 * views and gets the connector with this activity as its listener. It then either fills the list
 * from bonded devices or opens the system Bluetooth settings, and the list is refreshed when that
 * screen returns. Pressing connect starts a 15-second timer and connects on a worker thread.
 * onBluetoothConnected asks for device info, and an "SN" entry in onDeviceInfo passes the serial
 * and MAC address to EquAddConfirmActivity. If the timer fires first, messageHandler dismisses the
 * progress dialog and shows a failure toast.
 */
package com.lk.td.pay.swing.jhlmpos;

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

import com.jhl.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.jhl.jhlblueconn.BluetoothStateListener;
import com.jhl.jhlblueconn.BluetoothConnManager;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.adapter.BluetoothDeviceAdapter;
import com.lk.td.pay.beans.BluetoothDeviceBean;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BindJHLMPOSDeviceActivity extends BaseActivity implements View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener, BluetoothStateListener {
	private ListView deviceList;
	private Button connectButton;
	private BluetoothDeviceAdapter deviceAdapter;
	private CommonTitleBar titleBar;
	private LinearLayout backLayout;
	private TextView searchText;
	private ProgressDialog progressDialog;
	/**
	 * Created by each startConnect and cancelled by either finishWithKsn or the timeout handler.
	 * finishWithKsn uses it without a null check, so it relies on startConnect having run first.
	 */
	private Timer connectTimer;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private final int bindRequestCode = 1;
	/**
	 * Stays empty until onDeviceInfo finds an SN entry. It is then passed on as the ksn extra.
	 */
	private String ksn = "";// 终端号
	private BluetoothConnManager connector = null;// 蓝牙连接对象
	/**
	 * Written on the connect worker thread and read later by finishWithKsn for the confirm page.
	 */
	private String macAddress;

	private void initViews() {
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
		backLayout = titleBar.getBtn_back();
		backLayout.setOnClickListener(this);
		searchText = titleBar.getTv_more();
		searchText.setText(R.string.search);
		searchText.setOnClickListener(this);
		connectButton = (Button) findViewById(R.id.bind_device_connectBtn);
		connectButton.setOnClickListener(this);
		deviceAdapter = new BluetoothDeviceAdapter(this);
		deviceList = (ListView) findViewById(R.id.bind_device_listview);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setFastScrollEnabled(true);
		deviceList.setOnItemClickListener(this);
	}

	private void checkBluetooth() {
		SystemUtils.ensureBluetooth(this);
		// With at least one paired device the list is shown at once. With none, the settings
		// screen opens so the user can pair, and onActivityResult redraws the list on return.
		if (bluetoothAdapter.getBondedDevices().size() > 0) {
			showBondedDevices();
		} else {
			openBluetoothSettings();
		}
	}

	// 初始化接口类
	private void initConnector() {
		// The activity is passed as both context and state listener, so every Bluetooth callback
		// below lands in this class.
		connector = BluetoothConnManager.getInstance(this, this);
	}

	private void startConnect() {
		// A negative selected index means no row has been tapped yet. In that case nothing
		// connects and a toast asks the user to choose a device.
		if (deviceAdapter.getSelectedIndex() >= 0) {
			progressDialog = ProgressDialog.show(BindJHLMPOSDeviceActivity.this,
					getString(R.string.connecting), "请稍等。。。", true);// 显示进度条
			connectTimer = new Timer();
			// After 15000 ms the timer thread posts message 2. messageHandler then handles it on
			// the main thread, where the dialog and toast can be touched.
			connectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					messageHandler.sendEmptyMessage(2);
				}
			}, 15000);
			// The connect call runs off the main thread. The address is read here from the row
			// marked by onItemClick.
			new Thread(new Runnable() {
				@Override
				public void run() {
					macAddress = ((BluetoothDeviceBean) deviceAdapter
							.getItem(deviceAdapter.getSelectedIndex())).getAddress();
					connector.connect(macAddress);
				}
			}).start();
		} else {
			Toast.makeText(MApplication.getAppContext(),
					"请选择要连接的蓝牙",Toast.LENGTH_LONG)
					.show();
		}
	}

	// 获取到SN后跳转到设备绑定确认页
	private void finishWithKsn() {
		// Cancelling first stops a pending timeout from showing its failure toast after a
		// successful read.
		connectTimer.cancel();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (connector != null) {
			// The connector is closed before the confirm page starts.
			connector.close();
		}
		Intent intent = new Intent(BindJHLMPOSDeviceActivity.this, EquAddConfirmActivity.class);
		intent.putExtra("ksn", ksn);
		intent.putExtra("macAddress", macAddress);
		startActivity(intent);
		finish();
	}

	protected void showBondedDevices() {
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

		// The list is rebuilt from scratch: cleared, then one unselected bean per bonded device.
		// With zero devices, setSelection below receives -1.
		deviceAdapter.clear();
		for (BluetoothDevice device : devices) {
			BluetoothDeviceBean bean = new BluetoothDeviceBean(device.getName(),
					device.getAddress(), false);
			deviceAdapter.addItem(bean);
		}
		deviceAdapter.notifyDataSetChanged();
		deviceList.setSelection(deviceAdapter.getCount() - 1);
	}

	protected void openBluetoothSettings() {
		Intent settingsIntent = new Intent();
		settingsIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		// The result is started with request code 0. onActivityResult ignores both code and
		// result, so any return refreshes the list.
		startActivityForResult(settingsIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		showBondedDevices();
	}

	@Override
	public void onBackPressed() {
		// Clears the shared bindInProgress flag before closing. The title-bar back button also
		// routes here.
		BluetoothBindWaiter.bindInProgress = false;
		finish();
	}

	@Override
	public void onClick(View v) {
		// The title search text reopens Bluetooth settings, and the connect button starts a
		// connection.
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
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		initViews();
		initConnector();// 接口类初始化
		checkBluetooth();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only marks the row. The connection waits for the connect button.
		deviceAdapter.selectItem(position);
	}

	@Override
	public void onScanStarted() {

	}

	@Override
	public void onWaitingForCard() {

	}

	@Override
	public void onIcCardInserted() {

	}

	@Override
	public void onScanFinished() {

	}

	@Override
	public void onBluetoothConnected() {
		// A successful connection only requests device info. The answer arrives in onDeviceInfo.
		connector.getDeviceInfo();
	}

	@Override
	public void onBluetoothDisconnected() {

	}

	@Override
	public void onSetResult(Boolean isExist) {

	}

	@Override
	public void onBluetoothConnectFailed() {

	}

	@Override
	public void onTimeout() {

	}

	@Override
	public void onBluetoothConnecting() {

	}

	@Override
	public void onError(int info, String message) {

	}

	@Override
	public void onLoadWorkKeySuccess(Boolean state) {

	}

	@Override
	public void onReadCardData(Map map) {

	}

	@Override
	public void onCommandResult(Boolean state, String message) {

	}

	@Override
	public void onSwipeCardSuccess(String paper) {

	}

	@Override
	public void onReceiveMessage(String paper) {

	}

	@Override
	public void onDeviceInfo(Map<String, String> map) {
		// Every entry is scanned, and finishWithKsn runs from inside the loop when the key equals
		// "SN". For example, a map {SN=X, other=Y} opens the confirm page with ksn X.
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getKey().equals("SN")) {
				ksn = (String) entry.getValue();
				finishWithKsn();// 获取到SN则跳转绑定确认页
			}
		}
	}

	@Override
	public void onDevicesFound(ArrayList<BluetoothIBridgeDevice> bluetoothList) {

	}

	// 处理连接超时消息
	Handler messageHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Only what == 2, the timeout posted by startConnect, is handled: stop the timer,
			// dismiss the dialog, and show the retry toast.
			switch (msg.what) {
			case 2:
				connectTimer.cancel();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(MApplication.getAppContext(),
						getString(R.string.pos_connect_fail_try_again), Toast.LENGTH_LONG)
						.show();
				break;
			}

			return false;
		}
	});
}
