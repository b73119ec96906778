/*
 * Runs one card-payment read on a Bluetooth card reader for the amount held in PosData, then hands
 * the card data back through PosData. onCreate asks the server for the bound terminal list. A
 * worker thread picks the matching Bluetooth terminal, a second request fetches its PIN key, and
 * then the reader is connected. After connecting, listener callbacks chain the steps: detect the
 * card, read a magnetic stripe with PIN entry or run the IC card flow, then save the result. Each
 * step reports progress through showStatus, and the confirm button becomes clickable only once the
 * saved card number is shown.
 */
package com.lk.td.pay.swing.baifu;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.CryptoUtils;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.pax.commonlib.convert.Convert;
import com.pax.haike.d121.api.HaiKeD121PaxMpos;
import com.pax.haike.d121.listener.CheckCardListener;
import com.pax.haike.d121.listener.ConnectListener;
import com.pax.haike.d121.listener.InputPinListener;
import com.pax.haike.d121.listener.MagProcessListener;
import com.pax.haike.d121.listener.StartPBOCListener;
import com.pax.haike.d121.mis.MagProcessResult;
import com.pax.haike.d121.mis.StartPBOCParam;
import com.pax.haike.d121.mis.StartPBOCResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡入账页
 */

public class BF_posSwingActivity extends BaseActivity {

    /**
     * Turns each byte into two upper-case hex digits, high nibble first; null or empty input gives
     * "". For example, byte -1 is masked with 0xFF to 255 and becomes "FF", and 0x3C (60) gives
     * 60>>>4=3 and 60&0x0F=12, so "3C". Masking keeps negative bytes from indexing outside the
     * 16-entry table.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        } else {
            final char[] hexArray = "0123456789ABCDEF".toCharArray();
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }
    }

    /**
     * Reader handle from initDevice; the card listeners below call it, and lifecycle callbacks
     * close it.
     */
    private HaiKeD121PaxMpos device;
    private TextView messageText;
    private TextView accountText;
    private Button confirmButton;
    private ImageView signalIcon;

    private CommonTitleBar titleBar;
    private LinearLayout backButton;
    private TextView titleMoreText;
    private ProgressDialog progressDialog;

    /**
     * Defaults to "0" until initViews copies the amount from PosData; it is later passed to PIN
     * entry, to the confirm check and back into PosData.
     */
    private String amount = "0";
    /**
     * Filled by fetchPinKey with the decrypted key returned by the server.
     */
    private String pinKey;
    /**
     * termNo and macAddress are written on the worker thread in findBlueToothTerminal and read
     * later by fetchPinKey, connectDevice and savePosData.
     */
    private String termNo = "";
    private String macAddress = "";

    private final int MSG_DOWNLOAD_KEY = 0;
    private final int MSG_SAVE_POS = 3;
    private final int MSG_POS_OPENED = 4;

    /**
     * Card data from the last read, filled by MagCardListener or PbocListener and copied to
     * PosData by savePosData. Empty-string defaults keep the concatenation and contains() calls
     * there from working on null before a read completes.
     */
    private String cardNo = "", track2 = "", track3 = "", expiry = "", random = "", pinBlock = "",
            cardSeq = "", cardType = "", iccData = "";

