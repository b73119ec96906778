/*
 * Lets the user pick an already paired Bluetooth card reader, connect to it, read its device info
 * and pass the ksn and MAC address on to the bind-confirmation screen. On create, the views are
 * wired and then the paired list is loaded; if nothing is paired, the system Bluetooth settings
 * open instead and the list reloads when they return. The connect button starts a worker thread
 * that opens the driver, along with a 15-second timer. Both report to one Handler through message
 * codes 0 (opened), 1 (failed) and 2 (timed out). On code 0 a second background task reads the
 * device info, closes the driver and moves on to the confirm screen.
 */
package com.lk.td.pay.swing.newland;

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
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.newland.conn.bluetooth.DeviceAddress;
import com.newland.mtype.c_2;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BindNewLandBluetoothActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private CommonTitleBar titleBar;
    private LinearLayout backButton;

    private TextView searchButton;
    private Button connectButton;
    private ListView deviceListView;
    private BluetoothDeviceAdapter deviceAdapter;

    private ProgressDialog progressDialog;
    private Timer scanTimer;

    private String macAddress;

    /**
     * Fetched when the activity is constructed; initBluetooth and loadBondedDevices read the
     * paired set from it directly.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Assigned by connectDevice on the worker thread and used later by runStage's executor task,
     * so it is only set once a connect has succeeded.
     */
    private SwingCardDevice posDriver = null;
    /**
     * Result code handed to setResult together with the MAC address when the driver opens.
     */
    private final int resultOk = 0x1;

    /**
     * Shows a progress dialog for the given stage, and for the device-info stage queues the read
     * on NewlandExecutor instead of running it on the calling thread.
     */
    private void runStage(String stage) {
        DialogUtils.showProgress(this, stage, getString(R.string.connecting));
        String STAGE_LOAD_KSN = getString(R.string.get_device_info);
        // Only the device-info stage does any work here; any other stage string just shows and
        // closes the dialog.
        if (stage.equals(STAGE_LOAD_KSN)) {
            DialogUtils.showProgress(this, stage, getString(R.string.read_pos_info));
            NewlandExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The value read from the device info is stored in ksn, and the driver is
                        // closed before jumping, so the reader is released when the confirm screen
                        // opens.
                        c_2 posDeviceInfo = posDriver.getDeviceInfo();
                        if (posDeviceInfo != null) {
                            ksn = posDeviceInfo.a();
                            posDriver.close();
                            jumpToConfirm();
                        }
                    } catch (Exception e) {
                        // On failure the dialog is closed and the activity stays open, so the user
                        // can press connect again.
                        ToastUtil.showToast(BindNewLandBluetoothActivity.this, getString(R.string.pos_connect_fail_try_again));
                        // 关闭进度框
                        DialogUtils.dismissProgress(BindNewLandBluetoothActivity.this);
                        e.printStackTrace();
                    }
                }
            });
        }
        // This runs as soon as the task is queued, not when it finishes.
        DialogUtils.dismissProgress(this);
    }

    private void initViews() {
        titleBar = (CommonTitleBar) this.findViewById(R.id.titlebar_devicelist);
        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);
        searchButton = titleBar.getMoreTextView();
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
        // 确保蓝牙可用
        SystemUtils.ensureBluetooth(this.context);

        // With no paired devices, the system settings are opened; onActivityResult then reloads
        // the list when the user comes back.
        if (bluetoothAdapter.getBondedDevices().size() > 0) {
            loadBondedDevices();
        } else {
            openBluetoothSettings();
        }
    }

    private void startConnect() {
        // A negative index means no row has been selected, and the click does nothing.
        if (deviceAdapter.getSelectedIndex() >= 0) {
            progressDialog = ProgressDialog.show(this.activity, getString(R.string.connnecting_bluetooth),
                    getString(R.string.waiting), true);
            // After 15000 ms the timer posts code 2 unless it has been cancelled; jumpToConfirm
            // and onDestroy cancel it.
            scanTimer = new Timer();
            scanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            }, 15000);

            // The address is read on the main thread before the worker starts, and is later reused
            // for the result intent and the confirm intent.
            macAddress = ((BluetoothDeviceBean) deviceAdapter.getItem(deviceAdapter.getSelectedIndex()))
                    .getAddress();
            // Opening the driver blocks, so it runs off the main thread and reports only through
            // handler messages.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connectDevice(macAddress);
                }
            }).start();
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so the callbacks run there and
     * may touch the dialog; every code closes the dialog first.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case 0: // 绑定成功
                    setResult(resultOk,
                            new Intent().putExtra("macAddress", macAddress));
                    // Clears the shared bind flag once the reader is connected.
                    BluetoothBindWaiter.bindInProgress = false;
                    // Passes the same string that runStage compares against, so the device-info
                    // branch is the one that runs.
                    runStage(getString(R.string.get_device_info));
                    break;
                case 1: // 连接失败
                    Toast.makeText(MApplication.getContext(),
                            getString(R.string.pos_connect_fail_try_again),
                            Toast.LENGTH_LONG).show();
                    break;
                case 2: // 蓝牙连接超时
                    scanTimer.cancel();
                    Toast.makeText(MApplication.getContext(),
                            getString(R.string.pos_connect_fail_try_again),
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            // Returning false marks the message as not consumed by this callback.
            return false;
        }
    });

    /**
     * 绑定完，跳转到绑定确认页
     */
    private void jumpToConfirm() {
        // Stops the pending timeout so code 2 does not fire after leaving this screen.
        scanTimer.cancel();
        Intent intent = new Intent(this.activity, EquAddConfirmActivity.class);
        intent.putExtra("ksn", ksn);
        intent.putExtra("macAddress", macAddress);
        startActivity(intent);
        this.finish();
    }

    private String ksn = "";

    /**
     * Runs on the worker thread; any exception from connect or open becomes code 1, and success
     * becomes code 0.
     */
    public void connectDevice(String macAddress) {
        try {
            posDriver = new NewlandDeviceConnector(context)
                    .connect("com.newland.me.ME3xDriver", new DeviceAddress(macAddress));
            posDriver.open();
            handler.sendEmptyMessage(0);
        } catch (Exception e) {
            Logger2.logError("e", e);
            handler.sendEmptyMessage(1);
        }
    }

    protected void loadBondedDevices() {
        Set<BluetoothDevice> devices = bluetoothAdapter
                .getBondedDevices();
        // The list is cleared and rebuilt, so a reload after returning from settings never
        // duplicates rows.
        deviceAdapter.clear();
        for (BluetoothDevice dev : devices) {
            deviceAdapter.addItem(new BluetoothDeviceBean(dev.getName(), dev.getAddress(), false));
        }
        deviceAdapter.notifyDataSetChanged();
        // Scrolls to the last row; with an empty list the position passed is -1.
        deviceListView.setSelection(deviceAdapter.getCount() - 1);
    }

    protected void openBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        // The request code is 0, and onActivityResult ignores both codes, reloading the paired
        // list whatever the user did.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadBondedDevices();
    }

    @Override
    public void onBackPressed() {
        // 取消绑定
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
            // The title's search button opens the system Bluetooth settings rather than scanning
            // inside the app.
            case R.id.common_title_more:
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
        initViews();
        initBluetooth();
    }

    @Override
    protected void onDestroy() {
        // The timer exists only after connect has been pressed, hence the null check.
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        // Drops any queued timeout message so it is not handled after the activity is gone.
        handler.removeMessages(2);
        // The dialog is null if connect was never pressed; the catch absorbs that case.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only records the selection; connecting waits for the connect button.
        deviceAdapter.selectItem(position);
    }
}
