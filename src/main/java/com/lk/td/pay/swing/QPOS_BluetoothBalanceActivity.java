/*
 * Runs a bank card balance enquiry over a Bluetooth card reader, from fetching the bound terminal
 * to showing the server's answer. onCreate registers the reader callback, builds the views, then
 * asks the server for the terminal list; the first terminal matching type "1" and model "QPOS02"
 * supplies termNo and macAddress. A second request returns an encrypted PIN key, which is
 * decrypted into workingKey before the reader is connected by address. The reader callback signs
 * in with that key, starts a card read, and copies the card data into fields and the shared
 * PosData singleton. The confirm button then sends those PosData values to the balance endpoint
 * and opens ShowMsgActivity with the result.
 */
package com.lk.td.pay.swing;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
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

import com.dalledor.qpos.reader.api.QPosCallback;
import com.dalledor.qpos.reader.api.CardReaderApi;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.CardBalance;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.BluetoothBindWaiter;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.CryptoUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QPOS_BluetoothBalanceActivity extends BaseActivity implements android.view.View.OnClickListener {
	private PosData posData;
	/**
	 * Read from PosData in initViews; shown as the formatted amount and passed to swipeCard, where
	 * a null value becomes an empty string.
	 */
	private String amount = "";

	private TextView accountText;
	private TextView messageText;

	private ProgressDialog progressDialog;
	private CardReaderApi posController;
	private Button confirmButton;
	private TextView titleNameView;
	private CommonTitleBar titleBar;
	private TextView resetButton;
	private LinearLayout backLayout;
	private ImageView signalIcon;

	/**
	 * Written by the worker thread in connectFirstTerminal; an empty macAddress makes
	 * connectDevice report a connection failure instead of calling the reader.
	 */
	private String termNo = "";
	private String macAddress = "";
	/**
	 * Stays null until the key request succeeds; the reader's sign-in uses whatever value is here
	 * when connection state 2 arrives.
	 */
	private String workingKey;

	private final int maxRetries=4;
    /**
     * Clears the shared bind flag on any message it receives; returning false lets the Handler's
     * own handleMessage run as well.
     */
    Handler busyHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            BluetoothBindWaiter.bindInProgress = false;
            return false;
        }
    });
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_swing_card);

		// The callback must be registered before any connection starts, and the views must exist
		// before the terminal request, because its error and success handlers write to messageText
		// and resetButton.
		initPosDevice();
		initViews();

		loadTerminalList();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null check covers the case where the reader was never obtained.
		if (posController != null) {
			posController.close();
		}
	}

	/**
	 * 显示刷卡结果
	 * 
	 * @param status
	 */
	private void showStatus(final String status) {
		// Called from worker threads and reader callbacks, so the view updates are posted to the
		// UI thread.
		runOnUiThread(new Runnable() {

			public void run() {
				messageText.setText(status);
				signalIcon.setVisibility(View.VISIBLE);
				// The icon follows the status text: the ready-to-swipe text shows the connected
				// icon, any text containing the card-number prefix hides it and enables confirm,
				// and every other text shows the disconnected icon.
				if (status.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
					signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_connected));
				} else if (status.contains(getString(R.string.bankcard_no_colon))) {
					signalIcon.setVisibility(View.INVISIBLE);
					confirmButton.setClickable(true);
				} else {
					signalIcon.setImageDrawable(getResources().getDrawable(R.drawable.swingcard_disconnected));
				}

				// Dismisses the dialog opened by connectFirstTerminal, so the first status after
				// connecting closes it.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

	private void initViews(){
		posData = PosData.getInstance();
		amount = PosData.getInstance().getAmount();
		accountText = (TextView) findViewById(R.id.cashin_account_text);
		accountText.setText(AmountFormatter.format(amount) + "元");
		messageText = (TextView) findViewById(R.id.cashin_show_msg_text);

		// 标题栏处理
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
		resetButton = titleBar.getTv_more();
		resetButton.setText(getString(R.string.reset));
		resetButton.setOnClickListener(this);
		backLayout = titleBar.getBtn_back();
		backLayout.setOnClickListener(this);
		titleNameView = titleBar.getTv_name();
		titleNameView.setText(getString(R.string.balance_enquiry));

		messageText.setText(getString(R.string.pos_init_wait));
		signalIcon = (ImageView) this.findViewById(R.id.signal_icon);
		confirmButton = (Button) this.findViewById(R.id.btn_comfirm);
		confirmButton.setOnClickListener(this);
		// Confirm stays unclickable until showStatus receives the card-number status written by
		// saveCardData.
		confirmButton.setClickable(false);

	}
	private void initPosDevice(){
		posController = CardReaderApi.getInstance(QPOS_BluetoothBalanceActivity.this);
		posController.setCallback(posListener);
		posController.setDebug(true);
	}

	private void connectFirstTerminal(final JSONArray jsonArray) {

		// The dialog can be cancelled with back but not by touching outside it.
		progressDialog = ProgressDialog.show(QPOS_BluetoothBalanceActivity.this, "",
				getString(R.string.pos_connecting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		new Thread() {
			@Override
			public void run() {
				// Scans entries in order and stops at the first match; a missing key throws
				// JSONException, which is logged before the loop moves on to the next entry.
				for (int i = 0; i < jsonArray.length(); i++) {

					// 只连接第一台设备。
					try {
						if (jsonArray.getJSONObject(i).get("terminalType").equals("1")
								&& jsonArray.getJSONObject(i).get("terminalCom").equals("QPOS02")) {
							termNo = (String) jsonArray.getJSONObject(i).get("termNo");
							macAddress = (String) jsonArray.getJSONObject(i).get("macAddress");
							showStatus(getString(R.string.pos_init_wait));
							// Reached on the worker thread, so fetchWorkingKey hands its request
							// to the UI thread; the return skips the no-device status below.
							fetchWorkingKey();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached only when no entry matched both type and model.
				showStatus(getString(R.string.none_blue_mac_address));
			}
		}.start();
	}

	private void submitBalanceQuery(String pinBlock){
		HashMap<String, String> params = new HashMap<String, String>();
		// Values come from PosData as stored by saveCardData; null optional values are sent as
		// empty strings, while mediaType and pinblk are sent as they are.
		params.put("termNo", PosData.getInstance().getTermNo());
		params.put("termType", PosData.getInstance().getTermType() == null ? "" :PosData.getInstance().getTermType());
		params.put("track", PosData.getInstance().getTrack() == null ? "" :PosData.getInstance().getTrack());
		params.put("pinblk", pinBlock);
		params.put("random", PosData.getInstance().getRandom() == null ? "" :PosData.getInstance().getRandom());
		params.put("mediaType", PosData.getInstance().getMediaType());
		params.put("period", PosData.getInstance().getPeriod() == null ? "" :PosData.getInstance().getPeriod());
		params.put("icdata", PosData.getInstance().getIcData() == null ? "" :PosData.getInstance().getIcData());
		params.put("crdnum", PosData.getInstance().getCrdNum() == null ? "" :PosData.getInstance().getCrdNum());
		params.put("mac", "");
		ApiClient.sendSignedRequest(context, JsonFileNames.py0003Json, params, new ResultListener() {
			@Override
			public void onSuccess(JSONObject data) {
				try {
					// PosData is cleared once a response arrives, before the result screen is
					// built, so later reads start empty.
					PosData.getInstance().clear();
					CardBalance cb = new CardBalance(data).process();
					Intent i = new Intent(context, ShowMsgActivity.class);
					i.setAction("ACTION_CARD_QUERY");
					// A successful reply carries "code" true and the formatted balance; any other
					// reply carries "PAY_FLAG" false and the server message.
					if (cb.isSuccess()) {
						i.putExtra("code", true);
						i.putExtra("msg", AmountFormatter.format(cb.getBalance()) + "元");
					} else {
						i.putExtra("PAY_FLAG", false);
						i.putExtra("msg", cb.getMessage());
					}
					startActivity(i);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorDialog(QPOS_BluetoothBalanceActivity.this, getString(R.string.data_analytical_failure));
				}
			}

			@Override
			public void onError(String message) {
				onRequestError();
				showErrorDialog(QPOS_BluetoothBalanceActivity.this,getString(R.string.trade_overtime));
			}

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}
	private void connectDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.e("蓝牙刷卡", "开始连接设备....");
				showStatus(getString(R.string.start_connect_pos));
				// Without a stored address no connection is attempted, which happens when reset is
				// pressed before a terminal was chosen.
				if (!TextUtils.isEmpty(macAddress)){
					posController.connectByAddress(macAddress);
				}else {
					showStatus(getString(R.string.pos_connect_fail_try_again));
				}
			}
		}).start();
	}

	private void fetchWorkingKey(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("termNo", termNo);
				params.put("termType", "02");
				ApiClient.sendSignedRequest(QPOS_BluetoothBalanceActivity.this, JsonFileNames.sg0002Json, params, new ResultListener() {
					@Override
					public void onError(String message) {
						onRequestError();
						showToast(message);
					}

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(JSONObject responseJson) {
						try {
							BasicResponse br = new BasicResponse(responseJson).process();
							if (br.isSuccess()) {
								// The key is taken from the body's "zpinkey" field and decrypted,
								// and only then is the reader connected, so sign-in runs after the
								// key is set.
								workingKey = br.getBody().optString("zpinkey");
								workingKey = CryptoUtils.decrypt("YOUR_PIN_TRANSPORT_KEY", workingKey);
								connectDevice();
							} else {
								// On a failed reply the server message is shown and no connection
								// is made.
								showToast(br.getMessage());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showErrorDialog(QPOS_BluetoothBalanceActivity.this, getString(R.string.data_analytical_failure));
						}
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}
				});
			}
		});
	}
	/**
	 * Copies the fields filled by a card callback into PosData under the setters shown here:
	 * crdNum receives icData and icData receives cardPeriod, so submitBalanceQuery reads them back
	 * through the matching getters.
	 */
	private void saveCardData() {
		PosData.getInstance().setAmount(amount);
		PosData.getInstance().setCardNo(cardNo);
		PosData.getInstance().setDeviceType("02");
		PosData.getInstance().setTermNo(termNo);
		PosData.getInstance().setTermType("02");
		// Joins the two track fields with a pipe; with track "K1" and track3 "" the stored value
		// is "K1|".
		PosData.getInstance().setTrack(track+"|"+track3);
		PosData.getInstance().setRandom(track2Data);
		PosData.getInstance().setMediaType(mediaType);
		PosData.getInstance().setPeriod(cardExpiry);
		PosData.getInstance().setCrdNum(icData);
		PosData.getInstance().setIcData(cardPeriod);
		PosData.getInstance().setPinBlock(pinBlock);
		PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
		// This prefixed status is the one that enables the confirm button in showStatus.
		showStatus(getString(R.string.bankcard_no_colon) + cardNo);
	}

	public void loadTerminalList() {
		HashMap<String, String> params = new HashMap<String, String>();
		ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, params, new ResultListener() {
			@Override
			public void onError(String message) {
				onRequestError();
				messageText.setText(getString(R.string.pos_connect_fail_net_invailable));
			}

			@Override
			public void onStart() {
				showLoadingDialog();
			}

			@Override
			public void onSuccess(JSONObject responseJson) {
				try {
					BasicResponse br = new BasicResponse(responseJson).process();
					if (br.isSuccess()) {
						JSONArray jsonArray = br.getBody().getJSONArray("termList");
						// An empty list disables reset and points the user to device binding; a
						// reply that is not a success changes nothing on screen.
						if (jsonArray.length() > 0) {
							connectFirstTerminal(jsonArray);
						} else {
							resetButton.setEnabled(false);
							messageText.setText(getString(R.string.go_equp_bind));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showErrorDialog(QPOS_BluetoothBalanceActivity.this, getString(R.string.data_analytical_failure));
				}
			}

			@Override
			public void onFinish() {
				dismissLoadingDialog();
			}
		});
	}
	@Override
	public void onBackPressed() {
		// Clears the shared bind flag before closing, so other screens see that no binding is in
		// progress.
		BluetoothBindWaiter.bindInProgress = false;
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back:
			onBackPressed();
			break;
		case R.id.common_title_more:
			// Reset reconnects with the stored address and the current workingKey without
			// requesting the terminal list or the key again.
			connectDevice();
			Log.e("---", getString(R.string.reset));
			break;
		case R.id.btn_comfirm:
            // A PIN block containing sixteen F characters is replaced by sixteen N characters
            // before it is submitted.
            if(pinBlock.contains("FFFFFFFFFFFFFFFF")){
                pinBlock="NNNNNNNNNNNNNNNN";
            }
			submitBalanceQuery(pinBlock);
			break;
		}
	}

	/**
	 * Filled by the reader callbacks below and copied into PosData by saveCardData; they start
	 * empty so string operations on them do not throw before a card is read.
	 */
	private String cardNo = "";
	private String track = "";
	private String track3 = "";
	private String cardExpiry = "";
	private String track2Data = "";
	private String pinBlock = "";
	private String icData = "";
	private String mediaType = "";
	private String cardPeriod = "";

	/**
	 * Registered in initPosDevice; connection state leads to sign-in, sign-in starts the card
	 * read, and the card-data callbacks lead to saveCardData.
	 */
	private QPosCallback posListener = new QPosCallback() {
		@Override
		public void onSignIn() {
			showStatus(getString(R.string.pos_opened_please_swing));
			// The yyMMddHHmmss pattern turns 5 March 2024 at 14:07:09 into "240305140709".
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			if (amount == null){
				amount = "";
			}
			// A null amount is sent as an empty string. The timestamp is always twelve digits from
			// the yyMMddHHmmss pattern.
			posController.swipeCard(amount, sdf.format(System.currentTimeMillis()), 1);
		}

		@Override
		public void onConnectionState(BluetoothDevice device, int state) {
			switch (state) {
			// Only state 2 triggers sign-in; every other state is ignored.
			case 2:
                posController.signIn(workingKey);
				break;
			default:
				break;
			}
		}

		// 读取磁条卡信息
		@Override
		public void onMagCardData(String ksn, String cardNo, String secTrack1, String orgTrack1, String omPan,
                                  String orgTrack2, String pinBlock) {
			showStatus("正在读取磁条卡信息");
            // Magnetic-stripe read: the card number comes from secTrack1, the track from ksn,
            // expiry from orgTrack1, the random value from the pinBlock argument and the stored
            // PIN block from orgTrack2, with media type "01" and empty IC fields.
            QPOS_BluetoothBalanceActivity.this.cardNo = secTrack1;
            QPOS_BluetoothBalanceActivity.this.track = ksn;
            QPOS_BluetoothBalanceActivity.this.track3 = "";
            QPOS_BluetoothBalanceActivity.this.cardExpiry = orgTrack1;
            QPOS_BluetoothBalanceActivity.this.track2Data = pinBlock;
            QPOS_BluetoothBalanceActivity.this.mediaType = "01";
            QPOS_BluetoothBalanceActivity.this.icData = "";
            QPOS_BluetoothBalanceActivity.this.cardPeriod = "";
            QPOS_BluetoothBalanceActivity.this.pinBlock = orgTrack2;
			saveCardData();
		}

		// 读取IC卡信息
		@Override
		public void onIcCardData(String ksn, String cardNo, String secTrack1, String iccData, String omPan,
                                 String orgTrack2, String pinBlock) {
			showStatus("正在读取IC卡信息");
            // IC read: uses the cardNo argument and media type "02", takes expiry from secTrack1,
            // stores orgTrack2 as icData, omPan as cardPeriod and iccData as the PIN block.
            QPOS_BluetoothBalanceActivity.this.cardNo = cardNo;
            QPOS_BluetoothBalanceActivity.this.track = ksn;
            QPOS_BluetoothBalanceActivity.this.track3 = "";
            QPOS_BluetoothBalanceActivity.this.cardExpiry = secTrack1;
            QPOS_BluetoothBalanceActivity.this.track2Data = pinBlock;
            QPOS_BluetoothBalanceActivity.this.mediaType = "02";
            QPOS_BluetoothBalanceActivity.this.icData = orgTrack2;
            QPOS_BluetoothBalanceActivity.this.cardPeriod = omPan;
            QPOS_BluetoothBalanceActivity.this.pinBlock = iccData;
			saveCardData();

		}

		// The callbacks from here to the end are required by the interface and do nothing.
		@Override
		public void onDeviceFound(BluetoothDevice device, short rssi) {
		}

		@Override
		public void onDiscoveryStarted() {
		}

		@Override
		public void onBondStateChanged(BluetoothDevice device, int bondstate) {
		}

		@Override
		public void onDeviceInfo(String customerDisplayMinKeySize, String pciFirewareVersion) {
		}

		@Override
		public void onError(int state) {
		}

		@Override
		public void onAdapterStateChanged(int state) {
		}

		@Override
		public void onDiscoveryFinished() {
		}
	};
}
