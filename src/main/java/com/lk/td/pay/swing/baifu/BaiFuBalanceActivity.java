/*
 * Runs a card balance enquiry through a Bluetooth card reader. On create it takes the reader
 * singleton, switches Bluetooth on and asks the server for the user's terminal list. A worker
 * thread picks the first terminal with terminalType "1" and terminalCom "BF02" and connects to its
 * MAC address. A connect success asks for a swiped or inserted card: magnetic cards go through mag
 * processing, chip cards through a PBOC start. Either success fills this activity's card fields
 * and posts msgBalanceDone to the handler, which copies them into the PosData singleton and opens
 * CardBalanceConfirmActivity. The card fields are shared between reader callbacks and the handler,
 * so they must be set before the message is posted.
 */
package com.lk.td.pay.swing.baifu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.zxb.R;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.pax.commonlib.convert.Convert;
import com.pax.haike.d121.api.HaiKeD121PaxMpos;
import com.pax.haike.d121.listener.CheckCardListener;
import com.pax.haike.d121.listener.ConnectListener;
import com.pax.haike.d121.listener.MagProcessListener;
import com.pax.haike.d121.listener.StartPBOCListener;
import com.pax.haike.d121.mis.Enum.CardType;
import com.pax.haike.d121.mis.MagProcessResult;
import com.pax.haike.d121.mis.StartPBOCParam;
import com.pax.haike.d121.mis.StartPBOCResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiFuBalanceActivity extends BaseActivity implements View.OnClickListener {

    private TextView msgText;
    private CommonTitleBar titleBar;
    private LinearLayout swingPanel;

    /**
     * Nothing shown here changes this from "0". It is stored in PosData and, padded to twelve
     * digits, sent as the PBOC authorised amount, for example "000000000000".
     */
    private String amount = "0";
    /**
     * Filled from the matching terminal-list entry on a worker thread. An empty macAddress after
     * the scan stops the flow with a message.
     */
    private String termNo = "";
    private String macAddress = "";
    /**
     * The only message code the handler acts on. Both card-read callbacks send it once their
     * fields are set.
     */
    private final int msgBalanceDone = 3;

    private HaiKeD121PaxMpos mposDevice;

    /**
     * Card data written by MagProcessCallback or StartPbocCallback and read in prepareAndNavigate.
     * Each path sets the fields the other does not fill to "", for example track3 on the chip
     * path.
     */
    private String cardNo = "";
    private String track2 = "";
    private String track3 = "";
    private String expiry = "";
    private String random = "";
    private String cardSeq = "";
    /**
     * Set in CheckCardCallback: "01" for a magnetic card, "02" for a chip card.
     */
    private String cardType = "";
    private String iccData = "";

    /**
     * Continues with the card data once the card has been read
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Cleared for every message, before the message code is checked.
            BluetoothBindWaiter.bindInProgress = false;
            switch (msg.what) {
                case msgBalanceDone:
                    prepareAndNavigate();
                    break;
            }

            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initDevice and initViews must run before loadTerminalList, because its callbacks use
        // mposDevice and msgText through showMessage.
        setContentView(R.layout.activity_swing_card);
        initDevice();
        initViews();
        loadTerminalList();
    }

    private void initDevice(){
        mposDevice = HaiKeD121PaxMpos.getInstance(this);
        SystemUtils.enableBluetooth();
    }

    private void initViews() {
        swingPanel = (LinearLayout) findViewById(R.id.panel_swingcard);
        // The swipe panel stays hidden. The step-two layout and msgText act as the progress
        // display for the whole flow.
        swingPanel.setVisibility(View.GONE);

        msgText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        // Passing this routes the back button to onClick, which calls onBackPressed.
        titleBar.setBackListener(this, true);
        titleBar.setTitle(getString(R.string.balance_enquiry));
    }

    private void loadTerminalList() {

        // The request has no arguments. ApiClient signs it and sends it under the te0002Json name.
        HashMap<String, String> arguments = new HashMap<String, String>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, arguments,
                new ResultListener() {
                    @Override
                    public void onStart() {
                        onStartLoad();
                    }

                    @Override
                    public void onError(String message) {
                        onLoadError();
                        showMessage(getString(R.string.pos_connect_fail_net_invailable));
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            BasicResponse resp = new BasicResponse(json)
                                    .process();
                            // A non-success response shows no message from this method.
                            if (resp.isSuccess()) {
                                JSONArray termList = resp.getBody()
                                        .getJSONArray("termList");

                                // An empty list means no device is bound yet, so the user is
                                // prompted to bind one.
                                if (termList.length() > 0) {
                                    handleTerminalList(termList);
                                } else {
                                    showMessage(getString(R.string.go_equp_bind));
                                }

                            }
                        } catch (JSONException e) {
                            // A parse failure is only logged. The screen keeps whatever message it
                            // showed before.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        onFinishLoad();
                    }
                });
    }

    private void handleTerminalList(final JSONArray termList) {
        // Scanning and connecting run off the UI thread. showMessage posts text back to the UI
        // thread.
        new Thread() {
            @Override
            public void run() {

                for (int i = 0; i < termList.length(); i++) {
                    try {
                        // equals compares the raw JSON values, so both fields must be the strings
                        // "1" and "BF02"; a numeric value would not match. The first match wins
                        // because of break. A JSONException on one entry, such as a missing key,
                        // is logged and the loop moves on.
                        if (termList.getJSONObject(i).get("terminalType")
                                .equals("1")
                                && termList.getJSONObject(i).get("terminalCom")
                                .equals("BF02")) {
                            termNo = (String) termList.getJSONObject(i).get("termNo");
                            macAddress = (String) termList.getJSONObject(i).get("macAddress");
                            // The MAC address is also kept in PosData for later screens.
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // If no entry matched, macAddress is still "" and the user sees the no-MAC
                // message.
                if (!TextUtils.isEmpty(macAddress)) {
                    connectDevice();
                } else {
                    showMessage(getString(R.string.none_blue_mac_address));
                }
            }
        }.start();
    }

    private void connectDevice() {
        // connect runs on its own thread. Its outcome arrives in ConnectCallback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                showMessage(getString(R.string.start_connect_pos));
                ConnectCallback callback = new ConnectCallback();
                mposDevice.connect(macAddress, callback);
            }
        }).start();
    }

    /**
     * Safe to call from any thread, because the text is always set on the UI thread.
     */
    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgText.setText(msg);
            }
        });
    }

    /**
     * Runs on the main thread from the handler. readMode and termType are always "02". The track
     * string joins track2 and track3 with "|": track2 "AB12" with track3 "CD" gives "AB12|CD", and
     * a chip read with track3 "" gives "AB12|".
     */
    private void prepareAndNavigate() {
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNo(cardNo);
        PosData.getInstance().setReadMode("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTermType("02");
        PosData.getInstance().setTrack(track2 + "|" + track3);
        PosData.getInstance().setRandom(random);
        PosData.getInstance().setCardType(cardType);
        PosData.getInstance().setExpiry(expiry);
        PosData.getInstance().setCardSeq(cardSeq);
        PosData.getInstance().setIccData(iccData);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        showMessage(getString(R.string.bankcard_no_colon) + StringUtils.formatCardNo(cardNo));
        navigateToConfirm();
    }

    private void navigateToConfirm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaiFuBalanceActivity.this, CardBalanceConfirmActivity.class);
                // Passes false for "isBluetooth" to the confirm screen.
                intent.putExtra("isBluetooth", false);
                startActivity(intent);
                // Finishing removes this screen, so Back on the confirm screen does not return
                // here.
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Clears the shared bind flag and closes the reader before leaving. onDestroy closes the
        // reader again afterwards.
        BluetoothBindWaiter.bindInProgress = false;
        mposDevice.closeDevice();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    private void checkCard() {
        CheckCardCallback callback = new CheckCardCallback();
        // Waits for either a swipe or an inserted chip card. The detected type arrives in
        // CheckCardCallback.
        mposDevice.checkCard(CardType.MAGNETIC_IC_CARD, 20, callback);
    }

    class ConnectCallback implements ConnectListener {

        @Override
        public void onSucc() {
            // On a successful connect the user is prompted, and card detection starts at once on
            // the callback's thread.
            showMessage(getString(R.string.swing_or_iccard));
            checkCard();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Error code 53249 gets its own message. Any other code shows the generic retry text
            // followed by the code and the reader's message.
            if (errorCode == 53249) {
                showMessage(getString(R.string.connect_fail_non_mac));
            } else {
                showMessage(getString(R.string.pos_connect_fail_try_again)
                        + errorCode + "  " + errorMsg);
            }
        }
    }

    class CheckCardCallback implements CheckCardListener {

        @Override
        public void onSucc(CardType cardType) {
            // Only MAGNETIC_CARD and IC_CARD are handled. Any other type does nothing and leaves
            // the current message on screen.
            if (cardType == CardType.MAGNETIC_CARD) {
                BaiFuBalanceActivity.this.cardType = "01";
                MagProcessCallback callback = new MagProcessCallback();
                mposDevice.magProcess(callback);
            } else if (cardType == CardType.IC_CARD) {
                BaiFuBalanceActivity.this.cardType = "02";
                StartPBOCParam param = new StartPBOCParam();
                // Transaction type "31", a yyyyMMddHHmmss timestamp, the padded authorised amount
                // and a zero other-amount make up the PBOC start request.
                param.setTransType("31");
                param.setDateTime(currentDateTime());
                param.setAuthAmount(padAmount(amount));
                param.setOtherAmount("000000000000");

                StartPbocCallback callback = new StartPbocCallback();
                mposDevice.startPBOC(param, callback);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            showMessage(getString(R.string.read_card_failure) + errorCode
                    + "  " + errorMsg);
        }
    }

    class MagProcessCallback implements MagProcessListener {

        @Override
        public void onSucc(MagProcessResult result) {
            cardNo = result.getPan();
            // track2 and random are converted with Convert.bcd2Str. track3 goes through
            // bytesToHex, which gives "" when the reader returns no track3 bytes.
            track2 = Convert.bcd2Str(result.getCipherTrack2());
            track3 = bytesToHex(result.getCipherTrack3());
            random = Convert.bcd2Str(result.getRandom());
            cardSeq = "";
            iccData = "";
            expiry = result.getExpiry();
            showMessage(cardNo);
            // The message is posted before the reader is closed. The handler then builds PosData
            // on the main thread.
            handler.sendEmptyMessage(msgBalanceDone);
            mposDevice.closeDevice();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            showMessage(getString(R.string.get_track2_fail) + errorCode + " " + errorMsg);
        }
    }

    class StartPbocCallback implements StartPBOCListener {

        @Override
        public void onSucc(StartPBOCResult result) {
            cardNo = result.getPan();
            track2 = Convert.bcd2Str(result.getTrack2Cipher());
            track3 = "";
            random = Convert.bcd2Str(result.getRandom());
            // A chip read adds the card sequence number and hex-encoded ICC data. It has no third
            // track.
            cardSeq = result.getCardSeq();
            expiry = result.getExpiry();
            iccData = bytesToHex(result.getIccData());
            showMessage(cardNo);
            handler.sendEmptyMessage(msgBalanceDone);
            mposDevice.closeDevice();
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            showMessage(getString(R.string.get_icdata_fail) + errorCode + " " + errorMsg);
        }
    }

    // Left-pads the amount with zeros to 12 digits
    private String padAmount(String amount) {
        String param = "000000000000";
        StringBuilder paramBuilder = new StringBuilder(param);
        // Overwrites the rightmost amount.length() zeros. "1500" replaces positions 8 to 12,
        // giving "000000001500"; "0" gives "000000000000".
        paramBuilder.replace(12 - amount.length(), 12, amount);
        return paramBuilder.toString();
    }

    /**
     * Returns "" for null or empty input. Otherwise each byte is masked to 0–255 and written as
     * two uppercase hex digits, high nibble first: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        String result = "";
        if (bytes != null && bytes.length != 0) {
            char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
                    '9', 'A', 'B', 'C', 'D', 'E', 'F' };
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = 0xFF & bytes[j];
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0xF];
            }
            result = new String(hexChars);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Closes the reader on every destroy, including after onBackPressed has already closed it.
        mposDevice.closeDevice();
        super.onDestroy();
    }

    private String currentDateTime() {
        // A new formatter is built on each call. It uses the default time zone and gives a
        // fourteen-digit year-to-second string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date(System.currentTimeMillis()));
    }
}
