/*
 * Lists the phone's paired Bluetooth devices, lets the user pick one, connects to it through the
 * card-reader library and reads its device info. The customer serial from that info, the MAC
 * address and the device type are then passed to EquAddConfirmActivity. Connecting runs on
 * NewlandExecutor, and the callbacks chain: connect, then getDeviceInfo, then onDeviceInfoReady. A
 * 15-second Timer posts a timeout to the handler, which dismisses the progress dialog and closes
 * the reader. onDeviceInfoReady checks whether that dialog is still showing to tell whether the
 * timeout has already fired. The title's right text opens the system Bluetooth settings, and the
 * list reloads when the user returns.
 */
package com.lk.td.pay.swing.baifu;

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
import com.lk.td.pay.zxb.R;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.swing.newland.SwingCardDevice;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.pax.haike.d121.api.HaiKeD121PaxMpos;
import com.pax.haike.d121.listener.ConnectListener;
import com.pax.haike.d121.listener.GetDeviceInfoListener;
import com.pax.haike.d121.mis.MposDeviceInfo;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 连接蓝牙设备
 *
 */

public class BindBaiFuBluetoothDeviceActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {
    private CommonTitleBar titleBar;

    private LinearLayout backButton;
    private TextView rightText;
    private Button connectButton;
    private ListView listView;

    private ProgressDialog progressDialog;

    private BluetoothDeviceAdapter adapter;

    /**
     * The default adapter is fetched when the activity is constructed. onCreate, initBluetooth and
     * loadBondedDevices all use it.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
            .getDefaultAdapter();

    private SwingCardDevice swingCardDevice = null;

    private final int msgInit = 1;
    private final int msgBondConnectTimeout = 2;

    /**
     * A new timer is created for each connect attempt. It is cancelled on success, on failure and
     * when the timeout fires.
     */
    private Timer timer;
    private String macAddress;
    private String ksn = "";

    /**
     * Replaced in onCreate by the "type" intent extra, also defaulting to 10, and forwarded
     * unchanged to the confirm screen.
     */
    private int deviceType = 10;

    /**
     * Static, so it is shared by every instance of this activity. It is reassigned in each
     * onCreate.
     */
    private static HaiKeD121PaxMpos mposDevice;

