/*
 * Runs a balance enquiry on a TianYu Bluetooth card reader. onCreate registers a listener with the
 * shared MPosManager, shows the amount held in PosData and requests the user's terminal list from
 * the server. The first entry with terminalType "1" and terminalCom "TY02" supplies termNo and
 * macAddress, and a background thread connects by that address and posts message 4. The handler
 * then checks the connection and starts a card trade on another thread. A successful card read
 * fills the card fields, copies them into the PosData singleton and opens
 * CardBalanceConfirmActivity. Work runs on plain Threads, so status text reaches the UI through
 * showStatus and showToast.
 */
package com.lk.td.pay.swing.tianyu;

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

public class TianYuBalanceActivity extends BaseActivity implements View.OnClickListener{
	
	private PosData posData;
	private CommonTitleBar titleBar;
	private LinearLayout backButton;
	private TextView messageText;
	private ProgressDialog progressDialog;
	private static StatusListener statusListener;
	private String accountNo;
	private TextView accountText;
	
	private static MPosManager posManager;

	private String termNo = "";
	private String macAddress = "";
	private TextView resetButton;

	private final int posType = 4;
	/**
	 * The card fields start empty; doBalanceTrade fills them and savePosData copies them into
	 * PosData.
	 */
	private String cardNum = "";
	private String track2Data = "";
	private String track3Data = "";
	private String expiryDate = "";
	private String randomNum = "";
	private String extraInfo = "";
	private String cardSeqNum = "";
	private String trackMode = "";
	private String icData = "";

	/**
	 * Each message first checks the live connection. When connected it clears the bind flag, and
	 * message 4 starts the trade through connectPos. When not connected the failure text goes to
	 * both a toast and the message line.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (posManager.isConnected()) {
				BluetoothBindWaiter.bindInProgress = false;
				switch (msg.what) {
				case 4:
					connectPos(getString(R.string.open_pos));
					break;
				}
			} else {
				String message = getString(R.string.connect_fail_non_mac);
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				messageText.setText(message);
			}
			return false;
		}
	});

	/**
	 * Scans the list on a background thread and stops at the first match. A JSONException on one
	 * entry is printed and the scan moves on. With no match, the "no Bluetooth address" status is
	 * shown, which also closes the progress dialog. Example: for entries ("0","TY02") and
	 * ("1","TY02"), the second one is used.
	 */
	private void connectFromTermList(final JSONArray termList) {
		progressDialog = ProgressDialog.show(context, "", getString(R.string.pos_connecting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		new Thread() {
			public void run() {
				for (int i = 0; i < termList.length(); i++) {
					try {
						// get() returns the stored Object, so a numeric 1 in the JSON would not
						// equal the string "1" and the entry would be skipped.
						if (termList.getJSONObject(i).get("terminalType").equals("1") && termList.getJSONObject(i).get("terminalCom").equals("TY02")) {
							termNo = (String) termList.getJSONObject(i).get("termNo");
							macAddress = (String) termList.getJSONObject(i).get("macAddress");
							showStatus(getString(R.string.pos_init_wait));
							connectBluetoothPos();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				showStatus(getString(R.string.none_blue_mac_address));
			};
		}.start();
	}

	/**
	 * The message string doubles as the operation selector: doBalanceTrade acts only when it
	 * equals the open_pos text.
	 */
	private void connectPos(final String message) {
		new Thread() {
			public void run() {
				boolean isConnected = posManager.isConnected();
				if (!isConnected) {
					showAlertDialog(message, getString(R.string.pos_didnt_connect));
				} else {
					doBalanceTrade(message);
				}
			};
		}.start();

	}

	/**
	 * Besides updating the text, every status update closes the connecting progress dialog if it
	 * is showing.
	 */
	private void showStatus(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				messageText.setText(message);
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		});
	}

	private void showToast(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void initViews() {
		posData = PosData.getInstance();
		posData.setPosType(PosData.POSTYPE.NORMAL);
		posData.setEntryMode("02");
		// The amount is read from PosData, shown formatted with a 元 suffix, and written back
		// unchanged in savePosData.
		accountNo = PosData.getInstance().getAmount();
		accountText = (TextView) findViewById(R.id.cashin_account_text);
		accountText.setText(AmountFormatter.format(accountNo) + "元");
		messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
		findViewById(R.id.cashin_step_two_layout).setVisibility(View.INVISIBLE);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);

		resetButton = titleBar.getMoreButton();
		resetButton.setText(getString(R.string.reset));
		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				connectBluetoothPos();
			}
		});
		backButton = titleBar.getBtn_back();
		backButton.setOnClickListener(this);

		titleBar.bindActivity(this, true);
		titleBar.setTitleText(getString(R.string.balance_enquiry));
	}

	private void initPos() {
		// Must run before any connect path, because the handler, the reset button and the connect
		// thread all use posManager.
		posManager = HKMPOSManager.getHkmposManager(getApplicationContext());
		// 设置状态监听
		statusListener = new TianYuStatusListener();
		posManager.setListener(getApplicationContext(), statusListener);
	}

