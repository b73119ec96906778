/*
 * Binds a card reader. The user picks an already-paired Bluetooth device, the reader at that
 * address is connected, its customer serial number is read, and the serial, address and device
 * type go to EquAddConfirmActivity. onCreate fetches the reader singleton and lists bonded
 * devices, or opens the system Bluetooth settings when none are paired. Returning from settings
 * reloads the list. The connect button queues the connect on NewlandExecutor. Connect success
 * requests the device info, and device-info success closes the reader and opens the confirm
 * screen. Each failure path cancels the timer and sends a handler message that dismisses the
 * connecting dialog.
 */
package com.lk.td.pay.swing.baifu.mpos;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.pax.haike.d121.api.HaiKeD121PaxMpos;
import com.pax.haike.d121.listener.ConnectListener;
import com.pax.haike.d121.listener.GetDeviceInfoListener;
import com.pax.haike.d121.mis.MposDeviceInfo;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 百富刷卡器绑定界面
 */
public class BindBaiFuMPOSDeviceActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Fires after 15000 ms (15 s) to abort a connection attempt. It is cancelled in
     * finishWithDevice, in the connect and device-info error callbacks, or in the handler once it
     * has fired.
     */
    private Timer scanTimer;
    /**
     * Created only in startConnect. If no connection was tried it stays null, and onDestroy
     * catches the resulting exception.
     */
    private ProgressDialog progressDialog;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private SwingCardDevice newlandHelper = null;
    private final int requestCode = 1;
    /**
     * Filled from getCustomerSN in DeviceInfoCallback and forwarded as the "ksn" extra.
     */
    private String ksn = "";
    /**
     * 0xA is 10, the same default onCreate uses when the "type" extra is missing. The value is
     * forwarded unchanged as the "type" extra.
     */
    private int deviceType = 0xA;
    private String macAddress;

    private LinearLayout backButton;
    private TextView searchButton;
    private Button connectButton;
    private ListView deviceListView;
    private BluetoothDeviceAdapter deviceAdapter;

    private CommonTitleBar titleBar;
    /**
     * Static, and reassigned from getInstance in every onCreate.
     */
    private static HaiKeD121PaxMpos paxMpos;

    /**
     * Runs on the main thread. Every message dismisses progressDialog. Message 2 comes from the
     * timer and also shows a failure toast. Message 0 comes from the error callbacks and only
     * dismisses the dialog.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case 2:
                    scanTimer.cancel();
                    Toast.makeText(MApplication.getInstance(), "刷卡器连接失败，请重试", Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Two progress dialogs are shown through DialogUtils, then the connect is queued on
     * NewlandExecutor and this method returns without waiting. An exception thrown by connect
     * itself is reported with a toast posted to the UI thread.
     */
    private void connectToDevice(final String address) {

        DialogUtils.showProgress(this, "\"获取设备信息\"", "正在连接...");
        DialogUtils.showProgress(this, "获取设备信息", "正在读取设备信息");
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final BindConnectCallback connectCallback = new BindConnectCallback();
                    paxMpos.connect(address, connectCallback);
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShortToast("连接失败请重试");
                        }
                    });
                    DialogUtils.dismissProgress(BindBaiFuMPOSDeviceActivity.this);
                    e.printStackTrace();
                }

            }
        });
        DialogUtils.dismissProgress(BindBaiFuMPOSDeviceActivity.this);

    }

    class BindConnectCallback implements ConnectListener {
        @Override
        public void onError(final int errCode, String errMsg) {
            DialogUtils.dismissProgress(BindBaiFuMPOSDeviceActivity.this);
            scanTimer.cancel();
            handler.sendEmptyMessage(0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToast("连接失败请重试 " + errCode);
                }
            });
        }

        @Override
        public void onSucc() {
            DeviceInfoCallback deviceInfoCallback = new DeviceInfoCallback();
            paxMpos.getDeviceInfo(deviceInfoCallback);

        }
    }

    class DeviceInfoCallback implements GetDeviceInfoListener {
        @Override
        public void onError(final int errCode, String errMsg) {
            scanTimer.cancel();
            handler.sendEmptyMessage(0);
            new Thread() {
                @Override
                public void run() {
                    // Closes the reader on its own thread, so the close call does not run on the
                    // callback's thread.
                    paxMpos.closeDevice();
                }
            }.start();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showShortToast("连接失败请重试 " + errCode);
                }
            });
        }

        @Override
        public void onSucc(MposDeviceInfo mposDeviceInfo) {
            ksn = mposDeviceInfo.getCustomerSN();
            finishWithDevice();
        }
    }


    private void initViews() {
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);
        searchButton = titleBar.getMoreText();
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


    /**
     * Opens the system settings when nothing is paired, because only bonded devices can be listed.
     */
    private void checkBluetooth() {
        SystemUtils.ensureBluetooth(currentActivity);
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            loadBondedDevices();
        } else {
            openBluetoothSettings();
        }
    }

    private void startConnect() {
        // Nothing happens unless a list item is selected (index >= 0). Otherwise the timer is
        // armed before the connect is queued.
        if (deviceAdapter.getSelectedIndex() >= 0) {
            progressDialog = ProgressDialog.show(context, "正在连接蓝牙", "请稍等。。。", true);
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            }, 15000);
            BluetoothDeviceBean item = (BluetoothDeviceBean) deviceAdapter
                    .getItem(deviceAdapter.getSelectedIndex());
            macAddress = item.getAddress();
            //激活刷卡器
            connectToDevice(macAddress);

        }
    }


    /**
     * Closes the reader on a separate thread, then starts the confirm screen and finishes. The
     * progress dialog is dismissed in onDestroy.
     */
    private void finishWithDevice() {
        scanTimer.cancel();
        new Thread() {
            @Override
            public void run() {
                paxMpos.closeDevice();
            }
        }.start();
        Intent intent = new Intent(context, EquAddConfirmActivity.class);
        intent.putExtra("ksn", ksn);
        intent.putExtra("macAddress", macAddress);
        intent.putExtra("type", deviceType);
        startActivity(intent);
        finish();
    }

    /**
     * Rebuilds the list from the current bonded devices, with every entry unselected, then scrolls
     * to the last entry.
     */
    protected void loadBondedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        deviceAdapter.clear();
        for (BluetoothDevice device : pairedDevices) {
            BluetoothDeviceBean bbd = new BluetoothDeviceBean(device.getName(), device.getAddress(),
                    false);
            deviceAdapter.addItem(bbd);
        }
        deviceAdapter.notifyDataSetChanged();
        deviceListView.setSelection(deviceAdapter.getCount() - 1);
    }

    protected void openBluetoothSettings() {
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        // Uses request code 0. onActivityResult reloads the list whatever the code or result,
        // which picks up devices paired in settings.
        startActivityForResult(intentOpenBluetoothSettings, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadBondedDevices();
    }

    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind_device_connectBtn:
                startConnect();
                break;

            case R.id.common_title_back:
                onBackPressed();
                break;

            // The title-bar search text opens the Bluetooth settings rather than running a scan.
            case R.id.common_title_more:
                openBluetoothSettings();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        // Falls back to 10 when the caller gave no "type" extra.
        deviceType = this.getIntent().getIntExtra("type", 10);

        //获取刷卡器对象
        paxMpos = HaiKeD121PaxMpos.getInstance(BindBaiFuMPOSDeviceActivity.this);

        initViews();
        checkBluetooth();
    }

    @Override
    protected void onDestroy() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only records the selection. The connect button starts the connection.
        deviceAdapter.selectItem(position);
    }
}
