/*
 * Runs one card payment on a Bluetooth card reader: it loads the user's bound terminals, connects
 * to the reader whose MAC address matches, reads either a swiped magnetic card or an inserted IC
 * chip, and stores the card data in the shared PosData singleton. Control passes from onCreate to
 * a signed network request, then selectTerminal, connectPos and the SppListener callbacks, which
 * post message codes to messageHandler. Card fields are filled on background threads by the swipe
 * callback or readIcCard and are read by saveTransactionData on the handler thread. The confirm
 * button stays unclickable until a card number has been shown, and then hands the card to the
 * white-card check.
 */
package com.lk.td.pay.swing.zhongci;

import android.app.ProgressDialog;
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

import com.imagpay.ErrMsg;
import com.imagpay.Settings;
import com.imagpay.emv.EMVConfigure;
import com.imagpay.enums.CardDetected;
import com.imagpay.enums.PayCompany;
import com.imagpay.enums.PinPadEvent;
import com.imagpay.spp.SppHandler;
import com.imagpay.spp.SppListener;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.AnimationUtils2;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader state lives in the activity's fields, and the finished transaction leaves through the
 * PosData singleton.
 */
public class ZCSwingActivity extends BaseActivity {
    private ProgressDialog progressDialog = null;
    private TextView accountText;
    private TextView messageText;
    /**
     * Created in initSppHandler before any other step runs, and used afterwards by every
     * connection, detection and read call.
     */
    private SppHandler sppHandler;
    private Settings settings;
    /**
     * Filled by selectTerminal from the first terminal in the list that matches; an empty
     * macAddress stops the connection attempt.
     */
    private String termNo = "";
    private String macAddress = "";
    private PosData posData;

    private ImageView signalIcon;
    private Button confirmButton;
    private ImageView titleIcon;
    /**
     * The message codes work out to 0, 3, 4 and 5, and messageHandler switches on them.
     */
    private final int msgDownloadTrackKey = 6 - 6;
    private final int msgCardRead = 6 - 3;
    private final int msgOpenPos = 6 - 2;
    private final int msgSwingFail = 6 - 1;
    /**
     * Card fields are written by the swipe branch or by readIcCard and then copied into PosData by
     * saveTransactionData.
     */
    private String pan = "";

    private String track2 = "";
    private String track3 = "";

    private String expDate = "";

    private String trackRandom = "";

    private String icSeq = "";

