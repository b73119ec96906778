/*
 * Drives a card-swipe payment screen against a Bluetooth card reader. On creation it sets up the
 * reader objects and views, then requests the user's bound terminals. A background thread takes
 * the first terminal of type "1" with com "DL02", keeps its terminal number and MAC address, and
 * connects. Reader callbacks in SwingListener post codes to uiHandler, which, while the BLE
 * manager reports a link, hands open and retry steps to handleStep to start or restart the swiper.
 * A finished read goes into the shared PosData singleton and on to a white-card check; a matching
 * activity result then opens the signature pad.
 */
package com.lk.td.pay.swing.donglian;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.cdc.SwipeController;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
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
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the device state listener of the BLE manager in initSwingDevice; reader
 * progress arrives through SwingListener.
 */
public class DongLianSwingActivity extends BaseActivity implements com.zaldalia.P84.lib.cdc.DeviceStateListener {

    /**
     * Read from PosData in initViews, formatted by AmountFormatter both for display and for
     * startSwiper, and written back to PosData in saveSwingResult.
     */
    private String amount;
    private TextView accountText;
    private TextView messageText;
    private PosData posData;
    private CommonTitleBar titleBar;
    private ImageView helpIcon;
    /**
     * termNo and macAddress stay empty until selectTerminal finds a match; connectPos and the
     * post-scan check treat an empty MAC as "no terminal".
     */
    private String termNo = "";
    private String macAddress = "";

    private ProgressDialog progressDialog;

    private Button confirmButton;

    private ImageView swingSignalIcon;

    // Message codes handled by uiHandler
    private final int msgDownloadKey = 0;

    /**
     * onConnected and msgDownloadKey lead to msgPosOpened, the error callbacks to msgSwingFailed,
     * and onCardInfo to msgCardRead.
     */
    private final int msgCardRead = 3;
    private final int msgPosOpened = 4;
    private final int msgSwingFailed = 5;

    /**
     * Filled by onCardInfo on each read and copied into PosData by saveSwingResult; fields that do
     * not apply to the card kind are reset to empty so a previous read cannot leak into the next
     * one.
     */
    private String cardNumber = "";
    private String track2 = "";
    private String track3 = "";
    private String expiryDate = "";
    private String random = "";
    private String cardSequence = "";
    private String cardMode = "";
    private String icData = "";

    /**
     * All three are set in initSwingDevice before any other use; swingReader.isConnected() gates
     * every step, while posDevice does the connecting and swiping.
     */
    private SwipeController posDevice = null;
    private SwingListener swingListener = null;
    private com.zaldalia.P84.lib.ble.BleManager swingReader = null;

    /**
     * finish() removes the calling screen from the back stack, so returning from the signature pad
     * does not land on the swipe screen again.
     */
    public static void openSignaturePad(Activity activity) {
        Intent intent = new Intent(activity, SignaturePadActivity.class);
        intent.putExtra("isBluetooth", false);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Created with the activity, so messages are handled on the main thread. Nothing is dispatched
     * unless the BLE manager reports a link; in that case the bind flag is cleared first.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            if (swingReader.isConnected()) {
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    // Each case passes a string resource as the step; handleStep compares the same
                    // resource texts, so the text doubles as the step identifier.
                    case msgDownloadKey: {
                        String status = getString(R.string.download_trackkey);
                        runWhenConnected(status);
                        break;
                    }
                    case msgCardRead: {
                        // Runs the save on the main thread, where showStatus and the white-card
                        // dialog are expected.
                        saveSwingResult();
                        break;
                    }
                    case msgPosOpened: {
                        String status = getString(R.string.open_pos);
                        runWhenConnected(status);
                        break;
                    }
                    case msgSwingFailed: {
                        String status = getString(R.string.swing_fail);
                        runWhenConnected(status);
                        break;
                    }

                    default:
                        break;
                }
            } else {
                String status = getString(R.string.connect_fail_non_mac);
                messageText.setText(status);
            }

