/*
 * Runs a card payment through a Bluetooth card reader. It fetches the user's terminal list from
 * the server, takes the first entry of type "1" from "XDL02", requests that terminal's working
 * keys, connects to the reader at the listed MAC address, loads the keys and opens the reader for
 * swipe, chip or contactless cards. Work moves between the UI thread, plain threads,
 * NewlandExecutor and a handler that checks for a live connection before each step. The card data
 * ends up in the PosData singleton, and the confirm button then opens the signature screen.
 */
package com.lk.td.pay.swing.newland;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.SignaturePadActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.newland.me.DeviceManager;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.WorkingKeyType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card fields are written on executor threads and read in saveCardData, which runs through the
 * handler on the main thread.
 */
public class NL_SwingCardActivity extends BaseActivity implements View.OnClickListener{
	private ImageView signalIcon;
	private ProgressDialog progressDialog;
	private LinearLayout backButton;
    private CommonTitleBar titleBar;

    private TextView titleRightText;
    private TextView accountText;
    private TextView messageText;
    private PosData posData;
    private Button confirmButton;
    
    /**
     * Shared by every instance and filled once in the static block when the class loads.
     */
    private static List knownCodes;
    /**
     * Key material comes from the key request; only the track and PIN keys and their check values
     * are loaded into the reader in handleCommand, and pinKey is also saved into PosData.
     */
    private String pinKey;
    private String macKey;
    private String trackKey;
    private String pinKeyCheck;
    private String trackKeyCheck;
    private String macKeyCheck;

    /**
     * Stays null until connectDevice succeeds; each lifecycle exit closes the device but keeps the
     * reference.
     */
    private SwingCardDevice device = null;
    DeviceManager deviceManager = DeviceHolder.instance;
    
    private String amount;
    /**
     * Set on the terminal-search thread from the first matching list entry; while macAddress is
     * empty the flow stops before any key request.
     */
    private String termNo = "";
    private String macAddress = "";

    /**
     * Handler message codes; the handler's switch matches literal numbers, so changing a value
     * here needs the matching case changed too.
     */
    private final int msgDownloadKey = 0;
    private final int msgSwipeDone = 3;
    private final int msgOpenPos = 4;
    private final int msgStartSwipe = 5;
    

    /**
     * Filled by processSwipeResult for a magnetic-stripe read; icCardData and extraData are reset
     * to empty there.
     */
    private String cardNo = "";
    private String track1 = "";
    private String track2 = "";
    private String cardSeqNo = "";
    private String pinBlock = "";
    private String icCardData = "";
    private String cardType = "";
    private String extraData = "";
    private String remark = "";

    /**
     * Closes the reader first, so another read needs a new connection, then copies the read into
     * PosData with the fixed codes shown. The tracks are joined with a bar, so track1 "AB12" and
     * track2 "" give "AB12|". The final status contains the card-number label, and that text is
     * what makes showStatus enable the confirm button.
     */
    private void saveCardData() {
		if (device != null) {
			device.close();
		}
		PosData.getInstance().setAmount(this.amount);
		PosData.getInstance().setCardNo(this.cardNo);
		PosData.getInstance().setSwipeType("02");
		PosData.getInstance().setTermNo(this.termNo);
		PosData.getInstance().setTermType("01");
		PosData.getInstance().setTracks(this.track1 + "|"
		 + this.track2);
		PosData.getInstance().setPinBlock(this.pinBlock);
		PosData.getInstance().setCardType(cardType);
		PosData.getInstance().setCardSeqNo(this.cardSeqNo);
		PosData.getInstance().setIcCardData(this.icCardData);
		PosData.getInstance().setExtraData(this.extraData);
		PosData.getInstance().setRemark(this.remark);
		PosData.getInstance().setPinKey(this.pinKey);
		PosData.getInstance().setPosType(PosData.POSTYPE.NEWLAND);
		this.showStatus(getString(R.string.bankcard_no_colon) + this.cardNo);
	}