    /**
     * 连接的Handler
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            progressDialog.dismiss();

            switch (msg.what) {
                case msgBondConnectTimeout:
                    timer.cancel();
                    closeReader();
                    Toast.makeText(
                            MApplication.getContext(),
                            BindBaiFuBluetoothDeviceActivity.this
                                    .getString(R.string.pos_connect_fail_try_again),
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Routes the title back button, the title's right text and the connect button. Any other view
     * id is ignored.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.common_title_back:
                    onBackPressed();
                    break;
                case R.id.common_title_more:
                    openBluetoothSettings();
                    break;
                case R.id.bind_device_connectBtn:
                    onConnectClick();
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews() {
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_devicelist);

        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(clickListener);

        rightText = titleBar.getRightText();
        // Labelled as search, but a tap opens the system Bluetooth settings.
        rightText.setText(R.string.search);
        rightText.setOnClickListener(clickListener);

        connectButton = (Button) findViewById(R.id.bind_device_connectBtn);
        connectButton.setOnClickListener(clickListener);

        adapter = new BluetoothDeviceAdapter(this);
        listView = (ListView) findViewById(R.id.bind_device_listview);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(this);
    }

    private void initBluetooth() {
        // Bluetooth is ensured before the bonded set is read. With no paired devices the user goes
        // straight to the system settings.
        SystemUtils.ensureBluetooth(currentActivity);

        if (bluetoothAdapter.getBondedDevices().size() > 0) {
            loadBondedDevices();
        } else {
            openBluetoothSettings();
        }
    }

    private void onConnectClick() {
        // Nothing happens until a row has been selected through onItemClick.
        if (adapter.getSelectedIndex() >= 0) {

            progressDialog = ProgressDialog.show(this,
                    this.getString(R.string.connnecting_bluetooth),
                    this.getString(R.string.waiting), true);
            timer = new Timer();
            // After 15000 ms the timeout message is posted, unless a success or failure path
            // cancels the timer first.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(msgBondConnectTimeout);
                }
            }, 15000);

            BluetoothDeviceBean bluetoothDeviceBean = (BluetoothDeviceBean) adapter
                    .getItem(adapter.getSelectedIndex());

            // Kept in a field because onDeviceInfoReady puts it in the intent.
            macAddress = bluetoothDeviceBean.getAddress();
            connectDevice(macAddress);
        }
    }

    /**
     * 连接
     * @param macAddress
     */
    private void connectDevice(final String macAddress) {

    	DialogUtils.showProgress(this, "\"+getString(R.string.get_device_info)+\"", getString(R.string.connecting));
    	DialogUtils.showProgress(this, getString(R.string.get_device_info), getString(R.string.read_pos_info));
        // connect runs on the shared executor. An exception from it cancels the timeout, dismisses
        // the dialog and shows a toast on the UI thread.
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectCallback connectCallback = new ConnectCallback();
                    mposDevice.connect(macAddress, connectCallback);
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            timer.cancel();
                            progressDialog.dismiss();
                            ToastUtil
                                    .showShortToast(getString(R.string.pos_connect_fail_try_again));
                        }
                    });
                    DialogUtils.dismissProgress(BindBaiFuBluetoothDeviceActivity.this);
                    e.printStackTrace();
                }
            }
        });
        // Called right after the task is queued, not after connect finishes.
        DialogUtils.dismissProgress(this);
    }


    /**
     * 连接回调
     */
    class ConnectCallback implements ConnectListener {

        @Override
        public void onSucc() {
            // On a successful connect, the device info is requested over the same connection.
            DeviceInfoCallback callback = new DeviceInfoCallback();
            mposDevice.getDeviceInfo(callback);
        }

        @Override
        public void onError(final int errorCode, String errorMsg) {
            DialogUtils.dismissProgress(BindBaiFuBluetoothDeviceActivity.this);
            onConnectFailed(errorCode);
        }
    }

    class DeviceInfoCallback implements GetDeviceInfoListener{

        @Override
        public void onSucc(MposDeviceInfo info) {
            // The customer serial becomes the ksn sent to the confirm screen.
            ksn = info.getCustomerSN();
            onDeviceInfoReady();
        }

        @Override
        public void onError(final int errorCode, String errorMsg) {
            onConnectFailed(errorCode);
        }
    }

    private void onDeviceInfoReady() {
        // If the dialog is no longer showing, the timeout handler already dismissed it and
        // reported failure. The reader is then closed and nothing else happens.
        if (!progressDialog.isShowing()) {
            closeReader();
            return;
        }
        // 取消超时
        timer.cancel();

        // The device is closed on a background thread so the UI thread is not blocked while the
        // next screen opens.
        new Thread() {
            public void run() {
                mposDevice.closeDevice();
            }
        }.start();

        Intent intent = new Intent(context, EquAddConfirmActivity.class);
        intent.putExtra("ksn", ksn);
        intent.putExtra("macAddress", macAddress);
        intent.putExtra("type", deviceType);
        startActivity(intent);
        finish();
    }

    /** Closes the reader and, on the UI thread, stops the timeout and shows the failure with its code. */
    private void onConnectFailed(final int errorCode) {
        closeReader();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                timer.cancel();
                progressDialog.dismiss();
                ToastUtil
                        .showShortToast(getString(R.string.pos_connect_fail_try_again)
                                + errorCode);
            }
        });
    }

    private void closeReader() {
        // Each call starts its own thread to close the device, so callers on any thread return at
        // once.
        new Thread() {
            public void run() {
                mposDevice.closeDevice();
            }
        }.start();
    }

    protected void loadBondedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                .getBondedDevices();

        // The list is cleared and rebuilt from the current bonded set, so repeated loads do not
        // add duplicates. Each entry starts unselected.
        adapter.clear();
        for (BluetoothDevice d : pairedDevices) {
            adapter.addItem(new BluetoothDeviceBean(d.getName(), d.getAddress(),
                    false));
        }
        adapter.notifyDataSetChanged();
        // Scrolls to the last device. With no devices this passes -1.
        listView.setSelection(adapter.getCount() - 1);
    }

    protected void openBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        // Request code 0. onActivityResult reloads the list whatever code or result comes back.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the list so that devices paired in the settings screen appear.
        loadBondedDevices();
    }

    @Override
    public void onBackPressed() {
        // Clears the bind flag and closes the reader.
        BluetoothBindWaiter.bindInProgress = false;
        closeReader();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_device);
        // The type extra defaults to 10 when the caller does not set it.
        deviceType = getIntent().getIntExtra("type", 10);
        
        // Assigned before initBluetooth, so mposDevice is set before any connect can start.
        mposDevice = HaiKeD121PaxMpos.getInstance(BindBaiFuBluetoothDeviceActivity.this);
        initViews();
        initBluetooth();
    }

    @Override
    protected void onDestroy() {
        try {
            // progressDialog is null if no connect was ever started. The resulting exception is
            // caught here so super.onDestroy still runs.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The selected position is stored in the adapter, where onConnectClick reads it.
        adapter.selectItem(position);
    }
    
}
