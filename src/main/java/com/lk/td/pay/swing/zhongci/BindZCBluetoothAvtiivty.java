/*
 * Lets the user pick a paired Bluetooth card reader, connect to it and read its serial number,
 * then hands the serial, MAC address and terminal type to the equipment confirmation screen. In
 * onCreate the views are wired first, then the paired devices are listed or the system Bluetooth
 * settings are opened, and only then is the SppHandler built. The connect button starts a worker
 * thread that connects through SppHandler. Its onConnected callback reads the serial and posts it
 * to messageHandler, which opens the confirmation screen and closes this one. macAddress and ksn
 * are written on those other threads and read when the confirmation screen is opened.
 */
package com.lk.td.pay.swing.zhongci;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.imagpay.ErrMsg;
import com.imagpay.Settings;
import com.imagpay.enums.CardDetected;
import com.imagpay.enums.PinPadEvent;
import com.imagpay.spp.SppHandler;
import com.imagpay.spp.SppListener;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.adapter.BluetoothDeviceAdapter;
import com.lk.td.pay.beans.BluetoothDeviceBean;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.Set;

public class BindZCBluetoothAvtiivty extends BaseActivity implements AdapterView.OnItemClickListener {

	private CommonTitleBar titleBar;
	private SppHandler sppHandler;
	private Settings settings;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	private BluetoothDeviceAdapter deviceAdapter;
	private ListView deviceList;
	private Button connectButton;
	private LinearLayout backLayout;
	private TextView searchText;

	/**
	 * Written by the connect thread from the selected list row, then forwarded to the confirmation
	 * screen.
	 */
	private String macAddress;
	private final int defaultMode = 1;
	/**
	 * Starts empty and is replaced by the serial delivered in message 1 before the confirmation
	 * screen is opened.
	 */
	private String ksn = "";
	/**
	 * Stays 10 unless the starting intent carries an int "type" extra; it is forwarded unchanged
	 * as the confirmation screen's "type".
	 */
	private int posType = 10;

	/**
	 * Sends the back button, the title's search text and the connect button through the shared
	 * clickListener. Row taps go to onItemClick, which only marks the row as selected.
	 */
	private void initViews() {
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
		backLayout = titleBar.getBtn_back();
		backLayout.setOnClickListener(clickListener);
		searchText = titleBar.getMoreText();
		searchText.setText(R.string.search);
		searchText.setOnClickListener(clickListener);
		connectButton = (Button) findViewById(R.id.bind_device_connectBtn);
		connectButton.setOnClickListener(clickListener);
		deviceAdapter = new BluetoothDeviceAdapter(BindZCBluetoothAvtiivty.this);
		deviceList = (ListView) findViewById(R.id.bind_device_listview);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setFastScrollEnabled(true);
		deviceList.setOnItemClickListener(this);
	}

	/**
	 * With at least one bonded device the list is filled at once. With none, the system Bluetooth
	 * settings are opened and onActivityResult reloads the list on return.
	 */
	private void checkBluetooth() {
		SystemUtils.ensureBluetooth(BindZCBluetoothAvtiivty.this);
		if (bluetoothAdapter.getBondedDevices().size() > 0) {
			loadBondedDevices();
		} else {
			openBluetoothSettings();
		}
	}


	/**
	 * 连接蓝牙设备
	 */
	private void connectDevice() {
		// A negative selected index means no row was tapped, so no connection is attempted and the
		// user is asked to choose a reader.
		if (deviceAdapter.getSelectedIndex() >= 0) {
			DialogUtils.showProgress(this,getString(R.string.connnecting_bluetooth),getString(R.string.waiting));
			connectTask();
		} else {
			Toast.makeText(this, getString(R.string.choose_pos_to_connect), Toast.LENGTH_LONG )
					.show();
		}
	}

