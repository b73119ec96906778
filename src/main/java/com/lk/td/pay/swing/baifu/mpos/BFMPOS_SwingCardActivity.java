/*
 * Runs a card-payment swipe screen for a Bluetooth card reader, from finding a bound terminal to
 * storing the card data for the next payment step. On creation it requests the bound terminal
 * list, picks a matching reader on a background thread and connects to it by MAC address. Reader
 * callbacks then chain: connect success starts card detection, a magnetic card goes through track
 * reading and then PIN entry via the handler, and an IC card goes through one call that also
 * returns the PIN block. Both paths fill the shared card fields and end in saveCardData, which
 * copies them into the PosData singleton and starts the white-card check.
 */
package com.lk.td.pay.swing.baifu.mpos;

import android.app.ProgressDialog;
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
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.pax.commonlib.convert.Convert;
import com.pax.haike.d121.api.HaiKeD121PaxMpos;
import com.pax.haike.d121.listener.CheckCardListener;
import com.pax.haike.d121.listener.ConnectListener;
import com.pax.haike.d121.listener.InputPinListener;
import com.pax.haike.d121.listener.MagProcessListener;
import com.pax.haike.d121.listener.StartPBOCListener;
import com.pax.haike.d121.mis.Enum.CardType;
import com.pax.haike.d121.mis.MagProcessResult;
import com.pax.haike.d121.mis.StartPBOCParam;
import com.pax.haike.d121.mis.StartPBOCResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百富蓝牙刷卡器刷卡交易界面
 */


