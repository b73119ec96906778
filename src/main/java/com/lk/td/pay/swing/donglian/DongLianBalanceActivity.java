/*
 * Runs a card balance enquiry on a Bluetooth card reader: it finds the user's bound terminal,
 * connects to it, starts a card read, and passes the card data to CardBalanceConfirmActivity.
 * onCreate sets up BleManager and the static SwipeController with a SwingCallback, then requests
 * the terminal list. The first terminal with type "1" and model "DL02" gives termNo and the MAC
 * address, and connectPos connects to that address. Reader events in SwingCallback post codes to
 * the handler, which starts the swiper once connected, restarts it after a failure, and on a card
 * read stores all card fields in the PosData singleton before opening the confirm screen. Card
 * fields are written on callback threads and read when the handler runs.
 */
package com.lk.td.pay.swing.donglian;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.cdc.SwipeController;
import com.zaldalia.P84.lib.cdc.SwipeControllerProxy;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙刷卡查询余额
 *
 */
public class DongLianBalanceActivity extends BaseActivity implements View.OnClickListener, com.zaldalia.P84.lib.cdc.DeviceStateListener {

    // 主标题
    private CommonTitleBar titleBar;
    // 控制是否显示刷卡信息的面板
    private LinearLayout swingPanel;
    // 终端号
    private String termNo = "";
    /**
     * Empty until the terminal list supplies one; connectPos refuses to connect while it is empty.
     */
    private String macAddress = "";
    /**
     * Static, so it is shared by every instance; initDevice sets it again in each onCreate and
     * onBackPressed sets it to null.
     */
    private static SwipeController swipeController = null;

    /**
     * Handler message codes; only the fact that they differ matters.
     */
    private final int MSG_TRACK_KEY = 0;
    private final int MSG_CARD_READ = 3;
    private final int MSG_OPEN_POS = 4;
    private final int MSG_SWING_FAIL = 5;

    private ProgressDialog progressDialog;
    private String cardNumber = "";
    private String track2 = "";
    private String track3 = "";
    private String expiry = "";
    private String random = "";
    private String pinBlock = "";
    // 显示提示信息
    private TextView messageText;
    private TextView resetText;
    private String posSn;
    private String cardSequence = "";
    private String cardMode = "";
    private String icData = "";

