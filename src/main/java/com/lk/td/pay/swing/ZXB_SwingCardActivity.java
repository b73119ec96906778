/*
 * Runs a bank-card balance enquiry on a Bluetooth card reader. It fetches the user's bound
 * terminals from the server, takes the first one whose terminalType is "1" and terminalCom is
 * "BB02", and connects to its MAC address. Reader events arrive in bluetoothCallback, which sends
 * message codes to uiHandler; uiHandler passes each step to postAction, which runs
 * handleStepResult on NewlandExecutor. When a magnetic or chip card reports its data, the fields
 * are copied into the PosData singleton and CardBalanceConfirmActivity is opened. The card fields
 * and the chosen terminal are instance state, written from background threads and read on the UI
 * thread.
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
import android.widget.LinearLayout;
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
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZXB_SwingCardActivity extends BaseActivity implements View.OnClickListener {

    private CommonTitleBar titleBar;
    private LinearLayout swingPanel;
    private TextView messageText, rightButton;
    private ProgressDialog progressDialog;

    /**
     * Created and given bluetoothCallback in initPos and released in onDestroy; the handler,
     * postAction, handleStepResult, onBackPressed and savePosData act on it only when its i()
     * returns 2.
     */
    private c posManager;

    /**
     * traceNo keeps "0" because nothing reassigns it; it is passed to the reader in the "05"
     * result branch and saved into PosData. termNo is filled from the chosen terminal entry.
     */
    private String traceNo = "0", termNo = "", trackKey, pinKey, macKey;
    private String macAddress = "";

    /**
     * Each of the two card-data callbacks overwrites every one of these fields, so values from an
     * earlier card never mix with a later one before savePosData copies them.
     */
    private String cardNo = "", cardholderName = "", track3Data = "", track2Data = "", expiryDate = "", track2Ext = "", swipeType = "";
    private String icData = "";

    /**
     * msg.what codes sent to uiHandler; handleMessage maps each code to one step.
     */
    private final int msgDownloadKey = 0, msgFinish = 3, msgOpenPos = 4, msgSwingFail = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swing_card);
        // The reader and its callback must exist before loadTerminals runs, because the request's
        // success path ends in connectPos, which calls posManager.
        initPos();
        initViews();
        SystemUtils.enableBluetooth();
        loadTerminals();
    }

    private void initPos() {
        posManager = c.a(this);
        posManager.a(true);
        posManager.a(bluetoothCallback);
    }

    @Override
    protected void onDestroy() {
        // Here h() runs unconditionally before a(); onBackPressed and savePosData call h() only
        // when i() is 2.
        posManager.h();
        posManager.a();
        super.onDestroy();
    }

    private void initViews() {
        swingPanel = findViewById(R.id.panel_swingcard);
        swingPanel.setVisibility(View.GONE);
        messageText = findViewById(R.id.cashin_show_msg_text);
        findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);
        titleBar = findViewById(R.id.titlebar_swing_ldcard);
        rightButton = titleBar.getRightButton();
        rightButton.setText(getString(R.string.reset));
        rightButton.setOnClickListener(this);
        titleBar.bindActivity(this, true);
        titleBar.setTitle(getString(R.string.balance_enquiry));
    }

    @Override
    public void onClick(View v) {
        // The common_title_more case reruns connectPos with the stored macAddress, so a retry
        // reuses the terminal chosen earlier and does not fetch the list again.
        switch (v.getId()) {
            case R.id.common_title_back:
                onBackPressed();
                break;
            case R.id.common_title_more:
                connectPos();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared BluetoothBindWaiter flag before leaving; uiHandler clears the same
        // flag whenever i() is 2.
        BluetoothBindWaiter.bindInProgress = false;
        // 2: 已连接
        if (posManager.i() == 2)
            posManager.h();
        finish();
    }

    /**
     * 请求终端列表
     */
    private void loadTerminals() {
        HashMap<String, String> params = new HashMap<>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {
            @Override
            public void onStart() {
                ZXB_SwingCardActivity.this.onRequestStart();
            }

            @Override
            public void onError(String msg) {
                ZXB_SwingCardActivity.this.onFinishNetwork();
                messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BasicResponse basicResponse = new BasicResponse(response).process();
                    // Only a success response moves on. Any other response leaves the message text
                    // as it was, and onFinish still runs.
                    if (basicResponse.isSuccess()) {
                        JSONArray termList = basicResponse.getBody().getJSONArray("termList");
                        // An empty terminal list disables the right button and asks the user to
                        // bind a device, so connectPos is never reached.
                        if (termList.length() > 0) {
                            selectBluetoothPos(termList);
                        } else {
                            rightButton.setEnabled(false);
                            messageText.setText(getString(R.string.go_equp_bind));
                        }
                    }
                } catch (JSONException e) {
                    // A body without a termList array lands here and shows get_info_fail.
                    e.printStackTrace();
                    showStatus(getString(R.string.get_info_fail));
                }
            }

            @Override
            public void onFinish() {
                ZXB_SwingCardActivity.this.onFinish();
            }

        });
    }

    private void selectBluetoothPos(final JSONArray terminals) {
        // The dialog stays until the next showStatus call. The worker thread below always makes
        // one, whichever outcome it reaches, so the dialog is always dismissed.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        // The scan runs off the UI thread and writes termNo and macAddress, which connectPos then
        // reads.
        new Thread() {
            @Override
            public void run() {
                // Stops at the first match. For entries [type "2"], [type "1", com "BB02", mac A]
                // and [type "1", com "BB02", mac B] it connects to A. The values must be the
                // strings "1" and "BB02": a numeric 1 is parsed as an Integer and never equals
                // "1". An entry missing a key throws JSONException, which is logged, and the loop
                // goes on to the next entry.
                for (int index = 0; index < terminals.length(); index++) {
                    try {
                        // 选择蓝牙设备
                        if (terminals.getJSONObject(index).get("terminalType").equals("1")
                                && terminals.getJSONObject(index).get("terminalCom").equals("BB02")) {
                            termNo = (String) terminals.getJSONObject(index).get("termNo");
                            macAddress = (String) terminals.getJSONObject(index).get("macAddress");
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

    private void connectPos() {
        // Only starts the connect attempt; the outcome arrives later through
        // bluetoothCallback.b(device, 2), which sends msgDownloadKey.
        new Thread(new Runnable() {

            @Override
            public void run() {
                showStatus(getString(R.string.start_connect_pos));
                if (!TextUtils.isEmpty(macAddress)) {// 蓝牙方式
                    posManager.a(macAddress);
                } else {
                    showStatus(getString(R.string.connect_fail_non_mac));
                }
            }
        }).start();
    }

    /**
     * The Handler is built while the activity is constructed on the main thread, so handleMessage
     * runs on the UI thread even when reader callbacks send from other threads. A full connect
     * runs like this: b(device, 2) sends msgDownloadKey, then postAction(download_trackkey), then
     * handleStepResult sends msgOpenPos, then postAction(open_pos), then posManager.a(0, 3).
     */
    Handler uiHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // If i() is not 2, every code is dropped and the user sees connect_fail_non_mac as a
            // toast and in the message text.
            if (posManager.i() == 2) {
                BluetoothBindWaiter.bindInProgress = false;
                switch (msg.what) {
                    case msgDownloadKey:
                        postAction(getString(R.string.download_trackkey));
                        break;
                    case msgFinish:
                        savePosData();
                        break;
                    case msgOpenPos:
                        postAction(getString(R.string.open_pos));
                        showStatus(getString(R.string.pos_opened));
                        break;
                    case msgSwingFail:
                        postAction(getString(R.string.swing_fail));
                        break;
                }
            } else {
                String tipsStr = getString(R.string.connect_fail_non_mac);
                Toast.makeText(ZXB_SwingCardActivity.this, tipsStr, Toast.LENGTH_LONG).show();
                messageText.setText(tipsStr);
            }
            // Returning false lets the Handler's own handleMessage run as well; for a plain
            // Handler that does nothing.
            return false;
        }
    });

    /**
     * The action label is also the dispatch key, because handleStepResult compares it against the
     * same string resources. i() is checked again on the executor thread because the connection
     * can change between enqueue and run.
     */
    private void postAction(final String action) {
        NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (posManager.i() == 2) {
                    handleStepResult(action);
                } else {
                    showMessageDialog(action, getString(R.string.pos_didnt_connect));
                }
            }
        });
    }

    /**
     * The open_pos branch tells the user to swipe and calls posManager.a(0, 3). The
     * download_trackkey branch passes each key through StringUtils.truncate with 8, then sends
     * msgOpenPos, which comes back here as open_pos. The swing_fail branch makes the same a(0, 3)
     * call without changing the status text.
     */
    private void handleStepResult(String stepResult) {
        if (posManager.i() == 2) {
            if (stepResult.equals(getString(R.string.open_pos))) {
                showStatus(getString(R.string.pos_opened_please_swing));
                posManager.a(0, 3);
            } else if (stepResult.equals(getString(R.string.download_trackkey))) {
                macKey = StringUtils.truncate(macKey, 8);
                pinKey = StringUtils.truncate(pinKey, 8);
                trackKey = StringUtils.truncate(trackKey, 8);
                uiHandler.sendEmptyMessage(msgOpenPos);
            } else if (stepResult.equals(getString(R.string.swing_fail))) {
                posManager.a(0, 3);
            }
        }
    }

    /**
     * Only the overrides with a body react. The rest are empty, so those reader events are
     * ignored.
     */
    private b_2 bluetoothCallback = new b_2() {

        @Override
        public void a() {
            // Sends msgOpenPos straight away, skipping the key step that b(device, 2) goes
            // through.
            uiHandler.sendEmptyMessage(msgOpenPos);
        }

        @Override
        public void b() {
        }

        @Override
        public void c() {
            ToastUtil.showLongToast(getString(R.string.cancle_swing_success));

        }

        @Override
        public void d() {
        }

        @Override
        public void e() {
        }

        @Override
        public void f() {
        }

        @Override
        public void g() {
        }

        @Override
        public void h() {
        }

        @Override
        public void i() {
        }


        @Override
        public void a(boolean success, String error) {
        }

        @Override
        public void a(String s) {
        }

        @Override
        public void a(BluetoothDevice bluetoothDevice, short i) {
        }

        @Override
        public void b(BluetoothDevice bluetoothDevice, int i) {
            // Only state 2 is handled; it starts the step chain at msgDownloadKey.
            switch (i) {
                case 2: {// 已连接
                    uiHandler.sendEmptyMessage(msgDownloadKey);
                }
                break;
            }
        }

        @Override
        public void a(String macKey, String pinKey) {
        }

        @Override
        public void a(BluetoothDevice bluetoothDevice, int fail) {
        }

        @Override
        public void a(String cardNo, String expiryDate, String cardholderName,
                      String track3Data, String track2Data, String track2ext) {

            // This is the magnetic-card path, marked "01". It has no IC data or track-2 extension,
            // so both are blanked.
            swipeType = "01";//卡类型
            ZXB_SwingCardActivity.this.cardholderName = cardholderName;
            ZXB_SwingCardActivity.this.expiryDate = expiryDate;
            ZXB_SwingCardActivity.this.cardNo = cardNo;
            ZXB_SwingCardActivity.this.track2Ext = "";
            ZXB_SwingCardActivity.this.track2Data = track2Data;
            ZXB_SwingCardActivity.this.icData = "";

            // A null or empty track 3 becomes "", so savePosData joins cardholderName "X" into
            // "X|" and never "X|null".
            if (track3Data != null && !TextUtils.isEmpty(track3Data)) {
                ZXB_SwingCardActivity.this.track3Data = track3Data;
            } else {
                ZXB_SwingCardActivity.this.track3Data = "";
            }

            // Goes on to savePosData only when cardholderName is not empty; otherwise it reports
            // get_info_fail and stays on this screen.
            if (!TextUtils.isEmpty(cardholderName)) {// 磁条卡
                uiHandler.sendEmptyMessage(msgFinish);
            } else {
                showStatus(getString(R.string.get_info_fail));
            }
        }

        @Override
        public void b(String result) { // 00/05-读卡 01-不支持IC卡 02-刷卡失败 03-交易超时 04-银行卡验证失败
            // "00" and "05" both show read_card but make different reader calls; "05" passes
            // traceNo, a 14-digit timestamp and 60. Codes "01" to "04" each show their own
            // message, then send msgSwingFail to retry. Any other code is ignored.
            if (result.equals("00")) {
                showStatus(getString(R.string.read_card));
                posManager.c();
            } else if (result.equals("01")) {
                showStatus(getString(R.string.dont_use_icswing));
                uiHandler.sendEmptyMessage(msgSwingFail);
            } else if (result.equals("02")) {
                showStatus(getString(R.string.swing_fail_try_again));
                uiHandler.sendEmptyMessage(msgSwingFail);
            } else if (result.equals("03")) {
                showStatus(getString(R.string.swing_timeout_tryagain));
                uiHandler.sendEmptyMessage(msgSwingFail);
            } else if (result.equals("04")) {
                showStatus(getString(R.string.bankcard_verification_fail));
                uiHandler.sendEmptyMessage(msgSwingFail);
            } else if (result.equals("05")) {
                showStatus(getString(R.string.read_card));
                posManager.a(traceNo, currentTimestamp(), 60);
            }
        }

        @Override
        public void b(String first, String second) {
        }

        @Override
        public void a(int amount) {
        }

        @Override
        public void b(int amount) {
        }

        @Override
        public void c(int amount) {
            // Only -3, 3 and -8 produce a message; every other value is ignored.
            switch (amount) {
                case -3:
                    ToastUtil.showShortToastOnUi(ZXB_SwingCardActivity.this, "设备蓝牙不可用");
                    break;
                case 3:
                    showStatus("工作秘钥更新是否成功。");
                    break;
                case -8:
                    showStatus("工作密钥下载失败，请重新进入此界面进行进行交易");
                    break;
            }
        }

        @Override
        public void c(String first, String second) {

        }

        @Override
        public void a(String cardNumber, String validDate, String carHolder, int cardtype) {
        }

        @Override
        public void a(
                String first,
                String second,
                String expiryDate,
                String cardNo,
                String track2Ext,
                String track2Data,
                String cardholderName,
                String icData) {
            // This is the chip-card path, marked "02". There is no track 3. Unlike the magnetic
            // path, it goes on only when track2Data is not empty, whatever cardholderName holds.
            swipeType = "02";// 卡类型
            ZXB_SwingCardActivity.this.cardholderName = cardholderName;
            ZXB_SwingCardActivity.this.track3Data = "";
            ZXB_SwingCardActivity.this.expiryDate = expiryDate;
            ZXB_SwingCardActivity.this.cardNo = cardNo;
            ZXB_SwingCardActivity.this.track2Ext = track2Ext;
            ZXB_SwingCardActivity.this.track2Data = track2Data;
            ZXB_SwingCardActivity.this.icData = icData;

            if (!TextUtils.isEmpty(track2Data)) {
                uiHandler.sendEmptyMessage(msgFinish);
            } else {
                showStatus(getString(R.string.get_info_fail));
            }
        }

    };

    /**
     * Posts to the UI thread so any thread can call it. It also dismisses the connecting dialog,
     * so the first status after selectBluetoothPos closes it.
     */
    private void showStatus(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(message);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Runs on the UI thread for msgFinish. It calls h() when i() is 2, copies the card fields with
     * termType and transType fixed at "02", then opens the confirm screen.
     */
    private void savePosData() {
        if (posManager.i() == 2)
            posManager.h();
        PosData.getInstance().setTraceNo(traceNo);
        PosData.getInstance().setCardNo(cardNo);
        PosData.getInstance().setTermType("02");
        PosData.getInstance().setTermNo(termNo);
        PosData.getInstance().setTransType("02");
        PosData.getInstance().setTrack2Data(cardholderName + "|" + track3Data);
        PosData.getInstance().setExpiryDate(expiryDate);
        PosData.getInstance().setSwipeType(swipeType);
        PosData.getInstance().setCardInfo(track2Data);
        PosData.getInstance().setTrack2Ext(track2Ext);
        PosData.getInstance().setIcData(icData);
        PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
        openBalanceConfirm();
    }

    /**
     * finish() removes this screen from the back stack, so pressing back on the confirm screen
     * does not return here.
     */
    private void openBalanceConfirm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ZXB_SwingCardActivity.this, CardBalanceConfirmActivity.class);
                intent.putExtra("isBluetooth", false);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Gives 14 digits in the order year, month, day, hour (24-hour), minute, second, using the
     * default locale and time zone.
     */
    private String currentTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System
                .currentTimeMillis()));
    }

}
