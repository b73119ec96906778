/*
 * Runs a card balance enquiry on a Bluetooth card reader. It fetches the user's terminal list,
 * picks the first matching Bluetooth entry and requests working keys for that terminal; it then
 * connects to the reader, loads the keys and opens the card reader. Each step hands off to the
 * next through a network callback, a new worker thread, the shared NewlandExecutor or a handler
 * message, and the handler acts only while the device reports it is connected. After a swipe, the
 * card data is copied into the PosData singleton, the device is closed and the balance
 * confirmation screen opens. Status updates from any thread go through showStatus, which also
 * dismisses the connecting dialog.
 */
package com.lk.td.pay.swing.newland;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.newland.conn.bluetooth.DeviceAddress;
import com.newland.me.DeviceManager;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.c.KeyUtils;
import com.newland.mtype.module.common.base.DeviceError;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipeResult;
import com.newland.mtype.module.common.swiper.TrackData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that drives one balance enquiry from terminal lookup to card read, holding the terminal,
 * key and card values in fields shared by the UI thread, worker threads and executor tasks.
 */
public class NL_BluetoothBalanceActivity extends BaseActivity implements View.OnClickListener {

    private static List object = new ArrayList<Object>();

    static {
        object.add(57208);
    }

    private CommonTitleBar titleBar;
    private LinearLayout backButton;
    private TextView statusText;

    private LinearLayout swipePanel;

    private TextView resetButton;
    /**
     * Message codes 0, 3 and 4 are the only values the handler acts on; any other code is ignored.
     */
    Handler handler;
    private final int downloadKeyMsg = 0;
    private final int readCardMsg = 3;
    private final int openPosMsg = 4;

    private SwingCardDevice device = null;
    DeviceManager deviceManager = DeviceHolder.deviceManager;
    private String termNo = "";
    private String macAddress = "";
    /**
     * Key values and their check values from the key request, kept until handleAction loads the
     * track and PIN keys into the device.
     */
    private String trackKey, trackCheckValue, pinKey, pinCheckValue, macKey, macCheckValue;
    private ProgressDialog progressDialog;
    private String amount;
    /**
     * Card fields filled by handleSwipe on an executor thread and copied into PosData by
     * savePosData.
     */
    private String cardNumber = "";
    private String track2Data = "";
    private String track3Data = "";
    private String cardInfo = "";
    private String pinBlock = "";
    private String posSerial = "";
    private String extraData = "";
    private String serviceData = "";
    private String cardType = "";


