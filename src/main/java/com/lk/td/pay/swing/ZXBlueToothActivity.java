/*
 * Runs a card-swipe screen for one Bluetooth POS terminal. On creation it sets up the vendor
 * Bluetooth API with a callback object and fetches the user's terminal list through a signed
 * request. It then picks the first matching terminal and connects to its MAC address. Callback
 * events from the API become Handler messages, and the Handler routes them, only while the API's
 * i() returns 2, to key truncation, re-issuing the reader call or saving the card. Card fields
 * pass from the callback into instance fields, then onCardRead copies them into the shared PosData
 * singleton and starts the white-card check.
 */
package com.lk.td.pay.swing;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalledor.zxbbluetooth.api.b_2;
import com.dalledor.zxbbluetooth.api.c;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.AnimationUtils2;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZXBlueToothActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled by selectTerminal on a worker thread and read later by connectDevice and onCardRead;
     * macAddress staying empty means no list entry matched.
     */
    private String termNo = "";
    private String macAddress = "";

    private ProgressDialog progressDialog = null;

    private PosData posData;

    /**
     * handleOperation cuts these three keys to 8 with StringUtils.truncate in the key-download
     * path.
     */
    private String trackKey;
    private String pinKey;
    private String macKey;

    /**
     * Handler message codes. The key message follows status 2 in b(device, status), READ_CARD
     * follows a card-data callback, OPEN_POS follows the key step or callback a(), and SWING_FAIL
     * follows reader error types "01" to "04".
     */
    private final int MSG_DOWNLOAD_TRACKKEY = 0;

    private final int MSG_READ_CARD = 3;
    private final int MSG_OPEN_POS = 4;
    private final int MSG_SWING_FAIL = 5;

    /**
     * Holds the amount from PosData.getAmount(), not a card number. It is shown with "元", passed
     * to the reader for type "05" and written back as the amount in onCardRead.
     */
    private String cardNo;
    /**
     * Overwritten by whichever card-data callback runs last; track2 and track3 are later joined as
     * "track2|track3".
     */
    private String cardNumber = "";// 卡号
    private String track2 = "";
    private String track3 = "";
    private String icData = "";
    private String cardInfo = "";
    private String cardHolder = "";

    private String cardSequence = "";// 模式02有效
    private String swipeMode = "";// 01-刷磁条卡 02-刷IC卡
    private String cardExtra = "";// 模式02有效

    private TextView accountText;
    private TextView messageText;
    private TextView nextButton;

    private CommonTitleBar titleBar;
    private ImageView helpButton;
    private ImageView signalIcon;
    private Button confirmButton;

    /**
     * Created in onCreate before any other use; most operations check its i() value for 2 first.
     */
    private com.dalledor.zxbbluetooth.api.c bluetoothApi;

    /**
     * Can be called from worker threads and SDK callbacks because all view work is posted to the
     * UI thread.
     */
    private void showStatus(final String status) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(status);
                signalIcon.setVisibility(View.VISIBLE);
                // Branches by comparing display text: a case-insensitive exact match of the swipe
                // prompt shows the connected icon; text containing the bank-card string enables
                // confirm and hides the icon; any other text shakes the help button and shows the
                // disconnected icon.
                if (status.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
                } else if (status.contains(getString(R.string.bankcard_no))) {
                    confirmButton.setClickable(true);
                    signalIcon.setVisibility(View.INVISIBLE);
                } else {
                    // 显示POS未连接界面
                    AnimationUtils2.shake(helpButton);
                    signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
                }
                // Runs after every status, so the first status after selectTerminal closes its
                // connecting dialog.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * 从终端列表中选取蓝牙终端并获取其终端号和MAC地址
     *
     * @param termList
     */
    private void selectTerminal(final JSONArray termList) {
        progressDialog = ProgressDialog.show(ZXBlueToothActivity.this, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        // Back can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        new Thread() {

            @Override
            public void run() {

                // Takes the first entry, in list order, whose terminalType equals "1" and
                // terminalCom equals "BB02". get() returns an Object, so a number in JSON never
                // equals these strings.
                for (int i = 0; i < termList.length(); i++) {
                    try {
                        if (termList.getJSONObject(i).get("terminalType").equals("1")
                                && termList.getJSONObject(i).get("terminalCom").equals("BB02")) {
                            termNo = (String) termList.getJSONObject(i).get("termNo");
                            macAddress = (String) termList.getJSONObject(i).get("macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e) {
                        // A bad entry, such as one with a missing key, is logged and the scan goes
                        // on with the next one.
                        e.printStackTrace();
                    }
                }

                // macAddress starts as "", so with no match the error status shows and no
                // connection is tried.
                if (!TextUtils.isEmpty(macAddress)) {
                    showStatus(getString(R.string.pos_init_wait));
                    // 连接蓝牙
                    connectDevice();
                } else {
                    showStatus(getString(R.string.none_blue_mac_address));
                }
            }
        }.start();
    }

    /**
     * Moves the work onto NewlandExecutor and checks i() again when it runs, since the state may
     * change between posting and running.
     */
    private void dispatchOperation(final String operation) {
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (bluetoothApi.i() == 2) {
                    handleOperation(operation);
                } else {
                    showMessageDialog(operation, getString(R.string.pos_didnt_connect));
                }
            }
        });
    }

    /**
     * Only three operation strings, all sent by the handler, are recognised; any other string, or
     * i() not being 2, does nothing.
     */
    private void handleOperation(String operation) {
        String posNotConnected = getString(R.string.pos_didnt_connect);
        if (bluetoothApi.i() == 2) {
            if (operation.equals(getString(R.string.open_pos))) {
                showStatus(getString(R.string.pos_opened_please_swing));
                // The same a(0, 3) call is made for the swing-fail operation, so after a reader
                // error the reader is asked again.
                bluetoothApi.a(0, 3);
            } else if (operation.equals(getString(R.string.download_trackkey))) {
                // 截断密钥
                trackKey = StringUtils.truncate(trackKey, 8);
                pinKey = StringUtils.truncate(pinKey, 8);
                macKey = StringUtils.truncate(macKey, 8);
                // After the keys are cut, this queues OPEN_POS, so a download is always followed
                // by an open on the next handler pass.
                handler.sendEmptyMessage(MSG_OPEN_POS);
            } else if (operation.equals(getString(R.string.swing_fail))) {
                bluetoothApi.a(0, 3);
            }
        }
    }

    /**
     * Must run before initViews and loadTerminalList, because the callbacks and handler
     * dereference bluetoothApi; swingCallback is a field initialiser, so it is already set here.
     */
    private void initBluetoothApi() {
        bluetoothApi = c.a(ZXBlueToothActivity.this);
        bluetoothApi.a(true);
        bluetoothApi.a(swingCallback);
    }

    private void initViews() {
        posData = PosData.getInstance();
        cardNo = PosData.getInstance().getAmount();
        accountText = (TextView) findViewById(R.id.cashin_account_text);
        // The amount text is the formatted amount with "元" appended.
        accountText.setText(AmountFormatter.format(cardNo) + "元");
        messageText = (TextView) findViewById(R.id.cashin_show_msg_text);

        // 设置第二步显示
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);

        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
        helpButton = titleBar.getHelpButton();
        helpButton.setOnClickListener(this);
        titleBar.init(this, true);

        signalIcon = (ImageView) findViewById(R.id.signal_icon);

        confirmButton = (Button) findViewById(R.id.btn_comfirm);
        confirmButton.setOnClickListener(this);
        // Stays unclickable until showStatus takes its bank-card branch.
        confirmButton.setClickable(false);
    }

    private void loadTerminalList() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Sends an empty parameter map; ApiClient signs the request.
        ApiClient.sendSignedRequest(ZXBlueToothActivity.this, JsonFileNames.te0002Json, params, new ResultListener
                () {

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    BasicResponse response = new BasicResponse(result).process();
                    // Non-success responses are dropped with no message shown.
                    if (response.isSuccess()) {
                        JSONObject body = response.getBody();

                        // 终端成员列表
                        JSONArray termList = body.getJSONArray("termList");
                        if (termList.length() > 0) {
                            selectTerminal(termList);
                        } else {
                            // nextButton is disabled only if it has been set.
                            if (nextButton != null) {
                                nextButton.setEnabled(false);
                            }
                            messageText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorMsg) {
                // Cancels the pending request before showing the network message.
                cancelRequest();
                messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onFinish() {
                dismissProgress();
            }
        });
    }

    private void connectDevice() {
        // Connects on a new thread, even though it is already called from selectTerminal's worker.
        // The MAC check returns the no-MAC status if the address is empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                showStatus(getString(R.string.start_connect_pos));
                if (!TextUtils.isEmpty(macAddress)) {
                    bluetoothApi.a(macAddress);
                } else {
                    showStatus(getString(R.string.connect_fail_non_mac));
                }
            }
        }).start();
    }

    private void onCardRead() {
        // The status check, then h(), matches what onBackPressed does before the card data is
        // stored.
        if (bluetoothApi.i() == 2) {
            bluetoothApi.h();
        }

        PosData.getInstance().setAmount(cardNo);
        PosData.getInstance().setCardNumber(cardNumber);
        PosData.getInstance().setTransType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTermType("02");
        // An empty track3 still adds the separator, so track2 "A" gives "A|".
        PosData.getInstance().setTrackData(track2 + "|" + track3);
        PosData.getInstance().setCardInfo(cardInfo);
        PosData.getInstance().setSwipeMode(swipeMode);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setCardSequence(cardSequence);
        PosData.getInstance().setCardExtra(cardExtra);

        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        // The card-number status takes showStatus's bank-card branch only if its text contains the
        // bankcard_no string.
        showStatus(getString(R.string.bankcard_no_colon) + StringUtils.formatCardNumber(cardNumber));
        // The same check is repeated from onActivityResult for two request and result pairs.
        AuthDialogUtil.checkWhiteCard(ZXBlueToothActivity.this, cardNumber, cardNo, swipeMode, false);
    }

    /**
     * Only the overrides with bodies react to API events; the empty ones ignore their events.
     */
    private b_2 swingCallback = new b_2() {

        @Override
        public void a(final String msg, final String macAddress) {
        }

        @Override
        public void a() {
            // Leads to the open operation through the handler.
            handler.sendEmptyMessage(MSG_OPEN_POS);
        }

        @Override
        public void b(String type) {
            // 刷卡出错或者不匹配，退出刷卡
            if (type.equals("00")) {
                // Type "00" shows a reading message and calls c(). "05" sends the amount, a
                // 14-digit timestamp and 60. Types "01" to "04" show their own message and queue
                // SWING_FAIL, and any other type is ignored.
                showStatus("正在读卡...");
                bluetoothApi.c();
            } else if (type.equals("01")) {
                showStatus(getString(R.string.dont_use_icswing));
                handler.sendEmptyMessage(MSG_SWING_FAIL);
            } else if (type.equals("02")) {
                showStatus(getString(R.string.swing_fail_try_again));
                handler.sendEmptyMessage(MSG_SWING_FAIL);
            } else if (type.equals("03")) {
                showStatus(getString(R.string.swing_timeout_tryagain));
                handler.sendEmptyMessage(MSG_SWING_FAIL);
            } else if (type.equals("04")) {
                showStatus(getString(R.string.bankcard_verification_fail));
                handler.sendEmptyMessage(MSG_SWING_FAIL);
            } else if (type.equals("05")) {
                showStatus("正在读卡...");
                bluetoothApi.a(cardNo, getCurrentTime(), 60);
            }
        }

        @Override
        public void b() {
        }

        @Override
        public void b(int code) {
        }

        @Override
        public void b(String message, String detail) {
        }

        @Override
        public void a(boolean result, String message) {
        }

        @Override
        public void c() {
            ToastUtil.showLongToast("取消刷卡成功！");
        }

        @Override
        public void c(String message, String detail) {
        }

        @Override
        public void e() {
        }

        @Override
        public void f() {
        }

        @Override
        public void h() {
        }

        @Override
        public void g() {
        }

        @Override
        public void d() {
        }

        @Override
        public void a(BluetoothDevice device, short rssi) {

        }

        @Override
        public void i() {

        }

        @Override
        public void a(String log) {

        }

        @Override
        public void c(int a) {
            // Only codes -3, 3 and -8 show anything; a toast for -3 does not change the status
            // icon.
            switch (a) {
                case -3:
                    ToastUtil.showShortToast(ZXBlueToothActivity.this, "设备蓝牙不可用");
                    break;
                case 3:
                    showStatus("工作秘钥更新是否成功。");
                    break;
                case -8:
                    showStatus("工作密钥下载失败，请重新进入此界面进行进行交易");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void a(int psttingsFlag) {

        }

        @Override
        public void a(BluetoothDevice device, int status) {

        }

        @Override
        public void b(BluetoothDevice device, int status) {
            switch (status) {
                // Status 2 starts the chain: the key message, then download, then OPEN_POS, then
                // the open call.
                case 2:
                    handler.sendEmptyMessage(MSG_DOWNLOAD_TRACKKEY);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void a(String message, String detail, String extra, int code) {
        }

        @Override
        public void a(String cardNumber, String cardInfo, String track2, String track3, String icData, String
                keyIndex) {
            // The track path sets mode "01" and clears cardSequence and cardExtra, so values from
            // an earlier IC read do not carry over.
            swipeMode = "01";
            ZXBlueToothActivity.this.track2 = track2;
            ZXBlueToothActivity.this.cardInfo = cardInfo;
            ZXBlueToothActivity.this.cardNumber = cardNumber;
            cardSequence = "";
            ZXBlueToothActivity.this.icData = icData;
            cardExtra = "";

            // A null or empty track3 is stored as "", so the joined track data never contains
            // "null".
            if (null == track3 || TextUtils.isEmpty(track3)) {
                ZXBlueToothActivity.this.track3 = "";
            } else {
                ZXBlueToothActivity.this.track3 = track3;
            }

            // Moves on only with a non-empty track2; otherwise it shows the read-failure status.
            if (!TextUtils.isEmpty(track2)) {
                handler.sendEmptyMessage(MSG_READ_CARD);
            } else {
                showStatus(getString(R.string.get_info_fail));
            }
        }

        @Override
        public void a(String firstField, String secondField, String cardInfo, String cardNumber, String
                cardSequence, String icData, String track2, String cardExtra) {
            // The IC path sets mode "02", clears track3 and needs a non-empty icData to move on.
            swipeMode = "02";
            ZXBlueToothActivity.this.track2 = track2;
            track3 = "";
            ZXBlueToothActivity.this.cardInfo = cardInfo;
            ZXBlueToothActivity.this.cardNumber = cardNumber;
            ZXBlueToothActivity.this.cardSequence = cardSequence;
            ZXBlueToothActivity.this.icData = icData;
            ZXBlueToothActivity.this.cardExtra = cardExtra;

            if (!TextUtils.isEmpty(icData)) {
                handler.sendEmptyMessage(MSG_READ_CARD);
            } else {
                showStatus(getString(R.string.get_info_fail));
            }
        }
    };

    /**
     * Built with no Looper, so it binds to the thread that creates the activity, and all messages
     * are handled there.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (bluetoothApi.i() == 2) {
                // Clears the shared bind flag on every message that arrives while i() is 2.
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case MSG_DOWNLOAD_TRACKKEY:
                        dispatchOperation(getString(R.string.download_trackkey));
                        break;
                    case MSG_READ_CARD:
                        onCardRead();
                        break;
                    case MSG_OPEN_POS:
                        dispatchOperation(getString(R.string.open_pos));
                        showStatus(getString(R.string.pos_opened));
                        break;
                    case MSG_SWING_FAIL:
                        dispatchOperation(getString(R.string.swing_fail));
                    default:
                        break;
                }
            } else {
                // When i() is not 2, any message, whatever its code, only shows this toast and
                // text.
                String connectFailMsg = getString(R.string.connect_fail_non_mac);
                Toast.makeText(ZXBlueToothActivity.this, connectFailMsg, Toast.LENGTH_LONG).show();
                messageText.setText(connectFailMsg);
            }

            // Returning false lets Handler.handleMessage run too, which this class does not
            // override.
            return false;
        }
    });

    private String getCurrentTime() {
        // The pattern gives 14 digits with a 24-hour hour, for example 14:05:09 ends in "140509".
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return sDateFormat.format(new java.util.Date(System.currentTimeMillis()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two pairs both run the white-card check again on the card data already stored; all
        // results still reach super.
        if (requestCode == AuthDialogUtil.ADD_MONEY_REQUEST && resultCode == AuthDialogUtil.WHITE_CARD_REQUEST) {
            AuthDialogUtil.checkWhiteCard(ZXBlueToothActivity.this, cardNumber, cardNo, swipeMode, false);
        } else if (requestCode == AuthDialogUtil.CREDIT_CHECK_REQUEST && resultCode == AuthDialogUtil.SIGNATURE_REQUEST) {
            AuthDialogUtil.checkWhiteCard(ZXBlueToothActivity.this, cardNumber, cardNo, swipeMode, false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Clears the bind flag and calls finish() directly without calling super.onBackPressed.
        BluetoothBindWaiter.bindInProgress = false;
        if (bluetoothApi.i() == 2) {
            bluetoothApi.h();
        }
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            // The help icon comes from the title bar and was registered in initViews.
            case R.id.common_title_iv_help:
                DialogUtils.showAlert(context, getString(R.string.normal_question), getString(R
                        .string.dialog_pos_help));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        initBluetoothApi();
        initViews();
        SystemUtils.enableBluetooth();
        // 加载终端信息
        loadTerminalList();
    }

    @Override
    protected void onDestroy() {
        // Calls h() and then a() without checking i(), unlike onBackPressed.
        bluetoothApi.h();
        bluetoothApi.a();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The lifecycle overrides below only call through to super.
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
