/*
 * Drives a Bluetooth card-reader payment screen from terminal lookup through to a card read.
 * onCreate fetches the bound terminals. connectFromTermList picks the first matching reader on a
 * worker thread. fetchPinKey builds workKeyHex, and connectDevice asks BluetoothConnManager to
 * connect to macAddress. The manager then calls back into this listener in order:
 * onBluetoothConnected loads the work key, onLoadWorkKeySuccess starts the swipe, and
 * onReadCardData gathers card fields that saveCardData writes into the PosData singleton before
 * the card check dialog opens. Worker threads reach the views only through showStatus, which posts
 * to the UI thread.
 */
package com.lk.td.pay.swing.jhlmpos;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jhl.bluetooth.ibridge.BluetoothIBridgeDevice;
import com.jhl.jhlblueconn.BluetoothConnManager;
import com.jhl.jhlblueconn.BluetoothStateListener;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.HexUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JHLMPOS_BluetoothSwingActivity extends BaseActivity implements View.OnClickListener, BluetoothStateListener {

    private ProgressDialog progressDialog;
    private CommonTitleBar titleBar;
    private LinearLayout backButton;
    private TextView resetButton;
    private TextView amountText;
    private TextView messageText;
    private ImageView signalIcon;
    /**
     * Set from the first matching terminal entry. termNo goes into the PIN key request and into
     * PosData, and macAddress is the reader to connect to. Both stay empty until a match is found,
     * and connectDevice treats empty as not ready.
     */
    private String termNo = "";
    private String macAddress = "";
    private PosData posData;

    private String amount;
    private Button confirmButton;
    private final int connectRetries = 4;
    /**
     * Card fields filled by onReadCardData and copied into PosData by saveCardData. They start
     * empty and keep the previous read's values until overwritten.
     */
    private String cardNumber = "";
    private String track2 = "";
    private String track3 = "";
    private String expireDate = "";
    private String random = "";
    private String pinBlock = "";
    private String panSeqNo = "";
    private String cardType = "";
    private String track55 = "";

    /**
     * Null until the PIN key response arrives. connectDevice will not connect while it is null or
     * empty, and onBluetoothConnected converts it to bytes for the reader.
     */
    private String workKeyHex;
    /**
     * Swipe timeout handed to startSwipeCard: 15000 ms, or 15 seconds.
     */
    private long timeoutMs = 15000L;

    private void connectFromTermList(final JSONArray termList) {
        // The back key can cancel the dialog, but a touch outside it cannot. It normally closes
        // when the worker thread's first showStatus call runs.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        new Thread() {
            @Override
            public void run() {
                // Entries are compared with String.equals on whatever get returns, so a numeric
                // JSON value 1 for terminalType would not match, while the string "1" does.
                for (int i = 0; i < termList.length(); i++) {
                    try {
                        // 蓝牙刷卡终端：terminalType 为 "1" 且 terminalCom 为 "JHLMPOS"
                        if (termList.getJSONObject(i).get("terminalType").equals("1") && termList.getJSONObject(i).get("terminalCom").equals("JHLMPOS")) {
                            termNo = (String) termList.getJSONObject(i).get("termNo");
                            macAddress = (String) termList.getJSONObject(i).get("macAddress");
                            showStatus(getString(R.string.pos_init_wait));
                            // fetchPinKey moves to the UI thread itself. The return ends the scan,
                            // so later matching entries are ignored.
                            fetchPinKey();
                            return;
                        }
                    } catch (JSONException e) {
                        // A malformed entry, for example one without terminalCom, is skipped and
                        // the scan continues.
                        e.printStackTrace();
                    }
                }
                // Reached only when no entry matches. This status also closes the connecting
                // dialog.
                showStatus(getString(R.string.none_blue_mac_address));
            }
        }.start();
    }

    /**
     * Safe to call from any thread because all view work is posted with runOnUiThread.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(status);
                signalIcon.setVisibility(View.VISIBLE);
                // An exact, case-insensitive match with the ready-to-swipe text shows the
                // connected icon. Text containing the bank-card-number label, as saveCardData
                // builds it, hides the icon and makes confirm clickable. Every other status shows
                // the disconnected icon.
                if (status.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else if (status.contains(getString(R.string.bankcard_no_colon))) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                }
                // Every status update also closes the connecting dialog if it is still showing.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void initViews() {
        posData = PosData.getInstance();
        amount = PosData.getInstance().getAmount();
        amountText = (TextView) findViewById(R.id.cashin_account_text);
        // The amount from PosData is shown through AmountFormatter with the yuan suffix appended.
        amountText.setText(AmountFormatter.format(amount) + "元");
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        resetButton = titleBar.getMoreButton();
        resetButton.setText(getString(R.string.reset));
        resetButton.setOnClickListener(this);
        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);
        messageText.setText(getString(R.string.pos_init_wait));
        signalIcon = (ImageView) findViewById(R.id.signal_icon);
        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(this);
        // Confirm stays unclickable until showStatus receives a card-number status.
        confirmButton.setClickable(false);
    }

    /**
     * Holds the single manager. This activity is registered as its state listener, so the reader
     * drives the callbacks below.
     */
    private BluetoothConnManager bdbts = null;

    private void initBluetooth() {
        bdbts = BluetoothConnManager.getInstance(this, this);
    }

    private void connectDevice() {
        // The connect is started off the UI thread. Its outcome comes back through the listener
        // callbacks, for example onBluetoothConnected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("蓝牙刷卡", "开始连接设备....");
                showStatus(getString(R.string.start_connect_pos));
                // An empty MAC address or work key, for example when reset is pressed before the
                // terminal list or work key arrives, shows a failure status and never calls connect.
                if (!TextUtils.isEmpty(macAddress) && !TextUtils.isEmpty(workKeyHex)) {
                    bdbts.connect(macAddress);
                } else {
                    showStatus(getString(R.string.pos_connect_fail_try_again));
                }
            }
        }).start();
    }

    @Override
    public void onScanStarted() {

    }

    @Override
    public void onWaitingForCard() {
        showStatus("请刷卡/插卡/挥卡...");
    }

    @Override
    public void onIcCardInserted() {
        showStatus("IC卡插入...");
    }

    @Override
    public void onScanFinished() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before queryTerminals because the request callbacks write to messageText
        // and resetButton.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initBluetooth();
        initViews();
        queryTerminals();
    }

    public void queryTerminals() {
        HashMap<String, String> params = new HashMap<>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }

            @Override
            public void onError(String errorMessage) {
                handleNetworkError();
                messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // An unsuccessful response leaves the screen unchanged here.
                    BasicResponse bResponse = new BasicResponse(response).process();
                    if (bResponse.isSuccess()) {
                        JSONArray termList = bResponse.getBody().getJSONArray("termList");
                        if (termList.length() > 0) {
                           connectFromTermList(termList);
                        } else {
                            // With no bound terminal, reset is disabled because there is nothing
                            // to connect to, and the message asks the user to bind a device.
                            resetButton.setEnabled(false);
                            messageText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bdbts is null only if onCreate never reached initBluetooth.
        if (bdbts != null) {
            bdbts.close();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            // Reset reruns connectDevice with the stored MAC address and work key. It does not
            // fetch the terminals or the key again.
            case R.id.common_title_more:
                connectDevice();
                Log.e("---", getString(R.string.reset));
                break;
            case R.id.btn_comfirm:
                // Confirm uses whatever card fields the last read left behind.
                AuthDialogUtil.checkWhiteCard(JHLMPOS_BluetoothSwingActivity.this, cardNumber, amount, cardType, true);
                break;
        }
    }

    /**
     * The request runs on the UI thread because connectFromTermList calls this method from its
     * worker thread and the request shows a loading dialog.
     */
    private void fetchPinKey() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("termNo", termNo);
                params.put("termType", "02");
                // 蓝牙刷卡终端类型为02
                ApiClient.sendSignedRequest(context, JsonFileNames.sg0002Json, params, new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onError(String message) {
                        showMessage(message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            BasicResponse bResponse = new BasicResponse(response).process();
                            if (bResponse.isSuccess()) {
                                String key = bResponse.getBody().optString("zpinkey");
                                String checkValue = bResponse.getBody().optString("zpincv");

                                // For example, a 32-character key plus an 8-character check value
                                // makes each copy 40 characters, so workKeyHex becomes 120
                                // characters.
                                checkValue = StringUtils.truncate(checkValue, 8);
                                // 工作密钥：密钥与校验值拼接，重复三次
                                workKeyHex = (key + checkValue) + (key + checkValue) + (key + checkValue);
                                // The connect starts only once workKeyHex is set, so
                                // connectDevice's empty check passes from here on.
                                connectDevice();
                            } else {
                                // On a failed response the server message is shown and no
                                // connection is attempted.
                                showMessage(bResponse.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                    }
                });
            }
        });
    }

    @Override
    public void onCommandResult(Boolean result, String tip) {

    }

    @Override
    public void onLoadWorkKeySuccess(Boolean result) {
        Logger2.printWithTag("onLoadWorkKeySucc", result);
        // The result flag is only logged, and the swipe starts regardless of its value. The amount
        // must parse as a whole number: "100" works, while "1.00" would throw
        // NumberFormatException.
        bdbts.startSwipeCard(timeoutMs, Long.parseLong(amount), 3);
    }

    @Override
    public void onBluetoothDisconnected() {

    }

    @Override
    public void onSwipeCardSuccess(String data) {
        // Only logged. The card fields arrive through onReadCardData.
        Logger2.printWithTag("swipCardSucess", data);
    }

    @Override
    public void onError(int code, String message) {

    }

    @Override
    public void onBluetoothConnected() {
        Logger2.print("onBluetoothConected");
        // Loading the work key is the step after connecting. The reader reports back through
        // onLoadWorkKeySuccess, which then starts the swipe.
        bdbts.loadWorkKey(HexUtils.hexStringToBytes(workKeyHex));
    }

    @Override
    public void onBluetoothConnectFailed() {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onBluetoothConnecting() {

    }

    @Override
    public void onSetResult(Boolean result) {

    }

    @Override
    public void onReceiveMessage(String data) {

    }

    /**
     * Must run after the card fields are filled. It writes them into the shared PosData singleton
     * for later payment steps, shows the card number and opens the card check.
     */
    private void saveCardData() {
        // A PIN block containing sixteen F characters is stored as sixteen N characters. Any other
        // value is stored as read.
        if (pinBlock.contains("FFFFFFFFFFFFFFFF")){
            PosData.getInstance().setPinBlock("NNNNNNNNNNNNNNNN");
        }else {
            PosData.getInstance().setPinBlock(pinBlock);
        }
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNo(cardNumber);
        PosData.getInstance().setCardInputMode("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTermType("02");
        // The two tracks are joined with a bar. For example, track2 "AB12" and an empty track3
        // give "AB12|".
        PosData.getInstance().setTrackData(track2+"|"+track3);
        PosData.getInstance().setRandom(random);
        PosData.getInstance().setCardType(cardType);
        PosData.getInstance().setExpireDate(expireDate);
        PosData.getInstance().setPanSeqNo(panSeqNo);
        PosData.getInstance().setField55(track55);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        Logger2.printWithTag("posdata", PosData.getInstance().toString());
        // This status contains the bank-card label, so showStatus hides the icon and enables
        // confirm.
        showStatus(getString(R.string.bankcard_no_colon) + cardNumber);
        // Posted through runOnUiThread like the status update, so the check opens after that
        // update is queued.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuthDialogUtil.checkWhiteCard(JHLMPOS_BluetoothSwingActivity.this, cardNumber, amount, cardType, true);
            }
        });
    }

    @Override
    public void onReadCardData(final Map map) {
        // The first pass looks only for CardType, so cardType is settled before the second pass
        // copies fields, whatever order the map iterates in. "0" becomes 01 (magnetic stripe); any
        // other value becomes 02 (chip). If CardType is missing, cardType keeps its earlier value,
        // which is empty on the first read, so nothing is copied and saveCardData still runs with
        // the old fields.
        for (Object tmp : map.keySet()) {
            if (tmp.equals("CardType")) {
                String value = (String) map.get(tmp);
                Logger2.printWithTag("value", value);
                if (value.equals("0")) {
                    showStatus("正在读取磁条卡信息");
                    cardType = "01";// 蓝牙卡类型
                    // A stripe card clears the chip-only fields so values from an earlier chip
                    // read are not carried into PosData.
                    panSeqNo = "";
                    track55 = "";
                } else {
                    showStatus("正在读取IC卡信息");
                    cardType = "02";// 蓝牙卡类型
                }
            }
        }

        // Keys must match exactly as spelled here. Chip reads also take PanSeqNo and Track55. Each
        // value is cast to String.
        for (Object tmp : map.entrySet()) {
            Map.Entry entry = (Map.Entry) tmp;
            if (!StringUtils.isBlank(cardType) && cardType.equals("01") ) {
                //磁条卡
                if (((String) entry.getKey()).equals("PAN")) {
                    cardNumber = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("Encrytrack2")) {
                    track2 = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("Encrytrack3")) {
                    track3 = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("ExpireDate")) {
                    expireDate = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("randrom")) {
                    random = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("Pinblock")) {
                    pinBlock = (String) entry.getValue();
                }

            } else if (!StringUtils.isBlank(cardType) && cardType.equals("02")) {
                // IC卡
                if (((String) entry.getKey()).equals("PAN")) {
                    cardNumber = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("Encrytrack2")) {
                    track2 = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("Encrytrack3")) {
                    track3 = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("ExpireDate")) {
                    expireDate = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("randrom")) {
                    random = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("Pinblock")) {
                    pinBlock = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("PanSeqNo")) {
                    panSeqNo = (String) entry.getValue();
                }
                if (((String) entry.getKey()).equals("Track55")) {
                    track55 = (String) entry.getValue();
                }
            }
        }
        // Runs once per read, after both passes have finished.
        saveCardData();

    }

    @Override
    public void onDeviceInfo(Map<String, String> map) {

    }

    @Override
    public void onDevicesFound(ArrayList<BluetoothIBridgeDevice> aList) {

    }

    @Override
    public void onBackPressed() {
        // Clears the shared BluetoothBindWaiter flag, then closes the screen. The title bar's back
        // button also comes here through onClick.
        BluetoothBindWaiter.bindInProgress = false;
        finish();
    }
}
