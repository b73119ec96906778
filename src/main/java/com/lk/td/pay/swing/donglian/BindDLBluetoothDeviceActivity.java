/*
 * Lists the phone's already paired Bluetooth devices, lets the user pick one and connects to it
 * through the shared BleManager, then reads the device's info and forwards its ksn to
 * EquAddConfirmActivity. onCreate registers this activity as the BleManager listener, builds the
 * views and either fills the list or opens the system Bluetooth settings when nothing is paired.
 * Tapping the connect button starts the connection on a background thread, and the result comes
 * back through onConnectionStateChanged. That callback posts codes to the handler, which chains
 * them (1001 reads device info, 1012 shows progress, 1 checks the ksn) so all screen updates run
 * on the main thread. The ksn, MAC address and device type are then passed on to the confirm
 * screen.
 */
package com.lk.td.pay.swing.donglian;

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

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.EquAddConfirmActivity;
import com.lk.td.pay.adapter.BluetoothDeviceAdapter;
import com.lk.td.pay.beans.BluetoothDeviceBean;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.Map;
import java.util.Set;

/**
 * 蓝牙刷卡器绑定界面
 */
public class BindDLBluetoothDeviceActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, com.zaldalia.P84.lib.cdc.DeviceStateListener {

    /**
     * Read from the "type" extra, defaulting to 7, and forwarded unchanged to the confirm screen.
     */
    private int deviceType;
    private CommonTitleBar titleBar;
    private LinearLayout backButton;
    private TextView searchText;
    private Button connectButton;
    private ListView deviceList;
    private BluetoothDeviceAdapter deviceAdapter;
    private String macAddress;
    private com.zaldalia.P84.lib.ble.BleManager bleManager;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final int defaultRequestCode = 1;
    /**
     * Stays empty until handler case 1 stores the ksn reported by the device.
     */
    private String ksn = "";
    private Map<String, String> resultMap = null;

    private void initViews() {
        deviceType = this.getIntent().getIntExtra("type", 7);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);
        searchText = titleBar.getMoreText();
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

    private void checkBondedDevices() {
        SystemUtils.ensureBluetooth(this);
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // With no paired devices there is nothing to list, so the user is sent to settings;
        // onActivityResult reloads the list on return.
        if (pairedDevices.size() > 0) {
            loadBondedDevices();
        } else {
            openBluetoothSettings();
        }
    }

    private void connectDevice() {
        // A negative index means no row has been tapped yet; rows are only selected in
        // onItemClick.
        if (deviceAdapter.getSelectedIndex() >= 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The address is read when the thread runs and kept in macAddress for
                    // startConfirmActivity.
                    macAddress = ((BluetoothDeviceBean) deviceAdapter.getItem(deviceAdapter.getSelectedIndex())).getAddress();
                    if (bluetoothAdapter.isEnabled()) {
                        DialogUtils.showProgress(BindDLBluetoothDeviceActivity.this, "连接状态",
                                BindDLBluetoothDeviceActivity.this.getString(R.string.connecting));
                        // Nothing is returned here; the outcome arrives later through
                        // onConnectionStateChanged on the listener registered in onCreate.
                        bleManager.connect(macAddress, 30000L);
                    } else {
                        ToastUtil.showShortToastOnUi(BindDLBluetoothDeviceActivity.this, "蓝牙设备未打开!"+"\n请打开后重试...");
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, "请选择要连接的蓝牙", Toast.LENGTH_LONG).show();
        }
    }

    // 启动下一个界面
    private void startConfirmActivity() {
        Intent intent = new Intent(this, EquAddConfirmActivity.class);
        intent.putExtra("ksn", ksn);
        intent.putExtra("macAddress", macAddress);
        intent.putExtra("type", deviceType);
        startActivity(intent);
        // Finishing removes this screen, so going back from the confirm screen does not return to
        // the device list.
        finish();
    }

    @Override
    public void onScanStateChanged(int state, DcBleDevice device) {
        // The state and device are ignored; any scan change just rebuilds the list from the paired
        // devices.
        loadBondedDevices();
    }

    public void onKsnReceived(Map<String, String> map) {
        // The ksn is read from key "06" of the device info map; handler case 1 rejects a null or
        // empty value.
        String ksn = map.get("06");
        // 子线程不能更新界面，可以通过此方法在主线程更新界面
        Message msg = new Message();
        msg.what = 1;
        msg.obj = ksn;
        handler.sendMessage(msg);
    }

