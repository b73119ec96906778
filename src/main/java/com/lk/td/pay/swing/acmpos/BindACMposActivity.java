/*
 * Lets the user pick a paired Bluetooth card reader and reads its terminal ID so the reader can be
 * bound. onCreate builds the list, turns Bluetooth on, and either fills the list from bonded
 * devices or opens the system Bluetooth settings, reloading the list when that screen returns. The
 * connect button starts a progress dialog and a 15-second timer, then connectPos talks to the
 * reader on the NewlandExecutor thread. On success goToConfirm hands ksn, macAddress and type to
 * EquAddConfirmActivity; on failure or timeout the timer is cancelled, the reader connection is
 * closed and a toast is shown. The static mPosManager must be obtained in initBluetooth before
 * connectPos runs, and timer and progressDialog exist only after connectSelected.
 */
package com.lk.td.pay.swing.acmpos;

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

public class BindACMposActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the rows built by loadBondedDevices and the selected index that connectSelected reads.
     */
    private BluetoothDeviceAdapter adapter;
    private ListView deviceList;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
            .getDefaultAdapter();
    private CommonTitleBar titleBar;
    private TextView searchText;
    private LinearLayout backButton;
    private Button connectButton;
    private ProgressDialog progressDialog;

    private SwingCardDevice           reader        = null;

    private final int defaultType = 1;
    /**
     * Terminal ID read from the reader in connectPos; empty until a read succeeds, then sent as
     * the "ksn" extra.
     */
    private String ksn = "";
    /**
     * Replaced in onCreate by the "type" extra (default 10) and passed unchanged to the confirm
     * screen.
     */
    private int type = 10;// 默认是天喻设备
    private String macAddress;
    /**
     * Static, so shared by every instance of this screen; assigned in initBluetooth and reused by
     * each connect attempt.
     */
    private static MPosManager mPosManager; // 天喻mpos管理接口实现类
    private static StatusListener statusListener; // 天喻mpos状态监听器接口实现类
    /**
     * A new Timer per connect attempt; it must be cancelled on success so the timeout message
     * cannot arrive afterwards.
     */
    private Timer timer;

    /**
     * Created during construction on the main thread, so messages are handled on the UI thread.
     * Every message dismisses the dialog; message 2 comes from the timeout task and also stops the
     * timer, closes the reader and shows the retry toast.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.dismiss();
            switch (msg.what) {
                case 2:
                    timer.cancel();
                    mPosManager.Close();
                    Toast.makeText(MApplication.getContext(), getString(R.string.pos_connect_fail_try_again), Toast.LENGTH_LONG)
                            .show();
                    break;

            }
            return false;
        }
    });


    /**
     * Runs the reader calls off the UI thread: register a listener, check Bluetooth, set the
     * address, then read the terminal ID. UI work from the worker is posted with runOnUiThread.
     */
    private void connectPos(final String macAddress) {
        DialogUtils.showProgress(this, getString(R.string.get_device_info), getString(R.string.connecting));
        DialogUtils.showProgress(this, getString(R.string.get_device_info), getString(R.string.read_pos_info));
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh listener is registered on each attempt, before any other manager
                    // call.
                    statusListener = new TianYuStatusListener();
                    mPosManager.setListener(getApplicationContext(), statusListener);
                    if (mPosManager.isBTEnabled()) {
                        if (mPosManager.SetBlueToothAddress(macAddress)) {
                            // A result of 0 means the ID was read; any other value takes no action
                            // here, so the dialog stays until the timeout message closes the
                            // reader.
                            if (mPosManager.doGetTerminalID() == 0) {
                                ksn = mPosManager.getTerminalIDTid();
                                // Called on the executor thread, not the UI thread.
                                goToConfirm();
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    progressDialog.dismiss();
                                    mPosManager.Close();
                                    ToastUtil.showShortToast(getString(R.string
                                            .pos_connect_fail_try_again));
                                }
                            });
                            DialogUtils.dismissProgress(BindACMposActivity.this);
                        }
                    } else {
                        // With Bluetooth off, only a toast is shown; the timer keeps running, so
                        // the timeout message still fires later.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToast(getString(R.string.connect_fail_non_mac));
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception from the reader calls gets the same cleanup as a rejected
                    // address.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timer.cancel();
                            progressDialog.dismiss();
                            ToastUtil.showShortToast(getString(R.string.pos_connect_fail_try_again));
                            mPosManager.Close();
                        }
                    });
                    DialogUtils.dismissProgress(BindACMposActivity.this);
                    e.printStackTrace();
                }
            }
        });
        DialogUtils.dismissProgress(this);
    }

    private void initViews() {
        // The non-short-circuit OR runs both device checks; the tip is shown when either one is
        // true.
        if (SystemUtils.isOppoDevice() | SystemUtils.isVivoDevice()) {
            findViewById(R.id.bing_device_tip).setVisibility(View.VISIBLE);
        }
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);
        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);
        searchText = titleBar.getMoreTextView();
        searchText.setText(R.string.search);
        searchText.setOnClickListener(this);
        connectButton = (Button) findViewById(R.id.bind_device_connectBtn);
        connectButton.setOnClickListener(this);
        adapter = new BluetoothDeviceAdapter(this);
        deviceList = (ListView) findViewById(R.id.bind_device_listview);
        deviceList.setAdapter(adapter);
        deviceList.setFastScrollEnabled(true);
        deviceList.setOnItemClickListener(this);
    }

    private void initBluetooth() {
        SystemUtils.ensureBluetooth(activity);

        // With no bonded devices, the settings screen opens and the list is filled later in
        // onActivityResult.
        if (bluetoothAdapter.getBondedDevices().size() > 0) {
            loadBondedDevices();
        } else {
            openBluetoothSettings();
        }

        // Must run before connectPos, which uses mPosManager without a null check.
        mPosManager = HKMPOSManager.getHkmposManager(context); //获得天喻mpos管理接口实现类
    }

    private void connectSelected() {
        // With no row selected (index below 0) the button does nothing.
        if (adapter.getSelectedIndex() >= 0) {

            progressDialog = ProgressDialog.show(this, getString(R.string.connnecting_bluetooth), getString(R.string.waiting), true);
            timer = new Timer();
            timer.schedule(new TimerTask() { // 开启超时定时器
                @Override
                public void run() {
                    handler.sendEmptyMessage(2);
                }
            },  30 * 500); // 15秒超时
            macAddress = ((BluetoothDeviceBean) adapter.getItem(adapter.getSelectedIndex())).getAddress();
            connectPos(macAddress);

        }
    }

    private void goToConfirm() {
        // Cancelled first so a late timeout cannot close the reader and show a failure after a
        // successful read.
        timer.cancel(); // 取消超时定时器
        new Thread() {

            @Override
            public void run() {
                mPosManager.Close();  // 断开天喻pos连接
            }

        }.start();
        Intent intent = new Intent(context, EquAddConfirmActivity.class);
        intent.putExtra("ksn", ksn);
        intent.putExtra("macAddress", macAddress);
        intent.putExtra("type", type);
        startActivity(intent); // 启动EquAddConfirmActivity
        // Finishing removes this screen, so back from the confirm screen does not return here.
        finish();
    }

    protected void loadBondedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // The list is cleared before refilling, so reloading after settings does not duplicate
        // rows.
        adapter.clear();
        for (BluetoothDevice device : pairedDevices) {
            BluetoothDeviceBean device_new = new BluetoothDeviceBean(
                    device.getName(), device.getAddress(), false);
            adapter.addItem(device_new);
        }
        adapter.notifyDataSetChanged();// 刷新ListView
        // Scrolls to the last row; on an empty list this passes -1.
        deviceList.setSelection(adapter.getCount() - 1);// 设置选中项
    }

    protected void openBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads regardless of request or result code, picking up devices paired in settings.
        loadBondedDevices();
    }

    @Override
    public void onBackPressed() {
        // Resets the shared flag before finishing.
        BluetoothBindWaiter.bindInProgress = false;

        finish();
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
                connectSelected();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        type = getIntent().getIntExtra("type", 10);

        // initViews must come first because initBluetooth may call loadBondedDevices, which uses
        // adapter and deviceList.
        initViews();
        SystemUtils.enableBluetooth();
        initBluetooth();
    }

    @Override
    protected void onDestroy() {
        // progressDialog is null if connect was never pressed; the catch absorbs the resulting
        // exception.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Only marks the row; the connection starts from the connect button.
        adapter.selectItem(pos);
    }
}
