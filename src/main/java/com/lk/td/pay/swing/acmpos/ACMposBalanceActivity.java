/*
 * Runs a balance enquiry by reading a card on a Bluetooth reader. onCreate sets up the shared
 * reader manager, shows the amount held in PosData, turns Bluetooth on and asks the server for the
 * user's terminal list. The first matching terminal supplies termNo and macAddress. connectPos
 * binds that address on a worker thread and posts openPosMsg to handler; handler checks the link
 * and calls checkConnectAndOpen, which runs the blocking read in doCardSwipe on another thread. A
 * good read is copied into PosData by saveTradeResult, which then opens the confirm screen and
 * finishes this one. Most steps run off the UI thread, so they report through showMessage and
 * showToast.
 */
package com.lk.td.pay.swing.acmpos;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.tianyu.TianYuStatusListener;
import com.lk.td.pay.utils.AmountFormatter;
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
 *刷卡查余额界面
 */
public class ACMposBalanceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The PosData singleton. initViews sets its POS type and media type before any read;
     * saveTradeResult writes the card result back into it.
     */
    private PosData posData;

    /**
     * Holds the amount taken from PosData in initViews. It is shown on screen and written back to
     * PosData unchanged in saveTradeResult.
     */
    private String accountNo;
    private TextView accountText;

    private TextView messageText;
    private ProgressDialog progressDialog;
    private TextView resetText;


    /**
     * The manager is static, so all instances share it. initPosManager reassigns it on each
     * onCreate. handler, the worker threads and onDestroy use it without a null check, so it must
     * be set before loadTermList can start any of them.
     */
    private static MPosManager posManager;
    private static StatusListener listener;

    private CommonTitleBar titleBar;
    private LinearLayout backButton;

    private String termNo = "";
    private String macAddress = "";
    /**
     * This is the only message code handler acts on. connectPos sends it after binding the
     * address, and doCardSwipe sends it again to restart a refused read.
     */
    private final int openPosMsg = 4;


    /**
     * These fields start empty and are overwritten by doCardSwipe on each successful read.
     * saveTradeResult then copies them into PosData.
     */
    private String cardNo = "";
    private String encTrack2 = "";
    private String encTrack3 = "";
    private String expiryDate = "";
    private String randomNum = "";
    private String extraInfo = "";
    private String cardSeqNum = "";
    private String cardInputMode = "";
    private String icData = "";


    //连接交易
    Handler handler = new Handler(new Handler.Callback() {
        // The Handler is built while the activity is constructed, so its callback runs on that
        // thread's looper. It clears the global bind flag only when the reader is connected;
        // otherwise it shows the failure as both a toast and status text. Returning false passes
        // the message on to the Handler's default handling.
        @Override
        public boolean handleMessage(Message msg) {
            if (posManager.isConnected()) {
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case openPosMsg:
                        checkConnectAndOpen(getString(R.string.open_pos));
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
     * 从服务器返回终端号,MAC地址 进行连接
     *
     * @param termList 服务器返回的对象
     */
    private void connectFromTermList(final JSONArray termList) {
        // The dialog can be dismissed with the back key but not by touching outside it. Any later
        // showMessage call also dismisses it.
        progressDialog = ProgressDialog.show(context, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);

        new Thread() {
            @Override
            public void run() {
                // Entries are checked in order, and return stops the scan at the first entry whose
                // terminalType is "1" and whose terminalCom matches, so later matches are ignored.
                // get returns the stored object, so only string values equal these literals. A
                // JSONException on one entry is logged and the scan moves on; if no entry matches,
                // the message after the loop replaces the dialog.
                for (int i = 0; i < termList.length(); i++) {
                    try {
                        if (termList.getJSONObject(i).get("terminalType").equals("1") && termList.getJSONObject(i).get("terminalCom").equals("TYMPOS")) {
                            termNo = (String) termList.getJSONObject(i).get("termNo");
                            macAddress = (String) termList.getJSONObject(i).get("macAddress");
                            showMessage(getString(R.string.pos_init_wait));
                            // Runs on this scan thread. connectPos only posts a status update and
                            // starts its own thread.
                            connectPos();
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
     * The check runs on a new thread because doCardSwipe blocks inside doTrade. If the link has
     * dropped, actType and the message go to onPosNotConnected instead.
     */
    private void checkConnectAndOpen(final String actType) {
        new Thread() {
            @Override
            public void run() {
                if (!posManager.isConnected()) {
                    String connectFailString = getString(R.string.pos_didnt_connect);
                    onPosNotConnected(actType, connectFailString);
                } else {
                    doCardSwipe(actType);
                }
            }
        }.start();
    }

    /**
     * Can be called from any thread, because the update is posted to the UI thread. Every status
     * change also closes the connecting dialog.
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
     * The reset item in the title bar calls connectPos with the current macAddress, which is still
     * empty until a terminal has been found.
     */
    private void initViews() {
        posData = PosData.getInstance();
        posData.setPosType(PosData.POSTYPE.NORMAL);
        posData.setMediaType("02");

        accountNo = PosData.getInstance().getAmount();
        accountText = (TextView) findViewById(R.id.cashin_account_text);
        // The amount is formatted by AmountFormatter and shown with a yuan suffix.
        accountText.setText(AmountFormatter.format(accountNo) + "元");
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.INVISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        resetText = titleBar.getMoreView();
        resetText.setText(getString(R.string.reset));
        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectPos();

            }
        });

        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);
        titleBar.bindActivity(this, true);
        titleBar.setTitleText(getString(R.string.balance_enquiry));
    }

    /**
     * 创建pos实例
     */
    private void initPosManager() {
        // The listener and the manager use the application context rather than the activity.
        posManager = HKMPOSManager.getHkmposManager(getApplicationContext());
        listener = new TianYuStatusListener();
        posManager.setListener(getApplicationContext(), listener);
    }


    /**
     * 连接pos
     */
    private void connectPos() {

        // The status text is posted first, then the bind runs on a worker thread. Bluetooth being
        // off and SetBlueToothAddress returning false show the same failure text. On success,
        // openPosMsg is posted instead of opening directly, so the connection check runs on
        // handler's thread.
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
        // The reader is closed and discovery is cancelled before the data is handed on. onDestroy
        // repeats this, but there the reader is closed only if it is still connected.
        if (posManager.isConnected()) {
            posManager.Close();
            posManager.cancelBTDiscovery();
        }
        PosData.getInstance().setAmount(accountNo);
        PosData.getInstance().setCardNo(cardNo);
        PosData.getInstance().setTermType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setMediaType("02");
        // Both tracks are joined with a bar. A chip read sets encTrack3 to "", so the result ends
        // in "|".
        PosData.getInstance().setTrackData(encTrack2 + "|" + encTrack3);
        PosData.getInstance().setRandomNum(randomNum);
        PosData.getInstance().setCardInputMode(cardInputMode);
        PosData.getInstance().setExpiryDate(expiryDate);
        PosData.getInstance().setCardSeqNum(cardSeqNum);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setPinBlock(extraInfo);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);

        // This is reached on the doCardSwipe worker thread, so goToConfirm is called from there.
        goToConfirm();

    }

    /**
     * 跳转余额查询确认页面
     */
    private void goToConfirm() {
        // finish removes this screen, so going back from the confirm screen does not return to the
        // reader.
        Intent intent = new Intent(this, CardBalanceConfirmActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Acts only when actType equals the open_pos string; any other value does nothing. The call
     * blocks until the reader returns.
     */
    void doCardSwipe(final String actType) {
        String connectFailString = getString(R.string.pos_didnt_connect);

        if (actType.equals(getString(R.string.open_pos))) {
            showMessage(getString(R.string.pos_opened_please_swing));
            // Only a result of 0 counts as a read. Any other value is shown with its error code,
            // for example -1 gives the failure text followed by -1.
            int result = posManager.doTrade(null, 0x01, "420", "5960100007150911154303420", 0x3c);
            if (result == 0) {
                Map cardInfo = posManager.getCardInfo();
                cardNo = (String) cardInfo.get("cardNum");
                expiryDate = (String) cardInfo.get("expiryDate");
                randomNum = (String) cardInfo.get("randomNum");
                icData = (String) cardInfo.get("icData");  //IC卡数据域

                String serviceCode = (String) cardInfo.get("serviceCode");
                // Any read whose serviceCode starts with "2" or "6" is refused with a toast, and
                // openPosMsg starts a new read. This check does not look at icData, and the values
                // read into the fields above are not saved.
                if (serviceCode != null) {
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
                // An icData equal to the all-F literal is handled as a magnetic-stripe read: mode
                // "01", both tracks, IC data and sequence number cleared. Any other value is a
                // chip read: mode "02", sequence number kept, track 2 only.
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
     * The request carries no parameters. A network error shows the network-failure text. A
     * successful response with an empty list disables reset and asks the user to bind a device. A
     * non-success response changes nothing here, and a JSONException shows the no-address text.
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
                        if (termList.length() > 0) {
                            connectFromTermList(termList);
                        } else {
                            // With reset disabled, the title bar can no longer start connectPos
                            // with the empty address.
                            resetText.setEnabled(false);
                            messageText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    messageText.setText(getString(R.string.none_blue_mac_address));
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
        // Clears the global bind flag that handler would otherwise clear only after a successful
        // connection.
        BluetoothBindWaiter.bindInProgress = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            // Reconnects using the macAddress already found.
            case R.id.common_title_more:
                connectPos();
                Log.e("---", getString(R.string.reset));
                break;

        }
    }


    /**
     * initPosManager runs before loadTermList because every later step uses posManager. Bluetooth
     * is switched on before the list loads, but connectPos still checks isBTEnabled and shows a
     * failure if it is off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initPosManager();
        initViews();

        SystemUtils.enableBluetooth();
        loadTermList();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Closes the reader only if it is connected, but always cancels discovery. The static manager
     * itself is left assigned.
     */
    @Override
    protected void onDestroy() {
        if (posManager.isConnected()) {
            posManager.Close();
        }
        posManager.cancelBTDiscovery();
        super.onDestroy();
    }


}