    /**
     * Built with no Looper argument, so it is tied to the thread that creates the activity, which
     * is the main thread, and handleMessage can touch the UI.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    ksn = (String) msg.obj;
                    if (ksn != null && !(ksn.equals(""))) {
                        DialogUtils.dismissProgress(BindDLBluetoothDeviceActivity.this);
                        startConfirmActivity();
                    } else {
                        DialogUtils.dismissProgress(BindDLBluetoothDeviceActivity.this);
                        DialogUtils.showAlert(BindDLBluetoothDeviceActivity.this,
                                BindDLBluetoothDeviceActivity.this.getString(R.string.prompt), "获取ksn失败");
                    }
                    break;
                case 1001:
                    // Posting 1012 after reading the info lets the progress dialog change in a
                    // separate pass, giving the chain 1001 → 1012 → 1.
                    resultMap = bleManager.getDeviceInfo();
                    handler.sendEmptyMessage(1012);
                    break;
                case 1002:// 蓝牙：连接失败
                    DialogUtils.dismissProgress(BindDLBluetoothDeviceActivity.this);
                    ToastUtil.showShortToast(BindDLBluetoothDeviceActivity.this.getString(R.string.pos_connect_fail_try_again));
                    break;
                case 1003:// 未连接
                    DialogUtils.dismissProgress(BindDLBluetoothDeviceActivity.this);
                    ToastUtil.showShortToast(BindDLBluetoothDeviceActivity.this.getString(R.string.pos_didnt_connect));
                    break;
                case 1004:// 蓝牙:断开连接
                    DialogUtils.dismissProgress(BindDLBluetoothDeviceActivity.this);
                    ToastUtil.showShortToast("刷卡器连接断开");
                    break;
                case 1012:
                    DialogUtils.showProgress(BindDLBluetoothDeviceActivity.this,
                            BindDLBluetoothDeviceActivity.this.getString(R.string.get_device_info), BindDLBluetoothDeviceActivity.this.getString(R.string.read_pos_info));
                    onKsnReceived(resultMap);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onConnectionStateChanged(int state, DcBleDevice device) {
        // State 0 means failure and 1 means connected; any other value is treated as a disconnect.
        if (state == 0) {// 蓝牙：连接失败
            handler.sendEmptyMessage(1002);
        } else if (state == 1) {// 蓝牙：连接上
            DialogUtils.showProgress(BindDLBluetoothDeviceActivity.this,
                    BindDLBluetoothDeviceActivity.this.getString(R.string.connect_state),
                    BindDLBluetoothDeviceActivity.this.getString(R.string.connected));
            handler.sendEmptyMessage(1001);
        } else {// 蓝牙：断开
            handler.sendEmptyMessage(1004);
        }
    }

    protected void loadBondedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Clearing first stops repeated reloads from adding the same devices twice.
        deviceAdapter.clear();
        for (BluetoothDevice device : pairedDevices) {
            BluetoothDeviceBean btDevice = new BluetoothDeviceBean(device.getName(), device.getAddress(), false);
            deviceAdapter.addItem(btDevice);
        }
        deviceAdapter.notifyDataSetChanged();
        // Scrolls to the last row; with an empty list this passes -1.
        deviceList.setSelection(deviceAdapter.getCount() - 1);
    }

    // 跳转到蓝牙设置界面
    protected void openBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction("android.settings.BLUETOOTH_SETTINGS");
        // Request code 0 and the result are not checked; onActivityResult reloads the list
        // whatever comes back.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadBondedDevices();
    }

    @Override
    public void onBackPressed() {
        // Clears the shared bind-in-progress flag before the screen closes.
        BluetoothBindWaiter.bindInProgress = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title bar back button goes through onBackPressed so the flag is cleared the same
            // way.
            case R.id.common_title_back:
                onBackPressed();
                break;
            case R.id.bind_device_connectBtn:
                connectDevice();
                break;
            // The "more" text is labelled search, but it opens the Bluetooth settings, where new
            // devices get paired.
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
        // Must run before any connect, because connectDevice and the handler use bleManager and
        // its callbacks come back to this activity.
        bleManager = com.zaldalia.P84.lib.ble.BleManager.getInstance(getApplicationContext(), this);
        initViews();
        // Runs after initViews because loadBondedDevices writes into deviceAdapter and deviceList.
        checkBondedDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the link and stops the swiper when the screen goes away, whether or not a
        // connection was made.
        bleManager.disconnect();
        bleManager.stopSwiper();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only marks the row; the connection starts when the connect button is pressed.
        deviceAdapter.selectItem(position);
    }

}
