/*
 * Activity that lists Bluetooth devices found by the shared BluetoothDiscovery singleton, connects
 * to a chosen one through BluetoothChatService, and sends fixed commands to it from button
 * handlers. Discovery callbacks fill the devices list; DeviceAdapter shows that list and
 * onItemClick indexes into it by position. The card reader is built in onStart only when Bluetooth
 * is already enabled, so each command handler first checks it for null. CardCallback receives
 * reader events and posts every UI change through runOnUiThread. resetViews puts each label back
 * to its bare prefix and empties the device list.
 */
package com.VelvaFen.bluetooth.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.VelvaFen.bluetooth.util.DialogHelper;
import com.VelvaFen.bluetooth.discovery.BluetoothChatService;
import com.VelvaFen.bluetooth.discovery.BluetoothDiscovery;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.List;

public class RFactivty extends Activity implements AdapterView.OnItemClickListener {

	TextView tvTrack2Cipher;
	TextView tvExpiry;
	TextView tvAccountNo;
	TextView tvSerialNo;
	TextView tvTrack2Plain;
	TextView tvTrack3Plain;
	TextView tvCardType;
	TextView tvConnectedDevice;
	TextView tvTrack3Cipher;
	public AlertDialog searchDialog;
	public AlertDialog connectDialog;
	private AlertDialog readCardDialog;
	ListView deviceList;
	TextView tvOperationTip;
	private DeviceAdapter deviceAdapter;
	private BluetoothChatService cardReader = null;
	private BluetoothAdapter bluetoothAdapter;
	TextView tv55Plain;
	TextView tv55Cipher;
	TextView tvSn;
	TextView tvRandom;
	/**
	 * Shared by the discovery callbacks, DeviceAdapter, onItemClick and resetViews. It is only
	 * changed inside runOnUiThread or UI handlers, each time followed by notifyDataSetChanged so
	 * the ListView never reads a size that differs from the list.
	 */
	private List<BluetoothDevice> devices = new ArrayList<>();

