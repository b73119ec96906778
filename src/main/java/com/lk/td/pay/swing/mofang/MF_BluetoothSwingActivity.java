/*
 * Runs a card payment through a Bluetooth card reader driven by the static Controller API.
 * onCreate initialises the controller, builds the views and requests the user's terminal list from
 * the server. The first matching list entry supplies a terminal number and MAC address. A
 * background thread connects to that reader and, on success, signals messageHandler, which opens
 * the reader on another background thread. The card read fills the card fields, which
 * saveAndNavigate copies into the PosData singleton before passing the card number, amount and
 * swipe type to AuthDialogUtil.checkWhiteCard. Background threads change views only through
 * showMessage, and the reader is disconnected on pause, destroy and back.
 */
package com.lk.td.pay.swing.mofang;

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
import com.lk.td.pay.zxb.R;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AnimationUtils2;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controller;
import com.mf.mpos.pub.result.DataResult;
import com.mf.mpos.pub.result.EmvStartResult;
import com.mf.mpos.pub.result.PanResult;
import com.mf.mpos.pub.result.SwipeResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MF_BluetoothSwingActivity extends BaseActivity implements
        View.OnClickListener {
    private CommonTitleBar titleBar;
    private ImageView titleHelpIcon, signalIcon;
    private LinearLayout titleBackButton;

    private TextView amountText, messageText;
    private String cardAmount;// 交易金额
    private Button confirmButton;
    private ProgressDialog progressDialog;

    /**
     * Both values are set on the findTerminal thread from the chosen list entry and read by
     * connectPos. macAddress must be non-empty for connectPos to try a connection.
     */
    private String terminalNo = "", macAddress = "";
    /**
     * Message code that makes messageHandler open the card reader. openCardReader sends the codes
     * 11, 22, 33 and 44 for the other card outcomes.
     */
    private final int openPosMessage = 0x04;
    /**
     * Card fields filled by handleMagCard or handleIcCard and copied into PosData by
     * saveAndNavigate. Each keeps its previous value until a later read assigns it again.
     */
    private String cardNumber = "";
    private String trackData1 = "";
    private String trackData2 = "";
    private String expiryDate = "";
    private String pinBlock = "";
    private String remark = "";
    private String icData = "";
    /**
     * swipeType is "01" after a magnetic stripe read and "02" after a chip read. It is also passed
     * to checkWhiteCard.
     */
    private String swipeType = "";
    private String icCardData = "";
    private PosData posData;

    /**
     * The handler is created while the activity is constructed, so its callback runs on the main
     * thread and may touch views directly. If the controller reports no connection, every message
     * is replaced by a connection-failure toast and status text.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (Controller.isConnected()) {
                // A live connection ends the global bind wait whatever the message code.
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case openPosMessage:
                        connectAndSwipe(getString(R.string.open_pos));
                        break;
                    case 11:
                        showMessage("无法识别RIID卡！");
                        break;
                    case 22:
                        showMessage(getString(R.string.dont_use_icswing));
                        break;
                    case 33:
                        showMessage(getString(R.string.swing_timeout_tryagain));
                        break;
                    case 44:
                        showMessage(getString(R.string.bankcard_verification_fail));
                        break;
                }
            } else {
                String tips = getString(R.string.connect_fail_non_mac);
                Toast.makeText(MF_BluetoothSwingActivity.this, tips, Toast.LENGTH_LONG).show();
                messageText.setText(tips);
            }
            return false;
        }
    });

    /**
     * 处理刷磁条卡
     */
    private void handleMagCard(SwipeResult swipeResult) {
        // Runs on the reader thread started by connectAndSwipe. A failed swipe, a non-stripe card
        // type or a failed track read all end with the same retry message and leave the card
        // fields unchanged.
        if (swipeResult.result.equals(CommEnum.COMMRET.NOERROR)) {
            // 读取磁条卡信息
            if (swipeResult.swipeCardType == CommEnum.SWIPECARDTYPE.MAGCARD) {
                showMessage("正在读取磁条卡信息");
                // Reads combined track data unmasked. The fields below are filled from the result
                // members exactly as assigned.
                PanResult panResult = Controller.readCardTrack(
                        CommEnum.READCARDTRACK.COMBINED_N, CommEnum.PANMASK.NOMASK);
                if (panResult.result.equals(CommEnum.COMMRET.NOERROR)) {
                    cardNumber = panResult.pan;
                    trackData1 = panResult.holderName;
                    trackData2 = panResult.cardExpiry;
                    expiryDate = panResult.track2;
                    pinBlock = StringUtils.bytesToHex(panResult.track);
                    // Marks a stripe read. The chip fields are cleared so that values from an
                    // earlier chip read are not stored in PosData.
                    swipeType = "01";
                    icData = "";
                    icCardData = "";
                    saveAndNavigate();
                } else {
                    showMessage(getString(R.string.swing_fail_try_again));
                }
                // The progress dismissal runs whether or not the track read succeeded.
                DialogUtils.dismissProgress(MF_BluetoothSwingActivity.this);
            } else {
                showMessage(getString(R.string.swing_fail_try_again));
            }
        } else {
            showMessage(getString(R.string.swing_fail_try_again));
        }
    }

    /**
     * Scans on a new thread and stops at the first entry whose terminalType is "1" and whose
     * terminalCom is "MF02". The values are compared as strings, so a numeric JSON value does not
     * match. An entry missing one of the keys throws JSONException, which is logged, and the entry
     * is skipped.
     */
    private void findTerminal(final JSONArray terminalList) {
        progressDialog = ProgressDialog.show(MF_BluetoothSwingActivity.this, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog but a touch outside cannot. The next showMessage call
        // dismisses it.
        progressDialog.setCancelable(true);
        new Thread() {
            public void run() {
                for (int i = 0; i < terminalList.length(); i++) {
                    try {
                        if (terminalList.getJSONObject(i).get("terminalType")
                                .equals("1")
                                && terminalList.getJSONObject(i)
                                .get("terminalCom").equals("MF02")) {
                            terminalNo = (String) terminalList
                                    .getJSONObject(i).get("termNo");
                            macAddress = (String) terminalList
                                    .getJSONObject(i).get("macAddress");
                            showMessage(getString(R.string.pos_init_wait));
                            // connectPos starts its own thread, so this scan thread ends right
                            // after it.
                            connectPos();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached only when no entry matched.
                showMessage(getString(R.string.none_blue_mac_address));
            }

        }.start();
    }

    /**
     * 处理IC卡
     */
    private void handleIcCard(SwipeResult openCardResult) {
        // Runs on the reader thread. It starts an EMV sale for cardAmount, accepts three start
        // outcomes (SUCC, ONLINE and ACCEPT), then fetches the transaction TLV data.
        // Long.parseLong throws NumberFormatException for a null or non-numeric amount such as
        // "12.50", while "1250" becomes 1250.
        if (openCardResult.result.equals(CommEnum.COMMRET.NOERROR)) {
            if (openCardResult.swipeCardType
                    .equals(CommEnum.SWIPECARDTYPE.ICCARD)) {
                showMessage("正在读取IC卡信息...");
                EmvStartResult emvStartResult = Controller.startEmvTransaction(
                        Long.parseLong(cardAmount), 0,
                        CommEnum.TRANSTYPE.FUNC_SALE,
                        CommEnum.ECASHPERMIT.FORBIT, CommEnum.EMVEXECTYPE.FULL,
                        CommEnum.FORCEONLINE.YES);
                if (emvStartResult.result.equals(CommEnum.COMMRET.NOERROR)) {
                    if (emvStartResult.emvResult
                            .equals(CommEnum.STARTEMVRESULT.SUCC)
                            || emvStartResult.emvResult
                            .equals(CommEnum.STARTEMVRESULT.ONLINE)
                            || emvStartResult.emvResult
                            .equals(CommEnum.STARTEMVRESULT.ACCEPT)) {
                        DataResult dataResult = Controller.sendTransactionTlv(
                                CommEnum.TRANSTYPE.FUNC_SALE, true);
                        if (dataResult.result.equals(CommEnum.COMMRET.NOERROR)) {
                            // Fills the card fields from the DataResult members as assigned.
                            // trackData2 is emptied, and swipeType "02" marks a chip read.
                            cardNumber = dataResult.number;
                            trackData1 = dataResult.expiry;
                            trackData2 = "";
                            expiryDate = dataResult.label;
                            pinBlock = StringUtils
                                    .bytesToHex(dataResult.signature);
                            swipeType = "02";
                            icData = dataResult.name;
                            icCardData = StringUtils
                                    .bytesToHex(dataResult.data);
                            saveAndNavigate();
                        }
                        // Queried after the TLV step whatever its result.
                        Controller.queryDeviceStatus();

                        // cardNumber is still empty when the TLV step failed and no earlier read
                        // had filled it, which gives the insert-card message.
                        if (cardNumber == null
                                || TextUtils.isEmpty(cardNumber)) {
                            showMessage("读取IC卡失败，请将卡片插入读卡器！");
                        }
                    } else {
                        showMessage("读取IC卡失败，请将卡片插入读卡器！");
                    }
                } else {
                    showMessage("读取IC卡失败，请将卡片插入读卡器！");
                }
            } else {
                showMessage("读取IC卡失败，请将卡片插入读卡器！");
            }
        } else {
            showMessage("读取IC卡失败，请将卡片插入读卡器！");
        }
    }

    /**
     * Opens the reader on a new thread so the blocking card calls stay off the UI thread.
     * checkReady is sent only to a connected reader, and the connection is checked again after it
     * before openCardReader runs.
     */
    private void connectAndSwipe(final String action) {
        new Thread() {
            public void run() {
                if (Controller.isConnected()) {
                    Controller.checkReady();
                }
                if (!Controller.isConnected()) {
                    showTipDialog(action, "终端未连接,请先连接终端..");
                    return;
                } else {
                    openCardReader(action);
                }
            }

            ;
        }.start();
    }

    /**
     * 显示提示信息
     */
    private void showMessage(final String text) {
        // Every view change is posted to the UI thread, so background threads can call this
        // directly. The icon and button state depend on the text: the exact ready text shows the
        // connected icon, and text containing the card-number label hides the icon and makes the
        // confirm button clickable. Any other text shakes the help icon and shows the disconnected
        // icon.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                messageText.setText(text);
                signalIcon.setVisibility(View.VISIBLE);
                if (text.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else if (text.contains(getString(R.string.bankcard_no_colon))) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    AnimationUtils2.shake(titleHelpIcon);
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                }

                // Any message dismisses the connecting dialog opened by findTerminal.
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        });
    }

    /**
     * The amount shown here, and later parsed by the card handlers, comes from the PosData
     * singleton. The confirm button stays unclickable until showMessage receives the card-number
     * text.
     */
    private void initViews() {
        AnimationUtils2.slideAcross(findViewById(R.id.activity_nfcread_iv_lefthand));
        posData = PosData.getInstance();
        cardAmount = PosData.getInstance().getAmount();
        amountText = (TextView) findViewById(R.id.cashin_account_text);
        amountText.setText(AmountFormatter.format(cardAmount) + "元");
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);

        // 返回键
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        titleHelpIcon = titleBar.getHelpIcon();
        titleHelpIcon.setOnClickListener(this);

        titleBackButton = titleBar.getBtn_back();
        titleBackButton.setOnClickListener(this);
        messageText.setText(getString(R.string.pos_init_wait));
        signalIcon = (ImageView) findViewById(R.id.signal_icon);
        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setClickable(false);
    }

    private void openConnectMode() {
        Controller.init(this, getConnectMode(), 5);
    }

    private CommEnum.CONNECTMODE getConnectMode() {
        // Uses the first constant declared in CONNECTMODE.
        return CommEnum.CONNECTMODE.values()[0];
    }

    /**
     * Any existing connection is dropped before connecting to macAddress. On success
     * messageHandler receives openPosMessage. Every failure ends with a status message, including
     * a false result, an exception from connectPos or an empty address.
     */
    private void connectPos() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                showMessage(getString(R.string.start_connect_pos));
                if (Controller.isConnected()) {
                    // 如果已经连接，先断开
                    Controller.disconnectPos();
                }

                if (!TextUtils.isEmpty(macAddress)) {
                    try {
                        if (Controller.connectPos(macAddress).success) {
                            messageHandler.sendEmptyMessage(openPosMessage);
                        } else {
                            showMessage(getString(R.string.connect_fail_non_mac));
                        }
                    } catch (Exception e) {
                        showMessage(getString(R.string.pos_connect_fail_try_again));
                        e.printStackTrace();
                    }
                } else {
                    showMessage(getString(R.string.pos_connect_fail_try_again));
                }

            }
        }).start();
    }

    /**
     * Called on the reader thread after a successful read. The reader is disconnected and its
     * message channel reset before the card data is stored.
     */
    private void saveAndNavigate() {
        Controller.checkReady();
        if (Controller.isConnected()) {
            Controller.disconnectPos();
            Controller.resetMessageChannel();
        }

        // Every transaction field goes into the PosData singleton. The two track values are joined
        // with "|", so a stripe read with trackData1 "A" and trackData2 "B" stores "A|B", and a
        // chip read, whose trackData2 is empty, stores "A|".
        PosData.getInstance().setAmount(cardAmount);
        PosData.getInstance().setCardNo(cardNumber);
        PosData.getInstance().setPayType("02");
        PosData.getInstance().setTermNo(terminalNo);
        PosData.getInstance().setReaderType("02");
        PosData.getInstance().setTrackData(trackData1 + "|" + trackData2);
        PosData.getInstance().setPinBlock(pinBlock);
        PosData.getInstance().setSwipeType(swipeType);
        PosData.getInstance().setExpiryDate(expiryDate);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setIcCardData(icCardData);
        PosData.getInstance().setRemark(remark);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        // The card-number label in this text is what makes showMessage enable the confirm button.
        showMessage(getString(R.string.bankcard_no_colon)+ StringUtils.maskBankCard(cardNumber));

        // checkWhiteCard is posted to the UI thread because this method is reached from a
        // background thread.
        MF_BluetoothSwingActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AuthDialogUtil.checkWhiteCard(MF_BluetoothSwingActivity.this,
                        cardNumber, cardAmount, swipeType, false);

            }
        });

    }

    /**
     * 打开读卡器
     */
    void openCardReader(String action) {
        // Proceeds only for the open action while connected, calling openCard synchronously on
        // this background thread. The result is dispatched on the card type's description text.
        // Chip and stripe cards are read on this thread, and the other listed outcomes go to
        // messageHandler as codes 11 to 44. A non-success result or an unlisted description shows
        // nothing.
        if (Controller.isConnected() && action.equals(getString(R.string.open_pos))) {
            showMessage(getString(R.string.pos_opened_please_swing));
            SwipeResult openCardResult = Controller.openCard(
                    getString(R.string.consumption),
                    Long.parseLong(cardAmount), 60, CommEnum.OPENCARDTYPE.COMBINED, "");
            openCardResult.result.getDescription();
            // 如果成功
            if (openCardResult.result.equals(CommEnum.COMMRET.NOERROR)) {
                String ss = openCardResult.swipeCardType.getDescription();
                if (ss.equals("IC卡")) {
                    handleIcCard(openCardResult);
                } else if (ss.equals("磁条卡")) {
                    handleMagCard(openCardResult);
                } else if (ss.equals("RIID卡")) {
                    messageHandler.sendEmptyMessage(11);
                } else if (ss.equals("强制使用IC卡")) {
                    messageHandler.sendEmptyMessage(22);
                } else if (ss.equals("超时")) {
                    messageHandler.sendEmptyMessage(33);
                } else if (ss.equals("校验错误")) {
                    messageHandler.sendEmptyMessage(44);
                }
            }
        }
    }

    /**
     * Requests the terminal list with an empty parameter map. The callbacks write to views, so
     * initViews must have run first. A non-empty termList is scanned for a reader. An empty one
     * disables the help icon and shows the go_equp_bind text. A server-side failure shows the
     * response detail as a toast.
     */
    public void loadTerminalList() {
        HashMap<String, String> params = new HashMap<String, String>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params,
                new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            BasicResponse response = (new BasicResponse(json)).process();
                            if (response.isSuccess()) {
                                JSONArray terminalList = response
                                        .getBody().getJSONArray("termList");

                                if (terminalList.length() > 0) {
                                    // 查找蓝牙终端进行连接
                                    findTerminal(terminalList);
                                } else {
                                    // 提示尚未绑定
                                    titleHelpIcon.setEnabled(false);
                                    messageText
                                            .setText(getString(R.string.go_equp_bind));
                                }
                            } else {
                                ToastUtil.showShortToast(response.getDetail());
                            }
                        } catch (JSONException e) {
                            // A malformed body is reported as a connection failure.
                            e.printStackTrace();
                            messageText
                                    .setText(getString(R.string.pos_connect_fail_try_again));
                        }
                    }

                    @Override
                    public void onFinish() {
                        hideLoading();
                    }

                    @Override
                    public void onError(String errorNo) {
                        // Network errors use the shared failure handling, then show a network
                        // message.
                        handleRequestFailure();
                        messageText
                                .setText(getString(R.string.pos_connect_fail_net_invailable));
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For either of the two request and result pairs handled here, the stored number, amount
        // and swipe type are passed to checkWhiteCard again. All other results go only to the
        // superclass.
        if (requestCode == AuthDialogUtil.ADD_MONEY_REQUEST
                && resultCode == AuthDialogUtil.WHITE_CARD_REQUEST) {
            AuthDialogUtil.checkWhiteCard(MF_BluetoothSwingActivity.this,
                    cardNumber, cardAmount, swipeType, false);
        } else if (requestCode == AuthDialogUtil.CREDIT_CHECK_REQUEST
                && resultCode == AuthDialogUtil.SIGNATURE_REQUEST) {
            AuthDialogUtil.checkWhiteCard(MF_BluetoothSwingActivity.this,
                    cardNumber, cardAmount, swipeType, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Clears the global bind flag and releases the reader before finishing. A controller
        // exception is logged, so finish still runs.
        BluetoothBindWaiter.bindInProgress = false;
        try {
            Controller.disconnectPos();
            Controller.setStandby();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title back button takes the same path as the system back key.
            case R.id.common_title_back:
                onBackPressed();
                break;
            case R.id.common_title_iv_help:
                DialogUtils.showAlert(
                        context,
                        getString(R.string.normal_question),
                        getString(R.string.dialog_pos_help));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The controller is initialised before the views. The views must exist before
        // loadTerminalList, because its callbacks and the connection flow write to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        openConnectMode();
        initViews();
        loadTerminalList();
    }

    @Override
    protected void onDestroy() {
        // Disconnect failures are logged so that super.onDestroy always runs.
        try {
            if (Controller.isConnected()) {
                Controller.disconnectPos();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops the reader connection. This activity reconnects only through
        // the terminal lookup started in onCreate.
        if (Controller.isConnected()) {
            Controller.disconnectPos();
        }
    }
}
