/*
 * Lets the user pick a paired Bluetooth card reader and bind it. The list is rebuilt from the
 * adapter's bonded devices at start, on return from the system Bluetooth settings, and whenever
 * discovery reports a device. Tapping connect starts a 15-second timeout and connects the chat
 * service on a worker thread. After a successful connection sendSetValue is sent. A KSN delivered
 * to onDecryptedData is posted to the handler, which opens EquAddConfirmActivity with the KSN, MAC
 * address and device type. The service is created in onCreate, started from onResume while its
 * state is 0, and shut down in onDestroy.
 */
package com.lk.td.pay.swing.ruifu;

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

import com.VelvaFen.bluetooth.discovery.BluetoothChatService;
import com.VelvaFen.bluetooth.discovery.BluetoothDiscovery;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.adapter.BluetoothDeviceAdapter;
import com.lk.td.pay.beans.BluetoothDeviceBean;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BindRFBluetoothDeviceActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, BluetoothChatService.ChatCallback {
	/**
	 * Handler code for a received KSN; code 2 is the connect timeout.
	 */
	private final int ksnMessageWhat = 1;
	private Timer timer;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private CommonTitleBar titleBar;
	private LinearLayout backButton;
	private TextView searchButton;
	private Button connectButton;
	private ListView listView;
	private BluetoothDeviceAdapter adapter;
	/**
	 * Read from the intent extra "type" and passed unchanged to the confirm screen.
	 */
	private int deviceType;
	/**
	 * macAddress is set on the connect worker thread and read when the confirm screen is opened.
	 */
	private String ksn = "", macAddress;
	private BluetoothChatService service = null;

	private void initViews() {
		deviceType = getIntent().getIntExtra("type", 7);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
		backButton = titleBar.getBtn_back();
		backButton.setOnClickListener(this);
		searchButton = titleBar.getMoreButton();
		searchButton.setText(R.string.search);
		searchButton.setOnClickListener(this);
		connectButton = (Button) findViewById(R.id.bind_device_connectBtn);
		connectButton.setOnClickListener(this);
		// The discovery singleton is given this adapter and activity; the listener set below is
		// cleared in onDestroy.
		BluetoothDiscovery.getInstance().init(bluetoothAdapter, this);
		adapter = new BluetoothDeviceAdapter(this);
		listView = (ListView) findViewById(R.id.bind_device_listview);
		listView.setAdapter(adapter);
		BluetoothDiscovery.getInstance().setListener(new BluetoothDiscovery.DiscoveryListener() {

			@Override
			public void onDiscoveryStarted() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

					}
				});

			}

			@Override
			public void onDeviceFound(BluetoothDevice device) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A found device is not added directly. The whole list is rebuilt from
						// bonded devices, so only paired devices ever appear.
						loadBondedDevices();
					}
				});

			}
		});
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(this);
	}

	private void checkBluetooth() {
		SystemUtils.ensureBluetooth(this);

		// If at least one device is already paired, it is listed. With none, the user is sent to
		// the system settings to pair one, and onActivityResult reloads the list.
		if (bluetoothAdapter.getBondedDevices().size() > 0) {
			loadBondedDevices();
		} else {
			openBluetoothSettings();
		}
	}

	private void connectDevice() {
		// A negative index means no row has been chosen, so only a toast is shown.
		if (adapter.getSelectedIndex() >= 0) {
			DialogUtils.showProgress(this, getString(R.string.connnecting_bluetooth), getString(R.string.waiting));
			// The earlier timer is cancelled first, so repeated taps leave just one 15 s timeout
			// pending.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			// If 15000 ms pass with no outcome, message 2 closes the dialog and reports failure.
			// startConfirmActivity and the empty-KSN branch cancel the timer first.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(2);
				}
			}, 15000);
			// The lookup and connect run off the UI thread, which is why the failure toast goes
			// through showShortToastOnUi.
			new Thread(new Runnable() {

				@Override
				public void run() {
					macAddress = ((BluetoothDeviceBean) adapter.getItem(adapter.getSelectedIndex())).getAddress();

					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
					// onResume treats state 0 as needing start2. A connect is tried only outside
					// that state; otherwise the user is told the connection failed.
					if (service.getState() != 0) {
						service.connect(device);
					} else {
						ToastUtil.showShortToastOnUi(BindRFBluetoothDeviceActivity.this,
								BindRFBluetoothDeviceActivity.this.getString(R.string.connect_fail_non_mac));
					}
				}
			}).start();
		} else {
			Toast.makeText(this, R.string.choose_pos_to_connect, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Created with no looper argument during construction, so messages are handled on the main
	 * thread. It is also handed to BluetoothChatService, and any other message codes fall to the
	 * default and are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ksnMessageWhat:
				ksn = (String) msg.obj;
				// Only a non-empty KSN opens the confirm screen. Otherwise the timeout is cancelled
				// and the user is told the KSN could not be read.
				if (ksn != null && !ksn.equals("")) {
					DialogUtils.dismiss(BindRFBluetoothDeviceActivity.this);
					startConfirmActivity();
				} else {
					timer.cancel();
					DialogUtils.dismiss(BindRFBluetoothDeviceActivity.this);
					Toast.makeText(BindRFBluetoothDeviceActivity.this, "获取ksn失败", Toast.LENGTH_SHORT).show();
				}
				break;
			// Timeout path: cancels the timer, drops the dialog and asks the user to try again.
			case 2:
				timer.cancel();
				DialogUtils.dismiss(BindRFBluetoothDeviceActivity.this);
				Toast.makeText(MApplication.getInstance(), getString(R.string.pos_connect_fail_try_again), Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Cancelling stops the timeout from firing after navigation. Finishing keeps back from the
	 * confirm screen from returning here.
	 */
	private void startConfirmActivity() {
		timer.cancel();
		Intent intent = new Intent(this, EquAddConfirmActivity.class);
		intent.putExtra("ksn", ksn);
		intent.putExtra("macAddress", macAddress);
		intent.putExtra("type", deviceType);
		startActivity(intent);
		this.finish();
	}

	// 正在连接
	@Override
	public void onConnecting() {
		DialogUtils.showProgress(this, getString(R.string.connect_state), getString(R.string.connecting));
	}

	@Override
	public void onStateChanged(final int state2) {
	}

	@Override
	public void onDeviceName(String name) {
	}

	@Override
	public void onKeyResult(boolean success, String text) {
	}

	@Override
	public void onCardData(boolean success, String cardNumber, String name, String track2Data, String track3Data,
			String encryptData, String encryptTrack3, String cardSequenceNumber, String cardData,
			String field55Temp, String encryCard) {
	}

	// 连接结果
	@Override
	public void onConnected(boolean isSuccor) {
		// Only success moves on to sendSetValue. A failed result leaves the dialog up until the
		// timeout or onError clears it.
		if (isSuccor) {
			DialogUtils.showProgress(this, getString(R.string.connect_state), getString(R.string.connected));
			service.sendSetValue();
		}
	}

	@Override
	public void onInfo(String info) {
	}

	@Override
	public void onStatusResult(boolean status) {
	}

	@Override
	public void onWriteKeyResult(boolean status, String text) {
	}

	@Override
	public void onSecondaryData(String data) {
	}

	@Override
	public void onTertiaryData(String data) {
	}

	// 出错
	@Override
	public void onError(final String errorMessage) {
		// Only this exact text dismisses the dialog and shows the failure toast. Any other error
		// is ignored and left to the timeout.
		if (errorMessage.equals("Unable to connect device")) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ToastUtil.showShortToast(getString(R.string.pos_connect_fail_try_again));
				}
			});
			DialogUtils.dismiss(this);
		}
	}

	// 读取到ksn
	@Override
	public void onDecryptedData(String ksn) {
		DialogUtils.showProgress(this, getString(R.string.get_device_info), getString(R.string.read_pos_info));
		// The KSN goes through the handler so its check and navigation run on the main thread.
		Message msg = new Message();
		msg.what = ksnMessageWhat;
		msg.obj = ksn;
		handler.sendMessage(msg);
	}

	protected void loadBondedDevices() {
		Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
		// Clearing before refilling stops repeated reloads from duplicating rows.
		adapter.clear();

		for (BluetoothDevice device : devices) {
			adapter.addItem(new BluetoothDeviceBean(device.getName(), device.getAddress(), false));
		}

		adapter.notifyDataSetChanged();
		// Scrolls to the last row; with an empty list this becomes setSelection(-1).
		listView.setSelection(adapter.getCount() - 1);
	}

	protected void openBluetoothSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		// Request code 0; onActivityResult reloads the list whatever code or result comes back.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loadBondedDevices();
	}

	@Override
	public void onBackPressed() {
		// Clears the global bind flag before closing, both for the back key and the title back
		// button.
		BluetoothBindWaiter.bindInProgress = false;
		this.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back: // 返回
			onBackPressed();
			break;
		case R.id.bind_device_connectBtn: // 连接蓝牙设备
			connectDevice();
			break;
		case R.id.common_title_more: // 打开蓝牙设置
			openBluetoothSettings();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		// The service must exist before initViews, checkBluetooth and onResume use it, and this
		// activity receives its callbacks.
		service = new BluetoothChatService(this, handler);
		service.setCallback(this);
		initViews();
		checkBluetooth();
	}

	@Override
	protected void onDestroy() {
		// Detaches from the discovery singleton so it stops calling into the destroyed activity.
		BluetoothDiscovery.getInstance().setListener(null);
		if (timer != null) {
			timer.cancel();
		}
		if (service != null)
			service.shutdown();
		service.stop();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only records the selection; connecting waits for the connect button.
		adapter.selectItem(position);
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (service != null) {
			// Starts the service only from state 0, so a resume during a connection leaves it
			// running as is.
			if (service.getState() == 0) {
				service.start2();
			}
		}
	}
}