	/**
	 * Uses the macAddress field, which stays "" until the terminal list has matched an entry; the
	 * reset button can call this earlier.
	 */
	private void connectBluetoothPos() {

		showStatus(getString(R.string.start_connect_pos));
		// This catch only covers starting the thread; exceptions thrown inside run() are not
		// caught here.
		try {

			new Thread() {

				@Override
				public void run() {
					super.run();

					if (posManager.isBTEnabled()) {
						if (posManager.SetBlueToothAddress(macAddress)) {// 通过蓝牙地址连接
							handler.sendEmptyMessage(4);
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
	 * Closes the reader before copying the card fields into PosData, then moves to the confirm
	 * screen.
	 */
	private void savePosData() {

		if (posManager.isConnected()) {
			posManager.Close();// 连接断开
			posManager.cancelBTDiscovery();// 取消蓝牙搜索
		}
		PosData.getInstance().setAmount(accountNo);
		// 卡号
		PosData.getInstance().setCardNo(cardNum);
		PosData.getInstance().setDeviceType("02");
		// 终端编号
		PosData.getInstance().setTermNo(termNo);
		PosData.getInstance().setEntryMode("02");
		// 本数据包含二三磁道
		PosData.getInstance().setTrackData(track2Data + "|" + track3Data);
		// 随机数
		PosData.getInstance().setRandomNum(randomNum);
		// 磁道类型
		PosData.getInstance().setTrackMode(trackMode);
		// 有效期
		PosData.getInstance().setExpiryDate(expiryDate);
		// 卡序列号
		PosData.getInstance().setCardSeqNum(cardSeqNum);
		// IC卡数据域
		PosData.getInstance().setIcData(icData);
		PosData.getInstance().setExtraInfo(extraInfo);

		PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
		goConfirmActivity();
	}

	private void goConfirmActivity() {
		startActivity(new Intent(this, CardBalanceConfirmActivity.class));
		finish();
	}

	/**
	 * Runs on the thread started by connectPos, and doTrade blocks that thread until the card read
	 * returns. A result of 0 reads the card map; any other result shows its code in the status
	 * line.
	 */
	void doBalanceTrade(String message) {

		String isConnected = getString(R.string.pos_didnt_connect);

		if (message.equals(getString(R.string.open_pos))) {
			showStatus(getString(R.string.pos_opened_please_swing));
			int result = posManager.doTrade(null, 1, "420", "5960100007150911154303420", 60);
			if (result == 0) {
				Map map = posManager.getCardInfo();
				cardNum = (String) map.get("cardNum");
				expiryDate = (String) map.get("expiryDate");
				randomNum = (String) map.get("randomNum");
				icData = (String) map.get("icData");
				String serviceCode = (String) map.get("serviceCode");
				if (serviceCode != null) {
					// A service code starting with 2 or 6 shows a toast asking for the IC card and
					// posts message 4 again, which restarts the trade.
					if (serviceCode.startsWith("2") | serviceCode.startsWith("6")) {
						showToast("请使用IC卡进行交易");
						handler.sendEmptyMessage(4);
						return;
					}
				}
				// When icData equals this all-F value, trackMode becomes "01", both encrypted
				// tracks are kept, and the IC data and sequence number are blanked. Otherwise
				// trackMode becomes "02", the sequence number and track 2 are kept, and track 3 is
				// blanked.
				if (icData.equals("FFFFFFFFFFFFFFFFFFFFFFFF")) {
					trackMode = "01";
					track2Data = (String) map.get("encTrack2");
					track3Data = (String) map.get("encTrack3");
					icData = "";
					cardSeqNum = "";
				} else {
					trackMode = "02";
					cardSeqNum = (String) map.get("cardSeqNum");
					track2Data = (String) map.get("encTrack2");
					track3Data = "";
				}
				savePosData();
			} else {
				showStatus("刷卡操作失败\n错误码:" + result);
			}

		}
	}

	/**
	 * Sends a signed request with no parameters. A success with a non-empty termList starts the
	 * connection, and an empty list disables reset and asks the user to bind a device. A
	 * non-success response changes nothing on screen.
	 */
	public void loadTermList() {
		HashMap<String, String> valuePairs = new HashMap<String, String>();
		ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, valuePairs, new ResultListener() {
			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onError(String msg) {
				closeLoadingDialog();

				messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
			}

			@Override
			public void onSuccess(JSONObject json) {
				try {
					BasicResponse response = new BasicResponse(json).process();
					if (response.isSuccess()) {// 成功
						JSONArray termList = response.getBody().getJSONArray("termList");
						if (termList.length() > 0) {
							connectFromTermList(termList);
						} else {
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
				dismissLoadingDialog();
			}
		});
	}

	// 按下返回按钮后的动作
	@Override
	public void onBackPressed() {
		BluetoothBindWaiter.bindInProgress = false;
		finish();
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		switch (vid) {
		case R.id.common_title_back:// 返回按钮
			onBackPressed();
			break;
		case R.id.common_title_more:// 重置按钮
			connectBluetoothPos();
			Log.e("---", getString(R.string.reset));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swing_card);
		initPos();
		initViews();
		SystemUtils.enableBluetooth();
		// 加载连接列表
		loadTermList();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops every pending handler message, then closes the reader if it is still connected.
		handler.removeCallbacksAndMessages(null);
		if (posManager != null && posManager.isConnected()) {
			posManager.Close();// 连接断开
			posManager.cancelBTDiscovery();// 取消蓝牙搜索
		}
		super.onDestroy();
	} // end onDestroy()
}
