/*
 * Runs a card balance enquiry on a Bluetooth card reader, from picking the bound terminal to
 * handing the card data to a confirmation screen. The path is fixed: loadTerminals fetches the
 * terminal list, pickTerminal finds the reader's Bluetooth address, and connectPos connects. From
 * then on, reader callbacks post message codes to handler, which calls dispatchCommand for the
 * master key download and the open-POS command. onCardData stores the card fields and, through
 * savePosData, copies them into the PosData singleton before opening CardBalanceConfirmActivity.
 * Card data is kept in fields because it arrives in one callback and is only read later, after the
 * handler's hop.
 */
package com.lk.td.pay.swing.ruifu;

import android.bluetooth.BluetoothAdapter;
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

import com.VelvaFen.bluetooth.discovery.BluetoothChatService;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.CardBalanceConfirmActivity;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the reader's callback, so each reader event arrives through one of the overrides
 * below and is turned into a handler message.
 */
public class RuiFuBalanceActivity extends BaseActivity implements View.OnClickListener, BluetoothChatService.ChatCallback {
	private TextView msgText;// 显示信息
	private LinearLayout swingPanel;// 刷卡界面布局
	/**
	 * Never reassigned in this class, so every payment command and the saved PosData carry "0".
	 */
	private String amount = "0";
	private String termNo = "";// 终端编号
	private String macAddress = ""; // 蓝牙地址

	/**
	 * These are msg.what codes for handler, not reader states; stateOpenPos marks that card data
	 * is ready, and 2 is unused.
	 */
	private final int stateIdle = 0;
	private final int stateKeyDownload = 1;
	private final int stateOpenPos = 3;
	private final int stateKeyInject = 4;
	private final int stateSwingFail = 5;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	private CommonTitleBar titleBar;
	private String accountNo = "";
	private String track2Cipher = "";// 二磁道密文
	private String track3Cipher = "";// 三磁道密文
	private String expiryDate = "";// 有效期
	private String randomNumber = "";// 随机数
	private String serialNo = "";// 序列号
	private String icFlag = "";// 01和02
	private String field55Cipher = "";// 55域密文
	private TextView resetButton;
	/**
	 * Cleared once the master key is in, so the reset button no longer reconnects mid-transaction.
	 */
	private boolean resetEnabled = true;