    /**
     * Built while the activity is constructed with no explicit Looper, so callbacks run on the
     * main thread's looper.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message mesg) {
            // Without a live link every message is dropped and only the failure is shown; nothing
            // is retried.
            if (!NL_SwingCardActivity.this.isConnected()) {
                String message = NL_SwingCardActivity.this
                        .getString(R.string.connect_fail_non_mac);
                Toast.makeText(NL_SwingCardActivity.context, message, 1).show();
                messageText.setText(message);
            } else {
                // The global bind flag is cleared only when a message arrives over a live
                // connection.
                BluetoothBindWaiter.bindInProgress = false;
                switch (mesg.what) {
                    case 0:
                        // Key download and reader opening go through dispatchCommand so the device
                        // I/O runs on the executor and not on the main thread.
                        dispatchCommand(getString(R.string.download_trackkey));
                        break;
                    case 3:
                        saveCardData();
                        break;
                    case 4:
                        dispatchCommand(getString(R.string.open_pos));
                        break;
                    case 5:
                        try {
                            OpenCardType[] typearray = {OpenCardType.SWIPER, OpenCardType.ICCARD, OpenCardType.NCCARD};

                            // Unlike the other cases this opens the reader directly on the main
                            // thread, waiting up to 60 seconds; a failure is only logged and the
                            // status does not change.
                            device.openCardReader(context, typearray, getString(R.string.pos_opened_please_swing),
                                    new BigDecimal(amount), 60L, TimeUnit.SECONDS,
                                    CardRule.ALLOW_LOWER, new CardReaderListener());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });
    
    /**
     * Only the amount callback does work, passing the result on to processSwipeResult; cancel and
     * read errors leave the screen unchanged.
     */
    class CardReaderListener implements NewlandPaymentListener{

		@Override
		public void onAmountEntered(com.newland.mtype.module.common.swiper.SwipeResult result, BigDecimal amount) {
			processSwipeResult(result, amount);
		}

		@Override
		public void onCancel() {
			
		}

		@Override
		public void onCardRead(com.newland.mtype.module.common.base.DeviceError resulr) {
			
		}
    	
    }
    
