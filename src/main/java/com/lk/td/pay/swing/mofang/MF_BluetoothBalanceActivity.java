/*
 * Runs a balance enquiry with a Bluetooth card terminal. It fetches the user's bound terminals
 * from the server, connects to the first entry with terminalType "1" and terminalCom "MF02", opens
 * the card reader, and reads either a magnetic stripe or an IC card. It then stores the card data
 * in the PosData singleton and opens CardBalanceConfirmActivity. Control passes loadTerminalList →
 * connectTerminalFromList (worker thread) → connectPos (thread) → handler message 4 →
 * connectAndEnquire (thread) → enquireBalance → onIcCardResult or onSwipeResult → savePosData →
 * openConfirmActivity on the UI thread. The card fields live in instance fields shared across
 * these steps, and the SDK link is dropped on pause, destroy and back.
 */
package com.lk.td.pay.swing.mofang;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.CommEnum.COMMRET;
import com.mf.mpos.pub.CommEnum.ECASHPERMIT;
import com.mf.mpos.pub.CommEnum.EMVEXECTYPE;
import com.mf.mpos.pub.CommEnum.FORCEONLINE;
import com.mf.mpos.pub.CommEnum.PANMASK;
import com.mf.mpos.pub.CommEnum.READCARDTRACK;
import com.mf.mpos.pub.CommEnum.STARTEMVRESULT;
import com.mf.mpos.pub.CommEnum.SWIPECARDTYPE;
import com.mf.mpos.pub.CommEnum.TRANSTYPE;
import com.mf.mpos.pub.Controller;
import com.mf.mpos.pub.result.DataResult;
import com.mf.mpos.pub.result.EmvStartResult;
import com.mf.mpos.pub.result.PanResult;
import com.mf.mpos.pub.result.SwipeResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 魔方蓝牙余额查询页面。
 *
 */
public class MF_BluetoothBalanceActivity extends BaseActivity implements View.OnClickListener {

	private TextView messageText;
	private LinearLayout panelSwing;
	private ProgressDialog progressDialog;

	/**
	 * Parsed with Long.parseLong for openCard and startEmvTransaction; nothing in this class
	 * changes it, so both receive 0.
	 */
	private String amount = "0";
	private String termNo = "";
	private String macAddress = "";

	/**
	 * The message code that connectPos posts after a successful connect.
	 */
	private final int openPosMessage = 4;
	
	/**
	 * The card fields below are filled by the card-result methods and copied into PosData by
	 * savePosData.
	 */
	private String cardNo = "";
	private String track1 = "";
	private String track2 = "";
	private String expiryDate = "";
	private String encryptedData = "";
	private String cardSeqNo = "";
	private String ksn = "";
	private String swipeMode = "";
	private  String emvData = "";

	private CommonTitleBar titleBar;
	private TextView titleNameText;
	private LinearLayout backButton;
	private TextView resetButton;
	
	/**
	 * 刷卡返回
	 */
	private void onSwipeResult(SwipeResult cardSwipeResult) {
		// Called from the enquiry worker thread, so the blocking readCardTrack does not stall the
		// UI.
		if (cardSwipeResult.result.equals(COMMRET.NOERROR)) {
			if (cardSwipeResult.swipeCardType == SWIPECARDTYPE.MAGCARD) {
				showMessage("正在读取磁条卡信息");
				PanResult panResult = Controller.readCardTrack(READCARDTRACK.COMBINED_N,PANMASK.NOMASK);
				if (panResult.result.equals(COMMRET.NOERROR)) {
					cardNo = panResult.pan;
					track1 = panResult.holderName;
					track2 = panResult.cardExpiry;
					expiryDate = panResult.track2;
                    // The raw track bytes are stored as a hex string.
                    encryptedData = StringUtils.bytesToHex(panResult.track);
					// swipeMode "01" marks stripe data, and the chip fields are cleared because a
					// stripe read gives none.
					swipeMode = "01";
					emvData = "";
					cardSeqNo = "";
					savePosData();

				}else{
					showMessage(getString(R.string.swing_fail_try_again));
				}
				// The DialogUtils progress is dismissed only in this stripe branch, after the read
				// attempt.
				DialogUtils.dismissProgress(MF_BluetoothBalanceActivity.this);
			}else{
				showMessage(getString(R.string.swing_fail_try_again));
			}
        }else{
			showMessage(getString(R.string.swing_fail_try_again));
		}
	}
	
