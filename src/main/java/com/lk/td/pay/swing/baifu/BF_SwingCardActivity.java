/*
 * Reads a bank card on a Bluetooth reader for the amount held in PosData and stores the card data
 * back into PosData for the next step. onCreate gets the reader, sets up the views and requests
 * the terminal list; findBluetoothPos takes the first terminal with type "1" and com "BF02", and
 * connectDevice connects to its MAC address. The reader callbacks chain: a successful connect
 * starts checkCard, CheckCardCallback picks magnetic or IC processing, and each result callback
 * fills the card fields and posts message 3, whose handler calls saveTransactionData on the UI
 * thread. showStatus does all status, icon and confirm-button updates, and the confirm button
 * becomes clickable once the masked card number is shown. The reader is closed on back, pause and
 * destroy.
 */
package com.lk.td.pay.swing.baifu;

import android.content.Intent;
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
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AnimationUtils2;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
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

public class BF_SwingCardActivity extends BaseActivity {


    private CommonTitleBar titleBar;
    private LinearLayout backButton;
    private ImageView helpIcon;
    private TextView messageText;
    private TextView amountText;
    /**
     * Replaced from PosData in initViews; used for the display, the IC authorised amount and the
     * confirm check.
     */
    private String amount = "0";
    private Button confirmButton;
    /**
     * termNo and macAddress are filled by findBluetoothPos from the matching terminal entry.
     */
    private String termNo = "";
    private String macAddress = "";
    private ImageView signalIcon;
    private final int retryCount = 3;

    /**
     * Card fields overwritten by whichever result callback runs: the magnetic path leaves cardSeq
     * and iccData empty, the IC path leaves track3 empty.
     */
    private String pan = "";
    private String track2 = "";
    private String track3 = "";
    private String expiry = "";
    private String random = "";
    private String cardSeq = "";
    /**
     * "01" for a magnetic card, "02" for an IC card, set in CheckCardCallback.
     */
    private String cardType = "";
    private String iccData = "";

    private HaiKeD121PaxMpos haiKeDevice;