	/**
	 * Connecting happens off the UI thread. On success nothing more happens here: the flow
	 * continues in the listener's onConnected, which also closes the progress dialog.
	 */
	private void connectTask() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The selection is read at run time, so the device used is the row selected when
				// the thread starts.
				macAddress = ((BluetoothDeviceBean) deviceAdapter.getItem(deviceAdapter.getSelectedIndex())).getAddress();
				// Any existing link is torn down first, so reconnecting to another reader starts
				// from a closed handler.
				if (sppHandler.isConnected()) {
					sppHandler.onDestroy();
				}
				// A failed connect is tried exactly once more; if that also fails, the user is told
				// and the progress dialog is closed.
				if (!sppHandler.connect(macAddress)) {
					if (!sppHandler.connect(macAddress)) {
						ToastUtil.showLongToastOnUi(BindZCBluetoothAvtiivty.this, "蓝牙连接失败");
						DialogUtils.dismissProgress(BindZCBluetoothAvtiivty.this);
					}
				}
			}
		});
		thread.start();
	}

	private void openConfirmActivity() {
		Intent intent = new Intent(this, EquAddConfirmActivity.class);
		// ksn must hold at least 14 characters or substring throws; a 16-character serial, for
		// example, is cut to its first 14.
		intent.putExtra("ksn", ksn.substring(0, 14));
		intent.putExtra("macAddress", macAddress);
		intent.putExtra("type", posType);

		startActivity(intent);
		// Finishing removes this screen from the back stack, so returning from the confirmation
		// screen does not land here.
		finish();
	}

	private void setupSppHandler() {
		// Built after checkBluetooth, so no connection can exist before the device list has been
		// shown.
		sppHandler = new SppHandler(this);
		sppHandler.setBlueTooth(true);
		sppHandler.setShowAPDU(true);
		settings = new Settings(sppHandler);
		sppHandler.addSppListener(new SppListener() {

			@Override
			public void onStartedDiscovery() {
				// NOT USED


			}

			@Override
			public boolean onFindReader(BluetoothDevice device) {
				// NOT USED


				return false;
			}

			@Override
			public void onFinishedDiscovery() {
				// NOT USED


			}

			@Override
			public void onConnected() {
				// The serial is read straight after connecting. An empty result gives a toast and
				// closes the progress dialog without leaving the screen.
				final String sn = settings.getSN();
				Logger2.printWithTag("sn", sn);
				if (!TextUtils.isEmpty(sn)) {
					// The serial is passed through messageHandler as message 1, so the dialog and
					// navigation work runs on the handler's thread rather than the listener's.
					Message message = new Message();
					message.what = 1;
					message.obj = sn;
					messageHandler.sendMessage(message);
				} else {
					ToastUtil.showLongToastOnUi(BindZCBluetoothAvtiivty.this, "未识别到终端号码");
					DialogUtils.dismissProgress(BindZCBluetoothAvtiivty.this);
				}
			}

			@Override
			public void onDisconnect() {
				// NOT USED
			}

			@Override
			public void onReturnCardInfo(HashMap map) {

			}

			@Override
			public void onCardDetected(CardDetected cardType) {
				// NOT USED

			}

			@Override
			public void onErrMsg(ErrMsg msg) {
				// NOT USED


			}

			@Override
			public void onPinPad(PinPadEvent pinEvent) {
				// NOT USED

			}

			@Override
			public void onParseData(String resultStr) {
				// NOT USED


			}

		});
	}


	/**
	 * Created together with the activity and bound to that thread's looper, so handleMessage runs
	 * on the UI thread. Only what == 1 is acted on.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					ksn = (String) msg.obj;

					if (ksn == null || ksn.equals("")) {
						openConfirmActivity();
						DialogUtils.showProgress(BindZCBluetoothAvtiivty.this,
								getString(R.string.prompt), "获取ksn失败");
					} else {

						// The progress dialog is closed before navigating, because
						// openConfirmActivity finishes this activity.
						DialogUtils.dismissProgress(BindZCBluetoothAvtiivty.this);
						openConfirmActivity();
					}


					break;

				default:
					break;
			}
		}

	};

	/**
	 * Connect runs connectDevice. Back behaves like the system back key. The title's more text
	 * opens the Bluetooth settings to pair or rescan readers.
	 */
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
				case R.id.bind_device_connectBtn:

					connectDevice();

					break;
				case R.id.common_title_back:
					onBackPressed();
					break;
				case R.id.common_title_more:
					openBluetoothSettings();
					break;
			}

		}

	};

	/**
	 * Rebuilds the list from scratch. Each bonded device becomes a row with its name, its address
	 * and an unselected flag, and the list then scrolls to the last row.
	 */
	protected void loadBondedDevices() {
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();

		deviceAdapter.clear();
		for (final BluetoothDevice device : devices) {

			BluetoothDeviceBean bluetoothDevice = new BluetoothDeviceBean(device.getName(), device.getAddress(), false);
			deviceAdapter.addItem(bluetoothDevice);
		}
		deviceAdapter.notifyDataSetChanged();
		deviceList.setSelection(deviceAdapter.getCount() - 1);
	}

	protected void openBluetoothSettings() {
		Intent intent = new Intent();
		intent.setAction("android.settings.BLUETOOTH_SETTINGS");
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any result, so pairing in the settings screen shows up as soon as the user
		// returns.
		loadBondedDevices();
	}

	@Override
	public void onBackPressed() {
		// The shared bind-in-progress flag is cleared before the screen closes.
		BluetoothBindWaiter.bindInProgress = false;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		posType = getIntent().getIntExtra("type", 10);
		initViews();
		checkBluetooth();
		setupSppHandler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the reader link when the screen is destroyed, including after openConfirmActivity
		// finishes it.
		sppHandler.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		deviceAdapter.selectItem(position);


	}
}
