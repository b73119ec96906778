/*
 * Lists the phone's paired Bluetooth devices, lets the user pick one, and connects to the card
 * terminal through the shared MPosManager to read its terminal ID. It then opens
 * EquAddConfirmActivity with that ID, the MAC address and the terminal type. onCreate builds the
 * views, enables Bluetooth and loads the paired list, or opens system Bluetooth settings when
 * nothing is paired. The connect button starts a 15-second timer whose message to handler is the
 * only failure path when the read stalls. The device work itself runs as a task on
 * NewlandExecutor.
 */
package com.lk.td.pay.swing.tianyu.mpos;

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
import com.lk.td.pay.swing.tianyu.TianYuStatusListener;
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

public class BindTianYuMposActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Created anew for each connect attempt; it is cancelled by goToConfirm, by the failure paths,
	 * by the timeout itself and by onDestroy.
	 */
	private Timer timer;
	private String macAddress;
	private ListView deviceListView;
	private ProgressDialog progressDialog;
	private BluetoothDeviceAdapter deviceAdapter;
	private LinearLayout backButton;
	private CommonTitleBar titleBar;
	private Button connectButton;
	private TextView searchText;
	private SwingCardDevice newlandTask = null;

	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	/**
	 * Static, so every instance shares one manager; initPosManager reassigns it in each onCreate.
	 */
	private static MPosManager posManager;
	private static StatusListener statusListener;
	private final int bindMode = 1;
	/**
	 * Holds the terminal ID read in connectDevice and passed on as the "ksn" extra.
	 */
	private String ksn = "";
	/**
	 * Replaced in onCreate by the intent's "type" extra, with 10 as the default, and forwarded
	 * unchanged to the confirm screen.
	 */
	private int terminalType = 10;

	/**
	 * Any message dismisses the connect dialog. Message 2 is the 15-second timeout and also closes
	 * the manager and shows a failure toast.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			progressDialog.dismiss();
			switch (msg.what) {
			case 2:
				timer.cancel();
				posManager.Close();
				Toast.makeText(MApplication.getAppContext(), getString(R.string.pos_connect_fail_try_again),
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Inside the task, success requires Bluetooth to be on, SetBlueToothAddress to return true and
	 * doGetTerminalID to return 0. If doGetTerminalID returns anything else, no branch reacts, so
	 * the 15-second timer is what ends the attempt. goToConfirm is called from the executor
	 * thread.
	 */
	private void connectDevice(final String addr) {
		DialogUtils.showProgress(this, getString(R.string.get_device_info),
				getString(R.string.connecting));
		DialogUtils.showProgress(this, getString(R.string.get_device_info),
				getString(R.string.read_pos_info));

		NewlandExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				try {
					statusListener = new TianYuStatusListener();
					posManager.setListener(getApplicationContext(),
							statusListener);
					if (posManager.isBTEnabled()) {
						if (posManager.SetBlueToothAddress(addr)) {

							if (posManager.doGetTerminalID() == 0) {
								ksn = posManager.getTerminalIDTid();
								goToConfirm();
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									timer.cancel();
									progressDialog.dismiss();
									posManager.Close();
									ToastUtil
											.showShortToast(getString(R.string.pos_connect_fail_try_again));
								}
							});
							DialogUtils
									.dismissProgress(BindTianYuMposActivity.this);
						}
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showShortToast(getString(R.string.connect_fail_non_mac));
							}
						});
					}
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timer.cancel();
							progressDialog.dismiss();
							ToastUtil.showShortToast(getString(R.string.pos_connect_fail_try_again));
							posManager.Close();
						}
					});
					DialogUtils.dismissProgress(BindTianYuMposActivity.this);
					e.printStackTrace();
				}
			}
		});

		// Runs as soon as execute returns, not when the device task finishes.
		DialogUtils.dismissProgress(this);

	}

	private void initViews() {
		// The non-short-circuit | evaluates both checks; either one shows the pairing tip.
		if (SystemUtils.isOppoDevice() | SystemUtils.isVivoDevice()) {
			findViewById(R.id.bing_device_tip).setVisibility(View.VISIBLE);
		}
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
		backButton = titleBar.getBtn_back();
		backButton.setOnClickListener(this);

		searchText = titleBar.getRightText();
		searchText.setText(R.string.search);
		searchText.setOnClickListener(this);

		connectButton = (Button) findViewById(R.id.bind_device_connectBtn);
		connectButton.setOnClickListener(this);

		deviceAdapter = new BluetoothDeviceAdapter(this);
		deviceListView = (ListView) findViewById(R.id.bind_device_listview);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setFastScrollEnabled(true);
		deviceListView.setOnItemClickListener(this);
	}

	private void initPosManager() {

		// The paired list is read right after ensureBluetooth; after the settings screen closes,
		// onActivityResult fills it.
		SystemUtils.ensureBluetooth(activity);

		if (bluetoothAdapter.getBondedDevices().size() > 0) {
			loadBondedDevices();
		} else
			openBluetoothSettings();

		posManager = HKMPOSManager.getHkmposManager(context);

	}

	/**
	 * A negative index means nothing is selected, so the button does nothing.
	 */
	private void connectSelected() {
		if (deviceAdapter.getSelectedIndex() >= 0) {

			progressDialog = ProgressDialog.show(this,
					getString(R.string.connnecting_bluetooth),
					getString(R.string.waiting), true);

			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.sendEmptyMessage(2);
				}
			}, 15000);// 连接超时

			// Read before connectDevice so that goToConfirm can pass it on.
			macAddress = ((BluetoothDeviceBean) deviceAdapter
					.getItem(deviceAdapter.getSelectedIndex())).getAddress();

			connectDevice(macAddress);
		}

	}

	/**
	 * Cancelling the timer first stops a late message 2 from closing the manager after success.
	 * Close runs on its own thread so the confirm screen opens without waiting for it.
	 */
	private void goToConfirm() {
		timer.cancel();
		new Thread() {
			@Override
			public void run() {
				posManager.Close();
			}
		}.start();

		Intent intent = new Intent(context, EquAddConfirmActivity.class);
		intent.putExtra("ksn", ksn);
		intent.putExtra("macAddress", macAddress);
		intent.putExtra("type", terminalType);
		startActivity(intent);
		finish();
	}

	protected void loadBondedDevices() {
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter
				.getBondedDevices();

		deviceAdapter.clear();
		for (BluetoothDevice bluetoothDevice : bondedDevices) {
			deviceAdapter.addItem(new BluetoothDeviceBean(bluetoothDevice
					.getName(), bluetoothDevice.getAddress(), false));
		}
		deviceAdapter.notifyDataSetChanged();
		// Scrolls to the last entry; with no paired devices this passes -1.
		deviceListView.setSelection(deviceAdapter.getCount() - 1);
	}

	protected void openBluetoothSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads whatever the result code is, so devices paired in system settings appear on
		// return.
		loadBondedDevices();
	}

	@Override
	public void onBackPressed() {
		BluetoothBindWaiter.bindInProgress = false;
		finish();
	}

	@Override
	public void onClick(View id) {
		switch (id.getId()) {
		case R.id.common_title_back:
			onBackPressed();
			break;
		// This title-bar view opens system Bluetooth settings rather than scanning in place.
		case R.id.common_title_more:
			openBluetoothSettings();
			break;
		case R.id.bind_device_connectBtn:
			connectSelected();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		terminalType = (int) getIntent()
				.getIntExtra("type", 10);
		initViews();
		SystemUtils.enableBluetooth();
		initPosManager();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		handler.removeMessages(2);
		// progressDialog is only created in connectSelected, so when no connect was attempted, the
		// catch absorbs the failure here.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The selection is kept in the adapter, and connectSelected reads it from there.
		deviceAdapter.selectItem(position);
	}

}