	private BluetoothChatService reader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swing_card);
		initReader();
		initViews();
		loadTerminals();

	}

	@Override
	protected void onDestroy() {
		if (reader != null) {
			reader.stop();
			reader.shutdown();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reader != null) {
			// Calls start2 only when the reader reports state 0, so coming back to a screen that
			// is already connected does not restart the service.
			if (reader.getState() == 0) { // 初始化蓝牙模块
				reader.start2();
			}
		}
	}

	private void initReader() {
		reader = new BluetoothChatService(RuiFuBalanceActivity.this, handler);
		reader.setCallback(this);
	}

	private void initViews() {
		swingPanel = (LinearLayout) findViewById(R.id.panel_swingcard);
		swingPanel.setVisibility(View.GONE);// 隐藏所有刷卡图标
		msgText = (TextView) findViewById(R.id.cashin_show_msg_text);
		findViewById(R.id.cashin_step_two_layout).setVisibility(View.VISIBLE);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
		resetButton = titleBar.getMoreButton();
		resetButton.setText(getString(R.string.reset));
		resetButton.setOnClickListener(this);
		titleBar.setActivity(this, true);
		titleBar.setTitle(getString(R.string.balance_enquiry));
	}

	/**
	 * Sends an empty signed request; only a success response with a non-empty termList goes on to
	 * pickTerminal.
	 */
	private void loadTerminals() {
		HashMap<String, String> map = new HashMap<String, String>();
		ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, map, new ResultListener() {

			@Override
			public void onStart() {

				showLoading();

			}

			@Override
			public void onError(String result) {
				logoutOnError();
				msgText.setText(getString(R.string.pos_connect_fail_net_invailable));
			}

			@Override
			public void onSuccess(JSONObject result) {

				try {
					BasicResponse res = new BasicResponse(result).process();
					if (res.isSuccess()) {
						JSONArray terminals = res.getBody().getJSONArray(
								"termList");
						if (terminals.length() > 0) {
							pickTerminal(terminals);
						} else {
							// With no bound terminal there is nothing to reconnect to, so reset is
							// disabled and the user is pointed to binding.
							resetButton.setEnabled(false);//禁用重置

							msgText.setText(getString(R.string.go_equp_bind));
						}
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}

			}

			@Override
			public void onFinish() {
				closeLoading();
			}
		});
	}

	/**
	 * Scans on a worker thread and keeps the first entry whose terminalType is "1" and terminalCom
	 * is "RF02". A JSONException on one entry is printed and the scan moves on to the next. If
	 * nothing matches, macAddress stays empty and no connection is tried.
	 */
	private void pickTerminal(final JSONArray terminals) {
		// 显示等待信息
		new Thread() {
			public void run() {
				for (int i = 0; i < terminals.length(); i++) {
					try {
						if (terminals.getJSONObject(i).get("terminalType")
								.equals("1")
								&& terminals.getJSONObject(i)
										.get("terminalCom").equals("RF02")) {
							termNo = (String) terminals.getJSONObject(i).get(
									"termNo");
							macAddress = (String) terminals.getJSONObject(i)
									.get("macAddress");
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
	 * Also used by the reset button, so it checks macAddress again; the connect runs off the UI
	 * thread, and success is reported through onConnected.
	 */
	private void connectPos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				showMessage(getString(R.string.start_connect_pos));

				if (!TextUtils.isEmpty(macAddress)) {
					// 获取远程蓝牙设备
					BluetoothDevice device = bluetoothAdapter
							.getRemoteDevice(macAddress);
					reader.connect(device);
				} else {
					showMessage(getString(R.string.pos_connect_fail_try_again));
				}
			}
		}).start();
	}

	/**
	 * 向UI发送信息
	 * 
	 * @param message
	 */
	private void showMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				msgText.setText(message);
			}
		});
	}

	/**
	 * Queues the command on the shared executor and checks for state 3 when it runs, not when it
	 * is queued, because the link may drop in between.
	 */
	private void dispatchCommand(final String command) {
		NewlandExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (reader.getState() == 3) { // 3: 已连接
					handleCommand(command);
				} else {
					showTip(command, getString(R.string.pos_didnt_connect));
				}
			}
		});

	}

	/**
	 * Any command that matches none of these branches sends nothing to the reader; the swing-fail
	 * retry sends the same payment request as open-POS.
	 */
	private void handleCommand(final String command) {
		String posDidntConnect = getString(R.string.pos_didnt_connect);
		if (reader.getState() != 3) {
			showMessage(posDidntConnect);
			return;
		} else if (command.equals("主密钥下载")) {

			reader.sendHexString("YOUR_MASTER_KEY_HEX");
		} else if (command.equals(getString(R.string.open_pos))) {
			showMessage(getString(R.string.pos_opened));
			reader.sendPayment(amount, "1");
		} else if (command.equals(getString(R.string.swing_fail))) {
			reader.sendPayment(amount, "1");
		}
	}

	/**
	 * Stops the reader before handing off, because the next screen does not use this Bluetooth
	 * session.
	 */
	private void savePosData() {
		if (reader.getState() == 3) {
			reader.shutdown();
		}
		reader.stop();
		// 保存POS信息
		PosData.getInstance().setAmount(amount);
		PosData.getInstance().setCardNo(accountNo);
		PosData.getInstance().setDeviceCode("02");
		PosData.getInstance().setTermNo(termNo);
		PosData.getInstance().setInputMode("02");
		// Both track ciphers are joined with "|"; a magnetic card without a track 3 cipher gives
		// "T2|", and an IC card always ends in "|".
		PosData.getInstance().setTrackData(track2Cipher + "|" + track3Cipher);
		PosData.getInstance().setRandomNumber(randomNumber);
		PosData.getInstance().setIcFlag(icFlag);// 标识是否为IC卡，01为mag,02为IC卡
		PosData.getInstance().setExpiryDate(expiryDate);// 有效期
		PosData.getInstance().setSerialNo(serialNo);// 序列号，只有IC卡有
		PosData.getInstance().setField55(field55Cipher);// 55域密文,只有IC卡有
		PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);// 设置刷卡类型为普通
		openConfirm();// 跳转到确认页面
	}

	/**
	 * Posted to the UI thread because savePosData runs from handler callbacks. finish() removes
	 * this screen so back does not return to a stopped reader.
	 */
	private void openConfirm() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(RuiFuBalanceActivity.this,
						CardBalanceConfirmActivity.class);
				intent.putExtra("isBluetooth", false);
				startActivity(intent);
				finish();
			}
		});
	}

	private void logField(String field, String val) {
	}

	/**
	 * Built during construction on the main thread, so every message posted by the reader
	 * callbacks is handled on the UI thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Each message is ignored unless the reader is connected (state 3); otherwise the user
			// gets a toast and on-screen text saying the connection failed.
			if (reader.getState() == 3) {
				BluetoothBindWaiter.bindInProgress = false;
				switch (msg.what) {
				case stateIdle:
					String tip_trackKey = getString(R.string.download_trackkey);
					dispatchCommand(tip_trackKey);
					break;
				case stateKeyDownload:
					dispatchCommand("主密钥下载");
					break;
				case stateOpenPos:
					savePosData();
					break;
				case stateKeyInject:
					dispatchCommand(getString(R.string.open_pos));
					break;
				case stateSwingFail:
					dispatchCommand(getString(R.string.swing_fail));
				default:
					break;
				}
			} else {
				String tip_nonBluetooth = getString(R.string.connect_fail_non_mac);
				Toast toast = Toast.makeText(RuiFuBalanceActivity.this,
						tip_nonBluetooth, Toast.LENGTH_LONG);
				toast.show();
				msgText.setText(tip_nonBluetooth);
			}
			return false;
		}
	});

	/*
	 * ------------------需要实现callback定义的接口-----------------
	 */
	@Override
	public void onStateChanged(int connectionState) {

		if (connectionState == 0) {
			showMessage("正在读卡...");
		}
	}

	@Override
	public void onDeviceName(String deviceName) {

	}

	@Override
	public void onConnecting() {

	}

	@Override
	public void onDecryptedData(String msg) {
	}

	/**
	 * Matches the reader's error text. Known card-read failures show a hint and post
	 * stateSwingFail, which resends the payment command so the user can swipe again. "Unable to
	 * connect device" and "繁忙" only show a message, and any other error is ignored.
	 */
	@Override
	public void onError(String error) {
		String swingFailTryAgain = getString(R.string.swing_fail_try_again);
		String swingTimeoutTryAgain = getString(R.string.swing_timeout_tryagain);
		String nonMacText = getString(R.string.connect_fail_non_mac);
		String verifyFailText = getString(R.string.bankcard_verification_fail);
		if (error.equals("Unable to connect device")) { // 无法连接到配对的蓝牙设备
			showMessage(nonMacText);
		} else if (error.equals(getString(R.string.downgrade))) {
			showMessage(getString(R.string.dont_use_icswing));
			handler.sendEmptyMessage(stateSwingFail);
		} else if (error.contains("EMV_ERROR")) {
			showMessage(verifyFailText);
			handler.sendEmptyMessage(stateSwingFail);

		} else if (error.contains("用户刷卡，但刷卡误码")) {
			showMessage(swingFailTryAgain);
			handler.sendEmptyMessage(stateSwingFail);
		} else if (error.contains("未识别的卡")) {
			showMessage(swingFailTryAgain);
			handler.sendEmptyMessage(stateSwingFail);
		} else if (error.contains(getString(R.string.swing_timeout))) {
			showMessage(swingTimeoutTryAgain);
			handler.sendEmptyMessage(stateSwingFail);
		} else if(error.contains("请重试")){
			showMessage(swingFailTryAgain);
			handler.sendEmptyMessage(stateSwingFail);
		}else if(error.contains("繁忙")){
			showMessage("灌入主秘钥异常,重新连接设备!");
		}

	}

	@Override
	public void onTertiaryData(String data) {

	}

	@Override
	public void onInfo(String infoJson) {

	}

	@Override
	public void onSecondaryData(String data) {

	}

	/**
	 * A successful connection starts the key step; a failed one posts nothing, so the screen keeps
	 * its last message.
	 */
	@Override
	public void onConnected(boolean result) {
		if (result) {
			handler.sendEmptyMessage(stateKeyDownload);
		}

	}

	/**
	 * For an IC card, track3Cipher is cleared and the serial number and field 55 cipher are kept.
	 * For a magnetic card, serialNo and field55Cipher are cleared, and track3Cipher comes from the
	 * enCardSeq argument, or "" when it is null or empty. Both branches then post stateOpenPos.
	 */
	@Override
	public void onCardData(boolean isIC, String cardNo, String validity,
			String enTrackMsg, String enCardSeq, String trackMsg,
			String track3Msg, String enICCardMsg, String ICCardMsg,
			String cardSeq, String random) {
		if (isIC) {
			icFlag = "02";
			track2Cipher = enTrackMsg;
			track3Cipher = "";
			randomNumber = random;
			accountNo = cardNo;
			serialNo = cardSeq;
			expiryDate = validity;
			field55Cipher = enICCardMsg;
			logField("IC", "isIC" + isIC);
			logField("55域密文：", enICCardMsg);
			logField("55域：", ICCardMsg);
			logField("序列号：", cardSeq);
			logField("有效期：", validity);
			logField("账号：", cardNo);
			logField("2磁道明文：", trackMsg);
			logField("2磁道密文：", enTrackMsg);
			logField("3磁道明文：", track3Msg);
			logField("3磁道密文：", enCardSeq);
			logField("获取到随机数:", random);
			handler.sendEmptyMessage(stateOpenPos);
		} else {
			icFlag = "01";
			track2Cipher = enTrackMsg;
			randomNumber = random;
			accountNo = cardNo;
			serialNo = "";
			expiryDate = validity;
			field55Cipher = "";
			if (enCardSeq != null && !TextUtils.isEmpty(enCardSeq)) {
				track3Cipher = enCardSeq;
			} else {
				track3Cipher = "";
			}
			logField("IC", "isIC" + isIC);
			logField("55域密文：", enICCardMsg);
			logField("55域：", ICCardMsg);
			logField("序列号：", cardSeq);
			logField("有效期：", validity);
			logField("账号：", cardNo);
			logField("2磁道明文：", trackMsg);
			logField("2磁道密文：", enTrackMsg);
			logField("3磁道明文：", track3Msg);
			logField("3磁道密文：", enCardSeq);
			logField("获取到随机数:", random);
			handler.sendEmptyMessage(stateOpenPos);
		}
	}

	@Override
	public void onWriteKeyResult(boolean result, String message) {
	}

	@Override
	public void onStatusResult(boolean result) {

	}

	/**
	 * A successful key write moves on to opening the POS; a failure leaves resetEnabled true so
	 * the user can reconnect from the title bar.
	 */
	@Override
	public void onKeyResult(boolean result, String message) {
		if (result) {
			resetEnabled = false;
			handler.sendEmptyMessage(stateKeyInject);
		} else {
			showMessage("主密钥灌入失败，请重置!");
		}

	}

	/**
	 * Clears the global bind flag before leaving and releases the reader only if it is connected.
	 */
	@Override
	public void onBackPressed() {
		BluetoothBindWaiter.bindInProgress = false;
		if (reader.getState() == 3) {
			reader.stop();
			reader.shutdown();
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back:
			onBackPressed();
			break;
		// Reconnects with the macAddress already found instead of reloading the terminal list.
		case R.id.common_title_more:
			if (resetEnabled) {
				connectPos();
			} else {
				ToastUtil.showShortToast("重置不可用");
			}
			break;

		default:
			break;
		}
	}

}
