/*
 * Reads a bank card on a Bluetooth card reader to pay the amount already held in the PosData
 * singleton. Startup follows the same order as the balance screen: build the SwiperController, set
 * up the views and fetch the terminal list. A worker thread then picks the first terminalType "1"
 * / terminalCom "ZF02" entry and connects to its MAC address. Reader callbacks post message codes
 * to a main-thread Handler, which runs named steps on NewlandExecutor to start the reader with the
 * formatted amount. After a read, the card fields go into PosData and the masked card number is
 * shown, which makes the confirm button clickable; pressing it hands the card data to
 * AuthDialogUtil.checkWhiteCard.
 */
package com.lk.td.pay.swing.zhongfu;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.inter.AFCardType;
import com.zenrebex.anf01.lib.inter.SwiperCallback;
import com.zenrebex.anf01.lib.inter.SwiperController;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AnimationUtils2;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwiperCallback so reader events arrive in the override methods. Clicks go through the
 * debounced clickListener at the end of the class instead.
 */
public class ANFUSwingActivity extends BaseActivity implements SwiperCallback {
    private CommonTitleBar titleBar;
    private ImageView helpIcon;
    private TextView msgText;

    /**
     * Loaded from PosData in initViews and written back unchanged in saveAndFinish. checkWhiteCard
     * receives this raw value, while the reader and the label receive the AmountFormatter form.
     */
    private String amount;
    private ProgressDialog progressDialog = null;

    private String termNo = "";
    private String macAddress = "";

    /**
     * Message codes read by handler; each maps either to a step name for dispatchStep or to
     * saveAndFinish.
     */
    private final int msgDownloadTrackKey = 0;
    private final int msgSwingSuccess = 3;
    private final int msgOpenPos = 4;
    private final int msgSwingFail = 5;
    private TextView amountText;
    /**
     * Written by onTrackDataReady and copied into PosData by saveAndFinish. cardNumber, amount and
     * cardFlag are also passed to checkWhiteCard when confirm is pressed.
     */
    private String cardNumber = "";
    private String track2 = "";
    private String track3 = "";
    private String expiryDate = "";
    private String randomNumber = "";
    private String cardSequence = "";
    private String cardFlag = "";
    private String icData = "";
    private ImageView signalIcon;
    private Button confirmButton;
    /**
     * Holds the PosData singleton, though the rest of the class calls PosData.getInstance()
     * directly.
     */
    private PosData posData;

    /**
     * Read in onConnected after onDestroy sets it; volatile makes the write visible to the
     * callback's thread.
     */
    private volatile boolean destroyed = false;
    private SwiperController bleManager = null;
    /**
     * Runs on the main thread because it is created during construction. Unlike the balance
     * screen, msgSwingSuccess leads to saveAndFinish, which keeps this screen open. Messages that
     * arrive while the reader is disconnected only produce a toast and status text.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (bleManager.isConnected()) {
                //disable bind event automatic
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case msgDownloadTrackKey:
                        dispatchStep(getString(R.string.download_trackkey));
                        break;
                    case msgSwingSuccess:
                        saveAndFinish();
                        break;
                    case msgOpenPos:
                        dispatchStep(getString(R.string.open_pos));
                        break;
                    case msgSwingFail:
                        dispatchStep(getString(R.string.swing_fail));
                        break;
                    default:
                        break;
                }
            } else {
                String message = getString(R.string.connect_fail_non_mac);
                Toast.makeText(ANFUSwingActivity.this, message, Toast.LENGTH_LONG).show();
                msgText.setText(message);
            }
            return false;
        }
    });


    /**
     * Stops at the first entry whose terminalType is "1" and terminalCom is "ZF02". A
     * JSONException on one entry is printed and the search continues. With no match, macAddress
     * stays empty and connecting is not attempted.
     */
    private void initTerminal(final JSONArray array) {
        new Thread() {
            public void run() {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        if (array.getJSONObject(i).get("terminalType").equals("1") && array.getJSONObject(i).get("terminalCom").equals("ZF02")) {
                            termNo = (String) array.getJSONObject(i).get("termNo");
                            macAddress = (String) array.getJSONObject(i).get("macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(macAddress)) {
                    showMessage(getString(R.string.pos_init_wait));
                    connectPos();
                } else {
                    showMessage(getString(R.string.none_blue_mac_address));
                }


            }
        }.start();
    }

    /**
     * Besides setting the text, it picks the signal icon by comparing the text. The exact
     * pos_opened_please_swing text shows the connected icon. Text containing bankcard_no_colon
     * hides the icon and makes the confirm button clickable; this is the only place that enables
     * it. Any other text shakes the help icon and shows the disconnected icon.
     */
    private void showMessage(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msgText.setText(text);
                signalIcon.setVisibility(View.VISIBLE);
                if (text.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else if (text.contains(getString(R.string.bankcard_no_colon))) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    AnimationUtils2.shake(helpIcon);
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Moves the step onto NewlandExecutor and checks the connection again there, because the link
     * may drop after posting; a dropped link goes to showErrorDialog.
     */
    private void dispatchStep(final String stepName) {
        NewlandExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (bleManager.isConnected()) {
                    handleStep(stepName);
                } else {
                    showErrorDialog(stepName, getString(R.string.pos_didnt_connect));
                }
            }
        });

    }