    private String entryMode = "";
    private String amount;
    private String encryptedField55 = "";
    private CommonTitleBar titleBar;
    /**
     * Uses the no-argument Handler constructor, so it is bound to the looper of the thread that
     * builds the activity, and handleMessage runs there.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each message first checks the reader connection; when it is down, a toast is shown
            // and the message is dropped without reaching the switch.
            if (sppHandler.isConnected()) {
                BluetoothBindWaiter.bindInProgress = false;
            } else {
                final String showMessage = getString(R.string.connect_fail_non_mac);
                Toast.makeText(ZCSwingActivity.this, showMessage, Toast.LENGTH_LONG)
                        .show();
                messageText.setText(showMessage);
                return false;
            }

            // Code 3 saves the card read, while codes 0, 4 and 5 are passed to runWhenConnected as
            // the matching operation string.
            switch (msg.what) {
                case msgDownloadTrackKey:
                    runWhenConnected(ZCSwingActivity.this.getString(R.string.download_trackkey));
                    break;
                case msgCardRead:
                    saveTransactionData();
                    break;
                case msgOpenPos:
                    runWhenConnected(ZCSwingActivity.this.getString(R.string.open_pos));
                    break;
                case msgSwingFail:
                    runWhenConnected(ZCSwingActivity.this.getString(R.string.swing_fail));
                    break;
            }
            return false;
        }
    });
    /**
     * Always posts to the UI thread, because most callers run on worker threads or the reader's
     * callbacks.
     */
    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(msg);
                signalIcon.setVisibility(View.VISIBLE);
                // The message text picks the icon: the open-and-swipe prompt shows the connected
                // icon, and a card-number message hides the icon and makes the confirm button
                // clickable. Any other text shakes the help icon and shows the disconnected icon.
                if (msg.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else {
                    if (msg.contains(getString(R.string.bankcard_no_colon))) {
                        signalIcon.setVisibility(View.INVISIBLE);
                        confirmButton.setClickable(true);// 使确认按钮可用
                    } else {
                        AnimationUtils2.shake(titleIcon);
                        signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                    }
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        });
    }


    /**
     * Picks the terminal on a new thread; the first entry whose terminalType is "1" and
     * terminalCom is "ZC02" wins, and its MAC address is also stored in PosData.
     */
    private void selectTerminal(final JSONArray array) {

        new Thread(){
            @Override
            public void run() {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        // A JSONException on one entry is printed, and the loop goes on to the
                        // next entry.
                        if (array.getJSONObject(i).get("terminalType").equals("1")
                                && array.getJSONObject(i).get("terminalCom").equals("ZC02")) {
                            termNo = (String) array.getJSONObject(i).get("termNo");
                            macAddress = (String) array.getJSONObject(i).get("macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // With no matching entry macAddress keeps its empty start value, so the user is
                // told that no Bluetooth address exists and no connection is tried.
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
     * Debounced, so a quick double tap fires only one action.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.common_title_iv_help:
                    DialogUtils.showAlert(ZCSwingActivity.activityContext, getString(R.string.normal_question),
                            getString(R.string.dialog_pos_help));
                    break;
                case R.id.common_title_back:
                    onBackPressed();
                    break;
                // Reached only after showMessage has enabled the button for a card-number message,
                // so pan and entryMode already come from a read.
                case R.id.btn_comfirm:
                    AuthDialogUtil.checkWhiteCard(ZCSwingActivity.this, pan, amount, entryMode,
                            false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The connection is checked again on the executor thread, because it can drop after
     * handleMessage checked it; if it is down, the operation and a not-connected text go to
     * showOperationStatus.
     */
    private void runWhenConnected(final String operation) {
        NewlandExecutor.getInstance().execute(new Runnable() {
            public void run() {
                if (sppHandler.isConnected()) {
                    handleOperation(operation);
                } else {
                    showOperationStatus(operation, getString(R.string.pos_didnt_connect));
                }
            }
        });
    }
    /**
     * The open operation shows the prompt to swipe or insert a card.
     */
    private void handleOperation(String operation) {
        if (sppHandler == null || sppHandler.isConnected()) {
            if (operation.equals(getString(R.string.open_pos))) {
                showMessage(getString(R.string.pos_opened_please_swing));
            } else if (operation.equals(getString(R.string.download_trackkey))) {
                // The track-key step posts code 4, so it continues into the open step.
                messageHandler.sendEmptyMessage(msgOpenPos);
            } else if (operation.equals(getString(R.string.swing_fail))) {
            }
        }
    }

    /**
     * The listener must be registered before connectPos runs, since onConnected starts the open
     * prompt and card detection.
     */
    private void initSppHandler() {
        sppHandler = new SppHandler(this);
        sppHandler.setBlueTooth(true);
        sppHandler.setShowAPDU(true);
        settings = new Settings(sppHandler);
        // Only onConnected and onCardDetected act; the other callbacks do nothing.
        sppHandler.addSppListener(new SppListener() {
            @Override
            public void onParseData(String s) {
            }

            @Override
            public boolean onFindReader(BluetoothDevice arg0) {
                return false;
            }

            @Override
            public void onFinishedDiscovery() {

            }

            @Override
            public void onErrMsg(final ErrMsg msg) {

            }

            @Override
            public void onDisconnect() {

            }

            @Override
            public void onConnected() {
                messageHandler.sendEmptyMessage(msgOpenPos);
                //当有设备连上时自动调用此方法，开始检测卡片
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Detection runs off the callback thread; when writeDetectCard returns
                        // exactly "003f" a chip read starts at once, and any other value leaves
                        // detection to onCardDetected.
                        String detect = settings.writeDetectCard();

                        if (detect != null && detect.equals("003f")) {
                            readIcCard();
                        }
                    }
                }).start();
            }

            // Reader callback for card events; INSERTED starts a chip read on a new thread, and
            // SWIPED takes the magnetic data directly.
            @Override
            public void onCardDetected(final CardDetected type) {
                if (type == CardDetected.INSERTED) {
                    showMessage("检测到IC卡插入...");
                    showMessage("开始IC卡读取,请勿拔卡...");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readIcCard();
                        }
                    }).start();
                } else {
                    if (type == CardDetected.REMOVED) {
                        showMessage("检测到IC卡拔出...");
                    } else {
                        if (type == CardDetected.ICCHIP) {
                            showMessage("请使用IC卡交易...");
                        } else if (type == CardDetected.SWIPED) {
                            // IC sequence and field 55 are cleared so a swipe never saves values
                            // left by an earlier chip read.
                            showMessage("检测到刷磁条卡...");
                            // Entry mode "01" marks a swipe, while readIcCard sets "02" for a
                            // chip.
                            entryMode = "01";
                            track2 = sppHandler.getTrack2Data();
                            icSeq = "";
                            encryptedField55 = "";
                            track3 = sppHandler.getTrack3Data();
                            pan = sppHandler.getMagPan();
                            trackRandom = sppHandler.getTrackRandom();
                            expDate = sppHandler.getMagExpDate();
                            messageHandler.sendEmptyMessage(msgCardRead);

                        }
                    }
                }
            }

            @Override
            public void onReturnCardInfo(HashMap arg0) {
            }

            @Override
            public void onStartedDiscovery() {
            }

            @Override
            public void onPinPad(PinPadEvent arg0) {
            }

        });

        // Bluetooth is enabled after the handler and listener are set up, before loadTerminalList
        // starts a connection.
        SystemUtils.enableBluetooth();
    }

    /**
     * Reads the amount from PosData; for example an amount passed through AmountFormatter is shown
     * with the "元" suffix.
     */
    private void initViews() {
        posData = PosData.getInstance();
        amount = PosData.getInstance().getAmount();
        accountText = (TextView) findViewById(R.id.cashin_account_text);
        accountText.setText(AmountFormatter.format(amount) + "元");
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        titleIcon = titleBar.getHelpIcon();
        titleIcon.setOnClickListener(clickListener);
        titleBar.init(this, true);
        signalIcon = (ImageView) findViewById(R.id.signal_icon);

        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(clickListener);
        // Kept unclickable until showMessage sees a card-number message.
        confirmButton.setClickable(false);
    }

    /**
     * Sends a signed request with empty parameters; the loading dialog is shown in onStart and
     * dismissed in onFinish.
     */
    private void loadTerminalList() {

        HashMap<String, String> params = new HashMap<String, String>();
        ApiClient.sendSignedRequest(ZCSwingActivity.this, JsonFileNames.te0002Json, params, new ResultListener() {
            @Override
            public void onStart() {
                ZCSwingActivity.this.showLoadingDialog();
            }

            @Override
            public void onError(String msg) {
                ZCSwingActivity.this.handleRequestError();
                messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    BasicResponse resp = new BasicResponse(result).process();
                    // When the response is not a success nothing further happens here, so no
                    // connection is tried.
                    if (resp.isSuccess()) {
                        JSONObject body = resp.getBody();
                        JSONArray array = body.getJSONArray("termList");
                        // An empty termList means no reader is bound, and the user is sent to bind
                        // one.
                        if (array.length() > 0) {
                            selectTerminal(array);
                        } else {
                            messageText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                ZCSwingActivity.this.dismissLoadingDialog();
            }
        });
    }

    /**
     * Connects on a new thread, because the connect call blocks until it succeeds or fails.
     */
    private void connectPos() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!TextUtils.isEmpty(macAddress)) {
                        showMessage(getString(R.string.start_connect_pos));
                        boolean connectRlt = sppHandler.connect(macAddress);
                        // Short-circuit: the second connect is tried only when the first returns
                        // false, and the error shows only if both fail.
                        if (!connectRlt && !sppHandler.connect(macAddress)) {
                            showMessage(getString(R.string.connect_fail_non_mac));
                        }
                    } else {
                        showMessage(getString(R.string.connect_fail_non_mac));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.connect_fail_non_mac));
                }
            }
        }).start();
    }

    /**
     * Runs on the handler thread for code 3, and needs all card fields to be set already.
     */
    private void saveTransactionData() {
        if (sppHandler != null && sppHandler.isConnected()) {
            // The reader is shut down before the data is stored, so no later callback can change
            // the fields during the copy.
            sppHandler.onDestroy();
        }
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNo(pan);
        PosData.getInstance().setPayChannel("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTerminalType("02");
        // Joined with "|"; a chip read sets track3 to "", so it stores the track 2 value followed
        // by a lone "|".
        PosData.getInstance().setTrackData(track2 + "|" + track3);
        PosData.getInstance().setRandom(trackRandom);
        PosData.getInstance().setEntryMode(entryMode);

        PosData.getInstance().setExpDate(expDate);
        PosData.getInstance().setIcSeq(icSeq);
        PosData.getInstance().setField55(encryptedField55);

        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        // The card-number prefix is what makes showMessage enable the confirm button.
        showMessage(getString(R.string.bankcard_no_colon)
                + StringUtils.maskBankCard(pan));
    }

    /**
     * Synchronized because both the onConnected detect thread and the INSERTED callback thread can
     * start a read; this keeps the two from running at the same time. An exception shows a read
     * failure message and powers the chip off.
     */
    private synchronized void readIcCard() {
        try {
            long t1 = System.currentTimeMillis();
            // A null reply or one starting with "ff3f" counts as a failed reset, and no EMV step
            // runs.
            String cardinfo = settings.icReset();

            if (cardinfo != null && !cardinfo.startsWith("ff3f")) {
                EMVConfigure emvConfigure = new EMVConfigure(1000);
                sppHandler.emvProcess(emvConfigure.getEmvConfig());

                // The chip is powered off after EMV processing, and the card values are then read
                // from the handler.
                sppHandler.icOff();
                // Mode "02" marks a chip read, and the track and field-55 values are requested in
                // encrypted form for PayCompany.XMPAY.
                entryMode = "02";
                pan = sppHandler.getIcPan();
                encryptedField55 = sppHandler.getICEncryptedField55(PayCompany.XMPAY);
                track2 = sppHandler
                        .getICEncryptedTrack2Data(PayCompany.XMPAY);
                trackRandom = sppHandler.getICRandom();
                icSeq = sppHandler.getIcSeq();
                expDate = sppHandler.getIcExpDate();
                track3 = "";

                messageHandler.sendEmptyMessage(msgCardRead);
            } else {
                // Failed resets only show a message, and the chip is not powered off on this path.
                showMessage("IC卡复位失败..");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("IC卡读取失败..");
            try {
                sppHandler.icOff();
            } catch (Exception offError) {
                offError.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        if (sppHandler.isConnected()) {
            sppHandler.onDestroy();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initSppHandler();
        initViews();
        loadTerminalList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs whether or not the reader is connected, so it also covers exits that do not go
        // through onBackPressed.
        sppHandler.onDestroy();
    }
}
