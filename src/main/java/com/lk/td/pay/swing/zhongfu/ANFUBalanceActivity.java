/*
 * Reads a bank card on a Bluetooth card reader for a balance enquiry. On create it builds a
 * SwiperController with this activity as its callback, sets up the views and requests the bound
 * terminal list. A worker thread then picks the first entry with terminalType "1" and terminalCom
 * "ZF02" and connects to its MAC address. Reader callbacks post message codes to a main-thread
 * Handler, which, while the reader is connected, turns them into named steps run on
 * NewlandExecutor that start the reader. When card data arrives, its fields are copied into the
 * PosData singleton and CardBalanceConfirmActivity replaces this screen.
 */
package com.lk.td.pay.swing.zhongfu;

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

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.inter.AFCardType;
import com.zenrebex.anf01.lib.inter.SwiperCallback;
import com.zenrebex.anf01.lib.inter.SwiperController;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the title bar's click listener and as the reader's SwiperCallback, so reader events
 * arrive in the override methods below.
 */
public class ANFUBalanceActivity extends BaseActivity implements View.OnClickListener, SwiperCallback {
    private CommonTitleBar titleBar;
    private TextView msgText;

    private LinearLayout swingPanel;
    /**
     * Never reassigned in this class, so startPos and PosData both receive "0".
     */
    private String amount = "0";
    private ProgressDialog progressDialog = null;

    private String termNo = "";
    private String macAddress = "";

    /**
     * Message codes read by handler; each maps either to a step name string for dispatchStep or to
     * fillPosData.
     */
    private final int msgDownloadTrackKey = 0;
    private final int msgSwingSuccess = 3;
    private final int msgOpenPos = 4;
    private final int msgSwingFail = 5;
    private TextView resetButton;
    /**
     * Card fields written by onTrackDataReady from the reader's map and copied into PosData by
     * fillPosData; fields that do not apply to the card kind are set to an empty string.
     */
    private String cardNumber = "";
    private String track2 = "";
    private String track3 = "";
    private String expiryDate = "";
    private String randomNumber = "";
    private String cardSequence = "";
    private String cardFlag = "";
    private String icData = "";