    /**
     * Every message clears BluetoothBindWaiter.bindInProgress before dispatching. Card listeners
     * post MSG_SAVE_POS here so savePosData runs on this handler's thread rather than inside the
     * reader callback.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            BluetoothBindWaiter.bindInProgress = false;
            switch (msg.what) {
                case MSG_DOWNLOAD_KEY:
                    // Hands the download_trackkey text to the executor; checkTrackKeyResult then
                    // posts MSG_POS_OPENED back to this handler.
                    runOnBackground(getString(R.string.download_trackkey));
                    break;
                case MSG_SAVE_POS:
                    savePosData();
                    break;
                case MSG_POS_OPENED:
                    showStatus(getString(R.string.pos_opened));
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Safe to call from reader callbacks and the worker thread because the body runs on the UI
     * thread. Each call also dismisses the connecting dialog if it is showing.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(status);
                signalIcon.setVisibility(View.VISIBLE);
                // The icon is chosen from the text itself. An exact, case-insensitive match with
                // the "swipe or insert" prompt shows the connected icon. Text containing the
                // bank-card label hides the icon and unlocks confirm. Any other text shows the
                // disconnected icon.
                if (status.equalsIgnoreCase(getString(R.string.swing_or_iccard))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else if (status.contains(getString(R.string.bankcard_no_colon))) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The dialog can be cancelled with back but not by touching outside it. The scan runs off the
     * UI thread, and showStatus later closes the dialog on both the found and not-found paths.
     */
    private void findBlueToothTerminal(final JSONArray terminals) {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);

        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < terminals.length(); i++) {
                    try {
                        // Only an entry with terminalType "1" and terminalCom "BF02" is taken. The
                        // first match stops the scan and moves on to the PIN key request.
                        if (terminals.getJSONObject(i).get("terminalType").equals("1") && terminals.getJSONObject(i).get("terminalCom").equals("BF02")) {
                            termNo = (String) terminals.getJSONObject(i).get("termNo");
                            macAddress = (String) terminals.getJSONObject(i).get("macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            fetchPinKey();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when no entry matched, including when every entry threw.
                showStatus(getString(R.string.none_blue_mac_address));
            }
        }.start();
    }

    private void runOnBackground(final String text) {
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                checkTrackKeyResult(text);
            }
        });
    }

    /**
     * Posts MSG_POS_OPENED only when the text equals download_trackkey; any other text is ignored.
     */
    private void checkTrackKeyResult(String result) {
        if (result.equals(getString(R.string.download_trackkey))) {
            handler.sendEmptyMessage(MSG_POS_OPENED);
        }
    }

    private void initDevice() {
        device = HaiKeD121PaxMpos.getInstance(this);
    }

    private void initViews() {
        // The amount must already be in PosData before this screen opens; it is shown formatted
        // with a yuan suffix.
        amount = PosData.getInstance().getAmount();

        accountText = (TextView) findViewById(R.id.cashin_account_text);
        accountText.setText(AmountFormatter.format(amount) + "元");

        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);

        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(clickListener);
        titleMoreText = titleBar.getTitleMore();
        titleMoreText.setVisibility(View.GONE);
        titleBar.init(this,true);

        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(clickListener);
        // Stays unclickable until showStatus displays the masked card number after savePosData.
        confirmButton.setClickable(false);

        signalIcon = (ImageView) findViewById(R.id.signal_icon);
    }

    /**
     * Sends no parameters. On success, a non-empty termList starts the terminal scan. An empty
     * list asks the user to bind a device, and a failed response leaves the screen as it is.
     */
    private void loadTerminalList() {
        final HashMap<String, String> params = new HashMap<>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {
            @Override
            public void onError(String message) {
                dismissLoading();
                messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BasicResponse basicResponse = new BasicResponse(response).process();
                    if (basicResponse.isSuccess()) {
                        final JSONArray terminals = basicResponse.getBody().getJSONArray("termList");
                        if (terminals.length() > 0) {
                            showStatus(getString(R.string.pos_init_wait));
                            findBlueToothTerminal(terminals);
                        } else {
                            messageText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }

    /**
     * Called from the scan thread, so the request is posted to the UI thread first. termType "02"
     * matches the value savePosData stores.
     */
    private void fetchPinKey() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final HashMap<String, String> params = new HashMap<>();
                params.put("termNo", termNo);
                params.put("termType", "02");
                ApiClient.sendSignedRequest(BF_posSwingActivity.this, JsonFileNames.sg0002Json, params, new ResultListener() {
                    @Override
                    public void onError(String message) {
                        dismissLoading();
                        showErrorMessage(message);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            BasicResponse basicResponse = new BasicResponse(response).process();
                            if (basicResponse.isSuccess()) {
                                pinKey = basicResponse.getBody().optString("zpinkey");
                                // The server returns the key encrypted, and it is decrypted here
                                // before the device connection starts. Connection only begins
                                // after a successful response.
                                pinKey = CryptoUtils.decrypt("PIN_KEY_DECRYPTION_KEY", pinKey);
                                connectDevice();
                            } else {
                                showErrorMessage(basicResponse.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onFinish() {
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Without a MAC address no connection is tried and only a failure message is shown. On
     * success, DeviceConnectListener starts card detection.
     */
    private void connectDevice() {
        showStatus(getString(R.string.start_connect_pos));
        if (!TextUtils.isEmpty(macAddress)) {
            ConnectListener listener = new DeviceConnectListener();
            device.connect(macAddress, listener);
        } else {
            showStatus(getString(R.string.connect_fail_non_mac));
        }
    }

    /**
     * The debounced listener ignores rapid repeat clicks. Confirm passes the read card number,
     * amount and card type to the white-card check.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.common_title_back:
                    onBackPressed();
                    break;
                case R.id.common_title_more:
                    restartDevice();
                    break;
                case R.id.btn_comfirm:
                    AuthDialogUtil.checkWhiteCard(BF_posSwingActivity.this,cardNo,amount,cardType,false);
                    break;
                default:
                    break;
            }

        }
    };

    private void savePosData() {
        // A PIN block containing sixteen F characters is stored as sixteen N characters instead of
        // the raw value.
        if (pinBlock.contains("FFFFFFFFFFFFFFFF")) {
            PosData.getInstance().setPinBlock("NNNNNNNNNNNNNNNN");
        } else {
            PosData.getInstance().setPinBlock(pinBlock);
        }
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNo(cardNo);
        PosData.getInstance().setTermType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setDeviceType("02");
        // Tracks are joined with "|". An IC read sets track3 to "", so the result is "track2|".
        PosData.getInstance().setTrackData(track2 + "|" + track3);
        PosData.getInstance().setRandom(random);
        PosData.getInstance().setCardType(cardType);
        PosData.getInstance().setExpiry(expiry);
        PosData.getInstance().setCardSeq(cardSeq);
        PosData.getInstance().setIccData(iccData);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);

        // This text contains the bank-card label, which makes showStatus hide the icon and enable
        // confirm.
        showStatus(getString(R.string.bankcard_no_colon) + StringUtils.maskBankCard(cardNo));
    }

    class DeviceConnectListener implements ConnectListener {
        @Override
        public void onError(int i, String s) {
            // Appends the SDK error code and message to the retry prompt.
            showStatus(getString(R.string.pos_connect_fail_try_again) + i + "  " + s);
        }

        @Override
        public void onSucc() {
            showStatus(getString(R.string.swing_or_iccard));
            startCardCheck();
        }
    }

    /**
     * Closes any open session before reconnecting. A successful reconnect runs card detection
     * again through DeviceConnectListener.
     */
    private void restartDevice() {
        if (device != null) {
            device.closeDevice();
        }
        connectDevice();
    }

    /**
     * Accepts either a magnetic stripe or an IC card. The detected type picks the branch in
     * CardCheckListener.
     */
    private void startCardCheck() {
        CheckCardListener checkCardListener = new CardCheckListener();
        device.checkCard(com.pax.haike.d121.mis.Enum.CardType.MAGNETIC_IC_CARD, 10, checkCardListener);
    }

    class CardCheckListener implements CheckCardListener {
        @Override
        public void onError(int i, String s) {
            showStatus(getString(R.string.read_card_failure) + i + "  " + s);
        }

        @Override
        public void onSucc(com.pax.haike.d121.mis.Enum.CardType cardType) {
            // Card type "01" marks a magnetic read and "02" an IC read. A type that is neither
            // leaves the flow waiting with no further call.
            if (cardType == com.pax.haike.d121.mis.Enum.CardType.MAGNETIC_CARD) {
                BF_posSwingActivity.this.cardType = "01";
                MagProcessListener magProcessListener = new MagCardListener();
                device.magProcess(magProcessListener);
            } else if (cardType == com.pax.haike.d121.mis.Enum.CardType.IC_CARD) {
                BF_posSwingActivity.this.cardType = "02";
                // These fixed PBOC parameters are sent unchanged on every IC read; the amount
                // fields are 12-digit strings.
                StartPBOCParam startPBOCParam = new StartPBOCParam();
                startPBOCParam.setTransType("00");
                startPBOCParam.setDateTime("050505050505");
                startPBOCParam.setAuthAmount("000000000001");
                startPBOCParam.setOtherAmount("000000000000");
                showStatus(getString(R.string.wait_pos_do));
                StartPBOCListener startPBOCListener = new PbocListener();
                device.startPBOC(startPBOCParam, startPBOCListener);
            }
        }
    }

    class MagCardListener implements MagProcessListener {
        @Override
        public void onError(int i, String s) {
            showStatus(getString(R.string.read_track_erro) + i + getString(R.string.info) + s);
            restartDevice();
        }

        @Override
        public void onSucc(MagProcessResult magProcessR) {
            cardNo = magProcessR.getPan();
            track2 = bytesToHex(magProcessR.getCipherTrack2());
            track3 = bytesToHex(magProcessR.getCipherTrack3());
            random = bytesToHex(magProcessR.getRandom());
            // Cleared so that values from an earlier IC read are not saved with this magnetic
            // card.
            cardSeq = "";
            iccData = "";
            expiry = magProcessR.getExpiry();

            // PIN entry is requested only when encrypted track 2 came back. Otherwise the reader
            // is restarted to try again.
            if (!TextUtils.isEmpty(bytesToHex(magProcessR.getCipherTrack2()))) {
                showStatus(getString(R.string.wait_pos_do));
                PinInputListener pinInputListener = new PinInputListener();
                device.inputPin(amount, "30", pinInputListener);
            } else {
                showStatus(getString(R.string.get_info_fail));
                restartDevice();
            }
        }
    }

    class PinInputListener implements InputPinListener {
        @Override
        public void onError(int i, String s) {
            showStatus("输入密码错误" + i + "信息" + s);
        }

        @Override
        public void onInputPinSucc(byte[] bytes) {
            // The PIN block bytes become a string, and saving is posted through the handler.
            pinBlock = Convert.bcd2Str(bytes);
            handler.sendEmptyMessage(MSG_SAVE_POS);
        }
    }

    class PbocListener implements StartPBOCListener {
        @Override
        public void onError(int i, String s) {
            showStatus("读IC卡错误" + i + "信息" + s);
            restartDevice();
        }

        @Override
        public void onSucc(StartPBOCResult startPBOCResult) {
            cardNo = startPBOCResult.getPan();
            track2 = Convert.bcd2Str(startPBOCResult.getTrack2Cipher());
            track3 = "";
            // In the IC flow the PIN block comes from the PBOC result, so no separate PIN entry
            // step follows.
            pinBlock = Convert.bcd2Str(startPBOCResult.getPinBlock());
            random = Convert.bcd2Str(startPBOCResult.getRandom());
            cardSeq = startPBOCResult.getCardSeq();
            expiry = startPBOCResult.getExpiry();
            iccData = bytesToHex(startPBOCResult.getIccData());

            // Tests the raw track 2 cipher bytes; a null or empty array gives "", which leads to a
            // restart.
            if (!TextUtils.isEmpty(bytesToHex(startPBOCResult.getTrack2Cipher()))) {
                showStatus(cardNo);
                handler.sendEmptyMessage(MSG_SAVE_POS);
            } else {
                showStatus(getString(R.string.get_info_fail));
                restartDevice();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the bind flag and closes the reader before finishing, as onPause and onDestroy
        // also do.
        BluetoothBindWaiter.bindInProgress = false;
        if (device != null) {
            device.closeDevice();
        }
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);

        initDevice();
        initViews();
        loadTerminalList();
    }

    @Override
    protected void onDestroy() {
        if (device != null) {
            device.closeDevice();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the reader connection whenever the screen leaves the foreground.
        if (device != null) {
            device.closeDevice();
        }
    }
}
