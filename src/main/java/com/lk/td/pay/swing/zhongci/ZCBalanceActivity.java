/*
 * Runs a balance enquiry on a Bluetooth card reader. It fetches the user's terminal list from the
 * server, takes the first entry with terminalType "1" and terminalCom "ZC02", and connects to that
 * entry's MAC address on a worker thread. Once connected, messageHandler and performStep show that
 * the reader is ready. A chip insertion is read through an EMV run on its own thread, and a swipe
 * is read from SppHandler's track getters. Both paths fill the shared card fields and post
 * msgCardRead. savePosData then copies those fields into the PosData singleton and opens the
 * balance confirmation screen.
 */
package com.lk.td.pay.swing.zhongci;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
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
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 众辞蓝牙查詢页面
 */
public class ZCBalanceActivity extends BaseActivity implements View.OnClickListener{


    private CommonTitleBar titleBar;
    private TextView actionText;
    private String amount = "0";
    private LinearLayout swingPanel;
    private TextView statusText;
    private ProgressDialog progressDialog = null;
    /**
     * Filled by findSwingTerminal from the matching terminal entry and written to PosData as the
     * terminal number.
     */
    private String termNo = "";

    private Settings settings;
    private SppHandler sppHandler;
    private String macAddress = "";

    /**
     * The message codes understood by messageHandler; msgCardRead triggers the save-and-confirm
     * step.
     */
    private final int msgDownloadKey = 0;
    private final int msgCardRead = 3;
    private final int msgOpenPos = 4;
    private final int msgSwingFail = 5;

    /**
     * Card fields shared between listener callbacks, the IC reader thread and savePosData. Each
     * read path sets all eight, using "" for those it does not supply.
     */
    private String pan = "";
    private String track2 = "";
    private String track3 = "";
    private String expDate = "";
    private String randomNum = "";
    private String icSeq = "";
    private String entryMode = "";
    private String field55 = "";

    /*是否可重置*/
    private boolean resetEnabled = true;


    /**
     * initSpp runs before loadTerminalList, so the handler and listener exist before any connect
     * can be started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initSpp();
        initViews();
        loadTerminalList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sppHandler.onDestroy();
    }

    /**
     * Worker threads can call this freely, because the text change is posted to the UI thread.
     */
    private void showStatus(final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                statusText.setText(msg);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Scans on a worker thread and stops at the first matching entry. An entry that raises
     * JSONException is logged and skipped. If nothing matches, macAddress stays "" and a
     * missing-address status is shown instead of connecting.
     */
    private void findSwingTerminal(final JSONArray termList) {
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < termList.length(); i++) {

                    try {
                        if (termList.getJSONObject(i).get("terminalType").equals("1") && termList.getJSONObject(i).get("terminalCom").equals("ZC02")) {
                            termNo = (String) termList.getJSONObject(i).get("termNo");
                            macAddress = (String) termList.getJSONObject(i).get("macAddress");
                            // The matched address is also stored in the PosData singleton, beside
                            // this activity's own copy.
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!TextUtils.isEmpty(macAddress)) {
                    showStatus(getString(R.string.pos_init_wait));
                    connectPos();
                } else {
                    showStatus(getString(R.string.none_blue_mac_address));
                }
            }

        }.start();

    }

