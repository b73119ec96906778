/*
 * Runs one card-swipe payment on a TianYu Bluetooth reader. onCreate prepares the shared SDK
 * manager and views, turns Bluetooth on and requests the bound terminal list. A matching
 * terminal's MAC is then connected on a worker thread, and the handler starts a trade. doSwipe
 * blocks in doTrade and stores the card fields. saveAndNext copies them into the PosData singleton
 * and starts the white-card check. Worker threads write the card fields and the UI thread reads
 * them, and every screen update goes through runOnUiThread.
 */
package com.lk.td.pay.swing.tianyu;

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
import android.widget.Toast;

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
import com.lk.td.pay.utils.DialogUtils;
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
 * 说明：天喻 SDK 刷卡操作核心类
 *
 */
public class TianYuSwingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message code posted after a successful connect or a rejected stripe swipe. It is the only
     * code the handler acts on.
     */
    private final int openPosWhat = 4;
    /**
     * Static, so all instances share it, and initPosManager replaces it on every onCreate.
     */
    private static MPosManager posManager = null;
    private static StatusListener statusListener = null;
    /**
     * Shown by selectTerminal and dismissed by the next showStatus call, whatever status that call
     * shows.
     */
    private ProgressDialog progressDialog;
    /**
     * termNo and macAddress come from the terminal that selectTerminal picks; termNo is later
     * copied into PosData.
     */
    private String termNo = "";
    private String macAddress = "";

    private PosData posData;
    /**
     * Written by doSwipe on a worker thread, then read by saveAndNext and again by
     * onActivityResult when the check is re-run.
     */
    private String cardNum = "";
    private String encTrack2 = "";
    private String encTrack3 = "";
    private String expiryDate = "";
    private String randomNum = "";
    private String referenceNo = "";
    private String cardSeqNo = "";
    private String cardMode = "";
    private String icData = "";
    /**
     * Taken from PosData in initViews and written back unchanged in saveAndNext.
     */
    private String amount;
    private TextView msgText;
    private CommonTitleBar titleBar;
    private ImageView helpIcon;
    private LinearLayout backButton;
    private TextView accountText;
    private ImageView signalIcon;
    private Button confirmButton;

    /**
     * The handler is created as the activity is built, so the callback runs on the main thread
     * even for messages posted from worker threads. It rechecks the connection before every trade.
     * If the reader dropped, it shows the failure instead of starting one.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            if (posManager.isConnected()) {
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case openPosWhat:
                        tryOpenPos(getString(R.string.open_pos));
                        break;
                }
            } else {
                String warning = getString(R.string.connect_fail_non_mac);
                Toast.makeText(context, warning, Toast.LENGTH_LONG).show();
                msgText.setText(warning);
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);

        // posManager and the views must exist before requestTermList, because its callbacks write
        // msgText and can lead to connectBluetooth.
        initPosManager();
        initViews();
        SystemUtils.enableBluetooth();
        requestTermList();
    }

    @Override
    protected void onDestroy() {
        // Closes and stops discovery only while connected, so an activity whose connection never
        // succeeded skips both calls.
        if (posManager != null && posManager.isConnected()) {
            posManager.Close();
            posManager.cancelBTDiscovery();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Scans terminals on a background thread and stops at the first one whose terminalType is "1"
     * and terminalCom is "TY02". For example, with [{type "1", com "TY01"}, {type "1", com
     * "TY02"}] the second is chosen. A JSON error on one entry skips only that entry. If none
     * matches, the no-MAC status is shown.
     */
    private void selectTerminal(final JSONArray terminals) {

        progressDialog = ProgressDialog.show(context, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);

        new Thread() {
            public void run() {
                for (int i = 0; i < terminals.length(); i++) {
                    try {
                        // Compares the raw values with String equals, so a terminalType stored as
                        // the JSON number 1 would not match.
                        if (terminals.getJSONObject(i).get("terminalType").equals("1")
                                && terminals.getJSONObject(i).get("terminalCom").equals("TY02")) {
                            termNo = (String) terminals.getJSONObject(i).get("termNo");
                            macAddress = (String) terminals.getJSONObject(i).get("macAddress");
                            showStatus(getString(R.string.pos_init_wait));
                            connectBluetooth();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                showStatus(getString(R.string.none_blue_mac_address));
            }
        }.start();
    }

    /**
     * Runs on its own thread because doSwipe blocks inside doTrade. An empty text does nothing,
     * and a lost connection shows an alert instead of swiping.
     */
    private void tryOpenPos(final String text) {
        new Thread() {
            public void run() {
                if (!TextUtils.isEmpty(text)) {
                    if (posManager.isConnected()) {
                        doSwipe(text);
                    } else {
                        showAlertDialog(text, getString(R.string.pos_didnt_connect));
                    }
                }
            }
        }.start();
    }

    /**
     * Picks the icon by matching the text. An exact match of the swipe prompt shows the connected
     * icon. Text containing the card-number prefix hides the icon and enables confirm. Anything
     * else, including pos_init_wait, shakes the help icon and shows the disconnected icon.
     */
    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgText.setText(status);
                signalIcon.setVisibility(View.VISIBLE);
                if (status.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else if (status.contains(getString(R.string.bankcard_no_colon))) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    AnimationUtils2.shake(helpIcon);
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                }
                // Checked on each call, so the first status after selectTerminal closes its
                // progress dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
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

    private void initViews() {
        AnimationUtils2.slideAcross(findViewById(R.id.activity_nfcread_iv_lefthand));
        posData = PosData.getInstance();
        amount = PosData.getInstance().getAmount();
        accountText = (TextView) findViewById(R.id.cashin_account_text);
        // Shows the PosData amount formatted by AmountFormatter with the yuan suffix appended.
        accountText.setText(AmountFormatter.format(amount) + "元");
        msgText = (TextView) findViewById(R.id.cashin_show_msg_text);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        helpIcon = titleBar.getHelpIcon();
        helpIcon.setOnClickListener(this);

        backButton = titleBar.getBtn_back();
        backButton.setOnClickListener(this);

        msgText.setText(getString(R.string.pos_init_wait));
        signalIcon = (ImageView) findViewById(R.id.signal_icon);
        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(this);
        // Stays disabled until showStatus receives the masked card-number text from saveAndNext.
        confirmButton.setClickable(false);
    }


    private void initPosManager() {

        posManager = HKMPOSManager.getHkmposManager(getApplicationContext());
        statusListener = new TianYuStatusListener();
        // A new TianYuStatusListener is registered with the application context each time.
        posManager.setListener(getApplicationContext(), statusListener);
    }

    /**
     * Called from selectTerminal's worker thread and starts another thread. Success only posts
     * openPosWhat, and the handler then rechecks the connection before any trade. The catch covers
     * only creating and starting the thread, not anything thrown inside run.
     */
    private void connectBluetooth() {
        showStatus(getString(R.string.start_connect_pos));

        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (posManager.isBTEnabled()) {

                        if (posManager.SetBlueToothAddress(macAddress)) {
                            handler.sendEmptyMessage(openPosWhat);
                        } else {
                            showStatus(getString(R.string.connect_fail_non_mac));
                        }
                    } else {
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
     * Runs on the doSwipe worker thread. The reader is closed before the data is handed on.
     */
    private void saveAndNext() {
        if (posManager.isConnected()) {
            posManager.Close();
            posManager.cancelBTDiscovery();
        }
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNo(cardNum);
        PosData.getInstance().setDeviceType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setReaderType("02");
        // Both tracks are joined with "|". A stripe read gives "track2|track3", while an IC read
        // gives "track2|" because encTrack3 was cleared.
        PosData.getInstance().setTrack(encTrack2 + "|" + encTrack3);


        PosData.getInstance().setRandomNum(randomNum);
        PosData.getInstance().setCardMode(cardMode);
        PosData.getInstance().setExpiryDate(expiryDate);
        PosData.getInstance().setCardSeqNo(cardSeqNo);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setReferenceNo(referenceNo);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        // This text contains the card-number prefix, so showStatus hides the signal icon and
        // enables confirm.
        showStatus(getString(R.string.bankcard_no_colon) + StringUtils.maskBankCard(cardNum));

        // Posted to the UI thread because checkWhiteCard takes the activity and this method runs
        // on a worker thread.
        TianYuSwingActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AuthDialogUtil.checkWhiteCard(TianYuSwingActivity.this, cardNum, amount, cardMode, false);
            }
        });


    }

    /**
     * 刷卡操作
     */
    void doSwipe(String text) {
        getString(R.string.pos_didnt_connect);
        // Only the open_pos text leads to a trade; any other text is ignored.
        if (text.equals(getString(R.string.open_pos))) {
            // The prompt is shown first because doTrade blocks until a card is read or an error
            // comes back.
            showStatus(getString(R.string.pos_opened_please_swing));
            int result = posManager.doTrade(
                    amount,
                    1,
                    "420",
                    "5960100007150911154303420",
                    60
            );
            if (result == 0) {
                // Values are read by key from the SDK map; keys that are absent yield null.
                Map<String, String> rt = posManager.getCardInfo();
                cardNum = rt.get("cardNum");
                expiryDate = rt.get("expiryDate");
                randomNum = rt.get("randomNum");
                icData = rt.get("icData");
                String serviceCode = rt.get("serviceCode");

                //增加判断 ic 卡不能使用 刷条
                if (serviceCode != null) {
                    if ((serviceCode.startsWith("2")) | (serviceCode.startsWith("6"))) {
                        showToast("请使用IC卡进行交易");
                        // Re-posting openPosWhat sends control back through the handler to a new
                        // trade, so the prompt repeats until a card that passes this check is
                        // used.
                        handler.sendEmptyMessage(openPosWhat);
                        return;
                    }
                }
                //前端定义icdata
                if (icData.equals("FFFFFFFFFFFFFFFFFFFFFFFF")) {
                    // On the stripe path both encrypted tracks are kept, and icData and cardSeqNo
                    // are emptied.
                    cardMode = "01";//磁条
                    encTrack2 = rt.get("encTrack2");
                    encTrack3 = rt.get("encTrack3");
                    //磁条消费 用icdata 代码
                    icData = "";
                    cardSeqNo = "";
                } else {
                    // On the IC path the card sequence number and track 2 are kept, and track 3 is
                    // cleared.
                    cardMode = "02";//IC卡
                    cardSeqNo = rt.get("cardSeqNum");
                    encTrack2 = rt.get("encTrack2");
                    encTrack3 = "";
                }
                saveAndNext();

            } else if (result == 41 | result == -41) {
                showStatus("刷卡操作失败,指令交互超时");
            } else if (result == 44 | result == -44) {
                showStatus("刷卡操作失败,卡号未获取成功");
            } else {
                showStatus("刷卡操作失败\n错误码:" + result);
            }

        }
    }

    /**
     * Sends a signed request with no parameters, and the loading dialog spans onStart to onFinish.
     * A non-empty termList starts the connection path, while an empty list asks the user to bind a
     * device. A response that is not successful leaves the message unchanged.
     */
    public void requestTermList() {

        HashMap<String, String> params = new HashMap<String, String>();

        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String statusCode) {
                handleRequestError();
                msgText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onSuccess(JSONObject jRoot) {
                try {
                    BasicResponse response = new BasicResponse(jRoot).process();
                    if (response.isSuccess()) {
                        JSONArray terminals = response.getBody().getJSONArray("termList");
                        if (terminals.length() > 0) {
                            selectTerminal(terminals);
                        } else {
                            msgText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    msgText.setText(getString(R.string.pos_connect_fail_net_invailable));
                }
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }

        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two request and result pairs handled here re-run the white-card check with the
        // stored card data. Every other result goes only to super.
        if (requestCode == AuthDialogUtil.ADD_MONEY_REQUEST && resultCode == AuthDialogUtil.WHITE_CARD_REQUEST) {
            AuthDialogUtil.checkWhiteCard(this, cardNum, amount, cardMode, false);
        } else if (requestCode == AuthDialogUtil.CREDIT_CHECK_REQUEST && resultCode == AuthDialogUtil.SIGNATURE_REQUEST) {
            AuthDialogUtil.checkWhiteCard(this, cardNum, amount, cardMode, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Clears the bind flag, the same flag the handler clears once a connection is confirmed,
        // before closing the screen.
        BluetoothBindWaiter.bindInProgress = false;
        finish();
    }

    @Override
    public void onClick(View v) {
        // Back and help come from the title bar; the confirm button's click falls through with no
        // action.
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            case R.id.common_title_iv_help:
                DialogUtils.showAlert(activity, getString(R.string.normal_question), getString(R.string.dialog_pos_help));
                break;
        }
    }
}