	/**
	 * Created on the main thread during construction. Any message arriving while the link is down
	 * shows the connect-failure text instead.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (Controller.isConnected()) {
				// The shared bind flag is cleared for any message that arrives while connected.
				BluetoothBindWaiter.bindInProgress = false;
				switch (msg.what) {
				case openPosMessage:

					showMessage(getString(R.string.pos_opened_please_swing));
					connectAndEnquire(getString(R.string.open_pos));
					break;
				}
			} else {
				String connectFailed = getString(R.string.connect_fail_non_mac);
				Toast.makeText(MF_BluetoothBalanceActivity.this, connectFailed, Toast.LENGTH_LONG).show();
				messageText.setText(connectFailed);
			}
			return false;
		}
	});

	/**
	 * 找到匹配的终端设备，开始连接；
	 */
	private void connectTerminalFromList(final JSONArray termList) {
		// Back can cancel the dialog, but a touch outside it cannot.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.pos_connecting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < termList.length(); i++) {
					try {
						// The first matching entry wins and the return ends the search; a
						// JSONException on one entry only skips that entry.
						if (termList.getJSONObject(i).get("terminalType").equals("1") && termList.getJSONObject(i).get("terminalCom").equals("MF02")) {
							termNo = (String) termList.getJSONObject(i).get("termNo");
							macAddress = (String) termList.getJSONObject(i).get("macAddress");
							showMessage(getString(R.string.pos_init_wait));
							connectPos();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached only when no entry matched, so macAddress stays empty.
				showMessage(getString(R.string.none_blue_mac_address));
			}
		}.start();
	}


	/**
	 * IC卡返回
	 */
	private void onIcCardResult(SwipeResult cardSwipeResult) {
		if (cardSwipeResult.result.equals(COMMRET.NOERROR)) {
			if(cardSwipeResult.swipeCardType.equals(SWIPECARDTYPE.ICCARD)) {
				// Starts a sale-type EMV flow for amount 0 with e-cash forbidden, full execution
				// and forced online.
				EmvStartResult emvStartResult = Controller.startEmvTransaction(
						Long.parseLong(amount),
						0,
						TRANSTYPE.FUNC_SALE,
						ECASHPERMIT.FORBIT,
						EMVEXECTYPE.FULL,
						FORCEONLINE.YES);
				if (emvStartResult.result.equals(COMMRET.NOERROR)) {
					// SUCC, ONLINE and ACCEPT are all treated as go-ahead; any other EMV result
					// shows the retry message.
					if (emvStartResult.emvResult.equals(STARTEMVRESULT.SUCC)
							|| emvStartResult.emvResult.equals(STARTEMVRESULT.ONLINE)
							|| emvStartResult.emvResult.equals(STARTEMVRESULT.ACCEPT)) {
						DataResult dr = Controller.sendTransactionTlv(TRANSTYPE.FUNC_SALE, true);
						// If the TLV read fails, the fields keep their earlier values; on a first
						// attempt cardNo is still "", so the check below shows the retry message.
						if(dr.result.equals(COMMRET.NOERROR)) {
							cardNo = dr.number;
							track1 = dr.expiry;
							track2 = "";
							expiryDate = dr.label;
							encryptedData = StringUtils.bytesToHex(dr.signature);
							swipeMode = "02";
							cardSeqNo = dr.name;
							emvData = StringUtils.bytesToHex(dr.data);
						}
						Controller.queryDeviceStatus();
						if (cardNo!=null && !TextUtils.isEmpty(cardNo)){
							savePosData();
						}else{
							showMessage(getString(R.string.swing_fail_try_again));
						}
					}else {
						showMessage(getString(R.string.swing_fail_try_again));
					}
				}else{
					showMessage(getString(R.string.swing_fail_try_again));
				}
            }else{
				showMessage(getString(R.string.swing_fail_try_again));
			}
		} else {
			showMessage(getString(R.string.swing_fail_try_again));
		}
	}