public class BFMPOS_SwingCardActivity extends BaseActivity implements View
        .OnClickListener {

    /**
     * Loaded from PosData in initViews and used for the displayed total, the 12-digit IC
     * authorisation amount and PIN entry; the default "0" applies only before initViews runs.
     */
    private String amount = "0";
    /**
     * Filled by selectTerminal from the first matching terminal; an empty macAddress means
     * connectDevice will not try to connect.
     */
    private String termNo = "";
    private String macAddress = "";

    /**
     * Message codes handled by the handler field; MSG_KEY_DOWNLOAD leads through runOnDevice to a
     * MSG_DEVICE_READY message.
     */
    private final int MSG_KEY_DOWNLOAD = 0x00;
    private final int MSG_PIN_INPUT = 0x03;

    private final int MSG_DEVICE_READY = 0x04;
    /**
     * Card fields written by MagListener or PbocListener and read by saveCardData; on the magnetic
     * path pinBlock is set later, by the PIN-entry callback in the handler.
     */
    private String pan = "";
    private String track2 = "";
    private String track3 = "";
    private String expiry = "";
    private String random = "";
    private String pinBlock = "";
    private String cardSeq = "";
    private String cardType = "";
    private String iccData = "";

    /**
     * Created in selectTerminal; showStatus dismisses it whenever it is showing, so any status
     * update closes the connecting dialog.
     */
    private ProgressDialog progressDialog;

    private CommonTitleBar titleBar;
    private Button confirmButton;

    private LinearLayout backLayout;
    private TextView resetButton;
    private TextView accountText;
    private TextView showMsgText;
    private ImageView signalIcon;

    /**
     * Reader instance from initDevice; onCreate calls initDevice first, because connect, checkCard
     * and closeDevice all dereference it.
     */
    private HaiKeD121PaxMpos device;

    private void initDevice() {
        device = HaiKeD121PaxMpos.getInstance(this);
    }

    /**
     * Converts bytes to uppercase hex, two characters per byte, for example {0x1F, (byte) 0xA0}
     * gives "1FA0"; null or empty input gives "", which the listeners use as the failed-read test.
     */
    public static String bytesToHex(byte[] b) {
        if (b == null || b.length == 0) {
            return "";
        }
        char[] src = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
                'B', 'C', 'D', 'E', 'F'};
        StringBuilder stringBuilder = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xf0 before the unsigned shift drops sign extension, so byte 0xA0 (-96)
            // gives index 10, 'A', instead of a negative index.
            stringBuilder.append(src[(b[i] & 0xf0) >>> 4]);
            stringBuilder.append(src[b[i] & 0xf]);
        }
        return stringBuilder.toString();
    }

    /**
     * Reset and confirm start unclickable; the error callbacks make reset clickable, and
     * showStatus makes confirm clickable once the masked card number is shown.
     */
    private void initViews() {
        amount = PosData.getInstance().getAmount();
        accountText = (TextView) findViewById(R.id.cashin_account_text);
        accountText.setText(AmountFormatter.formatAmount(amount) + "元");
        showMsgText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);
        titleBar = (CommonTitleBar) findViewById(R.id
                .titlebar_swing_ldcard);
        backLayout = titleBar.getBtn_back();
        backLayout.setOnClickListener(this);
        resetButton = titleBar.getBtn_more();
        resetButton.setText("重置");
        resetButton.setOnClickListener(this);
        resetButton.setClickable(false);
        titleBar.setActivity(this, true);
        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setClickable(false);
        signalIcon = (ImageView) findViewById(R.id.signal_icon);
    }


    /**
     * Back releases the reader through onBackPressed, the title's more button reconnects, and
     * confirm only reminds the user to finish the card step.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            case R.id.common_title_more:
                retryConnect();
                break;
            case R.id.btn_comfirm:
                ToastUtil.showLongToastOnUi(context, "请继续完成刷卡操作");
                break;
        }
    }


    /**
     * Sends the signed te0002 request with no parameters; onStart and onFinish bracket it with the
     * loading dialog. A non-empty termList moves on to selectTerminal, and an empty one asks the
     * user to bind a device first. A non-success response changes nothing on screen, and a
     * JSONException is only printed.
     */
    private void loadTerminalList() {
        HashMap<String, String> params = new HashMap<>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params,
                new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onError(String errorInfo) {
                        onRequestFailed();
                        showMsgText.setText("设备连接失败，请确保网络可用");
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            BasicResponse response = new BasicResponse(result).process();
                            if (response.isSuccess()) {
                                JSONArray terminals = response.getBody().getJSONArray("termList");
                                if (terminals.length() > 0) {
                                    showStatus("设备初始化，请稍等...");
                                    selectTerminal(terminals);
                                } else {
                                    resetButton.setEnabled(false);
                                    showMsgText.setText("请先去设备列表界面进行设备绑定！");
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

    /**
     * Posts to the UI thread because callers include the selectTerminal worker thread and reader
     * callbacks. The status text picks the icon: the exact ready prompt shows the connected icon,
     * text holding the card-number prefix hides the icon and enables confirm, and any other text
     * shows the disconnected icon.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showMsgText.setText(status);
                signalIcon.setVisibility(View.VISIBLE);
                if (status.equalsIgnoreCase("请插卡或刷卡")) {
                    signalIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.swingcard_connected));
                } else if (status.contains("银行卡号：")) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    signalIcon.setImageDrawable(getResources().getDrawable(R
                            .drawable.swingcard_disconnected));
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }


    /**
     * The dialog can be cancelled with back but not by touching outside it. The scan runs off the
     * UI thread because it ends in connectDevice, whose connection result arrives later through
     * ConnectListener2.
     */
    private void selectTerminal(final JSONArray terminals) {
        progressDialog = ProgressDialog.show(this, "", "设备正在连接，请稍等！");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < terminals.length(); i++) {
                    try {
                        // Only the first entry with terminalType "1" and terminalCom "BFM02" is
                        // taken, because of the break; an entry missing a key throws
                        // JSONException, which is printed, and the scan goes on to the next entry.
                        if (terminals.getJSONObject(i).get("terminalType")
                                .equals("1") && terminals.getJSONObject
                                (i).get("terminalCom").equals("BFM02")) {
                            termNo = (String) terminals.getJSONObject(i).get
                                    ("termNo");
                            macAddress = (String) terminals.getJSONObject(i)
                                    .get("macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // If no entry matched, macAddress keeps its earlier value, so a first attempt with
                // no match stops here with a status message.
                if (!TextUtils.isEmpty(macAddress)) {
                    connectDevice();
                } else {
                    showStatus("未获取到蓝牙设备信息！");
                }
            }
        }.start();
    }

    private void connectDevice() {
        showStatus("开始连接设备.....");
        if (!TextUtils.isEmpty(macAddress)) {
            ConnectListener2 connectListener2 = new ConnectListener2();
            device.connect(macAddress, connectListener2);
        } else {
            showStatus("连接失败,请确保刷卡头正常运行！");
        }

    }

    /**
     * Called once per card read, after PIN entry on the magnetic path or directly from
     * PbocListener on the IC path. Tracks are joined with "|", so an IC read stores "track2|" with
     * an empty track3. Channel and device type are fixed at "02". The masked-card status enables
     * confirm before the white-card check starts with true.
     */
    private void saveCardData() {
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNo(pan);
        PosData.getInstance().setChannelType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setDeviceType("02");
        PosData.getInstance().setTrack(track2 + "|" + track3);
        PosData.getInstance().setRandom(random);
        PosData.getInstance().setCardType(cardType);
        PosData.getInstance().setExpiry(expiry);
        PosData.getInstance().setCardSeq(cardSeq);
        PosData.getInstance().setIccData(iccData);
        PosData.getInstance().setPinBlock(pinBlock);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        showStatus("银行卡号：" + StringUtils.maskBankCard(pan));
        AuthDialogUtil.checkWhiteCard(context, pan, amount, cardType, true);
    }

    /**
     * Closes the reader before reconnecting; reached from the reset button and from a read whose
     * track2 cipher came back empty.
     */
    private void retryConnect() {
        if (device != null) {
            device.closeDevice();
        }
        connectDevice();
    }

    /**
     * Waits for either a swiped or an inserted card, passing 30 as the second argument; the
     * detected type arrives in CheckCardListener2.
     */
    private void checkCard() {
        CheckCardListener2 checkCardListener = new CheckCardListener2();
        device.checkCard(CardType
                .MAGNETIC_IC_CARD, 30, checkCardListener);
    }

    /**
     * Two request/result pairs rerun the white-card check with false; any other result only
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AuthDialogUtil.ADD_MONEY_REQUEST && resultCode == AuthDialogUtil.WHITE_CARD_REQUEST) {
            AuthDialogUtil.checkWhiteCard(this, pan, amount, cardType, false);
        } else if (requestCode == AuthDialogUtil.CREDIT_CHECK_REQUEST && resultCode == AuthDialogUtil.SIGNATURE_REQUEST) {
            AuthDialogUtil.checkWhiteCard(this, pan, amount, cardType, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 连接通道
     */
    class ConnectListener2 implements ConnectListener {

        /**
         * 错误回调
         * @param i 错误码
         * @param s 错误描述
         */
        @Override
        public void onError(int i, String s) {
            // Making reset clickable is the only way offered to retry a failed connection from
            // this screen.
            resetButton.setClickable(true);
            showStatus("连接失败，请重试." + i + "  " + s);
        }

        /**
         * 成功回调
         */
        @Override
        public void onSucc() {
            // Reset is locked again while a card is awaited, and detection starts right away on
            // the same connection.
            resetButton.setClickable(false);
            showStatus("请插卡或刷卡");
            checkCard();

        }
    }


    /**
     * Maps the detected card to the cardType code saved later, "01" for magnetic and "02" for IC;
     * any other CardType starts no read.
     */
    class CheckCardListener2 implements CheckCardListener {
        @Override
        public void onError(int i, String s) {
            resetButton.setClickable(true);
            showStatus("读卡失败，请重试" + i + "  " + s);
        }

        @Override
        public void onSucc(CardType cardType) {
            if (cardType == CardType.MAGNETIC_CARD) {
                BFMPOS_SwingCardActivity.this.cardType = "01";
                MagListener magListener = new MagListener();
                device.magProcess(magListener);
            } else if (cardType == CardType.IC_CARD) {
                BFMPOS_SwingCardActivity.this.cardType = "02";
                StartPBOCParam startPBOCParam = new StartPBOCParam();
                // Transaction type "00" and a fixed date-time string are passed unchanged to the
                // IC transaction.
                startPBOCParam.setTransType("00");
                startPBOCParam.setDateTime("050505050505");
                String str = "";
                // left-pad the amount with zeros to 12 digits
                for (int i = 0; i < 12 - amount.length(); i++) {
                    str += "0";
                }
                // For example amount "100" gets nine zeros and becomes "000000000100"; an amount
                // of 12 or more characters is passed as it is, because the loop does not run.
                startPBOCParam.setAuthAmount(str + amount);
                startPBOCParam.setOtherAmount("000000000000");
                BFMPOS_SwingCardActivity.PbocListener pbocListener = new
                        PbocListener();
                device.startPBOC(startPBOCParam, pbocListener);
            }
        }
    }

    /**
     * A magnetic read counts as valid only when the track2 cipher converts to non-empty hex; PIN
     * entry is then handed to the handler instead of running inside this callback.
     */
    class MagListener implements MagProcessListener {
        @Override
        public void onError(int i, String s) {
            resetButton.setClickable(true);
            showStatus("读卡失败，请重试" + i + "  " + s);
        }

        @Override
        public void onSucc(MagProcessResult magProcessResult) {
            pan = magProcessResult.getPan();
            // Track2 and the random value go through the library's BCD conversion, while track3
            // uses the local bytesToHex, so empty track3 data gives "".
            track2 = Convert.bcd2Str(magProcessResult.getCipherTrack2());
            track3 = bytesToHex(magProcessResult.getCipherTrack3());
            random = Convert.bcd2Str(magProcessResult.getRandom());
            // Magnetic cards carry no card sequence number, so any value from an earlier IC read
            // is cleared. The same applies to IC data.
            cardSeq = "";
            iccData = "";
            expiry = magProcessResult.getExpiry();
            if (!TextUtils.isEmpty(bytesToHex(magProcessResult
                    .getCipherTrack2()))) {
                // The raw card number lacks the card-number prefix, so showStatus shows the
                // disconnected icon here and leaves confirm disabled.
                BFMPOS_SwingCardActivity.this.showStatus(pan);
                // The handler is built from the field initializer without a Looper, so it uses the
                // activity's creating thread and inputPin is started from there.
                handler.sendEmptyMessage(MSG_PIN_INPUT);
            } else {
                showStatus("获取信息失败，请重试...");
                retryConnect();
            }
        }
    }

    /**
     * On the IC path the PIN block comes in the PBOC result, so there is no separate PIN message
     * and saving happens inside this callback.
     */
    class PbocListener implements StartPBOCListener {
        @Override
        public void onError(int i, String s) {
            resetButton.setClickable(true);
            showStatus("读卡失败，请重试" + i + "  " + s);
        }

        @Override
        public void onSucc(StartPBOCResult startPBOCResult) {
            pan = startPBOCResult.getPan();
            track2 = Convert.bcd2Str(startPBOCResult.getTrack2Cipher());
            track3 = "";
            random = Convert.bcd2Str(startPBOCResult.getRandom());
            cardSeq = startPBOCResult.getCardSeq();
            expiry = startPBOCResult.getExpiry();
            // iccData is set only on this path; the magnetic path clears it.
            iccData = bytesToHex(startPBOCResult.getIccData());
            if (!TextUtils.isEmpty(bytesToHex(startPBOCResult
                    .getTrack2Cipher()))) {
                BFMPOS_SwingCardActivity.this.showStatus(pan);
                pinBlock = bytesToHex(startPBOCResult.getPinBlock());
                saveCardData();
                // The reader is closed only after saveCardData has copied every field into
                // PosData.
                device.closeDevice();
            } else {
                showStatus("获取信息失败，请重试...");
                retryConnect();
            }
        }
    }

    /**
     * Runs onKeyDownloadDone on the NewlandExecutor's thread; the final copy is needed for the
     * anonymous Runnable.
     */
    private void runOnDevice(String value) {
        final String value2 = value;
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                onKeyDownloadDone(value2);
            }
        });
    }

    private void onKeyDownloadDone(String value) {
        // Only this exact label posts MSG_DEVICE_READY; any other value does nothing.
        if (value.equals("工作密钥下载")) {
            handler.sendEmptyMessage(MSG_DEVICE_READY);
        }
    }

    /**
     * Every message first clears the shared bind-in-progress flag, whatever its code.
     * MSG_PIN_INPUT asks the reader for a PIN with the amount and "60", and only a successful PIN
     * continues to saveCardData. Returning false lets the Handler's own handleMessage run
     * afterwards.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            com.lk.td.pay.golbal.BluetoothBindWaiter.bindInProgress = false;
            switch (msg.what) {
                case MSG_KEY_DOWNLOAD: {
                    runOnDevice("工作密钥下载");
                    break;
                }

                case MSG_DEVICE_READY: {
                    showStatus("已打开刷卡器，请刷卡...");
                    break;
                }

                case MSG_PIN_INPUT: {
                    device.inputPin(amount, "60", new InputPinListener() {
                        @Override
                        public void onError(int i, String s) {
                            Logger2.printWithTag("code:", i + "" + "---msg:"
                                    + s);
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onInputPinSucc(byte[] bytes) {
                            // The PIN block is stored through BCD conversion, unlike the IC path,
                            // which uses bytesToHex.
                            pinBlock = Convert.bcd2Str(bytes);
                            progressDialog.dismiss();
                            saveCardData();
                        }


                    });
                    break;
                }
                default:
                    break;
            }
            return false;
        }

    });


    /**
     * Replaces the default back behaviour: it clears the bind flag and releases the reader before
     * finishing, without calling the superclass.
     */
    @Override
    public void onBackPressed() {
        com.lk.td.pay.golbal.BluetoothBindWaiter.bindInProgress = false;
        device.closeDevice();
        finish();
    }

    /**
     * initDevice and initViews must run before loadTerminalList, because its callbacks write to
     * showMsgText and later reach the reader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initDevice();
        initViews();
        loadTerminalList();

    }

    /**
     * Releases the reader whenever the screen is destroyed, including exits that did not go
     * through onBackPressed.
     */
    @Override
    protected void onDestroy() {
        device.closeDevice();
        super.onDestroy();
    }
}