    /**
     * The open step and the failure retry both call startPos with AmountFormatter.format(amount).
     * The track-key step only queues msgOpenPos.
     */
    private void handleStep(String stepName) {
        if (bleManager.isConnected()) {
            if (stepName.equals(getString(R.string.open_pos))) {
                showMessage(getString(R.string.pos_opened));
                bleManager.setSwiperParameter(1, new Integer(2));
                bleManager.startPos(AmountFormatter.format(amount), 30L);
            } else if (stepName.equals(getString(R.string.download_trackkey))) {
                handler.sendEmptyMessage(msgOpenPos);
            } else if (stepName.equals(getString(R.string.swing_fail))) {
                bleManager.setSwiperParameter(1, new Integer(2));
                bleManager.startPos(AmountFormatter.format(amount), 30L);
            }
        }
    }

    private void initBleManager() {
        bleManager = new SwiperController(getApplicationContext(), ANFUSwingActivity.this);
        SystemUtils.enableBluetooth();
    }


    /**
     * The amount must already be in PosData before this screen starts; the label shows its
     * formatted form followed by 元. setClickable(false) comes after setOnClickListener because
     * setting a listener makes an Android view clickable, and the button must stay disabled until
     * a card is read.
     */
    private void initViews() {
        posData = PosData.getInstance();
        amount = PosData.getInstance().getAmount();
        amountText = (TextView) findViewById(R.id.cashin_account_text);
        amountText.setText(AmountFormatter.format(amount) + "元");

        msgText = (TextView) findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        helpIcon = titleBar.getHelpIcon();
        helpIcon.setOnClickListener(clickListener);
        titleBar.bindActivity(this, true);

        signalIcon = (ImageView) findViewById(R.id.signal_icon);
        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(clickListener);
        confirmButton.setClickable(false);
    }

    /**
     * 加载终端信息
     */
    private void loadTerminals() {
        Map<String, String> params = new HashMap<String, String>();
        // Unlike the balance screen, an empty termList only changes the message text and disables
        // nothing.
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BasicResponse br = new BasicResponse(response).process();
                    if (br.isSuccess()) {
                        JSONObject object = br.getBody();
                        JSONArray array = object.getJSONArray("termList");
                        //false that you hadn't bind one equipment at least
                        if (array.length() > 0) {
                            initTerminal(array);
                        } else {
                            msgText.setText(getString(R.string.go_equp_bind));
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

            @Override
            public void onError(String message) {
                handleRequestError();
                msgText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }
        });

    }