	/**
	 * 连接设备并执行交易
	 */
	private void connectAndEnquire(final String readContent) {

		new Thread() {
			public void run() {

				// When no link exists, BluetoothBindWaiter.startBindAndWait is given the activity,
				// and the connection state is tested again after it returns.
				if (Controller.isConnected()) {
					Controller.checkReady();
				}else {
					BluetoothBindWaiter.startBindAndWait(MF_BluetoothBalanceActivity.this);
				}
				if (!Controller.isConnected()) {
					showErrorMessage(readContent, "终端未连接,请先连接终端..");
				} else {
					enquireBalance(readContent);
				}
			}
		}.start();
	}

	/**
	 * 提示信息
	 */
	private void showMessage(final String msg) {
		// Posts to the UI thread so workers can call it; it also closes the connecting dialog if
		// it is showing.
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

	private void initViews(){

		// 隐藏刷卡界面
		panelSwing = (LinearLayout) findViewById(R.id.panel_swingcard);
		panelSwing.setVisibility(View.GONE);
		messageText = (TextView) findViewById(R.id.cashin_show_msg_text);

		titleBar = (CommonTitleBar)findViewById(R.id.titlebar_swing_ldcard);

		backButton = titleBar.getBtn_back();
		backButton.setOnClickListener(this);

		resetButton = titleBar.getTv_more();
		// The reset action reconnects through connectPos in onClick, reusing the stored termNo and
		// macAddress.
		resetButton.setText("重置");

		titleNameText = titleBar.getTv_name();
		titleNameText.setText(getString(R.string.balance_enquiry));

		resetButton.setOnClickListener(this);

		// 显示等待初始化
		messageText.setText(getString(R.string.pos_init_wait));
	}

	private void initPos(){
		//初始化Pos终端sdk
		Controller.init(this, getConnectMode(), 5);
	}

	/**
	 * Always returns the first constant in CONNECTMODE's declared order.
	 */
	private CommEnum.CONNECTMODE getConnectMode(){
		CommEnum.CONNECTMODE[] items = CommEnum.CONNECTMODE.values();
		return items[0];
	}

	/**
	 * 连接终端设备
	 */
	private void connectPos (){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Drops any current link so the connect goes only to the stored address.
				if (Controller.isConnected()){
					Controller.disconnectPos();
				}
				// macAddress is empty until a matching terminal is found, so an early reset shows
				// the failure text.
				if (!TextUtils.isEmpty(macAddress)){
					// Only a result with success set moves the flow on to the handler's open-pos
					// step.
					if (Controller.connectPos(macAddress).success){
						handler.sendEmptyMessage(openPosMessage);
					}else{
						showMessage(getString(R.string.connect_fail_non_mac));
					}
				}else{
					showMessage(getString(R.string.connect_fail_non_mac));
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread; the SDK link is closed and its message channel reset before the
	 * singleton is filled.
	 */
	private void savePosData(){
		Controller.checkReady();
		if(Controller.isConnected()) {
			Controller.disconnectPos();
			Controller.resetMessageChannel();
		}
		PosData.getInstance().setAmount(amount);
		PosData.getInstance().setCardNo(cardNo);
		// The constants "01" for the transaction type and "02" for the device type are written as
		// given.
		PosData.getInstance().setTransType("01");
		PosData.getInstance().setTermNo(termNo);
		PosData.getInstance().setDeviceType("02");
		// The two tracks are joined with a pipe, e.g. "A" and "B" become "A|B".
		PosData.getInstance().setTracks(track1 + "|" + track2);
		PosData.getInstance().setEncryptedData(encryptedData);
		PosData.getInstance().setSwipeMode(swipeMode);
		PosData.getInstance().setExpiryDate(expiryDate);
		PosData.getInstance().setCardSeqNo(cardSeqNo);
		PosData.getInstance().setEmvData(emvData);
		PosData.getInstance().setKsn(ksn);
		PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
		
		openConfirmActivity();
	}
	
	/**
	 * startActivity and finish are posted to the UI thread because savePosData is reached from a
	 * worker.
	 */
	private void openConfirmActivity(){
		//需要在UI线程执行
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(Controller.isConnected()) {
					Controller.disconnectPos();
				}
				startActivity(new Intent(MF_BluetoothBalanceActivity.this, CardBalanceConfirmActivity.class));
				finish();
			}
		});
	}