	/**
	 * Given to BluetoothChatService when the reader is built; it adds no handling of its own
	 * beyond the base class.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("RFactivty", "==onCreate");
		setContentView(R.layout.activity_addmoney);
		// initViews must run first: initBluetooth attaches the adapter to deviceList, which is
		// null until findViewById has run.
		initViews();
		initBluetooth();
		initState();
	}

	private void initState() {

	}

	private void initBluetooth() {
		// BluetoothAdapter.getDefaultAdapter, the same adapter that the discovery singleton is
		// then initialised with.
		bluetoothAdapter = BluetoothDiscovery.getInstance().getBluetoothAdapter();
		// Registers the scan broadcast receiver on the application context; calling init again
		// unregisters the previous registration first, so re-creating this activity does not stack
		// receivers.
		BluetoothDiscovery.getInstance().init(bluetoothAdapter, this);
		deviceAdapter = new DeviceAdapter();
		deviceList.setAdapter(deviceAdapter);
		BluetoothDiscovery.getInstance().setListener(
				new BluetoothDiscovery.DiscoveryListener() {

					@Override
					public void onDiscoveryStarted() {
						runOnUiThread(new Runnable() {
							public void run() {
								// Kept in a field so onDeviceFound can close it from a later
								// callback.
								searchDialog = DialogHelper.showProgressDialog(RFactivty.this, "正在搜索");
							}
						});

					}

					@Override
					public void onDeviceFound(final BluetoothDevice device) {
						runOnUiThread(new Runnable() {
							public void run() {
								// BluetoothDevice equality compares hardware addresses, so a
								// device reported several times by the scan gets only one row.
								if (!devices.contains(device)) {
									devices.add(device);
									deviceAdapter.notifyDataSetChanged();
								}
								// Runs on every report, including duplicates, so the search dialog
								// closes as soon as the first device arrives while the scan keeps
								// adding rows.
								DialogHelper.dismissDialog(searchDialog);
							}
						});

					}
				});
	}

	private void initViews() {
		deviceList = ((ListView) findViewById(R.id.lv_devicelist));
		deviceList.setOnItemClickListener(this);
		tvConnectedDevice = ((TextView) findViewById(R.id.tv_connected_device));
		tvOperationTip = ((TextView) findViewById(R.id.tv_tip));
		tvCardType = ((TextView) findViewById(R.id.tv_card_type));
		tvSerialNo = ((TextView) findViewById(R.id.tv_serial_no));
		tvExpiry = ((TextView) findViewById(R.id.tv_expiry));
		tvAccountNo = ((TextView) findViewById(R.id.tv_account));
		tvTrack2Plain = ((TextView) findViewById(R.id.tv_track_2_plain));
		tvTrack2Cipher = ((TextView) findViewById(R.id.tv_track_2_cipher));
		tvTrack3Plain = ((TextView) findViewById(R.id.tv_track_3_plain));
		tvTrack3Cipher = ((TextView) findViewById(R.id.tv_track_3_cipher));
		tv55Plain = ((TextView) findViewById(R.id.tv_55_plain));
		tv55Cipher = ((TextView) findViewById(R.id.tv_55_cipher));
		tvSn = ((TextView) findViewById(R.id.tv_sn));
		tvRandom = ((TextView) findViewById(R.id.tv_random));
	}

	private void initCardReader() {
		// Called from onStart only after the adapter reports enabled; until then cardReader stays
		// null.
		cardReader = new BluetoothChatService(this, handler);
		cardReader.setCallback(new CardCallback());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared before anything else so later scan results are not delivered into a destroyed
		// activity; the receiver itself stays registered on the application context.
		BluetoothDiscovery.getInstance().setListener(null);
		bluetoothAdapter.cancelDiscovery();
		// The reader is absent if Bluetooth was off for this activity's whole life.
		if (cardReader != null) {
			cardReader.stop();
		}
		Log.e("RFactivty", "--- ON DESTROY ---");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// The position matches an index in devices because DeviceAdapter serves that same list.
		String address = devices.get(position).getAddress();
		// Resolves a device object for the stored address from this activity's adapter before
		// handing it to the reader.
		BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
		cardReader.connect(remoteDevice);
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e("RFactivty", "+ ON RESUME +");
		if (cardReader != null) {
			// When the reader reports state 0, start2 is called; the reader does not exist yet if
			// Bluetooth was off in onStart.
			if (cardReader.getState() == 0) {
				cardReader.start2();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		// With Bluetooth off, the system enable request is started with request code 2 and no
		// reader is built; a reader appears only on a later onStart that finds the adapter
		// enabled.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 2);
		} else {
			if (cardReader == null) {
				initCardReader();
			}
		}
	}


	public void serch(View v) {
		// startDiscovery calls onDiscoveryStarted synchronously, so the progress dialog is opened
		// before the scan begins.
		BluetoothDiscovery.getInstance().startDiscovery();
	}

	public void pin(View v) {
		// The command handlers below return silently when no reader exists, so a tap before
		// Bluetooth is enabled does nothing.
		if (cardReader == null) {
			return;
		}
		cardReader.sendCommandWithHeader("123456");
	}

	public void mac(View v) {
		if (cardReader == null) {
			return;
		}
		// The fixed hex payload is passed unchanged to the reader.
		cardReader.sendMacRequest("0200302006C020C09E1700000000000000000112103405100000001248E0C00991D34F1A1C07956740E05FB6FC5BE07E4719D734E1313030303338343539313835383430353431313030303431353650FBE4CAF67BFDF2261000000000000000013301649F2608DE8B91E5B9C4F5E59F2701809F10130701010360BC02010A010000000000DEC09D099F37047F6FAABA9F360202279505008804E0009A031601149C01009F02060000000010005F2A02015682027C009F1A0201569F03060000000000009F3303E0F8C89F34030203009F3501229F1E0838383838383838388408A0000003330101019F090200209F4104000000019F6310303330323030303000000000000000000014220000010005010016E8985AD08949DFC6A73F588FD2362F530003303120");
	}

	public void readinfo(View v) {
	}

	/**
	 * 读卡
	 */
	public void crashcard(View v){
		if (cardReader == null) {
			return;
		}
		// The reader's state 0 callback opens the reading dialog, and onCardData closes it.
		cardReader.sendPayment("10","0");
	}

