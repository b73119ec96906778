/*
 * Drives a card payment through a Bluetooth card reader: it loads the user's terminal list, picks
 * the reader entry, fetches and decrypts a PIN key for it, connects by MAC address, signs the
 * reader in and starts a swipe for the pay amount. Card data from the reader callback is copied
 * into the shared PosData singleton while an order is requested from the server. The confirm
 * button becomes clickable once the card number is shown, and a click is refused until an order
 * number is stored. Submitting sends the stored card and order fields for payment and, on success,
 * clears PosData and opens the result screen. Network replies, the scan and connect threads and
 * the reader callbacks all report progress through showStatus, which moves each update onto the UI
 * thread.
 */
package com.lk.td.pay.swing;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalledor.qpos.reader.api.QPosCallback;
import com.dalledor.qpos.reader.api.CardReaderApi;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.CryptoUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity and click handler for the swipe screen. Its fields hold the chosen terminal, the PIN
 * key and the last card read, and each new read overwrites them.
 */
public class QPOS_BluetoothSwingActivity extends BaseActivity implements View.OnClickListener {
    private CardReaderApi qposApi;
    private PosData posData;
    /**
     * Holds the plain key after fetchPinKey decrypts it. It is passed to the reader's signIn once
     * the connection reaches state 2.
     */
    private String pinKey;//设备的Pini
    /**
     * Read once from PosData in initViews and then reused for the display, for swipeCard and when
     * writing back to PosData after each read.
     */
    private String amount;//需要支付的金额
    private TextView messageText;
    /**
     * IC-only values. The magnetic-stripe path resets them to empty strings, so a previous IC read
     * does not carry over.
     */
    private String icData = "";
    private String period = "";
    /**
     * Set by the scan thread in findQposDevice and read later by fetchPinKey and connectDevice.
     * Both stay empty until a matching terminal is found.
     */
    private String termNo = "";//设备编号
    private String macAddress = "";//qpos插件的mac地址
    private final int maxAttempts = 4;
    private ImageView signalIcon;
    /**
     * Set to "01" on a magnetic-stripe read and to "02" on an IC read.
     */
    private String mediaType = "";
    private String cardNumber = "";
    private String track2 = "";
    private String sequenceNo = "";
    private String expiryDate ="";
    /**
     * Set to an empty string on both read paths and appended after "|" to the stored track.
     */
    private String extraInfo = "";
    private String pinBlock = "";
    private TextView accountText;
    private Button confirmButton;
    private CommonTitleBar titleBar;
    private TextView resetButton;//重新连接按钮
    private LinearLayout backButton;
    /**
     * Shown by findQposDevice and dismissed by the first showStatus call that follows.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        // The reader callback is registered before anything can connect. The views are bound
        // before loadTerminalList, because its reply writes to messageText and resetButton.
        initQposApi();
        initViews();
        loadTerminalList();
    }

    /**
     * Can be called from worker or reader-callback threads because all UI work is posted with
     * runOnUiThread. The ready-to-swipe string shows the connected icon. Any text containing the
     * card-number label hides the icon and makes confirm clickable. All other text shows the
     * disconnected icon.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(status);
                signalIcon.setVisibility(View.VISIBLE);
                if (status.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else if(status.contains(getString(R.string.bankcard_no_colon))) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                }
                // Every status update closes the connecting dialog, so the first message from the
                // scan thread already dismisses it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void findQposDevice(JSONArray terminalList) {
        // The back key can cancel the connecting dialog, but a touch outside it cannot.
        progressDialog = ProgressDialog.show(QPOS_BluetoothSwingActivity.this, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        final JSONArray t = terminalList;
        new Thread() {
            public void run() {
                // Takes the first entry whose terminalType and terminalCom equal these strings.
                // Because equals compares objects, a numeric terminalType of 1 would not match the
                // string "1".
                for (int i = 0; i < t.length(); i++) {
                    try {
                        if (t.getJSONObject(i).get("terminalType").equals("1") && t.getJSONObject(i).get("terminalCom").equals("QPOS02")) {
                            termNo = (String) t.getJSONObject(i).get("termNo");
                            macAddress = (String) t.getJSONObject(i).get("macAddress");
                            showStatus(getString(R.string.pos_init_wait));
                            // Returning here ends the scan, so only the first matching terminal is
                            // used and the not-found message below is skipped.
                            fetchPinKey();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when no entry matched, including the case where every entry failed
                // to parse.
                showStatus(getString(R.string.none_blue_mac_address));
            }
        }.start();
    }

    private void initViews() {
        posData = PosData.getInstance();
        // Later changes to PosData's pay amount are not picked up by this screen, since the field
        // is not read again.
        amount = PosData.getInstance().getPayAmount();
        accountText = (TextView) findViewById(R.id.cashin_account_text);
        accountText.setText(AmountFormatter.format(amount) + "元");
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        resetButton = titleBar.getMoreView();
        resetButton.setText(getString(R.string.reset));
        resetButton.setOnClickListener(this);
        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);
        messageText.setText(getString(R.string.pos_init_wait));
        signalIcon = (ImageView) findViewById(R.id.signal_icon);
        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(this);
        // Confirm stays unclickable until showStatus receives the card-number text after a read.
        confirmButton.setClickable(false);
    }

    private void initQposApi(){
        /**
         * 蓝牙刷卡管理类设置及事件监听初始化
         */
        qposApi = CardReaderApi.getInstance(this);
        qposApi.setCallback(listener);
        qposApi.setDebug(true);
    }

    /**
     * Connects on a background thread. The outcome arrives through the listener's
     * onConnectionState rather than as a return value. The reset button also calls this and reuses
     * the stored MAC address.
     */
    private void connectDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("蓝牙刷卡","开始连接设备....");
                showStatus(getString(R.string.start_connect_pos));
                // macAddress is empty until the scan finds a matching terminal, so a reset before
                // then only shows the failure text.
                if (!TextUtils.isEmpty(macAddress)) {
                    qposApi.connectByAddress(macAddress);
                } else {
                    showStatus(getString(R.string.pos_connect_fail_try_again));
                }
            }
        }).start();
    }

    /**
     * Called from the scan thread, so the request is posted to the UI thread, where its listener
     * shows and dismisses the loading dialog.
     */
    private void fetchPinKey() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("termNo", termNo);
                // Uses the same terminal type "02" that savePosData later stores in PosData.
                params.put("termType", "02");
                ApiClient.sendSignedRequest(QPOS_BluetoothSwingActivity.this, JsonFileNames.sg0002Json, params, new ResultListener() {

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();

                    }

                    @Override
                    public void onError(String result) {
                        handleNetworkError();
                        showToast(result);
                    }

                    @Override
                    public void onSuccess(JSONObject object) {
                        try {
                            BasicResponse basicResponse = new BasicResponse(object).process();
                            if (basicResponse.isSuccess()) {
                                // zpinkey arrives encrypted. It is decrypted first, and only then
                                // is the reader connected, so the key is set before
                                // onConnectionState needs it.
                                pinKey = basicResponse.getBody().optString("zpinkey");
                                pinKey = CryptoUtils.decrypt("YOUR_TRANSPORT_KEY", pinKey);
                                connectDevice();
                            } else {
                                // On a refused reply no connection is attempted, and the screen
                                // keeps the init-wait status.
                                showToast(basicResponse.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(getString(R.string.data_analytical_failure));
                        }
                    }
                });
            }
        });
    }

    /**
     * qpos 蓝牙刷卡事件监听
     */
    private QPosCallback listener = new QPosCallback() {

        // The bond, adapter, discovery, error and device-info events have empty bodies, so they do
        // not change the screen.
        @Override
        public void onBondStateChanged(BluetoothDevice device, int value) {

        }

        @Override
        public void onAdapterStateChanged(int code) {

        }

        @Override
        public void onConnectionState(BluetoothDevice device, int state) {
            // 状态为2时把PIN密钥下发给设备
            switch (state) {
                // Every other state is ignored here, so only state 2 moves the flow on to sign-in.
                case 2:
                    qposApi.signIn(pinKey);
                    break;
            }
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, short value) {

        }

        @Override
        public void onError(int code) {

        }

        @Override
        public void onDiscoveryStarted() {

        }

        @Override
        public void onDiscoveryFinished() {

        }

        @Override
        public void onDeviceInfo(String info, String extra) {

        }

        // IC卡数据
        @Override
        public void onIcCardData(String track, String cardNo, String expiry, String pin, String ic, String cardPeriod, String serial) {
            // Each read overwrites every card field, so a later swipe fully replaces the previous
            // card before savePosData copies them.
            showStatus("正在读取IC卡信息");
            cardNumber = cardNo;
            track2 = track;
            extraInfo = "";
            expiryDate = expiry;
            sequenceNo = serial;
            mediaType = "02";
            icData = ic;
            period = cardPeriod;
            pinBlock = pin;
            savePosData();
        }

        // 磁条卡数据
        @Override
        public void onMagCardData(String track, String ignoredValue, String cardNo, String expiry, String ignoredExtra, String pin, String serial) {
            // The second and fifth arguments are not stored. icData and period are cleared so that
            // IC values from an earlier read are not sent.
            showStatus("正在读取磁条卡信息");
            cardNumber = cardNo;
            track2 = track;
            extraInfo = "";
            expiryDate = expiry;
            sequenceNo = serial;
            mediaType = "01";
            icData = "";
            period = "";
            pinBlock = pin;
            savePosData();
        }

        // 设备就绪，开始刷卡
        @Override
        public void onSignIn() {
            // Sign-in completion is what starts the swipe, so a reset that reconnects also starts
            // a new swipe with a fresh timestamp.
            showStatus(getString(R.string.pos_opened_please_swing));
            // HH is the 24-hour field, so 14:05:09 gives "140509" as the last six digits.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
            qposApi.swipeCard(amount, simpleDateFormat.format(System.currentTimeMillis()), 2);
        }
    };

    /**
     * The old order number is cleared before a new order is requested, so the confirm check in
     * onClick blocks payment until createOrder's reply stores the new number.
     */
    private void savePosData() {
        PosData.getInstance().setOrderNo(null);
        createOrder();
        // A PIN block containing sixteen F characters is stored as sixteen N characters. Any other
        // value, including an empty one, is stored unchanged.
        if (pinBlock.contains("FFFFFFFFFFFFFFFF")) {
            PosData.getInstance().setPinBlock("NNNNNNNNNNNNNNNN");
        } else {
            PosData.getInstance().setPinBlock(pinBlock);
        }
        PosData.getInstance().setPayAmount(amount);
        PosData.getInstance().setCardNumber(cardNumber);
        PosData.getInstance().setRateType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTermType("02");
        // extraInfo is always empty on both read paths, so a track of "ABC" is stored as "ABC|".
        PosData.getInstance().setTrack(track2 + "|" + extraInfo);
        PosData.getInstance().setSequenceNo(sequenceNo);
        PosData.getInstance().setMediaType(mediaType);
        PosData.getInstance().setExpiryDate(expiryDate);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setPeriod(period);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        // This text contains the card-number label, which makes showStatus hide the icon and
        // enable confirm.
        showStatus(getString(R.string.bankcard_no_colon) + cardNumber);
    }

    /**
     * Builds the request only from PosData, not from this activity's fields. Several nullable
     * fields are sent as empty strings rather than null.
     */
    private void submitPayment() {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("prdordNo", PosData.getInstance().getOrderNo());//订单号
        params.put("payType", "02");//支付方式
        params.put("rateType", PosData.getInstance().getRateType());//费率类型
        params.put("termNo", PosData.getInstance().getTermNo());//终端号
        params.put("termType", PosData.getInstance().getTermType());//终端类型
        params.put("payAmt", PosData.getInstance().getPayAmount());//交易金额
        params.put("city", SessionHolder.getInstance().getSessionExtra());//市
        params.put("province", SessionHolder.getInstance().getSessionKey());//省
        params.put("track", PosData.getInstance().getTrack() == null ? "" : PosData.getInstance().getTrack());//二磁道
        params.put("pinblk", PosData.getInstance().getPinBlock());//pinBlock
        params.put("random", PosData.getInstance().getRandom() == null ? "" : PosData.getInstance().getRandom());
        params.put("mediaType", PosData.getInstance().getMediaType());//IC卡标识
        params.put("period", PosData.getInstance().getPeriod() == null ? "" : PosData.getInstance().getPeriod());//卡有效期
        params.put("icdata", PosData.getInstance().getIcData() == null ? "" : PosData.getInstance().getIcData());//ic卡数据域
        params.put("crdnum", PosData.getInstance().getCardNo() == null ? "" : PosData.getInstance().getCardNo());//卡号
        params.put("mac", "");//校验域
        ApiClient.sendSignedRequest(activityContext, JsonFileNames.py0001Json, params, new ResultListener() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    BasicResponse basicResponse = new BasicResponse(object).process();
                    if (basicResponse.isSuccess()) {
                        JSONObject body = basicResponse.getBody();
                        boolean isWhiteCard;
                        // A missing whiteCardFlag gives false. A present one gives true only for
                        // 1, so 0 or a non-numeric value, which optInt reads as 0, gives false.
                        if (body.has("whiteCardFlag")) {
                            isWhiteCard = (body.optInt("whiteCardFlag") == 1);
                        } else {
                            isWhiteCard = false;
                        }
                        // PosData is cleared before the activity leaves, so the next payment
                        // starts without this order or card.
                        PosData.getInstance().clear();
                        Intent mIntent = new Intent(activityContext, ShowMsgActivity.class);
                        mIntent.setAction("ACTION_CASH_IN");
                        mIntent.putExtra("code", basicResponse.isSuccess());
                        mIntent.putExtra("msg", basicResponse.getMessage());
                        mIntent.putExtra("PAY_FLAG", true);
                        mIntent.putExtra("isWhiteCard", isWhiteCard);
                        startActivity(mIntent);
                        finish();
                    } else {
                        // On a refused payment the activity stays open with PosData intact, so the
                        // user can press confirm again.
                        showErrorDialog(QPOS_BluetoothSwingActivity.this, basicResponse.getMessage());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorDialog(QPOS_BluetoothSwingActivity.this, getString(R.string.data_analytical_failure));
                }
            }

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String result) {
                handleNetworkError();
                showErrorDialog(QPOS_BluetoothSwingActivity.this, result);
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Sends order type "01" with the pay amount currently in PosData. It runs asynchronously, so
     * savePosData continues storing the card fields before the reply arrives.
     */
    private void createOrder() {
        HashMap<String, String> orderParams = new HashMap<String, String>();
        orderParams.put("prdordType", "01");//订单类型
        orderParams.put("prdordAmt", PosData.getInstance().getPayAmount());//订单金额
        ApiClient.sendSignedRequest(QPOS_BluetoothSwingActivity.this, JsonFileNames.od0001Json, orderParams, new ResultListener() {
            @Override
            public void onSuccess(JSONObject object) {
                try {
                    BasicResponse basicResponse = new BasicResponse(object).process();
                    if (basicResponse.isSuccess()) {
                        JSONObject body = basicResponse.getBody();
                        String orderID = body.getString("prdordNo");
                        PosData.getInstance().setOrderNo(orderID);
                        // Message 10 only reaches the handler below, which clears the bind flag.
                        handler.sendEmptyMessage(10);
                    }
                } catch (JSONException e) {
                    // A failed parse, like a non-success reply, leaves the order number null, so
                    // confirm keeps showing the not-created toast until the card is read again.
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String result) {
                handleNetworkError();
                showToast(result);
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Sends an empty parameter map. The reply's termList drives the rest of the flow through
     * findQposDevice.
     */
    public void loadTerminalList() {
        HashMap<String, String> params = new HashMap<String, String>();
        ApiClient.sendSignedRequest(QPOS_BluetoothSwingActivity.this, JsonFileNames.te0002Json, params, new ResultListener() {
            public void onStart() {
                showLoadingDialog();
            }

            public void onFinish() {
                dismissLoadingDialog();
            }

            public void onSuccess(JSONObject object) {
                try {
                    BasicResponse basicResponse = new BasicResponse(object).process();
                    if (basicResponse.isSuccess()) {
                        JSONObject body = basicResponse.getBody();
                        JSONArray terminalList = body.getJSONArray("termList");
                        // An empty list disables reset and asks the user to bind a device. An
                        // error response or a missing termList shows an error message.
                        if (terminalList.length() > 0) {
                            findQposDevice(terminalList);
                        } else {
                            resetButton.setEnabled(false);
                            messageText.setText(getString(R.string.go_equp_bind));
                        }
                    } else {
                        messageText.setText(basicResponse.getMessage());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    messageText.setText(getString(R.string.data_analytical_failure));
                }
            }

            public void onError(String errorInfo) {
                handleNetworkError();
                // A network failure here stops the flow before any scan, and the reset button will
                // find no stored address.
                messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }
        });
    }

    /**
     * The handler is bound to the thread that creates the activity. Any message, not only what 10,
     * clears the bind flag, and returning false lets Handler's own handleMessage run as well.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            BluetoothBindWaiter.bindInProgress = false;
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the reader when the screen is destroyed, so a connection opened by connectDevice
        // does not outlive the activity.
        if (qposApi != null) {
            qposApi.close();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            case R.id.common_title_more://reset
                // Reset reconnects to the stored address. It does not reload the terminal list or
                // fetch the PIN key again.
                connectDevice();
                Log.e("---",getString(R.string.reset));
                break;

            case R.id.btn_comfirm:
                // The order number is set only by createOrder's success reply, so pressing confirm
                // right after a read can land here.
                if (TextUtils.isEmpty(PosData.getInstance().getOrderNo())) {
                    showToast("订单未生成，请稍候或重新刷卡");
                    break;
                }
                submitPayment();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the bind flag the same way a created order does, then finishes without calling
        // the superclass handler.
        BluetoothBindWaiter.bindInProgress = false;
        finish();
    }

}