	/**
	 * 余额查询
	 */
	void enquireBalance(String readContent) {
		if(Controller.isConnected()) {
			// Only the open_pos label, the one the handler passes, opens the card reader.
			if (readContent.equals(getString(R.string.open_pos))){
				SwipeResult cardSwipeResult = Controller.openCard(getString(R.string.balance_enquiry),
						Long.parseLong(amount), 60,
						CommEnum.OPENCARDTYPE.COMBINED, "");
				cardSwipeResult.result.getMessage();
				if (cardSwipeResult.result.equals(COMMRET.NOERROR)) {
					// Dispatch is by the type name text; any name other than the two shown does
					// nothing, and no message is shown.
					String cardType = cardSwipeResult.swipeCardType.getTypeName();
					if(cardType.equals("IC卡")){
						onIcCardResult(cardSwipeResult);
					}else if(cardType.equals("磁条卡")){
						onSwipeResult(cardSwipeResult);
					}
				}
			}
		}
    }
	
	/** 
	 *  获取终端列表 
	 */
	public void loadTerminalList() {
		HashMap<String, String> params = new HashMap<>();
	    // The terminal list request is signed and sends an empty parameter map.
	    ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {

			@Override
			public void onStart() {
				progressDialogDismiss();
			}

			@Override
			public void onError(String errMsg) {
                stopLoading();
                messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
            }

			@Override
			public void onSuccess(JSONObject response) {
				try {
					BasicResponse mBasicResponse = new BasicResponse(response);
					mBasicResponse = mBasicResponse.process();
					if (mBasicResponse.isSuccess()) {
						JSONArray termList = mBasicResponse.getBody().getJSONArray("termList");
						if (termList.length() > 0) {
							connectTerminalFromList(termList);
						}else{
							// With no bound terminal, reset is disabled and the user is prompted
							// to bind one.
							resetButton.setEnabled(false);
							messageText.setText(getString(R.string.go_equp_bind));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	            
                				
			@Override
			public void onFinish() {
				dismissLoading();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Clears the shared bind flag and puts the terminal in standby before closing.
		BluetoothBindWaiter.bindInProgress = false;
		if(Controller.isConnected()) {
			Controller.disconnectPos();
		}
		Controller.setStandby();
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back:
			onBackPressed();
			break;
		case R.id.common_title_more:
			connectPos();
			Log.e("---","重置");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swing_card);
		//初始化Pos终端sdk
		initPos();
		//初始化界面
		initViews();
		// 开始加载终端列表
		loadTerminalList();
	}

	/**
	 * The link is dropped when the screen pauses; reconnecting needs the reset action.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (Controller.isConnected()){
			Controller.disconnectPos();
		}

	}

	@Override
	protected void onDestroy() {
		if (Controller.isConnected()){
			Controller.disconnectPos();
		}
		// The SDK message channel is reset on every destroy, whether or not a link was open.
		Controller.resetMessageChannel();
		super.onDestroy();
	}

}