    /**
     * Queued on NewlandExecutor, and the connection is checked again when the task runs. A reader
     * that dropped in between gets an alert naming the step instead of the step.
     */
    private void performStep(final String step) {
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (sppHandler.isConnected()) {
                    handleStep(step);
                } else {
                    showAlert(step, getString(R.string.pos_didnt_connect));
                }
            }
        });
    }

    /**
     * Only the open-pos and download-trackkey step names do anything. Download-trackkey goes round
     * again as msgOpenPos, and any other step, such as swing_fail, is ignored.
     */
    private void handleStep(final String step) {
        if (sppHandler.isConnected()) {
            if (step.equals(getString(R.string.open_pos))) {
                showStatus(getString(R.string.pos_opened));
            } else if (step.equals(getString(R.string.download_trackkey))) {
                messageHandler.sendEmptyMessage(msgOpenPos);
            }
        }
    }

    /**
     * Every message needs a live connection; while connected, the shared bind-in-progress flag is
     * cleared. Without a connection the message is dropped and a connect-failure toast and status
     * are shown. Returning false lets the Handler's own handleMessage run as well.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (sppHandler.isConnected()) {
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case msgDownloadKey:
                        performStep(getString(R.string.download_trackkey));
                        break;
                    case msgCardRead:
                        savePosData();
                        break;

                    case msgOpenPos:
                        performStep(getString(R.string.open_pos));
                        break;
                    case msgSwingFail:
                        performStep(getString(R.string.swing_fail));
                        break;
                    default:
                        break;
                }
            } else {
                String msg1 = getString(R.string.connect_fail_non_mac);
                Toast.makeText(ZCBalanceActivity.this, msg1, Toast.LENGTH_LONG).show();
                statusText.setText(msg1);
            }

            return false;


        }
    });

    private void initSpp() {
        sppHandler = new SppHandler(this);
        sppHandler.setBlueTooth(true);
        // set true to show APDU instruction and response in Logcat
        sppHandler.setShowAPDU(false);
        settings = new Settings(sppHandler);
        sppHandler.addSppListener(new SppListener() {

            @Override
            public void onStartedDiscovery() {
                // NOT USED


            }

            @Override
            public boolean onFindReader(BluetoothDevice device) {
                // NOT USED


                return false;
            }

            @Override
            public void onFinishedDiscovery() {
                // NOT USED


            }

            // A successful connect is reported through msgOpenPos, which leads to the "pos opened"
            // status via performStep and handleStep.
            @Override
            public void onConnected() {
                messageHandler.sendEmptyMessage(msgOpenPos);
            }

            @Override
            public void onDisconnect() {

            }

            @Override
            public void onReturnCardInfo(HashMap map) {

            }

            @Override
            public void onCardDetected(CardDetected cardType) {

                // Insertion starts readIcCard on a new thread so the EMV exchange does not block
                // this callback.
                if (cardType == CardDetected.INSERTED) {
                    showStatus("检测到IC卡插入...");
                    showStatus("开始IC卡读取,请勿拔卡...");
                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {

                            readIcCard();
                        }
                    });

                    thread.start();
                } else if (cardType == CardDetected.REMOVED) {
                    showStatus("检测到IC卡拔出...");
                } else if (cardType == CardDetected.ICCHIP) {
                    showStatus("请使用IC卡交易...");

                } else if (cardType == CardDetected.SWIPED) {
                    showStatus("检测到刷磁条卡...");

                    // Entry mode "01" marks a swiped card. The chip-only fields icSeq and field55
                    // are emptied, and track3 comes from the reader.
                    entryMode = "01";
                    track2 = sppHandler.getTrack2Data();
                    icSeq = "";
                    field55 = "";
                    track3 = sppHandler.getTrack3Data();
                    pan = sppHandler.getMagPan();
                    randomNum = sppHandler.getTrackRandom();
                    expDate = sppHandler.getMagExpDate();
                    messageHandler.sendEmptyMessage(msgCardRead);
                }

            }

            @Override
            public void onErrMsg(ErrMsg msg) {

                // NOT USED


            }

            @Override
            public void onPinPad(PinPadEvent pinEvent) {
                // NOT USED

            }

            @Override
            public void onParseData(String resultStr) {
                // NOT USED


            }

        });


        // Called only after the listener is registered.
        SystemUtils.enableBluetooth();
    }

    /**
     * The swipe panel is hidden and the step-two status area shown. The title's more text becomes
     * the reset action handled in onClick.
     */
    private void initViews() {
        swingPanel = (LinearLayout) findViewById(R.id.panel_swingcard);
        swingPanel.setVisibility(View.GONE);
        statusText = (TextView) findViewById(R.id.cashin_show_msg_text);

        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        actionText = titleBar.getMoreText();
        actionText.setText(getString(R.string.reset));
        actionText.setOnClickListener(this);


        titleBar.setBackAction(this, true);
        titleBar.setTitleText(getString(R.string.balance_enquiry));

    }

    /**
     * Sends an empty, signed parameter map. When the response succeeds, a non-empty termList moves
     * on to findSwingTerminal. An empty termList disables reset and prompts the user to bind a
     * device. A response that is not a success is left without any status change here.
     */
    private void loadTerminalList() {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        ApiClient.sendSignedRequest(ZCBalanceActivity.this,
                JsonFileNames.te0002Json, paramsMap, new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        BasicResponse response;
                        try {
                            response = new BasicResponse(data).process();

                            if (response.isSuccess()) {
                                JSONArray termList = response.getBody().getJSONArray("termList");
                                if (termList.length() > 0) {
                                    // 存在mac地址，则这里就用macaddress连接终端，并读取信息
                                    findSwingTerminal(termList);
                                } else {
                                    actionText.setEnabled(false);
                                    statusText.setText(getString(R.string.go_equp_bind));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // onRequestFailed runs first, then the status shows that the network is
                        // unavailable.
                        onRequestFailed();
                        statusText.setText(getString(R.string.pos_connect_fail_net_invailable));
                    }

                    @Override
                    public void onFinish() {

                        dismissLoadingDialog();
                    }
                }
        );

    }

    /**
     * 连接刷卡器
     */
    private void connectPos() {
        // Also run by the reset action, reusing the last macAddress. As on binding, a failed
        // connect is retried once; if the retry fails too, the user is told.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Short-circuit evaluation means the second connect is attempted only when the
                // first returns false.
                if (!TextUtils.isEmpty(macAddress)) {
                    showStatus(getString(R.string.start_connect_pos));
                    if (!sppHandler.connect(macAddress) && !sppHandler.connect(macAddress)) {
                        showStatus(getString(R.string.connect_fail_non_mac));
                    }
                } else {
                    showStatus(getString(R.string.connect_fail_non_mac));
                }
            }
        }).start();

    }

    /**
     * A null reset result, or one starting with "ff3f", counts as failure: only a status is shown
     * and nothing is saved. An exception shows a read failure and powers the chip off.
     */
    private synchronized void readIcCard() {
        try {
            long st = System.currentTimeMillis();
            String resetResult = settings.icReset();
            if (resetResult != null && !resetResult.startsWith("ff3f")) {
                // The EMV run goes through SppHandler, and the chip is powered off before the card
                // values are fetched from it.
                EMVConfigure cfg = new EMVConfigure(1000);
                sppHandler.emvProcess(cfg.getEmvConfig());

                sppHandler.icOff();

                // Entry mode "02" marks a chip read. track3 is emptied, and field55 and track2 are
                // fetched in their XMPAY-encrypted form.
                entryMode = "02";
                pan = sppHandler.getIcPan();
                field55 = sppHandler.getICEncryptedField55(PayCompany.XMPAY);
                track2 = sppHandler.getICEncryptedTrack2Data(PayCompany.XMPAY);

                randomNum = sppHandler.getICRandom();
                icSeq = sppHandler.getIcSeq();
                expDate = sppHandler.getIcExpDate();
                track3 = "";
                messageHandler.sendEmptyMessage(msgCardRead);
            } else {
                showStatus("IC卡复位失败..");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showStatus("IC卡读取失败..");
            try {
                sppHandler.icOff();
            } catch (Exception offError) {
                offError.printStackTrace();
            }
        }

    }

    /**
     * The reader link is closed first, then every PosData field is written. amount is never
     * reassigned in this class, so it is always "0". Term type and trade type are both "02". The
     * two tracks are joined with "|": track2 "ABC" and an empty track3 give "ABC|".
     */
    private void savePosData() {
        if (sppHandler.isConnected()) {
            sppHandler.onDestroy();
        }
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setPan(pan);
        PosData.getInstance().setTermType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTradeType("02");
        PosData.getInstance().setTrackData(track2 + "|" + track3);
        PosData.getInstance().setRandom(randomNum);
        PosData.getInstance().setEntryMode(entryMode);
        PosData.getInstance().setExpDate(expDate);
        PosData.getInstance().setIcSeq(icSeq);
        PosData.getInstance().setField55(field55);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        goToConfirm();
    }


    /**
     * Finishing removes this screen, so going back from the confirmation screen does not resume
     * the enquiry.
     */
    private void goToConfirm(){
        Intent intent = new Intent(this, CardBalanceConfirmActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Clears the shared bind flag and closes any open link before finishing; onDestroy then calls
     * sppHandler.onDestroy once more.
     */
    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        if (sppHandler.isConnected()) {
            sppHandler.onDestroy();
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
                // When resetEnabled is set, reset reconnects through connectPos using the last
                // stored MAC address; otherwise a toast says reset is unavailable.
                if(resetEnabled){
                    connectPos();
                }else{
                    ToastUtil.showShortToast("重置不可用");
                }
                break;

            default:
                break;
        }
    }
}