	public void getsn(View v) {
		if (cardReader == null) {
			return;
		}
		cardReader.sendSetValue();
	}

	/**
	 * 下载主密钥
	 */
	public void writetmk(View v){
		if (cardReader == null) {
			return;
		}
		cardReader.sendHexString("D35D58FB707C10152954624CE0C21CD5");
	}

	/**
	 * 下载工作密钥
	 */
	public void writetpk(View v){
		if (cardReader == null) {
			return;
		}
		cardReader.writeWorkKey("6CE2A2F4D3F585A9A59FC964A24BB4EEBB85ED1D5108B64C");
	}



	public void readtmk(View v){

	}

	/**
	 * 设置SN
	 */
	public void writesn(View v){
		if (cardReader == null) {
			return;
		}
		cardReader.sendIcCommand("BB201600001388");
	}

	public void clear(View v) {
		resetViews();
	}

	/**
	 * Shutdown is followed by resetViews, which also empties the device list, so a new search is
	 * needed before the next connect.
	 */
	public void discennect(View v) {
		if (cardReader != null) {
			cardReader.shutdown();
		}
		resetViews();
	}

	/**
	 * Reads devices directly rather than keeping a copy; item ids are just positions.
	 */
	private class DeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return devices != null ? devices.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return devices != null ? devices.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is built for every call and shows the device name.
			TextView textView = new TextView(RFactivty.this);
			textView.setText(devices.get(position).getName());
			return textView;
		}
	}

	/**
	 * Reader event sink; every method that changes views posts the change through runOnUiThread.
	 */
	class CardCallback implements BluetoothChatService.ChatCallback {

		@Override
		public void onConnected(final boolean success) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (success) {
						DialogHelper.showToast(RFactivty.this, "连接成功",
								Toast.LENGTH_SHORT);
					} else {
						DialogHelper.showToast(RFactivty.this, "连接失败",
								Toast.LENGTH_SHORT);
					}
					// connectDialog is the one opened by onConnecting; it is closed whether the
					// connection succeeded or failed.
					DialogHelper.dismissDialog(connectDialog);
				}
			});
		}

		@Override
		public void onWriteKeyResult(final boolean success, final String message) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (success) {
						tvOperationTip.setText("操作提示：工作密钥写入正常");
					} else {
						tvOperationTip.setText("操作提示：" + message);
					}
				}
			});
		}

		@Override
		public void onStateChanged(final int state) {

			runOnUiThread(new Runnable() {
				public void run() {
					// Other states are ignored; the dialog opened here is closed by onCardData.
					if (state == 0) {
						readCardDialog = DialogHelper.showProgressDialog(RFactivty.this,
								"正在读卡，请勿拔卡...");
					}
				}
			});
		}

		@Override
		public void onKeyResult(final boolean success, final String message) {

			runOnUiThread(new Runnable() {
				public void run() {
					if (success) {
						tvOperationTip.setText("操作提示：主密钥写入正常");
					} else {
						tvOperationTip.setText("操作提示：" + message);
					}
				}
			});

		}

		@Override
		public void onInfo(final String info) {
		}

		@Override
		public void onDeviceName(final String name) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Reset runs first because it also overwrites the connected-device label and
					// clears the device list.
					resetViews();
					tvConnectedDevice.setText("连接的设备：" + name);
				}
			});

		}

		@Override
		public void onCardData(final boolean isIcCard, final String accountNumber,
							   final String expiryDate, final String track2cipher,
							   final String track3cipher, final String track2plain,
							   final String track3plain, final String _55cipher, final String _55plain,
							   final String serialNo,final String randomNumber) {
			runOnUiThread(new Runnable() {
				public void run() {
					DialogHelper.dismissDialog(readCardDialog);
					// IC cards leave the track 3 labels blank and fill the field 55 pair; stripe
					// cards fill track 3 and blank field 55. Both branches show the remaining
					// fields.
					if (isIcCard) {
						tvCardType.setText("银行卡类型：IC卡");
						tvTrack3Plain.setText("3磁道明文：");
						tvTrack3Cipher.setText("3磁道密文：");
						tv55Plain.setText("55域明文：" + _55plain);
						tv55Cipher.setText("55域密文：" + _55cipher);
						tvSerialNo.setText("序列号：" + serialNo);
						tvExpiry.setText("有效期：" + expiryDate);
						tvAccountNo.setText("账号：" + accountNumber);
						tvTrack2Plain.setText("2磁道明文：" + track2plain);
						tvTrack2Cipher.setText("2磁道密文：" + track2cipher);
						tvRandom.setText("获取到随机数:"+randomNumber);
					} else {
						tvCardType.setText("银行卡类型：磁条卡");
						tv55Plain.setText("55域明文：");
						tv55Cipher.setText("55域密文：");
						tvSerialNo.setText("序列号：" + serialNo);
						tvExpiry.setText("有效期：" + expiryDate);
						tvAccountNo.setText("账号：" + accountNumber);
						tvTrack2Plain.setText("2磁道明文：" + track2plain);
						tvTrack2Cipher.setText("2磁道密文：" + track2cipher);
						tvTrack3Plain.setText("3磁道明文：" + track3plain);
						tvTrack3Cipher.setText("3磁道密文：" + track3cipher);
						tvRandom.setText("获取到随机数:"+randomNumber);
					}
				}
			});

		}

		@Override
		public void onError(final String message) {
			runOnUiThread(new Runnable() {
				public void run() {
					tvOperationTip.setText("操作提示：" + message);
				}
			});
		}

		@Override
		public void onConnecting() {
			runOnUiThread(new Runnable() {
				public void run() {
					connectDialog = DialogHelper.showProgressDialog(RFactivty.this,
							"正在连接");
				}
			});

		}

		@Override
		public void onStatusResult(final boolean success) {

			runOnUiThread(new Runnable() {
				public void run() {
					if (success) {
						DialogHelper.showToast(RFactivty.this, "SN写入成功",
								Toast.LENGTH_SHORT);
					} else {
						DialogHelper.showToast(RFactivty.this, "SN写入失败",
								Toast.LENGTH_SHORT);
					}
				}
			});
		}

		@Override
		public void onSecondaryData(final String data) {

			// Only logged; the data is not shown on screen.
			Log.e("MYTAG", "拿到pin");
		}

		@Override
		public void onTertiaryData(final String data) {

			// Only logged along with the data; nothing on screen changes.
			Log.e("MYTAG", "拿到Mac：" + data);
		}

		@Override
		public void onDecryptedData(final String data) {
			Log.e("RFactivty", "获取到SN");
			runOnUiThread(new Runnable() {
				public void run() {
					tvSn.setText("获取SN:"+data);
				}
			});
		}
	}

	/**
	 * Touches views and the device list, so it is called only from UI handlers or from inside
	 * runOnUiThread.
	 */
	private void resetViews() {
		tvConnectedDevice.setText("已连接的设备：");
		tvRandom.setText("获取到随机数:");
		tvSn.setText("获取SN:");

		tvOperationTip.setText("操作提示：");
		tvCardType.setText("银行卡类型：");
		tv55Plain.setText("55域明文：");
		tv55Cipher.setText("55域密文：");
		tvSerialNo.setText("序列号：");
		tvExpiry.setText("有效期：");
		tvAccountNo.setText("账号：");
		tvTrack2Plain.setText("2磁道明文：");
		tvTrack2Cipher.setText("2磁道密文：");
		tvTrack3Plain.setText("3磁道明文：");
		tvTrack3Cipher.setText("3磁道密文：");
		devices.clear();
		deviceAdapter.notifyDataSetChanged();
	}
}