    /**
     * Built on the main thread, so saveTransactionData runs on the UI thread even though message 3
     * is posted from reader callbacks. Every message clears the shared bind flag; only 3 does
     * further work.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            BluetoothBindWaiter.bindInProgress = false;
            switch (msg.what) {

                case 3:
                    saveTransactionData();
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * The confirm case passes card number, amount and card type to checkWhiteCard; follow-up
     * screens report back through onActivityResult.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.common_title_back:
                    onBackPressed();
                    break;

                case R.id.common_title_iv_help:
                    DialogUtils.showAlert(activity, getString(R.string.normal_question),
                            getString(R.string.dialog_pos_help));
                    break;

                case R.id.btn_comfirm:

                    AuthDialogUtil.checkWhiteCard(BF_SwingCardActivity.this, pan, amount, cardType, false);

                    break;
            }

        }
    };

    /**
     * Posts to the UI thread, so worker threads and reader callbacks can call it. The branch is
     * chosen by the text: an exact match of the swipe prompt shows the connected icon, text
     * containing the card-number label hides the icon and enables confirm, and anything else is
     * treated as an error that shakes the help icon and shows the disconnected icon.
     */
    private void showStatus(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                messageText.setText(msg);
                signalIcon.setVisibility(View.VISIBLE);
                if (msg.equalsIgnoreCase(getString(R.string.swing_or_iccard))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable
                            .swingcard_connected));
                } else if (msg.contains(getString(R.string.bankcard_no_colon))) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    AnimationUtils2.shake(helpIcon);
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable
                            .swingcard_disconnected));
                }
            }
        });
    }

    /**
     * Runs on its own thread and stops at the first match. The values must be the strings "1" and
     * "BF02"; a numeric JSON value would not equal them. An entry that throws JSONException is
     * skipped, and with no match macAddress stays empty and an error status is shown.
     */
    private void findBluetoothPos(final JSONArray terminalList) {
        new Thread() {
            public void run() {
                for (int i = 0; i < terminalList.length(); i++) {
                    try {
                        if (terminalList.getJSONObject(i).get("terminalType").equals("1") &&
                                terminalList.getJSONObject(i).get("terminalCom").equals("BF02")) {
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
                    connectDevice();
                } else {
                    showStatus(getString(R.string.none_blue_mac_address));
                }
            }
        }.start();
    }

    /**
     * 金额左补零到12位
     */
    private String padAmount(String amt) {
        String s = "000000000000";
        StringBuilder sb = new StringBuilder(s);
        // Right-aligns into twelve zeros: "100" becomes "000000000100". An amount longer than 12
        // characters gives a negative start index and throws.
        return sb.replace(12 - amt.length(), 12, amt).toString();
    }

    private void initDevice() {
        haiKeDevice = HaiKeD121PaxMpos.getInstance(this);
        SystemUtils.enableBluetooth();
    }

    private void initViews() {
        amount = PosData.getInstance().getAmount();
        amountText = (TextView) findViewById(R.id.cashin_account_text);
        amountText.setText(AmountFormatter.format(amount) + "元");
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        helpIcon = titleBar.getHelpImageView();
        helpIcon.setOnClickListener(clickListener);
        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(clickListener);
        titleBar.init(this, true);

        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(clickListener);
        // setOnClickListener makes a view clickable, so clickable is turned off after it;
        // showStatus enables it once a card is read.
        confirmButton.setClickable(false);
        signalIcon = (ImageView) findViewById(R.id.signal_icon);
        messageText.setText(getString(R.string.pos_init_wait));

    }


    private void loadTerminalList() {
        HashMap<String, String> params = new HashMap<>();
        // Sends no parameters; the terminal list comes back under "termList" in the response body.
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String error) {
                handleNetError();
                showStatus(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    BasicResponse response = new BasicResponse(json);
                    response = response.process();
                    // A non-success response sets no status here.
                    if (response.isSuccess()) {
                        JSONArray terminalList = response.getBody().getJSONArray("termList");
                        // An empty list means no reader is bound, so the user is prompted to bind
                        // one.
                        if (terminalList.length() > 0) {
                            findBluetoothPos(terminalList);
                        } else {
                            showStatus(getString(R.string.go_equp_bind));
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
        });

    }


    private void connectDevice() {

        // The connect runs on a new thread; the result arrives in ConnectCallback.
        new Thread() {
            @Override
            public void run() {
                super.run();
                showStatus(getString(R.string.start_connect_pos));
                ConnectCallback callback = new ConnectCallback();
                haiKeDevice.connect(macAddress, callback);
            }
        }.start();
    }


    /**
     * 保存读卡数据到PosData
     */
    private void saveTransactionData() {

        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNo(pan);

        PosData.getInstance().setDeviceCode("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTermType("02");

        // Tracks are joined with "|"; for an IC card track3 is empty, so the value ends with "|".
        PosData.getInstance().setTrack(track2 + "|" + track3);
        PosData.getInstance().setRandom(random);
        PosData.getInstance().setCardType(cardType);
        PosData.getInstance().setExpiry(expiry);
        PosData.getInstance().setCardSeq(cardSeq);
        PosData.getInstance().setIccData(iccData);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        // The text contains the card-number label, so showStatus enables the confirm button.
        showStatus(getString(R.string.bankcard_no_colon) + StringUtils.maskBankCard(pan));
    }

    private void checkCard() {
        CheckCardCallback callback = new CheckCardCallback();

        // Waits for either a magnetic swipe or an IC card insertion; the result goes to
        // CheckCardCallback.
        haiKeDevice.checkCard(CardType.MAGNETIC_IC_CARD, 20, callback);
    }

    class ConnectCallback implements ConnectListener {

        @Override
        public void onError(int errorCode, String message) {
            // Code 0xD001 gets the same message the bind screen uses for a missing address; other
            // codes show code and message.
            if (errorCode == 0xD001) {
                showStatus(getString(R.string.connect_fail_non_mac));
            } else {
                showStatus(getString(R.string.pos_connect_fail_try_again)
                        + errorCode + "  " + message);
            }

        }

        @Override
        public void onSucc() {
            showStatus(getString(R.string.swing_or_iccard));
            checkCard();
        }

    }


    class CheckCardCallback implements CheckCardListener {
        @Override
        public void onError(int errorCode, String message) {
            showStatus(getString(R.string.read_card_failure) + errorCode + "  " + message);
        }

        @Override
        public void onSucc(CardType cardType) {
            // Card types other than magnetic and IC match neither branch, and nothing further
            // happens.
            if (cardType == CardType.MAGNETIC_CARD) {
                BF_SwingCardActivity.this.cardType = "01";
                MagCallback callback = new MagCallback();
                haiKeDevice.magProcess(callback);
            } else if (cardType == CardType.IC_CARD) {
                BF_SwingCardActivity.this.cardType = "02";
                StartPBOCParam param = new StartPBOCParam();
                // Transaction type "00", a 14-character local time, the amount padded to 12 digits
                // and a zero other-amount.
                param.setTransType("00");
                param.setDateTime(currentDateTime());
                param.setAuthAmount(padAmount(amount));
                param.setOtherAmount("000000000000");
                StartPbocCallback callback = new StartPbocCallback();
                haiKeDevice.startPBOC(param, callback);
            }
        }
    }

    class StartPbocCallback implements StartPBOCListener {
        @Override
        public void onError(int errCode, String msg) {
            // Appends the reader's error code and message; this text takes the error branch of
            // showStatus.
            showStatus("\u83b7\u53d6IC\u5361\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u91cd\u8bd5..." + errCode + " " + msg);
        }

        @Override
        public void onSucc(StartPBOCResult startPBOCResult) {
            pan = startPBOCResult.getPan();
            // BCD fields become digit strings via bcd2Str, raw ICC data becomes hex via
            // bytesToHex.
            track2 = Convert.bcd2Str(startPBOCResult.getTrack2Cipher());
            track3 = "";
            random = Convert.bcd2Str(startPBOCResult.getRandom());
            cardSeq = startPBOCResult.getCardSeq();
            expiry = startPBOCResult.getExpiry();
            iccData = bytesToHex(startPBOCResult.getIccData());

            showStatus(pan);

            // Message 3 is posted before the reader is closed; saving happens later on the UI
            // thread.
            handler.sendEmptyMessage(3);
            haiKeDevice.closeDevice();
        }
    }

    class MagCallback implements MagProcessListener {
        @Override
        public void onError(int errCode, String msg) {
            showStatus(getString(R.string.get_track2_fail) + errCode + " " + msg);
        }

        @Override
        public void onSucc(MagProcessResult magProcessResult) {
            pan = magProcessResult.getPan();
            track2 = Convert.bcd2Str(magProcessResult.getCipherTrack2());
            // bytesToHex turns a null or empty track3 into an empty string.
            track3 = bytesToHex(magProcessResult.getCipherTrack3());
            random = Convert.bcd2Str(magProcessResult.getRandom());
            cardSeq = "";
            iccData = "";
            expiry = magProcessResult.getExpiry();

            showStatus(pan);

            handler.sendEmptyMessage(3);
            haiKeDevice.closeDevice();
        }
    }

    private String currentDateTime() {
        // Produces 14 digits in year-month-day-hour-minute-second order, in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 字节数组转大写十六进制字符串，null或空数组返回空串
     */
    public static String bytesToHex(byte[] array) {
        String res = "";
        // A null or empty array returns "" rather than throwing.
        if (array == null || array.length == 0) return res;
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'};
        char[] resultCharArray = new char[array.length * 2];
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            // Masking before the shift keeps indexes in 0 to 15 for negative bytes: {0x1F, (byte)
            // 0xA0} gives "1FA0".
            resultCharArray[index++] = hexDigits[(array[i] & 0xf0) >>> 4];
            resultCharArray[index++] = hexDigits[array[i] & 0xf];
        }
        res = new String(resultCharArray);
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request and result pairs rerun the check with the same card data.
        if (requestCode == AuthDialogUtil.ADD_MONEY_REQUEST && resultCode == AuthDialogUtil
                .WHITE_CARD_REQUEST) {
            AuthDialogUtil.checkWhiteCard(BF_SwingCardActivity.this, pan, amount, cardType, false);
        } else if (requestCode == AuthDialogUtil.CREDIT_CHECK_REQUEST && resultCode ==
                AuthDialogUtil.SIGNATURE_REQUEST) {
            AuthDialogUtil.checkWhiteCard(BF_SwingCardActivity.this, pan, amount, cardType, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        // The reader is closed before finishing, so the Bluetooth link is released.
        haiKeDevice.closeDevice();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initDevice();
        initViews();
        loadTerminalList();

    }

    @Override
    protected void onDestroy() {
        haiKeDevice.closeDevice();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen also closes the reader.
        haiKeDevice.closeDevice();
    }

}