            return false;
        }
    });

    /**
     * Posts to the UI thread so worker threads and reader callbacks can call it. The icon state is
     * picked from the text: an exact case-insensitive match of the "opened, please swipe" text
     * shows the connected icon. Text containing the card-number label, as saveSwingResult sends,
     * hides the icon and enables confirm. Anything else shakes the help icon and shows the
     * disconnected icon. Any showing progress dialog is dismissed in every case.
     */
    private void showStatus(final String statusMsg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                messageText.setText(statusMsg);
                swingSignalIcon.setVisibility(View.VISIBLE);
                if (statusMsg.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    swingSignalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else if (statusMsg.contains(getString(R.string.bankcard_no_colon))) {
                    swingSignalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    AnimationUtils2.shake(helpIcon);
                    swingSignalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Scans off the main thread. The break keeps the first matching entry. An entry missing a key
     * throws JSONException, which is logged, and the loop moves on to the next entry.
     */
    private void selectTerminal(JSONArray termList) {

        Thread t = new Thread() {
            public void run() {

                for (int i = 0; i < termList.length(); i++) {
                    try {
                        // Values are compared with String.equals, so only string "1" and "DL02"
                        // match; a numeric 1 in the JSON would not.
                        if (termList.getJSONObject(i).get("terminalType").equals("1")
                                && termList.getJSONObject(i).get("terminalCom").equals("DL02")) {
                            termNo = (String) termList.getJSONObject(i).get("termNo");
                            macAddress = (String) termList.getJSONObject(i).get("macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // With no match, macAddress keeps its initial empty value and the no-MAC status is
                // shown instead of connecting.
                if (!TextUtils.isEmpty(macAddress)) {
                    showStatus(getString(R.string.pos_init_wait));
                    connectPos();
                } else {
                    showStatus(getString(R.string.none_blue_mac_address));
                }

            }
        };
        t.start();
    }

    /**
     * Queues the step on the shared executor and checks the link again when it runs, since it may
     * have dropped after uiHandler's check; a lost link shows a dialog instead of running the
     * step.
     */
    private void runWhenConnected(final String step) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (swingReader.isConnected()) {
                    handleStep(step);
                } else {
                    showMessageDialog(step, getString(R.string.pos_didnt_connect));
                }

            }
        };
        NewlandExecutor.getInstance().execute(runnable);
    }

    /**
     * Returns early only when a reader exists and is not connected. For open, it sets parameters
     * (1, 2) and starts the swiper with the formatted amount and 30. The download step just posts
     * msgPosOpened, which comes back here as open. For failure, it stops the swiper and starts it
     * again the same way, so every reported error restarts the wait for a card while the link
     * holds.
     */
    private void handleStep(String step) {
        if (swingReader != null && !swingReader.isConnected()) {
            return;
        }
        if (step.equals(getString(R.string.open_pos))) {
            showStatus(getString(R.string.pos_opened));
            posDevice.setSwiperParameter(1, 2);
            posDevice.startSwiper(AmountFormatter.format(amount), 30L);
        } else if (step.equals(getString(R.string.download_trackkey))) {
            uiHandler.sendEmptyMessage(msgPosOpened);
        } else if (step.equals(getString(R.string.swing_fail))) {
            posDevice.stopSwiper();
            posDevice.setSwiperParameter(1, 2);
            posDevice.startSwiper(AmountFormatter.format(amount), 30L);
        }
    }

    /**
     * The swipe controller's callbacks. onConnected starts the first swipe; onPbocLog,
     * onResetFailed and onError each show a status and post msgSwingFailed, which restarts the
     * swiper.
     */
    class SwingListener implements com.zaldalia.P84.lib.cdc.SwipeListener {
        @Override
        public void onWaitingForCard() {

        }

        @Override
        public void onCardDetected() {

        }

        @Override
        public void onCardInfo(Map<String, String> cardMap) {
            // ICCARDFLAG "2" or "3" means IC mode "02", taking ICDATA and CRDSQN and clearing
            // track3. Any other value, including a missing flag, means mode "01", taking TRACK3
            // and clearing IC data and the card sequence. For example "3" gives cardMode "02".
            // Keys absent from the map leave their fields null.
            String isIC = cardMap.get("ICCARDFLAG");
            Logger2.printWithTag("isIC", isIC);
            String cardType = cardMap.get("CRADTYPE");
            if (isIC != null && (isIC.equals("2") || isIC.equals("3"))) {
                cardMode = "02";
                track2 = cardMap.get("TRACK2");
                random = cardMap.get("RANDOM");
                cardNumber = cardMap.get("CARDNUMBER");
                cardSequence = cardMap.get("CRDSQN");
                expiryDate = cardMap.get("EXPIRED");
                icData = cardMap.get("ICDATA");
                track3 = "";
                // The read is saved only if uiHandler still sees the reader connected when the
                // message is handled.
                uiHandler.sendEmptyMessage(msgCardRead);
            } else {
                cardMode = "01";
                track2 = cardMap.get("TRACK2");
                random = cardMap.get("RANDOM");
                cardNumber = cardMap.get("CARDNUMBER");
                cardSequence = "";
                expiryDate = cardMap.get("EXPIRED");
                icData = "";
                track3 = cardMap.get("TRACK3");
                uiHandler.sendEmptyMessage(msgCardRead);
            }
        }

        @Override
        public void onConnected() {
            // Posting msgPosOpened is what starts the first swipe after a connection.
            showStatus(getString(R.string.connected));
            uiHandler.sendEmptyMessage(msgPosOpened);
        }

        @Override
        public void onDisconnected() {
            // Only reports the loss; no reconnect is attempted here.
            showStatus(getString(R.string.pos_connect_fail_try_again));
        }

        @Override
        public void onDeviceNotConnected() {


        }

        @Override
        public void onScanFinished() {

        }

        @Override
        public void onConnectionInterrupted() {

        }

        @Override
        public void onExtraInfo(Map<String, String> cardMap) {

        }

        @Override
        public void onInputPin() {

        }

        @Override
        public void onPbocLog() {
            showStatus(getString(R.string.dont_use_icswing));
            uiHandler.sendEmptyMessage(msgSwingFailed);
        }

        @Override
        public void onResetFailed() {
            showStatus(getString(R.string.swing_timeout_tryagain));
            uiHandler.sendEmptyMessage(msgSwingFailed);
        }

        @Override
        public void onDevicesFound(List<DcBleDevice> devices) {
        }

        @Override
        public void onError(int error) {
            showStatus(getString(R.string.swing_fail_try_again));
            uiHandler.sendEmptyMessage(msgSwingFailed);
        }

        @Override
        public void onPinBlock(String message) {

        }
    }


    private void initSwingDevice() {

        // getInstance calls suggest shared instances; this activity is passed in as the state
        // listener, and the controller gets a fresh SwingListener each time the screen is created.
        swingReader = com.zaldalia.P84.lib.ble.BleManager.getInstance(getApplicationContext(), this);
        swingListener = new SwingListener();
        posDevice = com.zaldalia.P84.lib.cdc.SwipeControllerProxy.getInstance(getApplication());
        posDevice.setListener(swingListener);
    }

    /**
     * The confirm button is made unclickable here and only enabled by showStatus once a card
     * number is displayed.
     */
    private void initViews() {

        posData = PosData.getInstance();
        amount = PosData.getInstance().getAmount();
        accountText = ((TextView) findViewById(R.id.cashin_account_text));
        accountText.setText(AmountFormatter.format(amount)
                + "元");
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);

        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        helpIcon = titleBar.getHelpIcon();
        helpIcon.setOnClickListener(clickListener);
        titleBar.bindActivity(this, true);

        swingSignalIcon = (ImageView) findViewById(R.id.signal_icon);
        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(clickListener);
        confirmButton.setClickable(false);
    }

    /**
     * Sends a signed request with no parameters. Loading is shown in onStart and hidden in
     * onFinish. Only a successful processed response with a non-empty termList goes on to
     * selectTerminal; an empty list asks the user to bind a device.
     */
    private void loadBindDevices() {
        Map<String, String> paramsMap = new HashMap<String, String>();

        ApiClient.sendSignedRequest(DongLianSwingActivity.this,
                JsonFileNames.te0002Json, paramsMap, new ResultListener() {

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger2.logToFile("donglian_BIND_DEVICE_LIST", response);

                        try {
                            BasicResponse basicResponse = new BasicResponse(response);

                            basicResponse = basicResponse.process();

                            if (basicResponse.isSuccess()) {
                                JSONObject body = basicResponse.getBody();

                                JSONArray termList = body.getJSONArray("termList");

                                if (termList.length() > 0) {
                                    selectTerminal(termList);
                                } else {
                                    messageText.setText(getString(R.string.go_equp_bind));
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String e) {

                        onNetworkError();

                        messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
                    }

                    @Override
                    public void onFinish() {
                        hideLoading();
                    }
                });
    }

    /**
     * Disconnecting before connecting drops any earlier link before dialling the chosen MAC with
     * 20 as the timeout argument; the MAC is checked again because this may run after it changed.
     */
    private void connectPos() {
        new Thread(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(macAddress)) {
                    showStatus(getString(R.string.start_connect_pos));
                    posDevice.disconnectDevice();
                    posDevice.connectDevice(macAddress, 20L);
                } else {
                    showStatus(getString(R.string.connect_fail_non_mac));
                }
            }
        }).start();
    }

    /**
     * The debounced listener is shared by the help icon and the confirm button; only the back and
     * help ids have cases.
     */
    DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.common_title_back: {
                    onBackPressed();
                }
                break;

                case R.id.common_title_iv_help: {
                    DialogUtils.showAlert(DongLianSwingActivity.context,
                            getString(R.string.normal_question),
                            getString(R.string.dialog_pos_help));
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Marks the trade and device type as "02" and joins the tracks with "|". A magstripe read
     * gives "track2|track3", while an IC read gives "track2|" because track3 was cleared. The
     * masked card number then goes through showStatus, which enables confirm, before the
     * white-card check runs.
     */
    private void saveSwingResult() {
        PosData.getInstance().setAmount(amount);
        PosData.getInstance().setCardNo(cardNumber);
        PosData.getInstance().setTradeType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setDeviceType("02");
        PosData.getInstance().setTrackData(track2 + "|" + track3);
        PosData.getInstance().setRandom(random);
        PosData.getInstance().setCardMode(cardMode);
        PosData.getInstance().setExpiryDate(expiryDate);
        PosData.getInstance().setCardSequence(cardSequence);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        showStatus(getString(R.string.bankcard_no_colon)
                + StringUtils.maskBankCard(cardNumber));

        AuthDialogUtil.checkWhiteCard(this, cardNumber, amount, cardMode, false);
    }

    @Override
    public void onScanStateChanged(int state, DcBleDevice bleDevice) {

    }

    @Override
    public void onConnectionStateChanged(int state, DcBleDevice bleDevice) {

    }

    /**
     * Only the add-money request returning the white-card result opens the signature pad and
     * closes this screen; super is still called for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AuthDialogUtil.ADD_MONEY_REQUEST
                && resultCode == AuthDialogUtil.WHITE_CARD_REQUEST) {
            openSignaturePad(DongLianSwingActivity.this);
        }



        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Teardown runs only while the BLE manager reports a link. Setting posDevice to null
     * afterwards makes onDestroy skip its release of the controller.
     */
    @Override
    public void onBackPressed() {
        BluetoothBindWaiter.bindInProgress = false;
        if(swingReader!=null && swingReader.isConnected()){
            swingReader.stopSwiper();
            swingReader.disconnect();
            if(posDevice!=null) {
                posDevice.stopSwiper();
                posDevice.disconnectDevice();
                posDevice.release();
                posDevice = null;
            }
        }

        finish();
    }

    /**
     * Order matters: the reader objects must exist before the views are set up and before the
     * terminal request can lead to connectPos and uiHandler using them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);

        initSwingDevice();
        initViews();
        loadBindDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This repeats the teardown of onBackPressed and otherwise still releases posDevice, so
        // leaving by back and then being destroyed can run it twice if f() is still true.
        if(swingReader!=null && swingReader.isConnected()){
            swingReader.stopSwiper();
            swingReader.disconnect();
            if(posDevice!=null) {
                posDevice.stopSwiper();
                posDevice.disconnectDevice();
                // Unlike onBackPressed, posDevice is not cleared to null after release here.
                posDevice.release();
            }
        } else if(posDevice!=null) {
            posDevice.release();
        }
    }
}
