/*
 * Runs one card payment on a Bluetooth card reader, from device lookup to saving the read card
 * data. onCreate sets up the reader manager, enables Bluetooth and fetches the terminal list. The
 * first terminal whose terminalType is "1" and terminalCom is "TYMPOS" supplies termNo and
 * macAddress. Its key request fills pinKey, then the reader is connected by MAC, and a handler
 * message loads the key and starts the trade. The card fields are written on worker threads and
 * then copied into the PosData singleton before the white-card check runs.
 */
package com.lk.td.pay.swing.tianyu.mpos;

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
import com.lk.td.pay.swing.tianyu.TianYuStatusListener;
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

public class TianYuMposSwingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance of this screen; it is assigned in initPosManager,
     * which onCreate calls before anything that uses it.
     */
    private  static MPosManager posManager;
    private CommonTitleBar titleBar;
    private String accountId;
    private TextView accountText;
    private TextView messageText;
    private LinearLayout backButton;
    private PosData posData;
    private String termNo = "";
    private String macAddress="";
    private String pinKey;
    private ProgressDialog progressDialog;
    private static StatusListener statusListener;
    /**
     * Message code 4, the only value the handler acts on; sending it starts key loading and the
     * card trade.
     */
    private final int openPosMessage = 4;
    /**
     * These card fields start empty, are filled by swipeCard on a worker thread, and are read by
     * saveSwipeResult on that same thread.
     */
    private String cardNum = "";
    private String encTrack2 = "";
    private String encTrack3 = "";
    private String expiryDate = "";
    private String randomNum = "";
    private String pinBlock = "";
    private String cardSeqNum = "";
    private String entryMode = "";
    private String icData = "";

    /**
     * Built while the activity is being created on the main thread, so this callback runs there
     * even when a worker thread sends the message.
     */
    Handler handler= new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // The link is checked again when the message is handled, so a connection lost after
            // sending still ends in the failure text.
            if(posManager.isConnected())
            {
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what)
                {
                    case openPosMessage:
                        updatePinKeyThenOpen(getString(R.string.open_pos));
                        break;
                    default:
                        break;
                }
            }
            else
            {
                String message =getString(R.string.connect_fail_non_mac);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                messageText.setText(message);
            }
            // Returning false marks the message as unhandled, so Handler's own handleMessage also
            // runs.
            return false;
        }
    });

    /**
     * @param posList 终端列表接口返回BODY里的termList字段值
     */
    private void findTymposDevice(final JSONArray posList) {

        // The spinner stays up until showStatus dismisses it, which every path of the worker
        // thread below reaches.
        progressDialog = ProgressDialog.show(context, "",getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        new Thread() {
            @Override
            public void run() {
                // Only the first matching entry is used. An entry missing one of the keys throws
                // JSONException and is skipped. equals only matches String values, so a numeric 1
                // in terminalType would not match.
                for (int j = 0; j < posList.length(); j++) {
                    try {
                        if (posList.getJSONObject(j).get("terminalType").equals("1")&&posList.getJSONObject(j).get("terminalCom").equals("TYMPOS")) {
                            termNo = (String) posList.getJSONObject(j).get("termNo");
                            macAddress = (String) posList.getJSONObject(j).get("macAddress");
                            showStatus(getString(R.string.pos_init_wait));
                            // Called from the worker thread; requestTerminalKey posts its own work
                            // to the UI thread.
                            requestTerminalKey();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached only when no entry matched, since each match returns early.
                showStatus(getString(R.string.none_blue_mac_address));
            }
        }.start();
    }

    /**
     * Device calls run on a new thread. The key must already be set by the key request, which only
     * then calls connectBluetooth and leads here.
     */
    private void updatePinKeyThenOpen(final String message) {
        new Thread() {
            @Override
            public void run() {
                if(!posManager.isConnected())
                {
                    showAlertDialog(message, getString(R.string.pos_didnt_connect));
                }
                else {
                    boolean updatePinkey = posManager.updatePinkey(pinKey);
                    Logger2.printWithTag("updatePinkey", updatePinkey);
                    if (updatePinkey) {

                        swipeCard(message);
                    } else {
                        // On failure no trade is started; the screen only shows the text.
                        showStatus("密钥加载失败");
                    }
                }
            }
        }.start();
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread. It also closes
     * the connecting spinner, so each status update ends it.
     */
    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(text);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }

    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Resets PosData to NORMAL type and mode "02" on entry. The account id from PosData is shown
     * through AmountFormatter with a "元" suffix.
     */
    private void initViews() {
        posData = PosData.getInstance();
        posData.setPosType(PosData.POSTYPE.NORMAL);
        posData.setMode("02");
        accountId = PosData.getInstance().getAccountId();
        accountText = ((TextView) findViewById(R.id.cashin_account_text));
        accountText.setText(AmountFormatter.format(accountId) + "元");
        messageText = ((TextView) findViewById(R.id.cashin_show_msg_text));
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.INVISIBLE);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);
        titleBar.init(this,true);
    }

    /**
     * The listener is registered with the application context, not the activity.
     */
    private void initPosManager()
    {
        posManager =
                HKMPOSManager.getHkmposManager(getApplicationContext());
        statusListener = new TianYuStatusListener();
        posManager.setListener(getApplicationContext(), statusListener);
    }


    private void requestTerminalKey() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> map = new HashMap<>();
                map.put("termNo", termNo);
                // Terminal type "02" is sent with the termNo chosen in findTymposDevice.
                map.put("termType", "02");

                ApiClient.sendSignedRequest(TianYuMposSwingActivity.this, JsonFileNames.sg0002Json, map,
                        new ResultListener()
                        {
                            @Override
                            public void onStart()
                            {
                                showLoadingDialog();
                            }

                            @Override
                            public void onError(String msg)
                            {
                                onRequestError();
                                showErrorMessage(msg);
                            }

                            @Override
                            public void onSuccess(JSONObject object)
                            {
                                Logger2.logToFile("BLUETOOTH_SIGN_TYMPOS", object);
                                try
                                {
                                    BasicResponse resp = new BasicResponse(object).process();
                                    if (resp.isSuccess())
                                    {
                                        // The key is zpinkey followed by zpincv passed through
                                        // StringUtils.truncate with 8. The result is later given
                                        // to updatePinkey.
                                        String zpKey = resp.getBody().optString("zpinkey");
                                        String zpKeyCheckValue = resp.getBody().optString("zpincv");
                                        zpKeyCheckValue = StringUtils.truncate(zpKeyCheckValue, 8);
                                        pinKey = zpKey + zpKeyCheckValue;
                                        // Connecting only after the key arrives ensures pinKey is
                                        // set before the handler triggers updatePinkey.
                                        connectBluetooth();
                                    } else
                                    {
                                        // A failed response stops the flow here; no Bluetooth
                                        // connection is attempted.
                                        showErrorMessage(resp.getMessage());
                                    }
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFinish()
                            {
                              dismissLoadingDialog();
                            }

                });
            }
        });
    }

    /**
     * The status update happens first on the caller's thread; the Bluetooth work then runs on its
     * own thread.
     */
    private void connectBluetooth() {
        showStatus(getString(R.string.start_connect_pos));
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (posManager.isBTEnabled())
                    {
                        // A true result posts openPosMessage, and the handler checks isConnected
                        // again before opening.
                        boolean connect_sate = posManager.SetBlueToothAddress(macAddress);

                        if (connect_sate)
                        {
                            handler.sendEmptyMessage(openPosMessage);
                        }
                        else{
                            showStatus(getString(R.string.connect_fail_non_mac));
                        }

                    } else
                    {
                        showStatus(getString(R.string.connect_fail_non_mac));
                    }
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
            showStatus(getString(R.string.connect_fail_non_mac));
        }
    }

    /**
     * Runs on the trade's worker thread, so the dialog at the end is posted to the UI thread. The
     * reader is closed before the data is stored.
     */
    private void saveSwipeResult() {
        if (posManager.isConnected()) {
            posManager.Close();
            posManager.cancelBTDiscovery();
        }

        PosData.getInstance().setAccountId(accountId);
        PosData.getInstance().setCardNum(cardNum);  //设置卡号
        PosData.getInstance().setCardCategory("02"); //设置卡类别
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setMode("02");
        // Tracks are joined with "|". For a chip read encTrack3 is "", so the value is encTrack2
        // followed by "|".
        PosData.getInstance().setEncTracks(encTrack2 + "|" + encTrack3);
        PosData.getInstance().setRandomNum(randomNum);

        PosData.getInstance().setEntryMode(entryMode);

        PosData.getInstance().setExpiryDate(expiryDate);

        PosData.getInstance().setCardSeqNum(cardSeqNum);

        PosData.getInstance().setIcData(icData);

        // 手输密码
        PosData.getInstance().setPinBlock(pinBlock);

        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the entry mode chosen in swipeCard, "01" for swipe or "02" for chip,
                // along with the card number and account.
                AuthDialogUtil.checkWhiteCard(TianYuMposSwingActivity.this, cardNum, accountId, entryMode, true);
            }
        });
    }

    /**
     * initPosManager must come before loadTerminalList, whose callbacks lead to posManager calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initPosManager();
        initViews();
        SystemUtils.enableBluetooth();
        loadTerminalList();
    }

    @Override
    protected void onDestroy()
    {
        // The null check covers the case where the static manager was never set.
        if (posManager != null && posManager.isConnected()) {
            posManager.Close();
            posManager.cancelBTDiscovery();
        }
        super.onDestroy();

    }

    /**
     * Only calls super; the reader stays connected while the screen is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
       }

    /**
     * Runs on the worker thread from updatePinKeyThenOpen. It does nothing unless message equals
     * the open_pos string, which is the only value the handler passes.
     */
    void swipeCard(String message)
    {
        String  failedMessage = getString(R.string.pos_didnt_connect);

        if (message.equals(getString(R.string.open_pos))) {
            showStatus(getString(R.string.pos_opened_please_swing));
            String trade_date = "420";
            String trade_time = "5960100007150911154303420";
            int length = 1;
            int timeout = 60;
            // A result of 0 means card data is available. Any other value is shown to the user as
            // an error code.
            int result = posManager.doTrade(null, length, trade_date,trade_time, timeout);
                if (result == 0) {
                Map cardInfo = posManager.getCardInfo();

                cardNum = (String) cardInfo.get("cardNum");

                expiryDate = (String) cardInfo.get("expiryDate");

                randomNum = (String) cardInfo.get("randomNum");

                icData = (String) cardInfo.get("icData");

                pinBlock = posManager.getTradeResultCardPwd();

                String serviceCode = (String) cardInfo.get("serviceCode");

                // Under the ISO 7813 service code, a first digit of 2 or 6 marks a chip card. A
                // swiped chip card is rejected with a prompt, and openPosMessage restarts key
                // loading and a new trade.
                if (serviceCode != null &&
                        (serviceCode.startsWith("2") | serviceCode.startsWith("6") )) {
                    showToast("请使用IC卡进行交易");
                    handler.sendEmptyMessage(openPosMessage);
                    return;
                }

                // The all-F icData value selects the magnetic-stripe branch, entry mode "01" with
                // both tracks. Any other value is a chip read, mode "02", with cardSeqNum and
                // track 2 only.
                if (icData.equals("FFFFFFFFFFFFFFFFFFFFFFFF")) { //刷卡
                    entryMode = "01";
                    encTrack2 = (String) cardInfo.get("encTrack2");
                        encTrack3 = (String) cardInfo.get("encTrack3");
                    icData = "";
                    cardSeqNum = "";

                } else { //插卡
                    entryMode = "02";

                    cardSeqNum = (String) cardInfo.get("cardSeqNum");
                        encTrack2 = (String) cardInfo.get("encTrack2");
                        encTrack3 = "";
                }
                saveSwipeResult();
                } else {
                showStatus("刷卡操作失败\n错误码:" + result);
             }

        }
    }



    /**
     * Sends an empty parameter map; the server selects the terminals.
     */
    public void loadTerminalList() {
        HashMap<String,String> map = new HashMap<>();

        ApiClient.sendSignedRequest(TianYuMposSwingActivity.this, JsonFileNames.te0002Json, map,
                new ResultListener() {
                    @Override
                    public void onStart() {
                       showLoadingDialog();
                    }

                    @Override
                    public void onError(String msg) {
                        onRequestError();
                        messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
                    }

                    @Override
                    public void onSuccess(JSONObject object) {
                        try {
                            BasicResponse resp = new BasicResponse(object).process();
                            // A response that is not a success changes no text on screen.
                            if (resp.isSuccess ()) {

                                JSONArray termList = resp.getBody().getJSONArray("termList");
                                // An empty list shows the go_equp_bind text and starts no device
                                // search.
                                if (termList.length() > 0) {
                                    findTymposDevice(termList);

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
                        dismissLoadingDialog();

                    }

                });
    }


    /**
     * Clears the global bind flag before closing, as the handler does on a successful connection.
     */
    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
         finish();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.common_title_back:
                onBackPressed();
                break;
            // Reconnects with the macAddress and pinKey already held, without fetching the
            // terminal list or key again.
            case R.id.common_title_more :
                connectBluetooth();
                Log.e("---", getString(R.string.reset));
                break;
            default:
                break;
        }
    }
}