    public NL_BluetoothBalanceActivity() {
        // The handler is bound to the looper of the thread that constructs the activity, so its
        // callback runs there, not on the executor or worker threads that send its messages.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A null or disconnected device skips the dispatch entirely and only shows the
                // connection-failure text, so a message sent after the link drops leaves the flow
                // stopped.
                if (isDeviceConnected()) {
                    // Clearing the shared bind flag on every handled message marks the reader as
                    // no longer waiting to be bound.
                    BluetoothBindWaiter.bindInProgress = false;
                    switch (msg.what) {
                        case downloadKeyMsg:
                            runWhenConnected(getString(R.string.download_trackkey));
                            break;
                        case readCardMsg:
                            savePosData();
                            break;
                        case openPosMsg:
                            runWhenConnected(getString(R.string.open_pos));
                            break;
                        default:
                            break;
                    }
                } else {
                    String nonMaxed = getString(R.string.connect_fail_non_mac);
                    Toast.makeText(context, nonMaxed, Toast.LENGTH_LONG).show();
                    statusText.setText(nonMaxed);
                }
                return false;
            }
        });
    }

    /**
     * Shows a cancelable connecting dialog, then scans the list on a new thread. The dialog stays
     * up until the first showStatus call dismisses it.
     */
    private void findBluetoothTerminal(final JSONArray terminalList) {
        progressDialog = ProgressDialog.show(context, "",
                getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        new Thread() {
            @Override
            public void run() {
                // Stops at the first entry whose terminalType is "1" and terminalCom is "XDL02". A
                // JSONException on one entry is printed and the scan moves on to the next. With no
                // match, macAddress keeps its value, initially empty, and no key request is made.
                for (int i = 0; i < terminalList.length(); i++) {
                    try {
                        if (terminalList.getJSONObject(i).get("terminalType").equals("1")
                                && terminalList.getJSONObject(i).get("terminalCom").equals("XDL02")) {

                            termNo = (String) terminalList.getJSONObject(i).get("termNo");
                            macAddress = (String) terminalList.getJSONObject(i).get("macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(macAddress)) {
                    showStatus(getString(R.string.pos_init_wait));
                    requestPosKeys();
                } else {
                    showStatus(getString(R.string.none_blue_mac_address));
                }
            }
        }.start();
    }

    /**
     * Runs the action on the shared executor rather than on the caller's thread. It assumes device
     * has already been assigned by connectDevice, since getConnState is called on it without a
     * null check.
     */
    private void runWhenConnected(final String action) {
        NewlandExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (!NL_BluetoothBalanceActivity.this.device.getConnState().equals(DeviceManager.DeviceConnState.CONNECTED)) {
                    showAlert(action, getString(R.string.pos_didnt_connect));
                } else {
                    handleAction(action);
                }
            }
        });
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread; each call also
     * closes the connecting dialog if it is still showing.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(status);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void showToast(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, status, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void initViews() {
        swipePanel = (LinearLayout) findViewById(R.id.nl_b_panel_swingcard);
        swipePanel.setVisibility(View.GONE);
        statusText = (TextView) findViewById(R.id.nl_b_cashin_show_msg_text);
        titleBar = (CommonTitleBar) findViewById(R.id.nl_b_titlebar_swing_ldcard);
        backButton = titleBar.getBtn_back();

        backButton.setOnClickListener(this);
        resetButton = titleBar.getBtn_more();
        resetButton.setText(getString(R.string.reset));
        titleBar.setTitleText(getString(R.string.balance_enquiry));
        resetButton.setOnClickListener(this);
        statusText.setText(getString(R.string.pos_init_wait));
    }


    /**
     * Called from the worker thread in findBluetoothTerminal, so the request is posted to the UI
     * thread before it is sent.
     */
    private void requestPosKeys() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("termNo", termNo);
                params.put("termType", "01");
                ApiClient.sendSignedRequest(context, JsonFileNames.sg0002Json, params, new ResultListener() {

                    @Override
                    public void onStart() {
                        hideLoading();
                    }

                    @Override
                    public void onError(String msg) {
                        stopLoading();
                        showError(msg);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            BasicResponse resp = new BasicResponse(response).process();
                            if (resp.isSuccess()) {
                                // The six key fields are read with optString, so a missing field
                                // becomes an empty string instead of an exception. Only a
                                // successful response leads on to startPosConnect.
                                pinKey = resp.getBody().optString("zpinkey");
                                pinCheckValue = resp.getBody().optString("zpincv");
                                trackKey = resp.getBody().optString("ztrackkey");
                                trackCheckValue = resp.getBody().optString("ztrackcv");
                                macKey = resp.getBody().optString("zmakkey");
                                macCheckValue = resp.getBody().optString("zmakcv");
                                PosData.getInstance().setPinKey(pinKey);
                                startPosConnect();
                            } else {
                                showError(resp.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        dismissLoading();
                    }
                });
            }
        });
    }

    /**
     * Connects on a new thread so the blocking connect call stays off the UI thread. The reset
     * button also enters here, reusing the stored MAC address and keys without asking for them
     * again.
     */
    private void startPosConnect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showStatus(getString(R.string.start_connect_pos));
                if (!TextUtils.isEmpty(macAddress)) {
                    connectDevice(macAddress);
                } else {
                    showStatus(getString(R.string.pos_connect_fail_try_again));
                }
            }
        }).start();
    }

    /**
     * A DeviceRTException, a timeout or any other failure ends with a status message.
     */
    private void retrySwipe() {
        // Reached only from handleAction after the first openCardReader call throws
        // DeviceRTException. It reopens the reader once with the same card types, amount of 100
        // and 60-second limit, and never calls itself again.
        try {
            device.openCardReader(activity, new OpenCardType[]{OpenCardType.SWIPER, OpenCardType.ICCARD, OpenCardType.NCCARD}, "Amount：", new BigDecimal(100),
                    60L, TimeUnit.SECONDS, CardRule.ALLOW_LOWER, new SwipeHandler());
        } catch (Exception e) {
            if (e instanceof ProcessTimeoutException) {
                showStatus(getString(R.string.swing_fail_try_again));
            } else if (e instanceof DeviceRTException) {
                showStatus(getString(R.string.swing_fail_try_again));
            } else {
                showStatus(getString(R.string.swing_fail_try_again));
            }
        }
    }

    private boolean isDeviceConnected() {
        // A device that was never created counts as disconnected, so handler messages sent before
        // connectDevice succeeds fall into the failure branch.
        if (device == null) {
            return false;
        }
        return device.getConnState().equals(DeviceManager.DeviceConnState.CONNECTED);
    }

    /**
     * Switches to the UI thread to start the confirmation screen. finish removes this screen from
     * the back stack, so leaving the confirmation screen does not return here.
     */
    private void openConfirmPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(context,
                        CardBalanceConfirmActivity.class));
                finish();
            }
        });
    }

    /**
     * Called from the handler once a swipe has been read. It closes the device first, then fills
     * every PosData field the confirmation screen reads, with trade type "02", terminal type "01"
     * and the NEWLAND pos type.
     */
    private void savePosData() {
        if (device != null) {
            device.close();
        }
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNumber(cardNumber);
        PosData.getInstance().setTradeType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTermType("01");
        // Tracks are joined with "|". If track 3 was absent on the first read, the value is
        // "<track2hex>|", with nothing after the separator.
        PosData.getInstance().setTrackData(track2Data + "|" + track3Data);
        PosData.getInstance().setPinBlock(pinBlock);
        PosData.getInstance().setCardType(cardType);
        PosData.getInstance().setCardInfo(cardInfo);
        PosData.getInstance().setExtraData(extraData);
        PosData.getInstance().setServiceData(serviceData);
        PosData.getInstance().setPosSerial(posSerial);
        PosData.getInstance().setPinWorkKey(pinKey);
        PosData.getInstance().setPosType(PosData.POSTYPE.NEWLAND);
        openConfirmPage();
    }

    /**
     * Only onAmountEntered continues the flow. A cancel or a card read error does nothing, so the
     * status text stays as it was.
     */
    class SwipeHandler implements NewlandPaymentListener {

        @Override
        public void onCancel() {

        }

        @Override
        public void onCardRead(DeviceError e) {

        }

        @Override
        public void onAmountEntered(SwipeResult result, BigDecimal amt) {
            handleSwipe(result, amt);
        }

    }

    /**
     * Shows the reading status at once and decodes the result on the executor. A null result does
     * nothing more, and any exception while decoding shows the trade failure status.
     */
    public void handleSwipe(final SwipeResult result, BigDecimal amt) {
        showStatus("正在读卡");
        NewlandExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (result != null) {
                        String backNum = result.getServiceCode();
                        if (backNum != null) {
                            // service codes starting with 2 or 6 mark chip cards
                            if (backNum.startsWith("2") | backNum.startsWith("6")) {
                                // A chip card is not read here: the prompt is shown and openPosMsg
                                // reopens the reader for another attempt instead of saving the
                                // swipe.
                                showToast("请使用IC卡进行交易");
                                handler.sendEmptyMessage(openPosMsg);
                                return;
                            }
                        }
                        // Track 2 and the PIN block are converted to hex without a null check.
                        // Track 3 is optional and is converted only when present, otherwise
                        // track3Data keeps its current value.
                        byte[] track2Bytes = result.getTrack2();
                        byte[] track3Bytes = result.getTrack3();
                        TrackData track1Data = result.getTrackData();
                        cardNumber = track1Data.getCardNumber();
                        track2Data = StringUtils.bytesToHex(track2Bytes);
                        if (track3Bytes != null) {
                            track3Data = StringUtils.bytesToHex(track3Bytes);
                        }
                        cardInfo = result.getCardInfo();
                        pinBlock = StringUtils.bytesToHex(result.getPinBlock());
                        // The swipe path always marks the card as type "01" and clears the extra
                        // and service data, since no chip data is gathered here.
                        cardType = "01";
                        extraData = "";
                        serviceData = "";
                        handler.sendEmptyMessage(readCardMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showStatus(getString(R.string.trade_fail_try_again));
                }
            }
        });
    }

    /**
     * Runs on the thread from startPosConnect. When connect and open both succeed, downloadKeyMsg
     * starts the key load. Any failure only sets a status; if open throws, device stays assigned
     * but is never reported as ready.
     */
    public void connectDevice(String mac) {
        try {
            device = new NewlandDeviceConnector(activity).connect("com.newland.me.ME3xDriver", new DeviceAddress(mac));
            device.open();
            handler.sendEmptyMessage(downloadKeyMsg);
        } catch (Exception e) {
            showStatus(getString(R.string.connect_fail_non_mac));
        }
    }

    /**
     * Rechecks the connection because time passes between runWhenConnected's check and this call.
     * The action string is compared with the same resources the handler used to build it.
     */
    void handleAction(String action) {
        getString(R.string.pos_didnt_connect);
        if (isDeviceConnected()) {
            if (action.equals(getString(R.string.open_pos))) {
                showStatus(getString(R.string.pos_opened_please_swing));
                try {
                    // Accepts swipe, contact chip and contactless cards, with an amount of 100 and
                    // a 60-second limit; the result arrives later through SwipeHandler.
                    device.openCardReader(context, new OpenCardType[]{OpenCardType.SWIPER, OpenCardType.ICCARD, OpenCardType.NCCARD}, getString(R.string.pos_opened_please_swing),
                            new BigDecimal(100), 60L, TimeUnit.SECONDS, CardRule.ALLOW_LOWER, new SwipeHandler());
                } catch (Exception e1) {
                    if (e1 instanceof ProcessTimeoutException) {
                        showStatus(getString(R.string.swing_fail_try_again));
                    } else if (e1 instanceof DeviceRTException) {
                        // A device runtime error gets one more attempt through retrySwipe; a
                        // timeout or any other error only shows the retry status.
                        retrySwipe();
                    } else {
                        e1.printStackTrace();
                        showStatus(getString(R.string.swing_fail_try_again));
                    }
                }
            } else {
                if (action.equals(getString(R.string.download_trackkey))) {
                    showStatus("正在下载工作密钥,请确保刷卡器可用！");
                    // The three check values go through StringUtils.truncate with a length of 8
                    // before use. The track key is loaded as the data encryption key and the PIN
                    // key as the PIN input key, and openPosMsg is sent only if both loads succeed.
                    pinCheckValue = StringUtils.truncate(pinCheckValue, 8);
                    macCheckValue = StringUtils.truncate(macCheckValue, 8);
                    trackCheckValue = StringUtils.truncate(trackCheckValue, 8);
                    try {
                        device.loadWorkingKey(WorkingKeyType.DATAENCRYPT, KeyUtils.toBytes(trackKey), KeyUtils.toBytes(trackCheckValue));
                        device.loadWorkingKey(WorkingKeyType.PININPUT, KeyUtils.toBytes(pinKey), KeyUtils.toBytes(pinCheckValue));
                        handler.sendEmptyMessage(openPosMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showStatus("工作密钥下载失败，请重新进入此界面进行进行交易");
                    }
                }
            }
        }
    }

    /**
     * First network step, started from onCreate; the request carries no parameters.
     */
    public void loadTerminalList() {

        HashMap<String, String> params = new HashMap<String, String>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {

            @Override
            public void onStart() {
                hideLoading();
            }

            @Override
            public void onError(String msg) {
                stopLoading();
                // A network failure only updates the status text, so the flow stops there.
                statusText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BasicResponse resp = new BasicResponse(response).process();
                    if (resp.isSuccess()) {
                        JSONArray termList = resp.getBody().getJSONArray("termList");
                        // An empty list disables the reset button and asks the user to bind a
                        // device. A response not marked successful leaves the status text
                        // unchanged.
                        if (termList.length() > 0) {
                            findBluetoothTerminal(termList);
                        } else {
                            resetButton.setEnabled(false);
                            statusText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissLoading();
            }
        });

    }

    /**
     * Clears the shared bind flag and closes any open device before leaving, so no link stays open
     * after this screen goes away.
     */
    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        if (device != null) {
            device.close();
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
                // Reset reconnects to the stored MAC address. If none was found, startPosConnect
                // only shows the connection-failure text.
                startPosConnect();
                Log.e("---", getString(R.string.reset));
                break;
            default:
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before loadTerminalList because the network callbacks write to
        // statusText and resetButton.
        setContentView(R.layout.activity_nl__bluetooth_balance);
        initViews();
        loadTerminalList();
    }

    @Override
    protected void onDestroy() {
        if (device != null) {
            device.close();
        }
        super.onDestroy();
    }

    /**
     * Pausing closes the device, so a screen that returns to the front keeps its fields but has no
     * open link until the reset button reconnects.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (device != null) {
            device.close();
        }

    }
}