    private void findPosTerminal(final JSONArray array) {

        // The dialog can be dismissed with back but not by an outside touch; the first showStatus
        // call dismisses it.
        progressDialog = ProgressDialog.show(context, "", getString(R.string.pos_connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);

        Thread posInitThread = new Thread() {
            @Override
            public void run() {
                // A JSONException on one entry is logged and the scan goes on to the next; the
                // first match ends the loop.
                for (int i = 0; i < array.length(); i++) {
                    try {
                        if (array.getJSONObject(i).get("terminalType").equals("1")
                                && array.getJSONObject(i).get("terminalCom")
                                .equals("XDL02")) {
                            termNo = (String) array.getJSONObject(i).get(
                                    "termNo");
                            macAddress = (String) array.getJSONObject(i).get(
                                    "macAddress");
                            PosData.getInstance().setMacAddress(macAddress);
                            break;
                        }
                    } catch (JSONException e01) {
                        e01.printStackTrace();
                    }
                }

                // If no entry matched, macAddress stays empty and the flow ends here with a
                // prompt.
                if (!TextUtils.isEmpty(macAddress)) {
                    showStatus(getString(R.string.pos_init_wait));
                    requestPosKeys();
                } else {
                    showStatus(getString(R.string.none_blue_mac_address));
                }
            }
        };

        posInitThread.start();
    }

    /**
     * Runs the command on NewlandExecutor; if the device state is not CONNECTED it reports through
     * onCommandFailed and skips handleCommand.
     */
    private void dispatchCommand(String command) {
        NewlandExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (!device.getConnState().equals(
                        DeviceManager.DeviceConnState.CONNECTED)) {
                    onCommandFailed(command, getString(R.string.pos_didnt_connect));
                    return;
                }
                handleCommand(command);
            }

        });
    }

    /**
     * Called from any thread and always posts to the UI thread. The message text decides the icon:
     * the exact swipe prompt shows the connected icon, text containing the card-number label hides
     * the icon and enables confirm, and any other text shows the disconnected icon.
     */
    private void showStatus(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageText.setText(msg);
                signalIcon.setVisibility(View.VISIBLE);
                if (msg
                        .equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
                    signalIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.swingcard_connected));
                } else if (msg.contains(getString(R.string.bankcard_no_colon))) {
                    signalIcon.setVisibility(View.INVISIBLE);
                    confirmButton.setClickable(true);
                } else {
                    signalIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.swingcard_disconnected));
                }
                // Dismisses the connecting dialog on every status update, including failures.
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, 1).show();
            }
        });
    }

    private void initViews() {
        this.titleBar = (CommonTitleBar) this
                .findViewById(R.id.titlebar_swing_ldcard);
        titleRightText = titleBar.getRightTextView();
        titleRightText.setText(getString(R.string.reset));
        // The reset action starts a new swipe if the reader is still connected; otherwise it
        // restarts the whole flow from the terminal list.
        titleRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NL_SwingCardActivity.this.isConnected()) {
                    NewlandExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            startSwipe();
                        }
                    });
                } else {
                    loadTerminalList();
                }
            }
        });
        titleBar.setup(this, true);
        this.backButton = titleBar.getBtn_back();

        this.backButton.setOnClickListener(this);
        this.posData = PosData.getInstance();
        // The amount is taken from PosData as a string and later parsed with new BigDecimal, so it
        // has to be a plain decimal number.
        this.amount = PosData.getInstance().getAmount();

        this.accountText = (TextView) this
                .findViewById(R.id.nl_a_cashin_account_text);
        this.accountText.setText(AmountFormatter.format(this.amount) + "元");
        this.messageText = (TextView) this
                .findViewById(R.id.nl_a_cashin_show_msg_text);
        this.messageText.setText(getString(R.string.pos_init_wait));
        this.signalIcon = ((ImageView) this.findViewById(R.id.signal_icon));
        this.confirmButton = ((Button) this.findViewById(R.id.btn_comfirm));
        this.confirmButton.setOnClickListener(this);
        // Confirm stays unclickable until showStatus sees the card-number text after a read.
        this.confirmButton.setClickable(false);
    }

    private void requestPosKeys() {
    	// Posted to the UI thread because the caller runs on the terminal-search thread.
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> paramMap = new HashMap<>();
                paramMap.put("termNo", NL_SwingCardActivity.this.termNo);
                paramMap.put("termType", "01");
                ApiClient.sendSignedRequest(NL_SwingCardActivity.context,
                        JsonFileNames.sg0002Json, paramMap, new ResultListener() {
                            @Override
                            public void onStart() {
                                NL_SwingCardActivity.this.showLoadingDialog();
                            }

                            @Override
                            public void onError(String failureMessage) {
                                NL_SwingCardActivity.this.showErrorMessage(failureMessage);
                            }

                            @Override
                            public void onSuccess(JSONObject json) {
                                try {
                                    BasicResponse e = (new BasicResponse(json))
                                            .process();
                                    // optString returns an empty string for a missing field, so an
                                    // incomplete body still reaches connectPos with empty keys.
                                    if (e.isSuccess()) {
                                        NL_SwingCardActivity.this.pinKey = e
                                                .getBody().optString("zpinkey");
                                        NL_SwingCardActivity.this.pinKeyCheck = e
                                                .getBody().optString("zpincv");

                                        NL_SwingCardActivity.this.trackKey = e
                                                .getBody().optString("ztrackkey");
                                        NL_SwingCardActivity.this.trackKeyCheck = e
                                                .getBody().optString("ztrackcv");

                                        NL_SwingCardActivity.this.macKey = e
                                                .getBody().optString("zmakkey");
                                        NL_SwingCardActivity.this.macKeyCheck = e
                                                .getBody().optString("zmakcv");

                                        PosData.getInstance().savePinKey(
                                                NL_SwingCardActivity.this.pinKey);

                                        // The reader is connected only after the keys are stored,
                                        // because the download command that follows the connection
                                        // uses them.
                                        connectPos();
                                    } else {
                                        NL_SwingCardActivity.this
                                                .showErrorMessage(e.getMessage());
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }

                            }

                            @Override
                            public void onFinish() {
                                NL_SwingCardActivity.this.dismissLoadingDialog();
                            }
                        });
            }
        });
    }
    
    private void connectPos() {
        // Runs on a new thread because connectDevice blocks while the Bluetooth link is set up.
        Thread connectThread = new Thread(new Runnable() {

            @Override
            public void run() {

                showStatus(getString(R.string.start_connect_pos));

                if (!TextUtils.isEmpty(macAddress)) {
                	connectDevice(macAddress);
                } else {
                    showStatus(getString(R.string.pos_connect_fail_try_again));
                }

            }

        });

        connectThread.start();
    }

    /**
     * A DeviceRTException, a timeout or any other error ends with a retry prompt.
     */
    private void startSwipe() {
        try {
            OpenCardType[] typearray = {OpenCardType.SWIPER,OpenCardType.ICCARD,OpenCardType.NCCARD}; 
            // Passes the activity context and a fixed prompt in place of the resource string used
            // elsewhere; it runs on whichever thread calls it.
            device.openCardReader(activity, typearray, "Amount：", new BigDecimal(amount), 60L,
                    TimeUnit.SECONDS, CardRule.ALLOW_LOWER,
                    new CardReaderListener());
            
        } catch (Exception e) {
            if (e instanceof ProcessTimeoutException) {
                showStatus(getString(R.string.swing_fail_try_again));
            } else if (e instanceof DeviceRTException) {
                showStatus(getString(R.string.swing_fail_try_again));
            } else {
                showStatus(getString(R.string.swing_fail_try_again));
            }
        }
    }

    private void openSignaturePad() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent nextactivity = new Intent(context,
                        SignaturePadActivity.class);
                NL_SwingCardActivity.this.startActivity(nextactivity);
                // Finishing here means back from the signature screen does not return to this
                // screen.
                NL_SwingCardActivity.this.finish();
            }
        });
    }

    /**
     * Compares the string forms of the state with CONNECTED, and reports false when no device has
     * been created.
     */
    private boolean isConnected() {
        boolean connected;
        if (this.device != null) {
            String connectedState = DeviceManager.DeviceConnState.CONNECTED.toString();
            String currentState = this.device.getConnState().toString();
            if (connectedState.equals(currentState)) {
                connected = true;
                return connected;
            }
        }

        connected = false;
        return connected;
    }

    /**
     * Shows a reading status, then reads the result on the executor. A null result does nothing
     * further, and any exception shows the trade-failure prompt.
     */
    public void processSwipeResult(final com.newland.mtype.module.common.swiper.SwipeResult swipeResult, BigDecimal amount) {
    	showStatus("正在读卡");
    	NewlandExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (swipeResult != null) {
                    	String pan  = swipeResult.getServiceCode();
                    	// A service code starting with 2 or 6 marks a chip card in the
                    	// magnetic-stripe standard, so the read is refused and msgOpenPos reopens
                    	// the reader for the card to be inserted.
                    	if(pan != null && (pan.startsWith("2")|pan.startsWith("6"))){
                    		showToast("请使用IC卡进行交易");
                    		handler.sendEmptyMessage(msgOpenPos);
                    	}else{
                    		// track1 takes the result's getTrack2 bytes and track2 its getTrack3
                    		// bytes as hex; a null third track leaves track2 empty.
                    		byte[] track1Bytes = swipeResult.getTrack2();
                            byte[] track2Bytes = swipeResult.getTrack3();
                            com.newland.mtype.module.common.swiper.TrackData trackData = swipeResult.getTrackData();
                            cardNo = trackData.getCardNumber();
                            track1 = StringUtils.bytesToHex(track1Bytes);

                            track2 = "";
                            if (track2Bytes != null) {
                            	track2 = StringUtils.bytesToHex(track2Bytes);
                            }

                            // The sequence number comes from getCardInfo and the PIN block is
                            // stored as hex; cardType is set to "01" for this read.
                            cardSeqNo = swipeResult.getCardInfo();
                            pinBlock = StringUtils.bytesToHex(swipeResult.getPinBlock());
                            cardType = "01";
                            icCardData = "";
                            extraData = "";
                            handler.sendEmptyMessage(msgSwipeDone);
                    	}
                    }
                } catch (Exception e1) {
                	e1.printStackTrace();
                	showStatus(getString(R.string.trade_fail_try_again));
                }

            }
        });
    }
    
    /**
     * Runs on the connect thread. On success it sends msgDownloadKey, and the handler checks the
     * link again before starting the key download; any error shows the connect-failure status.
     */
    public void connectDevice(String macAddress) {
    	try {
    		com.newland.conn.bluetooth.DeviceAddress address = new com.newland.conn.bluetooth.DeviceAddress(macAddress);
			NewlandDeviceConnector connector = new NewlandDeviceConnector(activity);
			// The driver is chosen by its class name string; the returned wrapper becomes the
			// shared device used by every later step.
			device = connector.connect("com.newland.me.ME3xDriver", address);
			device.open();
			handler.sendEmptyMessage(msgDownloadKey);
		} catch (Exception e) {
			showStatus(getString(R.string.connect_fail_non_mac));
		}
	}
    
    @Override
	public void onClick(View v) {
        // Confirm leads to signing, back closes the device, and the title's more button reconnects
        // using the stored MAC address.
        switch (v.getId()) {

            case R.id.btn_comfirm:

                openSignaturePad();

                break;
            case R.id.common_title_back:

                onBackPressed();

                break;
            case R.id.common_title_more:

                connectPos();
                Log.e("---", getString(R.string.reset));
                break;

            default:
                break;
        }
    }
    
    /**
     * Commands are matched against localized string resources, so the senders and this method must
     * use the same resource ids. An unknown command or a lost link falls through with no effect.
     */
    void handleCommand(String command) {
        getString(R.string.pos_didnt_connect);
        if (!this.isConnected()) {
            ;
        } else if (command.equals(getString(R.string.open_pos))) {
            showStatus(getString(R.string.pos_opened_please_swing));
            try {
                device.openCardReader(context, new OpenCardType[]{OpenCardType.SWIPER,OpenCardType.ICCARD,OpenCardType.NCCARD}, getString(R.string.pos_opened_please_swing), 
                		new BigDecimal(amount), 60L, TimeUnit.SECONDS, CardRule.ALLOW_LOWER, new CardReaderListener());
            } catch (Exception e) {
                if (e instanceof ProcessTimeoutException) {
                    showStatus(getString(R.string.swing_fail_try_again));
                } else if (e instanceof DeviceRTException) {
                    // On a device runtime error the open is retried once through startSwipe; a
                    // timeout or any other error shows the retry prompt.
                    startSwipe();
                } else {
                	e.printStackTrace();
                    showStatus(getString(R.string.swing_fail_try_again));
                }
            }
        } else if (command.equals(getString(R.string.download_trackkey))) {
            showStatus("正在下载工作密钥,请确保刷卡器可用！");

            // Check values are cut to 8 characters with StringUtils.truncate before being turned
            // into bytes for the load.
            pinKeyCheck = StringUtils.truncate(pinKeyCheck, 8);
            macKeyCheck = StringUtils.truncate(macKeyCheck, 8);
            trackKeyCheck = StringUtils.truncate(trackKeyCheck, 8);

            try {
            	// The track key goes in as a data-encryption key and the PIN key as a PIN-input
            	// key; if either load fails the reader is not opened and the user must re-enter
            	// the screen.
            	device.loadWorkingKey(WorkingKeyType.DATAENCRYPT,
                        com.newland.mtype.c.KeyUtils.toBytes(trackKey),
                        com.newland.mtype.c.KeyUtils.toBytes(trackKeyCheck));

                device.loadWorkingKey(WorkingKeyType.PININPUT,
                        com.newland.mtype.c.KeyUtils.toBytes(pinKey),
                        com.newland.mtype.c.KeyUtils.toBytes(pinKeyCheck));
                // The reader is opened only after both keys have loaded.
                handler.sendEmptyMessage(msgOpenPos);
            } catch (Exception e) {
                e.printStackTrace();
                showStatus("工作密钥下载失败，请重新进入此界面进行进行交易");
            }
        }
    }
    
    /**
     * Sends an empty parameter map; the reply's termList decides whether the flow goes on to
     * findPosTerminal.
     */
    public void loadTerminalList() {
        HashMap<String, String> paramMap = new HashMap<>();
        ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, paramMap,
                new ResultListener() {
                    @Override
                    public void onStart() {
                        NL_SwingCardActivity.this.showLoadingDialog();
                    }

                    @Override
                    public void onError(String failureMessage) {
                        NL_SwingCardActivity.this.handleRequestError();
                        messageText
                                .setText(getString(R.string.pos_connect_fail_net_invailable));
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            BasicResponse e = (new BasicResponse(json))
                                    .process();
                            if (e.isSuccess()) {
                                JSONArray termList = e.getBody().getJSONArray(
                                        "termList");
                                if (termList.length() > 0) {
                                    NL_SwingCardActivity.this
                                            .findPosTerminal(termList);
                                } else {
                                    // With no bound terminal the reset action is disabled and the
                                    // user is sent to bind a device.
                                    titleRightText.setEnabled(false);
                                    messageText
                                            .setText(getString(R.string.go_equp_bind));
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        NL_SwingCardActivity.this.dismissLoadingDialog();
                    }
                });
    }
    
	@Override
    public void onBackPressed(){
        BluetoothBindWaiter.bindInProgress = false;
        if(device!=null)
        	device.close();
        finish();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_nl__swing_card);

        this.initViews();
        this.loadTerminalList();
	}

	@Override
	protected void onDestroy() {
		if(device!=null)
			device.close();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (device != null) {
			device.close();
		}
	}

	static {
    	knownCodes = new ArrayList();
    	knownCodes.add(Integer.valueOf(57208));
    }
    
}