    private SwingCallback swingListener = null;
    private com.zaldalia.P84.lib.ble.BleManager bleManager = null;
    /**
     * Callable from any thread: the text update runs on the UI thread, and any progress dialog
     * that is showing is closed.
     */
    private void showMessage(String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                messageText.setText(msg);
                if ((progressDialog != null) && (progressDialog.isShowing())) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void handleTerminalList(final JSONArray terminals) {
        new Thread() {
            public void run() {
                // Looks for the first terminal whose type is "1" and whose model is "DL02"; a JSON
                // error on one entry is logged and the search moves to the next entry.
                for (int i = 0; i < terminals.length(); i++) {
                    try {
                        if (terminals.getJSONObject(i).get("terminalType").equals("1")
                                && terminals.getJSONObject(i).get("terminalCom").equals("DL02")) {
                            termNo = (String) terminals.getJSONObject(i).get("termNo");
                            macAddress = (String) terminals.getJSONObject(i).get("macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // If no entry matched, macAddress is still "" and the user is told there is no
                // Bluetooth address instead of a connect being tried.
                if (!TextUtils.isEmpty(macAddress)) {
                    showMessage(getString(R.string.pos_init_wait));
                    connectPos();
                } else {
                    showMessage(getString(R.string.none_blue_mac_address));
                }
            }
        }.start();
    }

    /**
     * Runs on NewlandExecutor's thread. If connected, the action goes to handleStatusMessage;
     * otherwise an alert titled with the action name is shown.
     */
    private void runWhenDeviceReady(final String action) {
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (bleManager.isConnected()) {
                    handleStatusMessage(action);
                } else
                    showAlert(action, getString(R.string.pos_didnt_connect));
            }
        });
    }

    private void handleStatusMessage(String action) {
        if (bleManager.isConnected()) {
            // Actions are told apart by comparing their display strings. Only open_pos and
            // swing_fail start the swiper here, so download_trackkey has no effect in this method.
            if (action.equals(getString(R.string.open_pos))) {
                showMessage(getString(R.string.pos_opened));
                // Both branches set swiper parameter 1 to 2 and start the swiper with 30; the open
                // branch also shows that the reader is opened.
                swipeController.setSwiperParameter(1, new Integer(2));
                swipeController.startSwiper(posSn, 30L);
            } else if (action.equals(getString(R.string.swing_fail))) {
                swipeController.setSwiperParameter(1, new Integer(2));
                swipeController.startSwiper(posSn, 30L);
            }
        }
    }

    private void initDevice() {
        // Both objects get the application context. This activity listens to BleManager, while
        // SwingCallback receives the reader events from SwipeController.
        bleManager = com.zaldalia.P84.lib.ble.BleManager.getInstance(getApplicationContext(), this);
        swingListener = new SwingCallback();
        swipeController = SwipeControllerProxy.getInstance(getApplicationContext());
        swipeController.setListener(swingListener);
    }

    private void initViews() {
        swingPanel = (LinearLayout) findViewById(R.id.panel_swingcard);
        // 初始不显示刷卡信息面板
        swingPanel.setVisibility(View.GONE);

        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
        this.findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        resetText = titleBar.getMoreText();
        resetText.setText(getString(R.string.reset));
        resetText.setOnClickListener(this);
        titleBar.setBackHandler(this, true);
        titleBar.setTitleText(getString(R.string.balance_enquiry));
    }

    /**
     * 获取终端列表信息
     */
    private void loadTerminalList() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Sends a signed request with no parameters; onSuccess runs only the code inside
        // resp.isSuccess(), so a failed response changes nothing on screen.
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onFinish() {
                hideLoading();
            }

            @Override
            public void onSuccess(JSONObject contentObj) {
                try {
                    BasicResponse resp = new BasicResponse(contentObj).process();
                    if (resp.isSuccess()) {
                        JSONObject body = resp.getBody();
                        JSONArray terminals = body.getJSONArray("termList");
                        // With no bound terminals, reset is turned off because there is no address
                        // to connect to.
                        if (terminals.length() > 0) {
                            handleTerminalList(terminals);
                        } else {
                            resetText.setEnabled(false);
                            messageText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorInfo) {
                dismissLoading();
                // A network error leaves the reset button on, so the user can try to connect
                // again.
                messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }
        });
    }

    private void connectPos() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(macAddress)) {
                    showMessage(getString(R.string.start_connect_pos));
                    // The outcome is not returned; SwingCallback.onConnected or onDisconnected
                    // reports it. The same path runs when reset is tapped.
                    swipeController.connectDevice(macAddress, 20L);
                } else {
                    showMessage(getString(R.string.connect_fail_non_mac));
                }
            }
        }).start();
    }

    private void savePosData() {
        PosData.getInstance().setPosSn(posSn);
        PosData.getInstance().setCardNumber(cardNumber);
        // Transaction type and swipe mode are fixed at "02" for every read; only the card fields
        // change.
        PosData.getInstance().setTransType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setSwipeMode("02");
        // Tracks are joined with "|". An IC card sets track3 to "", so the value becomes
        // "<track2>|".
        PosData.getInstance().setTrack(track2 + "|" + track3);
        PosData.getInstance().setRandom(random);
        PosData.getInstance().setCardMode(cardMode);
        PosData.getInstance().setExpiry(expiry);
        PosData.getInstance().setCardSequence(cardSequence);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        startConfirmActivity();
    }

    private void startConfirmActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(DongLianBalanceActivity.this, CardBalanceConfirmActivity.class);
                // The card data goes through the PosData singleton, not the intent; this extra is
                // the only value passed with it.
                intent.putExtra("isBluetooth", false);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Built with a Callback and no Looper, so messages run on the thread that creates the
     * activity. Returning false also lets Handler.handleMessage run, and that method does nothing
     * by default.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every code, even MSG_CARD_READ, is handled only while BleManager reports a
            // connection; otherwise the user gets the no-address message for any code.
            if (bleManager.isConnected()) {
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case MSG_OPEN_POS:
                        runWhenDeviceReady(getString(R.string.open_pos));
                        break;
                    case MSG_TRACK_KEY:
                        runWhenDeviceReady(getString(R.string.download_trackkey));
                        break;
                    case MSG_CARD_READ:
                        savePosData();
                        break;
                    case MSG_SWING_FAIL:
                        runWhenDeviceReady(getString(R.string.swing_fail));
                        break;
                }
            } else {
                String msgstr = getString(R.string.connect_fail_non_mac);
                Toast.makeText(DongLianBalanceActivity.this, msgstr, Toast.LENGTH_LONG).show();

                messageText.setText(msgstr);
            }
            return false;
        }

    });

    private class SwingCallback implements com.zaldalia.P84.lib.cdc.SwipeListener {
        @Override
        public void onWaitingForCard() {
        }

        @Override
        public void onConnected() {
            showMessage(getString(R.string.connected));
            handler.sendEmptyMessage(MSG_OPEN_POS);
        }

        @Override
        public void onInputPin() {
        }
        @Override
        public void onCardInfo(Map<String, String> payinfo) {
            // ICCARDFLAG "2" or "3" marks an IC card. Any other value, or no flag at all, is
            // treated as a magnetic stripe card: for example, a missing flag gives cardMode "01"
            // and reads TRACK3.
            String value = payinfo.get("ICCARDFLAG");

            if (null != value && (value.equals("2") || value.equals("3"))) {
                /* IC卡 */
                cardMode = "02";

                track2 = payinfo.get("TRACK2"); // track
                random = payinfo.get("RANDOM");
                cardNumber = payinfo.get("CARDNUMBER"); // cardno
                cardSequence = payinfo.get("CRDSQN"); // card sequence number
                expiry = payinfo.get("EXPIRED"); // expired
                icData = payinfo.get("ICDATA"); // icdata
                track3 = "";

                // Card fields are written on the callback thread before this post, so savePosData
                // sees them when the handler runs.
                handler.sendEmptyMessage(MSG_CARD_READ);
            } else {
                /* 磁条卡 */
                cardMode = "01";
                track2 = payinfo.get("TRACK2"); // track
                random = payinfo.get("RANDOM");
                cardNumber = payinfo.get("CARDNUMBER"); // cardno
                cardSequence = "";
                expiry = payinfo.get("EXPIRED"); // expired
                icData = "";
                track3 = payinfo.get("TRACK3");
                handler.sendEmptyMessage(MSG_CARD_READ);
            }
        }

        @Override
        public void onScanFinished() {
        }

        @Override
        public void onDeviceNotConnected() {
        }

        @Override
        public void onCardDetected() {
        }

        @Override
        public void onConnectionInterrupted() {
        }

        @Override
        public void onError(int errorCode) {
            // The error code is ignored; every error restarts the swiper through MSG_SWING_FAIL.
            showMessage(getString(R.string.swing_fail_try_again));
            handler.sendEmptyMessage(MSG_SWING_FAIL);
        }

        @Override
        public void onResetFailed() {
            showMessage(getString(R.string.swing_timeout_tryagain));
            handler.sendEmptyMessage(MSG_SWING_FAIL);
        }

        @Override
        public void onDisconnected() {
            showMessage(getString(R.string.pos_connect_fail_try_again));
        }

        @Override
        public void onPbocLog() {
            // Shows that IC reading is not to be used and restarts the swiper so the card can be
            // swiped again.
            showMessage(getString(R.string.dont_use_icswing));
            handler.sendEmptyMessage(MSG_SWING_FAIL);
        }

        @Override
        public void onExtraInfo(Map<String, String> data) {

        }

        @Override
        public void onPinBlock(String terminalId) {

        }

        @Override
        public void onDevicesFound(List<DcBleDevice> deviceList) {

        }

    }

    /**
     * Connection progress comes through SwingCallback, so these BleManager callbacks do nothing.
     */
    @Override
    public void onScanStateChanged(int state, DcBleDevice device) {

    }

    @Override
    public void onConnectionStateChanged(int state, DcBleDevice device) {

    }

    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        // Teardown runs only while connected; if the reader never connected, swipeController is
        // left as it is and onDestroy still releases it.
        if (bleManager.isConnected()) {
            bleManager.stopSwiper();
            bleManager.disconnect();
            swipeController.disconnectDevice();
            swipeController.release();
            swipeController = null;
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            case R.id.common_title_more:
                // Reset tries the connection again with the macAddress from the last terminal
                // lookup.
                connectPos();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_swing_card);
        initDevice();
        initViews();
        // Must follow initDevice and initViews, because the response handlers use resetText and
        // messageText, and a connect uses swipeController.
        loadTerminalList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same guarded teardown as onBackPressed, and otherwise still releases
        // swipeController.
        if (bleManager.isConnected()) {
            bleManager.stopSwiper();
            bleManager.disconnect();
            swipeController.disconnectDevice();
            swipeController.release();
        } else if (swipeController != null) {
            swipeController.release();
        }
    }

}