    /**
     * Connects on a new thread with the MAC address and 20L. The result comes back through
     * onConnected.
     */
    private void connectPos() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final String message;
                if (!TextUtils.isEmpty(macAddress)) {
                    message = getString(R.string.start_connect_pos);
                    showMessage(message);
                    bleManager.connectDevice(macAddress, 20L);
                } else {
                    message = getString(R.string.connect_fail_non_mac);
                    showMessage(message);
                }

            }
        }).start();
    }


    /**
     * Closes the link and stores the fields in PosData, joining the tracks as track2|track3, for
     * example "<track2>|" when track3 is empty. It does not leave the screen. The message it shows
     * starts with bankcard_no_colon followed by the output of StringUtils.maskBankCard, and that
     * prefix is what makes showMessage enable the confirm button.
     */
    private void saveAndFinish() {
        if (bleManager.isConnected()) {
            bleManager.disconnectDevice();
        }
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNumber(cardNumber);
        PosData.getInstance().setTransType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTradeType("02");
        PosData.getInstance().setTrackData(track2 + "|" + track3);
        PosData.getInstance().setRandomNumber(randomNumber);
        PosData.getInstance().setCardFlag(cardFlag);
        PosData.getInstance().setExpiryDate(expiryDate);
        PosData.getInstance().setCardSequence(cardSequence);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        showMessage(getString(R.string.bankcard_no_colon) + StringUtils.maskBankCard(cardNumber));
    }


    @Override
    public void onNotConnected() {

    }

    /**
     * Shows a retry message and posts msgSwingFail, which starts the reader again; the code
     * argument is not used.
     */
    @Override
    public void onError(int code) {

        showMessage(getString(R.string.swing_fail_try_again));
        handler.sendEmptyMessage(msgSwingFail);

    }

    @Override
    public void onCardTypeDetected(AFCardType type) {
        showMessage("正在读卡...");
    }


    @Override
    public void onAmountInput(String s) {

    }

    @Override
    public void onDevicesFound(List<AFBleDevice> afBleDevices) {

    }

    @Override
    public void onDeviceInfo(Map<String, String> map) {

    }

    /**
     * A connection that completes after onDestroy is closed immediately. Otherwise msgOpenPos
     * starts the open step.
     */
    @Override
    public void onConnected() {
        if (destroyed) {
            if (bleManager != null) {
                bleManager.disconnectDevice();
            }
            return;
        }
        showMessage(getString(R.string.connected));
        handler.sendEmptyMessage(msgOpenPos);

    }

    @Override
    public void onScanOver() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onIcCardFlag(int flag) {
    }


    @Override
    public void onPinEntered() {

    }


    @Override
    public void onPinBlockReady(Map<String, String> map) {

    }

    // Card data read by the reader; ICCARDFLAG "01" marks an IC card
    @Override
    public void onTrackDataReady(Map<String, String> map) {
        String iccardFlag = map.get("ICCARDFLAG");
        // IC cards get cardFlag "02" and take CRDSQN and ICDATA with an empty track3. Other cards
        // get "01", take TRACK3 and clear the IC fields.
        if (iccardFlag != null && iccardFlag.equals("01")) {
            cardFlag = "02";
            cardNumber = map.get("CARDNUMBER");
            track2 = map.get("TRACK2");
            randomNumber = map.get("RANDOM");
            cardSequence = map.get("CRDSQN");
            expiryDate = map.get("EXPIRED");
            icData = map.get("ICDATA");
            track3 = "";
            handler.sendEmptyMessage(msgSwingSuccess);

        } else {
            cardFlag = "01";
            track2 = map.get("TRACK2");
            cardSequence = "";
            icData = "";
            track3 = map.get("TRACK3");
            cardNumber = map.get("CARDNUMBER");
            randomNumber = map.get("RANDOM");
            expiryDate = map.get("EXPIRED");
            handler.sendEmptyMessage(msgSwingSuccess);

        }
    }

    @Override
    public void onSwipeSuccess() {
        showMessage(getString(R.string.pos_connect_fail_try_again));
    }


    /**
     * Each timeout or cancel posts msgSwingFail, starting a fresh read.
     */
    @Override
    public void onCancelled() {
        showMessage(getString(R.string.swing_timeout_tryagain));
        handler.sendEmptyMessage(msgSwingFail);
    }

    @Override
    public void onDeviceBusy() {

    }

    /**
     * Treated like a cancel: the message is shown, then the reader restarts through msgSwingFail.
     */
    @Override
    public void onDeviceError() {
        showMessage(getString(R.string.dont_use_icswing));
        handler.sendEmptyMessage(msgSwingFail);
    }

    @Override
    public void onTransactionStart() {

    }


    /**
     * Clears the global bindInProgress flag and disconnects before finishing; the back button in
     * clickListener routes here too.
     */
    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        if (bleManager.isConnected()) {
            bleManager.disconnectDevice();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initBleManager();
        initViews();
        loadTerminals();
    }


    /**
     * Sets destroyed for onConnected to check. bleManager is set to null only inside the connected
     * branch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (bleManager != null && bleManager.isConnected()) {
            bleManager.disconnectDevice();
            bleManager = null;
        }
    }

    /**
     * onSingleClick receives clicks through DebouncedClickListener. The help alert uses the static
     * currentActivity, reached through this class, as its host. Confirm passes the unformatted
     * amount with false as the last argument, and it only responds once showMessage has made the
     * button clickable.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.common_title_back:
                    onBackPressed();
                    break;
                case R.id.common_title_iv_help:
                    DialogUtils.showAlert(ANFUSwingActivity.currentActivity, getString(R.string.normal_question), getString(R.string.dialog_pos_help));
                    break;
                case R.id.btn_comfirm:
                    AuthDialogUtil.checkWhiteCard(ANFUSwingActivity.this, cardNumber, amount, cardFlag, false);
                    break;
            }
        }
    };
}
