/*
 * Reads a bank card on a Bluetooth card reader for a balance query and hands the card data to a
 * confirmation screen. onCreate asks the server for the user's bound terminals. The first entry
 * with terminalType "1" and terminalCom "BFM02" supplies termNo and macAddress, and a worker
 * thread connects the reader at that address. A successful connection starts a card check: a
 * magnetic card is read with magProcess and an IC card with startPBOC. Either success fills the
 * card fields and posts msgCardReady, so the handler copies them into the shared PosData singleton
 * and opens CardBalanceConfirmActivity. Any failure makes the title-bar reset text clickable, and
 * tapping it closes the reader and reconnects.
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
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.utils.StringUtils;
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过百富mpos刷卡
 */
public class BaiFuMPOSBalanceActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Read from PosData in initViews and written back unchanged in saveCardData.
     */
    private String posType = "0";
    /**
     * Set on the scanning thread in connectBluetoothDevice. An empty macAddress means no matching
     * terminal was found, and connectDevice then refuses to connect.
     */
    private String termNo = "";
    private String macAddress = "";

    private LinearLayout swingPanel;
    private ImageView signalIcon;
    private TextView messageText;
    private TextView resetButton;
    private Button confirmButton;
    private ProgressDialog progressDialog;

    /**
     * Handler message codes. The read callbacks send msgCardReady, and handleKeyDownloadStatus
     * sends msgDeviceOpened.
     */
    private final int msgKeyDownload = 0;
    private final int msgCardReady = 3;
    private final int msgDeviceOpened = 4;


    /**
     * Filled by MagProcessCallback or StartPBOCCallback and read by saveCardData. Each path blanks
     * the fields the other path would set: the magnetic path clears cardSeq and iccData, and the
     * IC path clears track3Data.
     */
    private String cardNo = "";
    private String track2Data = "";
    private String track3Data = "";
    private String expiry = "";
    private String randomNumber = "";
    private String extraData = "";
    private String cardSeq = "";
    /**
     * "01" for a magnetic-stripe card and "02" for an IC card, as set in CheckCardCallback.
     */
    private String cardType = "";
    private String iccData = "";

    private boolean busy = false;

    private HaiKeD121PaxMpos paxMpos;

    private CommonTitleBar titleBar;

    /**
     * Created with the activity, so handleMessage runs on the main thread. It clears
     * BluetoothBindWaiter.bindInProgress for every message before dispatching.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            BluetoothBindWaiter.bindInProgress = false;

            switch (msg.what) {
                case msgKeyDownload:
                    runOnDeviceThread("工作密钥下载");
                    break;

                case msgDeviceOpened:
                    showStatus("已打开刷卡器，请刷卡...");
                    break;

                case msgCardReady:
                    saveCardData();
                    break;
            }
            return false;
        }
    });

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. Null or empty input gives
     * "". The & 0xFF stops a negative byte from sign-extending: (byte) 0xFF is -1, the mask makes
     * it 255, and it prints "FF". For example, {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        if (null == bytes || bytes.length == 0) {
            return "";
        }

        char[] hexArray = "0123456789ABCDEF".toCharArray();
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            stringBuilder.append(hexArray[v >>> 4]).append(hexArray[v & 0x0F]);
        }
        return stringBuilder.toString();
    }

    /**
     * Posts to the UI thread, so device callbacks and worker threads may call it. The icon shows
     * the connected image only for the exact insert-or-swipe prompt. Any text containing the
     * card-number label hides the icon and makes confirm clickable. Every other text shows the
     * disconnected image. Any visible progress dialog is dismissed each time.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(status);
                signalIcon.setVisibility(View.VISIBLE);
                if (status.equalsIgnoreCase("请插卡或刷卡")) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else {
                    if (status.contains("银行卡号：")) {
                        //读卡成功后禁用刷卡图标闪动
                        signalIcon.setVisibility(View.INVISIBLE);
                        confirmButton.setClickable(true);
                    } else {
                        signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                    }
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must exist before loadTerminalList, because its callbacks write to messageText and
        // resetButton. paxMpos must exist before any connect.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initDevice();
        initViews();
        loadTerminalList();
    }


    private void initDevice() {
        paxMpos = HaiKeD121PaxMpos.getInstance(this);
    }

    private void initViews() {
        posType = PosData.getInstance().getPayType();
        swingPanel = (LinearLayout) findViewById(R.id.panel_swingcard);
        swingPanel.setVisibility(View.GONE);
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        resetButton = titleBar.getMoreText();
        resetButton.setText("重置");
        resetButton.setOnClickListener(this);
        // Reset stays unclickable until a connection or card read fails.
        resetButton.setClickable(false);
        titleBar.setActivity(this, true);
        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(this);
        titleBar.setActivity(this, true);
        titleBar.setTitleText("余额查询");
        signalIcon = (ImageView) findViewById(R.id.signal_icon);
    }

    /**
     * Sends the te0002Json signed request with no parameters. A non-empty termList starts the
     * connection. An empty list disables reset and asks the user to bind a device first. A
     * non-success response or a JSONException leaves the screen as it was.
     */
    private void loadTerminalList() {
        HashMap<String, String> params = new HashMap<String, String>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onError(String errMsg) {
                cancelLoading();
                messageText.setText("设备连接失败，请确保网络可用");
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    BasicResponse bResponse = new BasicResponse(json).process();
                    if (bResponse.isSuccess()) {
                        JSONObject data = bResponse.getBody();
                        JSONArray terminalList = data.getJSONArray("termList");
                        if (terminalList.length() > 0) {
                            showStatus("设备初始化，请稍等...");
                            connectBluetoothDevice(terminalList);
                        } else {
                            resetButton.setEnabled(false);
                            messageText.setText("请先去设备列表界面进行设备绑定！");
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

    private void connectBluetoothDevice(final JSONArray terminalList) {
        // This cancelable dialog is closed by the next showStatus call, which every connect and
        // read outcome makes.
        progressDialog = ProgressDialog.show(this, "", "设备正在连接，请稍等！");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        //连接设备
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < terminalList.length(); i++) {
                    try {
                        // Only the first match is used because of the break. JSONObject.get throws
                        // JSONException for a missing key, and the catch is inside the loop, so a
                        // malformed entry is skipped and the scan goes on.
                        if (terminalList.getJSONObject(i).get("terminalType").equals("1") && terminalList.getJSONObject(i).get("terminalCom").equals("BFM02")) {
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
                    showStatus("未获取到蓝牙设备信息！");
                }
            }
        }.start();
    }

    /**
     * Also called by reset, which can happen before any terminal was found, so macAddress is
     * checked again here.
     */
    private void connectDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showStatus("开始连接设备.....");
                if (!TextUtils.isEmpty(macAddress)) {
                    //连接设备
                    BalanceConnectCallback connectCallback = new BalanceConnectCallback();
                    paxMpos.connect(macAddress, connectCallback);

                } else {
                    showStatus("连接失败,请确保刷卡头正常运行！");
                }
            }
        }).start();
    }


    class BalanceConnectCallback implements ConnectListener {

        @Override
        public void onError(int errCode, String errMsg) {
            // Reset becomes clickable only after a failed connection or card read, which gives the
            // user a way to retry.
            showStatus("连接失败，请重试." + errCode + "  " + errMsg);
            resetButton.setClickable(true);
        }

        /**
         * Reset is locked again while the card check runs. The call asks for either a magnetic or
         * an IC card, with a timeout argument of 60.
         */
        @Override
        public void onSucc() {
            resetButton.setClickable(false);
            showStatus("请插卡或刷卡");
            CheckCardCallback checkCardCallback = new CheckCardCallback();
            paxMpos.checkCard(CardType.MAGNETIC_IC_CARD, 60, checkCardCallback);
        }
    }

    class CheckCardCallback implements CheckCardListener {

        @Override
        public void onError(int errCode, String errMsg) {
            showStatus("读卡失败，请重试" + errCode + "  " + errMsg);
            resetButton.setClickable(true);
        }

        @Override
        public void onSucc(CardType cardType) {
            // Any CardType other than MAGNETIC_CARD or IC_CARD matches neither branch, so the
            // screen stays waiting with no status change.
            if (cardType == CardType.MAGNETIC_CARD) {
                BaiFuMPOSBalanceActivity.this.cardType = "01";
                MagProcessCallback magProcessCallback = new MagProcessCallback();
                paxMpos.magProcess(magProcessCallback);
            } else if (cardType == CardType.IC_CARD) {
                BaiFuMPOSBalanceActivity.this.cardType = "02";
                // The same fixed parameter values are sent for every balance query, whatever the
                // card.
                StartPBOCParam startPBOCParam = new StartPBOCParam();
                startPBOCParam.setTransType("00");
                startPBOCParam.setDateTime("050505050505");
                startPBOCParam.setAuthAmount("000000000001");
                startPBOCParam.setOtherAmount("000000000000");

                StartPBOCCallback startPBOCCallback = new StartPBOCCallback();
                paxMpos.startPBOC(startPBOCParam, startPBOCCallback);
            }
        }
    }

    class MagProcessCallback implements MagProcessListener {

        @Override
        public void onError(int errCode, String errMsg) {
            showStatus("读卡失败，请重试" + errCode + "  " + errMsg);
            resetButton.setClickable(true);
        }

        @Override
        public void onSucc(MagProcessResult result) {
            cardNo = result.getPan();
            // Track 2 and the random number are converted with bcd2Str, and track 3 with
            // bytesToHex. Whether the read succeeded is judged by the hex of the cipher track 2
            // being non-empty.
            track2Data = Convert.bcd2Str(result.getCipherTrack2());
            track3Data = bytesToHex(result.getCipherTrack3());
            randomNumber = Convert.bcd2Str(result.getRandom());
            cardSeq = "";
            iccData = "";
            expiry = result.getExpiry();
            if (!TextUtils.isEmpty(bytesToHex(result.getCipherTrack2()))) {
                showStatus(cardNo);
                // Posting through the handler moves saveCardData onto the main thread.
                handler.sendEmptyMessage(msgCardReady);
            } else {
                showStatus("获取信息失败，请重置...");
                resetButton.setClickable(true);
            }
        }
    }


    class StartPBOCCallback implements StartPBOCListener {

        @Override
        public void onError(int errCode, String errMsg) {
            showStatus("读卡失败，请重试" + errCode + "  " + errMsg);
            resetButton.setClickable(true);
        }

        @Override
        public void onSucc(StartPBOCResult result) {
            cardNo = result.getPan();
            // Same as the magnetic path, except the IC data and card sequence come from the PBOC
            // result and track 3 is blank.
            track2Data = Convert.bcd2Str(result.getTrack2Cipher());
            track3Data = "";
            randomNumber = Convert.bcd2Str(result.getRandom());
            cardSeq = result.getCardSeq();
            expiry = result.getExpiry();
            iccData = bytesToHex(result.getIccData());
            if (!TextUtils.isEmpty(bytesToHex(result.getTrack2Cipher()))) {
                showStatus(cardNo);
                handler.sendEmptyMessage(msgCardReady);
            } else {
                showStatus("获取信息失败，请重置...");
                resetButton.setClickable(true);
            }
        }
    }


    /**
     * Runs the action on NewlandExecutor. Only the key-download action posts msgDeviceOpened back
     * to the handler. Any other action string does nothing.
     */
    private void runOnDeviceThread(final String action) {
        NewlandExecutor.getInstance().execute(new Runnable() {
            public void run() {
                handleKeyDownloadStatus(action);
            }
        });
    }


    private void handleKeyDownloadStatus(String action) {
        if (action.equals("工作密钥下载")) {
            handler.sendEmptyMessage(msgDeviceOpened);
        }
    }


    /**
     * Writes every card field into the PosData singleton, which CardBalanceConfirmActivity can
     * read. The track data joins track 2 and track 3 with "|", so an IC card with cipher track 2
     * "ABC" stores "ABC|" because track3Data is "".
     */
    private void saveCardData() {
        PosData.getInstance().setPayType(posType);
        PosData.getInstance().setCardNo(cardNo);
        PosData.getInstance().setDeviceMode("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTermType("02");
        PosData.getInstance().setTrackData(track2Data + "|" + track3Data);
        PosData.getInstance().setRandomNumber(randomNumber);
        PosData.getInstance().setCardType(cardType);
        PosData.getInstance().setExpiry(expiry);
        PosData.getInstance().setCardSeq(cardSeq);
        PosData.getInstance().setIccData(iccData);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        showStatus("银行卡号：" + StringUtils.maskBankCard(cardNo));
        openConfirmPage();
    }

    /**
     * Starts the confirm screen with isBluetooth set to true, then finishes this one, so Back from
     * the confirm screen does not return here.
     */
    private void openConfirmPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BaiFuMPOSBalanceActivity.this, CardBalanceConfirmActivity.class);
                intent.putExtra("isBluetooth", true);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        paxMpos.closeDevice();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back: //back button
                onBackPressed();
                break;

            // Reset reconnects to the macAddress found earlier. It does not request the terminal
            // list again.
            case R.id.common_title_more:
                if (null != paxMpos) {
                    paxMpos.closeDevice();
                }
                connectDevice();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        paxMpos.closeDevice();
        super.onDestroy();
    }
}
