/*
 * Runs a card payment on a Bluetooth reader. Before the reader is bound, a PIN key for the
 * terminal is fetched from the server. onCreate sets up the shared reader manager, shows the
 * PosData amount, turns Bluetooth on and loads the terminal list. The first matching terminal
 * leads to fetchPinKey, whose success builds pinKey and calls connectBluetooth, which posts
 * openPosMsg. handler then calls updatePinKeyAndOpen, which loads the key into the reader and runs
 * the blocking read in doCardSwipe. A good read is stored in PosData, and
 * AuthDialogUtil.checkWhiteCard is called on the UI thread.
 */
package com.lk.td.pay.swing.acmpos;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.cylalix.tymposlib.api.HKMPOSManager;
import com.cylalix.tymposlib.hkinter.MPosManager;
import com.cylalix.tymposlib.hkinter.StatusListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡交易界面
 */

public class ACMposSwingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The PosData singleton. initViews sets its POS type and media type, and saveTradeResult
     * writes the card result into it.
     */
    private PosData posData;
    /**
     * Set only by the success callback of fetchPinKey. updatePinKeyAndOpen loads it into the
     * reader before every read, retries included.
     */
    private String pinKey;

    private String accountNo;
    private TextView accountText;

    private TextView messageText;
    private ProgressDialog progressDialog;

    /**
     * Static and shared by all instances. initPosManager reassigns it on each onCreate, and the
     * handler and worker threads use it without a null check.
     */
    private static MPosManager posManager;
    private static StatusListener listener;

    private CommonTitleBar titleBar;
    private LinearLayout backButton;

    private String termNo = "";
    private String macAddress = "";

    /**
     * The only message code handler acts on. connectBluetooth sends it after binding, and
     * doCardSwipe sends it again to restart a refused magnetic-stripe read.
     */
    private final int openPosMsg = 4;


    /**
     * These fields start empty and are overwritten by each successful read in doCardSwipe.
     * saveTradeResult then copies them into PosData.
     */
    private String cardNo = "";
    private String encTrack2 = "";
    private String encTrack3 = "";
    private String expiryDate = "";
    private String randomNum = "";
    /**
     * Filled from getTradeResultCardPwd straight after a read and stored as the PosData PIN block.
     */
    private String pinBlock = "";
    private String cardSeqNum = "";
    private String cardInputMode = "";
    private String icData = "";

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The callback runs on the looper of the thread that built the activity. When
            // connected, it clears the global bind flag and goes through updatePinKeyAndOpen, so
            // the key is pushed again on every openPosMsg. When not connected, it shows the
            // failure as a toast and as status text.
            if (posManager.isConnected()) {
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case openPosMsg:
                        updatePinKeyAndOpen(getString(R.string.open_pos));
                        break;
                }
            } else {
                String msgInfo = getString(R.string.connect_fail_non_mac);
                Toast.makeText(context, msgInfo, Toast.LENGTH_LONG).show();
                messageText.setText(msgInfo);
            }
            return false;
        }
    });


    /**
     * Picks the terminal the same way as the balance screen: the first entry whose terminalType is
     * "1" and whose terminalCom matches. The next step is fetchPinKey, so Bluetooth is not touched
     * until the key request succeeds. A JSONException on one entry skips that entry, and finding
     * no match shows the no-address text.
     */
    private void connectFromTermList(final JSONArray termList) {
        progressDialog = ProgressDialog.show(context, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < termList.length(); i++) {
                    try {
                        if (termList.getJSONObject(i).get("terminalType").equals("1") && termList.getJSONObject(i).get("terminalCom").equals("TYMPOS")) {
                            termNo = (String) termList.getJSONObject(i).get("termNo");
                            macAddress = (String) termList.getJSONObject(i).get("macAddress");
                            showMessage(getString(R.string.pos_init_wait));
                            fetchPinKey();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                showMessage(getString(R.string.none_blue_mac_address));
            }
        }.start();

    }

    /**
     * Runs on a worker thread because updatePinkey and doTrade talk to the reader. If updatePinkey
     * returns false, the result is only logged, no read starts, and the status text stays as it
     * was.
     */
    private void updatePinKeyAndOpen(final String actType) {
        new Thread() {
            @Override
            public void run() {
                if (!posManager.isConnected()) {
                    String connectFailString = getString(R.string.pos_didnt_connect);

                    onPosNotConnected(actType, connectFailString);
                } else {
                    boolean result = posManager.updatePinkey(pinKey);
                    Logger2.printWithTag("updatePinkey", result);
                    if (result) {
                        doCardSwipe(actType);
                    }
                }
            }
        }.start();
    }

    /**
     * Can be called from any thread, because the update is posted to the UI thread. Every update
     * also closes the connecting dialog.
     */
    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(msg);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Unlike the balance screen, only the back button gets a listener. No reset item is set up
     * here.
     */
    private void initViews() {
        posData = PosData.getInstance();
        posData.setPosType(PosData.POSTYPE.NORMAL);
        posData.setMediaType("02");

        accountNo = PosData.getInstance().getAmount();
        accountText = (TextView) findViewById(R.id.cashin_account_text);
        accountText.setText(AmountFormatter.format(accountNo) + "元");
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.INVISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);

        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);
        titleBar.bindActivity(this, true);
    }

    /**
     * 创建pos实例
     */
    private void initPosManager() {
        // The listener and the manager use the application context rather than the activity.
        posManager = HKMPOSManager.getHkmposManager(getApplicationContext());
        listener = new com.lk.td.pay.swing.tianyu.TianYuStatusListener();
        posManager.setListener(getApplicationContext(), listener);
    }

    /**
     * 发送请求 获取pos的PIN密钥
     */
    private void fetchPinKey() {
        // fetchPinKey is called from the scan thread in connectFromTermList, so the request is
        // posted to the UI thread. The term type "02" is the same value saveTradeResult later
        // stores as the term type.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("termNo", termNo);
                params.put("termType", "02");
                ApiClient.sendSignedRequest(ACMposSwingActivity.this, JsonFileNames.sg0002Json, params, new ResultListener() {

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onError(String info) {
                        onNetError();
                        showError(info);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            BasicResponse basicResponse = new BasicResponse(response).process();

                            if (basicResponse.isSuccess()) {
                                // optString returns an empty string for a missing key, so a
                                // missing field gives a shorter pinKey rather than an exception.
                                // The key is zpinkey followed by zpincv passed through
                                // StringUtils.truncate with length 8.
                                String pinKeyOne = basicResponse.getBody().optString("zpinkey");
                                String pinKeyTwo = StringUtils.truncate(basicResponse.getBody().optString("zpincv"), 8);
                                pinKey = pinKeyOne + pinKeyTwo;
                                connectBluetooth();
                            } else {
                                // A non-success response shows the server message, and no
                                // Bluetooth connection is attempted.
                                showError(basicResponse.getMessage());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessage(getString(R.string.pos_didnt_connect));
                        }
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
     * 连接pos
     */
    private void connectBluetooth() {

        // Binds the address on a worker thread. Bluetooth being off and SetBlueToothAddress
        // returning false show the same text. On success, openPosMsg is posted so the connection
        // check and key load run through handler.
        showMessage(getString(R.string.start_connect_pos));
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (posManager.isBTEnabled()) {
                        if (posManager.SetBlueToothAddress(macAddress)) {
                            handler.sendEmptyMessage(openPosMsg);
                        } else {
                            showMessage(getString(R.string.connect_fail_non_mac));
                        }
                    } else {
                        showMessage(getString(R.string.connect_fail_non_mac));
                    }

                }
            }.start();


        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getString(R.string.connect_fail_non_mac));
        }
    }


    /**
     * 保存刷卡结果
     */
    private void saveTradeResult() {
        // Closes the reader and cancels discovery before the result is handed on, but only while
        // it is still connected.
        if (posManager.isConnected()) {
            posManager.Close();
            posManager.cancelBTDiscovery();
        }
        PosData.getInstance().setAmount(accountNo);
        PosData.getInstance().setCardNo(cardNo);
        PosData.getInstance().setTermType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setMediaType("02");
        // Tracks are joined with a bar. A chip read sets encTrack3 to "", so the value ends in
        // "|".
        PosData.getInstance().setTrackData(encTrack2 + "|" + encTrack3);
        PosData.getInstance().setRandomNum(randomNum);
        PosData.getInstance().setCardInputMode(cardInputMode);
        PosData.getInstance().setExpiryDate(expiryDate);
        PosData.getInstance().setCardSeqNum(cardSeqNum);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setPinBlock(pinBlock);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);


        // saveTradeResult runs on the doCardSwipe worker thread, so the dialog call is posted to
        // the UI thread. This screen is not finished here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuthDialogUtil.checkWhiteCard(ACMposSwingActivity.this, cardNo, accountNo, cardInputMode, true);
            }
        });




    }

    /**
     * Acts only when actType equals the open_pos string, and blocks until the reader returns.
     */
    void doCardSwipe(final String actType) {
        String connectFailString = getString(R.string.pos_didnt_connect);

        if (actType.equals(getString(R.string.open_pos))) {
            showMessage(getString(R.string.pos_opened_please_swing));
            // Only a result of 0 counts as a read. Any other value is shown with its error code,
            // for example 5 gives the failure text followed by 5.
            int result = posManager.doTrade(null, 0x01, "420", "5960100007150911154303420", 0x3c);
            if (result == 0) {
                Map cardInfo = posManager.getCardInfo();
                cardNo = (String) cardInfo.get("cardNum");
                expiryDate = (String) cardInfo.get("expiryDate");
                randomNum = (String) cardInfo.get("randomNum");
                icData = (String) cardInfo.get("icData");  //IC卡数据域
                // Read straight after doTrade and before the service-code check, so a refused read
                // also overwrites pinBlock.
                pinBlock = posManager.getTradeResultCardPwd();

                String serviceCode = (String) cardInfo.get("serviceCode");
                // A code starting with "2" or "6" rejects a magnetic-stripe read. The reader is
                // reopened, which also reloads the PIN key. The fields above are overwritten but
                // not saved.
                if (serviceCode != null && icData.equals("FFFFFFFFFFFFFFFFFFFFFFFF")) {
                    if (serviceCode.startsWith("2")) {
                        //IC卡
                        showToast("请使用IC卡进行交易");
                        handler.sendEmptyMessage(openPosMsg);
                        return;
                    } else if (serviceCode.startsWith("6")) {
                        showToast("请使用IC卡进行交易");
                        handler.sendEmptyMessage(openPosMsg);
                        return;
                    }
                }
                // An icData equal to the all-F literal is a magnetic-stripe read: mode "01", both
                // tracks, IC data and sequence number cleared. Any other value is a chip read:
                // mode "02", sequence number kept, track 2 only.
                if (icData.equals("FFFFFFFFFFFFFFFFFFFFFFFF")) {
                    //磁条卡
                    cardInputMode = "01";
                    encTrack2 = (String) cardInfo.get("encTrack2");
                    encTrack3 = (String) cardInfo.get("encTrack3");
                    icData = "";
                    cardSeqNum = "";
                } else {
                    cardInputMode = "02";
                    cardSeqNum = (String) cardInfo.get("cardSeqNum");
                    encTrack2 = (String) cardInfo.get("encTrack2");
                    encTrack3 = "";
                }
                saveTradeResult();
            } else {
                showMessage("刷卡操作失败\n错误码:" + result);
            }
        }
    }


    /**
     * The request carries no parameters. A network error shows the network-failure text, and a
     * JSONException shows the not-connected text.
     */
    public void loadTermList() {
        HashMap<String, String> params = new HashMap<>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onError(String info) {
                onNetError();
                messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BasicResponse basicResponse = new BasicResponse(response).process();
                    if (basicResponse.isSuccess()) {
                        JSONArray termList = basicResponse.getBody().getJSONArray("termList");
                        // An empty list asks the user to bind a device first. A non-success
                        // response shows its message.
                        if (termList.length() > 0) {
                            connectFromTermList(termList);
                        } else {
                            messageText.setText(getString(R.string.go_equp_bind));
                        }
                    } else {
                        showError(basicResponse.getMessage());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    messageText.setText(getString(R.string.pos_didnt_connect));
                }
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Clears the global bind flag before finishing, because handler clears it only after a
        // successful connection.
        BluetoothBindWaiter.bindInProgress = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            // Reconnects using the current macAddress, without fetching the PIN key again.
            case R.id.common_title_more:
                connectBluetooth();
                Log.e("---", getString(R.string.reset));
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        // initPosManager must run before loadTermList, since every later step uses posManager.
        // Bluetooth is switched on before the list loads, but connectBluetooth still checks
        // isBTEnabled.
        initPosManager();
        initViews();
        SystemUtils.enableBluetooth();
        loadTermList();

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Checks posManager for null first. Discovery is cancelled only while the reader is still
        // connected, and the static manager stays assigned afterwards.
        if (posManager != null && posManager.isConnected()) {
            posManager.Close();
            posManager.cancelBTDiscovery();
        }
        super.onDestroy();
    }


}
