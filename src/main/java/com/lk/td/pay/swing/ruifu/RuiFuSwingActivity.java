/*
 * Runs a card-payment screen against a Bluetooth card reader. It asks the server for the user's
 * terminals, picks the first swipe terminal of type RF02 and connects to its MAC address through
 * BluetoothChatService. Reader callbacks post integer codes to a main-thread Handler, which turns
 * them into reader commands run on the NewlandExecutor: the master key download after connecting,
 * then a payment request for the PosData amount, repeated after swipe errors. Card values from
 * onCardData are copied into the PosData singleton and the reader is stopped. The confirm button
 * then hands the card to AuthDialogUtil.
 */
package com.lk.td.pay.swing.ruifu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.VelvaFen.bluetooth.discovery.BluetoothChatService;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuiFuSwingActivity extends BaseActivity implements BluetoothChatService.ChatCallback {

    private Button confirmButton;
    private CommonTitleBar titleBar;
    /**
     * Set by selectTerminal from the chosen termList entry and copied into PosData by
     * saveCardData.
     */
    private String termNo = "";

    /**
     * Stays empty until selectTerminal finds a matching terminal; while empty, connectDevice shows
     * the retry text instead of connecting.
     */
    private String macAddress = "";

    private TextView showMsgText;
    private TextView titleRightText;
    private ImageView signalIcon;

    private String account;
    private PosData posData;
    private TextView accountText;
    private String workKeyA;
    private String workKeyB;
    private String workKeyC;

    /**
     * Message codes for the handler. stateConnected (3) is also the value compared with
     * cardReader.getState(), and as a message it means card data has arrived.
     */
    private final int stateIdle = 0;
    private final int stateConnected = 3;
    private final int stateOpened = 4;
    private final int stateSwingFail = 5;
    private final int stateKeyDownload = 1;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Card values written by onCardData and copied into PosData by saveCardData; cardNo and
     * swipeType are also passed on by the confirm button.
     */
    private String cardNo = "";
    private String track2Cipher = "";
    private String track3Cipher = "";
    private String expireDate = "";
    private String randomNumber = "";
    private String pendingText = "";

    private String serialNo = "";
    private String swipeType = "";
    private String track55Cipher = "";
    /**
     * Cleared once the reader reports a successful key result, after which the title-bar reset
     * button only shows a toast instead of reconnecting.
     */
    private boolean resetEnabled = true;
    private BluetoothChatService cardReader = null;


    /**
     * Built with the default constructor in a field initializer, so it binds to the looper of the
     * thread creating the activity, normally the main thread; callbacks from reader threads reach
     * UI code through it.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every code is acted on only while the reader reports state 3; otherwise the
            // connect-failure text is toasted and shown, whatever the code was.
            if (cardReader.getState() == stateConnected) {
                // Any message received while connected ends the global bind-in-progress flag.
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case stateIdle: //IDLE
                        runOnReader(getString(R.string.download_trackkey));
                        break;
                    // Code 3 here means card data is ready, not a connection event.
                    case stateConnected: //CONNECTED
                        saveCardData();
                        break;
                    case stateOpened: //OPENED
                        runOnReader(getString(R.string.open_pos));
                        break;
                    case stateSwingFail: //SWINGFAIL
                        runOnReader(getString(R.string.swing_fail));
                        break;
                    case stateKeyDownload: //WORKKEY
                        runOnReader("主密钥下载");
                        break;
                }
            } else {
                String connectFailNonMacText = getString(R.string.connect_fail_non_mac);
                Toast.makeText(RuiFuSwingActivity.this, connectFailNonMacText, Toast.LENGTH_LONG).show();
                showMsgText.setText(connectFailNonMacText);
            }
            // Returning false lets Handler fall through to its own handleMessage, which this
            // anonymous Handler does not override.
            return false;
        }
    });

    /**
     * Runs on a new thread because it goes on to start the Bluetooth connection; the status
     * updates post back to the UI thread through showStatus.
     */
    private void selectTerminal(final JSONArray termList) {
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < termList.length(); i++) {//刷卡设备列表
                    try {
                        // Each entry needs terminalType "1" and terminalCom "RF02"; an entry
                        // missing a key throws JSONException, which is caught so the loop moves on
                        // to the next entry.
                        if (termList.getJSONObject(i).get("terminalType").equals("1")) {
                            if (termList.getJSONObject(i).get("terminalCom").equals("RF02")) {
                                termNo = (String) termList.getJSONObject(i).get("termNo");
                                macAddress = (String) termList.getJSONObject(i).get("macAddress");
                                // Stops at the first match, so with two RF02 swipe terminals the
                                // earlier one in the list wins.
                                break;
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                //刷卡设备硬件初始化
                if (TextUtils.isEmpty(macAddress)) {
                    showStatus(getString(R.string.none_blue_mac_address));
                } else {
                    showStatus("设备初始化，请稍等...");
                    connectDevice();
                }
            }
        }.start();
    }

    private void logField(String fieldName, String value) {
       
    }

    private void initCardReader() {
        // The handler is passed to the service here, so the handler field must already be built,
        // which the field initializer guarantees.
        cardReader = new BluetoothChatService(this, handler);
        cardReader.setCallback(this);
    }

    /**
     * Reads the amount from PosData, so the caller must have set it before opening this screen;
     * the formatted value gets a yuan suffix.
     */
    private void initViews() {
        posData = PosData.getInstance();
        account = PosData.getInstance().getAmount();
        accountText = (TextView) findViewById(R.id.cashin_account_text);
        accountText.setText(AmountFormatter.format(account) + "元");
        showMsgText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        titleRightText = titleBar.getMoreTextView();
        titleRightText.setText(getString(R.string.reset));
        showMsgText.setText(getString(R.string.pos_init_wait));
        titleRightText.setOnClickListener(clickListener);
        titleBar.bindActivity(this, true);
        signalIcon = (ImageView) findViewById(R.id.signal_icon);
        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(clickListener);
        // Must come after setOnClickListener, because Android makes a view clickable again when a
        // click listener is set; only showStatus re-enables it once a card number is shown.
        confirmButton.setClickable(false);

    }

    /**
     * Posts an empty signed te0002 request; on success a non-empty termList goes to
     * selectTerminal, and an empty one disables the reset text and asks the user to bind a device.
     */
    private void loadTerminalList() {
        final HashMap<String, String> params = new HashMap<String, String>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {
            @Override
            public void onStart() {
                onRequestStart();
            }

            @Override
            public void onError(String msg) {
                onRequestError();
                showMsgText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    BasicResponse rsp = new BasicResponse(json).process();
                    // A non-success response does nothing further here, so the status keeps its
                    // initial wait text.
                    if (rsp.isSuccess()) {
                        JSONArray termList = rsp.getBody().getJSONArray("termList");
                        if (termList.length() > 0) {
                            selectTerminal(termList);
                        } else {
                            titleRightText.setEnabled(false);
                            showMsgText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                onRequestFinish();
            }
        });
    }

    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.common_title_more:
                    // Reset reconnects only until a key result succeeds; after that a reconnect
                    // would repeat the key and payment steps in the middle of a payment.
                    if (resetEnabled) {
                        connectDevice();
                    } else {
                        ToastUtil.showShortToast("重置不可用");
                    }
                    break;
                case R.id.btn_comfirm:
                    // Uses the card number and swipe type that saveCardData and onCardData stored;
                    // before a swipe these are still empty strings.
                    AuthDialogUtil.checkWhiteCard(RuiFuSwingActivity.this, cardNo, account, swipeType,
                            false);
                    break;
                case R.id.common_title_back:
                    RuiFuSwingActivity.this.onBackPressed();
                    break;
            }

        }
    };

    /**
     * getRemoteDevice and connect run on a worker thread; success comes back through onConnected.
     */
    private void connectDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showStatus(getString(R.string.start_connect_pos));
                if (!TextUtils.isEmpty(macAddress)) {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
                    cardReader.connect(device);
                } else {
                    showStatus(getString(R.string.pos_connect_fail_try_again));
                }
            }
        }).start();
    }

    /**
     * Every status change goes through here so that worker and reader threads can update views
     * safely. The text also picks the icon: exactly the "opened, please swipe" text shows the
     * connected icon; text containing the bank-card-number label hides the icon and enables
     * confirm; anything else shows the disconnected icon.
     */
    private void showStatus(final String msg) {
        RuiFuSwingActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                showMsgText.setText(msg);
                signalIcon.setVisibility(View.VISIBLE);
                if (msg.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else if (msg.contains(getString(R.string.bankcard_no_colon))) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                }
            }
        });
    }

    /**
     * Commands run on the shared NewlandExecutor, not on the main thread. The state is checked
     * when the task runs, so a reader that dropped after the message was posted goes to
     * onCommandFailed instead.
     */
    private void runOnReader(final String cmd) {
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (cardReader.getState() == stateConnected) {
                    handleCommand(cmd);
                } else {
                    onCommandFailed(cmd, getString(R.string.pos_didnt_connect));
                }
            }
        });
    }

    /**
     * cmd is compared with the same literal and resource strings the handler passes in, so
     * changing one of those strings on one side only would make the command silently do nothing.
     */
    private void handleCommand(String cmd) {
        final String connectFail = getString(R.string.pos_didnt_connect);
        if (cardReader.getState() != stateConnected) {
            showStatus(connectFail);
        } else {
            if (cmd.equals("主密钥下载")) {
                cardReader.sendHexString("MASTER_KEY_HEX_PLACEHOLDER");
            } else if (cmd.equals(getString(R.string.download_trackkey))) {
                showStatus("正在下载工作密钥,请确保刷卡器可用！");

                // The work key written to the reader is workKeyB followed by workKeyC after
                // StringUtils.truncate with length 8.
                workKeyA = StringUtils.truncate(workKeyA, 8);
                workKeyC = StringUtils.truncate(workKeyC, 8);
                cardReader.writeWorkKey(workKeyB + workKeyC);
            } else if (cmd.equals(getString(R.string.open_pos))) {
                showStatus(getString(R.string.pos_opened));
                // Starts a transaction for the displayed amount; the reader answers through
                // onCardData or onError.
                cardReader.sendPayment(account, "0");
            } else if (cmd.equals(getString(R.string.swing_fail))) {
                cardReader.sendPayment(account, "0");
            }
        }
    }

    /**
     * Runs after a card is read. The reader is shut down if still connected and then stopped, so
     * later reader callbacks are not expected.
     */
    private void saveCardData() {
        if (cardReader.getState() == stateConnected) {
            cardReader.shutdown();
        }
        cardReader.stop();


        PosData.getInstance().setAmount(this.account);
        PosData.getInstance().setCardNo(cardNo);
        PosData.getInstance().setDeviceType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setReaderType("02");//写死
        // Tracks are joined with a bar; for an IC card track3Cipher is empty, so "ABC" becomes
        // "ABC|".
        PosData.getInstance().setTrackData(this.track2Cipher + "|" + this.track3Cipher);
        PosData.getInstance().setRandomNumber(this.randomNumber);
        PosData.getInstance().setSwipeType(this.swipeType);
        PosData.getInstance().setExpireDate(this.expireDate);
        PosData.getInstance().setSerialNo(this.serialNo);
        PosData.getInstance().setIcData(this.track55Cipher);

        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);

        // This text contains the bank-card-number label, which makes showStatus hide the signal
        // icon and enable the confirm button.
        showStatus(getString(R.string.bankcard_no_colon) + StringUtils.maskBankCard(cardNo));

    }

    @Override
    public void onConnecting() {

    }

    @Override
    public void onDeviceName(String deviceName) {

    }

    /**
     * A successful connection starts the chain: code 1 sends the master key download, and
     * onKeyResult then opens the reader.
     */
    @Override
    public void onConnected(boolean isSuccess) {
        if (isSuccess) {
            handler.sendEmptyMessage(stateKeyDownload);
        }
    }

    /**
     * State 0 from the reader is shown as "reading card"; other states leave the status unchanged.
     */
    @Override
    public void onStateChanged(int state) {
        if (state == 0) {
            showStatus("正在读卡...");
        }
    }

    @Override
    public void onInfo(String msg) {
        
    }

    /**
     * Branches on isIcCard, fills the card fields and posts code 3 so that saveCardData runs on
     * the handler's thread. expireDate is taken from cardSn and randomNumber from trackCipher in
     * both branches.
     */
    @Override
    public void onCardData(boolean isIcCard, String cardNo, String cardSn, String encTracks, String maskPan,
                           String ksn, String maskTracks, String field55Cipher, String field55, String serialNo,
                           String trackCipher) {
        // IC card: swipe type "02", track3 left empty, and the field 55 cipher and serial number
        // kept.
        if (isIcCard) {
            this.swipeType = "02";
            this.track2Cipher = encTracks;
            this.track3Cipher = "";
            this.randomNumber = trackCipher;
            this.cardNo = cardNo;
            this.serialNo = serialNo;
            this.expireDate = cardSn;
            this.track55Cipher = field55Cipher;

            logField("IC", "isIC" + isIcCard);
            logField("55域密文：", field55Cipher);
            logField("55域：", field55);
            logField("序列号：", serialNo);
            logField("有效期：", cardSn);
            logField("账号：", cardNo);
            logField("2磁道明文：", ksn);
            logField("2磁道密文：", encTracks);
            logField("3磁道明文：", maskTracks);
            logField("3磁道密文：", maskPan);
            logField("获取到随机数:", trackCipher);

            handler.sendEmptyMessage(stateConnected);
        } else {
            // Magnetic stripe: swipe type "01", IC-only fields cleared, and track3 taken from
            // maskPan when that is present.
            this.swipeType = "01";
            this.track2Cipher = encTracks;
            this.randomNumber = trackCipher;
            this.cardNo = cardNo;
            this.track55Cipher = "";
            this.expireDate = cardSn;
            this.serialNo = "";
            if (maskPan != null && !TextUtils.isEmpty(maskPan)) {
                this.track3Cipher = maskPan;
            } else {
                this.track3Cipher = "";
            }
            logField("IC", "isIC" + isIcCard);
            logField("55域密文：", field55Cipher);
            logField("55域：", field55);
            logField("序列号：", serialNo);
            logField("有效期：", cardSn);
            logField("账号：", cardNo);
            logField("2磁道明文：", ksn);
            logField("2磁道密文：", encTracks);
            logField("3磁道明文：", maskTracks);
            logField("3磁道密文：", maskPan);
            logField("获取到随机数:", trackCipher);
            handler.sendEmptyMessage(stateConnected);
        }

    }

    /**
     * Checks the messages in order and acts on the first match only; a message matching none of
     * them is ignored. Apart from the connect failure, each case shows a message and posts code 5,
     * which sends the payment request again if the reader is still connected.
     */
    @Override
    public void onError(String msg) {
        String swingFail = getString(R.string.swing_fail_try_again);
        String verifyTimeout = getString(R.string.swing_timeout_tryagain);

        final String connectFail = getString(R.string.connect_fail_non_mac);
        final String verifyFail = getString(R.string.bankcard_verification_fail);
        final String downGrade = getString(R.string.downgrade);

        // The connect failure must match this text exactly, and it only updates the status, with
        // no new command.
        if (msg.equals("Unable to connect device")) {
            showStatus(connectFail);
        } else if (msg.equals(downGrade)) {
            showStatus(getString(R.string.dont_use_icswing));
            handler.sendEmptyMessage(stateSwingFail);
        } else if (msg.contains("EMV_ERROR")) {
            showStatus(verifyFail);
            handler.sendEmptyMessage(stateSwingFail);
        } else if (msg.contains("用户刷卡，但刷卡误码")) {
            showStatus(swingFail);
            handler.sendEmptyMessage(stateSwingFail);
        } else if (msg.contains("未识别的卡")) {
            showStatus(swingFail);
            handler.sendEmptyMessage(stateSwingFail);
        } else if (msg.contains(getString(R.string.swing_timeout))) {
            showStatus(verifyTimeout);
            handler.sendEmptyMessage(stateSwingFail);
        } else if (msg.contains(getString(R.string.try_again2))) {
            showStatus(swingFail);
            handler.sendEmptyMessage(stateSwingFail);
        }
    }

    /**
     * A successful key result locks out reset and posts code 4 to open the reader for payment; a
     * failure posts nothing, so the flow stops at this point.
     */
    @Override
    public void onKeyResult(boolean isSuccess, String msg) {
        if (isSuccess) {
            resetEnabled = false;
            handler.sendEmptyMessage(stateOpened);
        }
    }

    @Override
    public void onStatusResult(boolean isSuccess) {
        
    }

    @Override
    public void onDecryptedData(String data) {
        
    }

    @Override
    public void onSecondaryData(String data) {
        
    }

    @Override
    public void onTertiaryData(String data) {
        
    }

    /**
     * A successful work-key write also leads on to opening the reader, through the same code 4 as
     * a successful key result.
     */
    @Override
    public void onWriteKeyResult(boolean isSuccess, String cmd) {
        if (isSuccess) {
            handler.sendEmptyMessage(stateOpened);
        }
    }

    /**
     * Replaces the default back handling: it clears the bind flag, shuts the reader down if it is
     * connected, and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;

        if (cardReader.getState() == stateConnected) {
            cardReader.shutdown();
        }
        finish();
    }

    /**
     * The reader must exist before the views and the terminal request, because the server reply
     * can lead straight to connectDevice, which uses cardReader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initCardReader();
        initViews();
        loadTerminalList();
    }

    /**
     * Stops the reader service before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (cardReader != null) {
            cardReader.stop();
        }
        cardReader.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cardReader != null) {
            // Start the reader service only while it is still idle.
            if (cardReader.getState() == 0) {
                cardReader.start2();
            }
        }
    }

}