    /**
     * Checked by onClick before the reset button reconnects; no code in this class sets it to
     * false.
     */
    private boolean resetEnabled = true;
    /**
     * Set in onDestroy and read in onConnected; volatile makes the write visible to whichever
     * thread delivers the reader callback.
     */
    private volatile boolean destroyed = false;
    private SwiperController bleManager = null;
    /**
     * Created while the activity is constructed, so it runs on the main thread and lets reader
     * callbacks reach UI and step work through messages. Every message is dropped when the reader
     * is not connected; only a toast and the status text report it.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (bleManager.isConnected()) {
                //disable bind event automatic
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case msgDownloadTrackKey:
                        dispatchStep(getString(R.string.download_trackkey));
                        break;
                    case msgSwingSuccess:
                        fillPosData();
                        break;
                    case msgOpenPos:
                        dispatchStep(getString(R.string.open_pos));
                        break;
                    case msgSwingFail:
                        dispatchStep(getString(R.string.swing_fail));
                        break;
                    default:
                        break;
                }
            } else {
                String message = getString(R.string.connect_fail_non_mac);
                Toast.makeText(ANFUBalanceActivity.this, message, Toast.LENGTH_LONG).show();
                msgText.setText(message);
            }
            // Returning false lets the Handler's own handleMessage run as well; a plain Handler
            // does nothing there.
            return false;
        }
    });


    /**
     * Scans on a worker thread and stops at the first matching entry. A JSONException on one
     * entry, such as a missing key, is printed and the loop moves on to the next entry. If nothing
     * matches, macAddress stays empty and only a message is shown.
     */
    private void initTerminal(final JSONArray array) {
        new Thread() {
            public void run() {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        if (array.getJSONObject(i).get("terminalType").equals("1") && array.getJSONObject(i).get("terminalCom").equals("ZF02")) {
                            termNo = (String) array.getJSONObject(i).get("termNo");
                            macAddress = (String) array.getJSONObject(i).get("macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(macAddress)) {
                    showMessage(getString(R.string.pos_init_wait));
                    // connectPos starts yet another thread, so this worker ends right after.
                    connectPos();
                } else {
                    showMessage(getString(R.string.none_blue_mac_address));
                }


            }
        }.start();
    }

    /**
     * Can be called from any thread because the text update is posted with runOnUiThread. It also
     * closes progressDialog when that dialog is showing.
     */
    private void showMessage(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgText.setText(text);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Runs the step on NewlandExecutor so the reader calls stay off the main thread. The
     * connection is checked again there because the link may drop between posting and running.
     * When it has dropped, showErrorDialog reports the step name.
     */
    private void dispatchStep(final String stepName) {
        NewlandExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (bleManager.isConnected()) {
                    handleStep(stepName);
                } else {
                    showErrorDialog(stepName, getString(R.string.pos_didnt_connect));
                }
            }
        });

    }

    /**
     * Steps are told apart by comparing with localized string resources. The open step and the
     * retry after a failure make the same two reader calls, and the open step also shows
     * pos_opened. The track-key step does no reader work and only queues msgOpenPos, so it leads
     * into the open step.
     */
    private void handleStep(String stepName) {
        if (bleManager.isConnected()) {
            if (stepName.equals(getString(R.string.open_pos))) {
                showMessage(getString(R.string.pos_opened));
                bleManager.setSwiperParameter(1, new Integer(2));
                bleManager.startPos(amount, 30L);
            } else if (stepName.equals(getString(R.string.download_trackkey))) {
                handler.sendEmptyMessage(msgOpenPos);
            } else if (stepName.equals(getString(R.string.swing_fail))) {
                bleManager.setSwiperParameter(1, new Integer(2));
                bleManager.startPos(amount, 30L);
            }
        }
    }

    /**
     * The controller gets the application Context, while the activity itself is passed as its
     * callback.
     */
    private void initBleManager() {
        bleManager = new SwiperController(getApplicationContext(), ANFUBalanceActivity.this);
        SystemUtils.enableBluetooth();
    }

    /**
     * Hides the swing panel and turns the title bar's "more" view into the reset button, with this
     * activity as its listener so onClick handles it.
     */
    private void initViews() {
        swingPanel = (LinearLayout) findViewById(R.id.panel_swingcard);
        swingPanel.setVisibility(View.GONE);

        msgText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        resetButton = titleBar.getMoreView();
        resetButton.setText(getString(R.string.reset));
        resetButton.setOnClickListener(ANFUBalanceActivity.this);
        titleBar.bindActivity(this, true);
        titleBar.setTitleText(getString(R.string.balance_enquiry));

    }

    /**
     * 加载终端信息
     */
    private void loadTerminals() {
        Map<String, String> params = new HashMap<String, String>();
        // Sends the te0002 request with no parameters. A response that is not a success is
        // ignored. An empty termList disables reset and asks the user to bind a device. Any other
        // list goes to initTerminal.
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BasicResponse br = new BasicResponse(response).process();
                    if (br.isSuccess()) {
                        JSONObject object = br.getBody();
                        JSONArray array = object.getJSONArray("termList");
                        //false that you hadn't bind one equipment at least
                        if (array.length() > 0) {
                            initTerminal(array);
                        } else {
                            resetButton.setEnabled(false);
                            msgText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }

            @Override
            public void onError(String message) {
                handleRequestError();
                msgText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }
        });

    }

    /**
     * Connects on a new thread, passing connectDevice the MAC address and 20L. Success arrives
     * later through onConnected, which posts msgOpenPos. The reset button also calls this, so a
     * reset repeats the whole connect.
     */
    private void connectPos() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String message;
                if (!TextUtils.isEmpty(macAddress)) {
                    message = getString(R.string.start_connect_pos);
                    showMessage(message);
                    bleManager.connectDevice(macAddress, 20L);
                } else {
                    message = getString(R.string.connect_fail_non_mac);
                    showMessage(message);
                }

            }
        }).start();
    }


    /**
     * Disconnects first, then writes every card field into the PosData singleton. transType and
     * tradeType are both "02". Track data is joined as track2|track3, so an IC read with an empty
     * track3 gives "<track2>|". Keys that were missing from the reader's map leave a field null,
     * and the join then writes the text "null".
     */
    private void fillPosData() {
        if (bleManager.isConnected()) {
            bleManager.disconnectDevice();
        }
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNumber(cardNumber);
        PosData.getInstance().setTransType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTradeType("02");
        PosData.getInstance().setTrackData(track2 + "|" + track3);
        PosData.getInstance().setRandomNumber(randomNumber);
        PosData.getInstance().setCardFlag(cardFlag);
        PosData.getInstance().setExpiryDate(expiryDate);
        PosData.getInstance().setCardSequence(cardSequence);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        goToConfirm();
    }


    /**
     * finish() removes this screen from the back stack, so leaving the confirm screen does not
     * return to the disconnected reader.
     */
    private void goToConfirm() {
        Intent intent = new Intent(ANFUBalanceActivity.this, CardBalanceConfirmActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onNotConnected() {

    }

    /**
     * Shows a retry message and posts msgSwingFail, which starts the reader again with the same
     * amount; the error code is not used.
     */
    @Override
    public void onError(int code) {
        showMessage(getString(R.string.swing_fail_try_again));
        handler.sendEmptyMessage(msgSwingFail);

    }

    @Override
    public void onCardTypeDetected(AFCardType type) {
        showMessage("正在读卡...");
    }


    @Override
    public void onAmountInput(String s) {

    }

    @Override
    public void onDevicesFound(List<AFBleDevice> afBleDevices) {

    }

    @Override
    public void onDeviceInfo(Map<String, String> map) {

    }

    /**
     * If the activity was destroyed while the connect was pending, the new link is closed at once
     * and nothing else runs. Otherwise msgOpenPos drives the open step.
     */
    @Override
    public void onConnected() {
        if (destroyed) {
            if (bleManager != null) {
                bleManager.disconnectDevice();
            }
            return;
        }
        showMessage(getString(R.string.connected));
        handler.sendEmptyMessage(msgOpenPos);

    }

    @Override
    public void onScanOver() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onIcCardFlag(int flag) {
    }


    @Override
    public void onPinEntered() {

    }


    @Override
    public void onPinBlockReady(Map<String, String> map) {

    }

    // Card data read by the reader; ICCARDFLAG "01" marks an IC card
    @Override
    public void onTrackDataReady(Map<String, String> map) {
        String iccardFlag = map.get("ICCARDFLAG");
        // An IC card is stored with cardFlag "02" and any other card with "01". IC reads take
        // CRDSQN and ICDATA and leave track3 empty. Other reads take TRACK3 and clear the IC
        // fields.
        if (iccardFlag != null && iccardFlag.equals("01")) {
            cardFlag = "02";
            cardNumber = map.get("CARDNUMBER");
            track2 = map.get("TRACK2");
            randomNumber = map.get("RANDOM");
            cardSequence = map.get("CRDSQN");
            expiryDate = map.get("EXPIRED");
            icData = map.get("ICDATA");
            track3 = "";
            handler.sendEmptyMessage(msgSwingSuccess);

        } else {
            cardFlag = "01";
            track2 = map.get("TRACK2");
            cardSequence = "";
            icData = "";
            track3 = map.get("TRACK3");
            cardNumber = map.get("CARDNUMBER");
            randomNumber = map.get("RANDOM");
            expiryDate = map.get("EXPIRED");
            handler.sendEmptyMessage(msgSwingSuccess);

        }
    }

    @Override
    public void onSwipeSuccess() {
        showMessage(getString(R.string.pos_connect_fail_try_again));
    }


    /**
     * A timeout or cancel also posts msgSwingFail, so each cancel starts a new read.
     */
    @Override
    public void onCancelled() {
        showMessage(getString(R.string.swing_timeout_tryagain));
        handler.sendEmptyMessage(msgSwingFail);
    }

    @Override
    public void onDeviceBusy() {

    }

    /**
     * Handled like a cancel: after the message, msgSwingFail starts the reader again.
     */
    @Override
    public void onDeviceError() {
        showMessage(getString(R.string.dont_use_icswing));
        handler.sendEmptyMessage(msgSwingFail);
    }

    @Override
    public void onTransactionStart() {

    }


    /**
     * Back goes through onBackPressed, which disconnects the reader. The "more" view reconnects
     * only while resetEnabled is true; otherwise a short toast is shown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            case R.id.common_title_more:
                if (resetEnabled) {
                    connectPos();
                } else {
                    ToastUtil.showShortToast("重置不可用");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Clears the global bindInProgress flag and closes the link before finishing.
     */
    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        if (bleManager.isConnected()) {
            bleManager.disconnectDevice();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initBleManager();
        initViews();
        loadTerminals();
    }


    /**
     * Setting destroyed lets a connection that completes later be dropped in onConnected.
     * bleManager is set to null only in the branch where it was connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (bleManager != null && bleManager.isConnected()) {
            bleManager.disconnectDevice();
            bleManager = null;
        }
    }
}
