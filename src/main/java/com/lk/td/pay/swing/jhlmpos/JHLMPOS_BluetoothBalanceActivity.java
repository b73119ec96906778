/*
 * Runs a bank-card balance query on a Bluetooth card reader driven by CardReaderApi. onCreate sets
 * up the reader callback and views, then queryTerminals fetches the user's bound terminals.
 * connectMatchingTerminal picks the first entry with terminalType "1" and terminalCom "QPOS02".
 * requestWorkingKey then fetches and decrypts that terminal's key before connectDevice connects by
 * MAC address. Once connected, the reader callback signs in with the key, starts a swipe, and
 * saveSwipeData copies the card data into the shared PosData singleton. The confirm button sends
 * that PosData to the balance service and opens ShowMsgActivity with the result.
 */
package com.lk.td.pay.swing.jhlmpos;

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

public class JHLMPOS_BluetoothBalanceActivity extends BaseActivity implements View.OnClickListener {

	private Button confirmButton;
	private LinearLayout backLayout;
	private TextView accountText, statusText, nameText, resetText;
	private ImageView signalIcon;
	private CommonTitleBar titleBar;

	/**
	 * Taken from the PosData amount in initViews. It is shown on screen, passed to swipeCard, and
	 * written back by saveSwipeData.
	 */
	private String cashinAccount = "";
	private String termNo = "";
	private String macAddress = "";
	/**
	 * Set only on the success path of requestWorkingKey, after decryption. Sign-in on connect uses
	 * it.
	 */
	private String workingKey;
	/**
	 * Overwritten by whichever card callback fires. pinBlock starts empty, so confirming before a
	 * swipe sends an empty string.
	 */
	private String cardNo = "", track1 = "", track2 = "", expiry = "", encTrack = "", pinBlock = "";
	private String icData = "", mediaType = "", period = "";
	private PosData posData;
	private CardReaderApi posSdk;
	private ProgressDialog progressDialog;
	private final int maxRetries = 4;

	Handler messageHandler = new Handler(new Handler.Callback() {
		// Any message clears the shared bindInProgress flag. Returning false lets the Handler's
		// own handling run afterwards.
		public boolean handleMessage(Message msg) {
			BluetoothBindWaiter.bindInProgress = false;
			return false;
		}
	});

	private QPosCallback posCallback = new QPosCallback() {

		@Override
		public void onBondStateChanged(BluetoothDevice device, int state) {
		}

		@Override
		public void onDeviceFound(BluetoothDevice device, short value) {
		}

		@Override
		public void onConnectionState(BluetoothDevice device, int state) {
			// Only state value 2 triggers sign-in with workingKey. Other states are ignored.
			switch (state) {
			case 2:
				posSdk.signIn(workingKey);
				break;
			}
		}

		@Override
		public void onSignIn() {
			showStatus(getString(R.string.pos_opened_please_swing));
			// The pattern yyMMddHHmmss gives a twelve-digit timestamp for the swipe request. A
			// null amount becomes empty before swipeCard.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			if (cashinAccount == null)
				cashinAccount = "";
			posSdk.swipeCard(cashinAccount, sdf.format(System.currentTimeMillis()), 1);
		}

		@Override
		public void onDiscoveryStarted() {
		}

		@Override
		public void onError(int code) {

		}

		@Override
		public void onAdapterStateChanged(int code) {

		}

		@Override
		public void onMagCardData(String trackData, String rawData, String pan, String expiryDate, String extraData,
				String pinData, String encData) {
			// track2 is always emptied, so PosData's track becomes trackData followed by "|".
			// IC-only fields are cleared so values from an earlier IC read are not carried over.
			showStatus("正在读取磁条卡信息");
			cardNo = pan;
			track1 = trackData;
			track2 = "";
			expiry = expiryDate;
			encTrack = encData;
			mediaType = "01"; // 磁条卡
			icData = "";
			period = "";
			pinBlock = pinData;
			saveSwipeData();
		}

		@Override
		public void onIcCardData(String trackData, String pan, String expiryDate, String pinData, String icCardData,
				String periodData, String encData) {
			// Same as the magnetic path, but mediaType is 02 and the IC data and period fields are
			// filled.
			showStatus("正在读取IC卡信息");
			cardNo = pan;
			track1 = trackData;
			track2 = "";
			expiry = expiryDate;
			encTrack = encData;
			mediaType = "02";// IC卡
			icData = icCardData;
			period = periodData;
			pinBlock = pinData;
			saveSwipeData();
		}

		@Override
		public void onDeviceInfo(String code, String message) {
		}

		@Override
		public void onDiscoveryFinished() {
		}
	};

	private void showStatus(final String info) {
		// Posted to the UI thread because callers include SDK callbacks and worker threads. The
		// icon follows the text: the ready-to-swipe string shows the connected icon. Text
		// containing the card-number label hides the icon and makes confirm clickable. Anything
		// else shows the disconnected icon. Every call dismisses the progress dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setText(info);
				signalIcon.setVisibility(View.VISIBLE);
				if (info.equalsIgnoreCase(getString(R.string.pos_opened_please_swing))) {
					signalIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.swingcard_connected));
				} else if (info.contains(getString(R.string.bankcard_no_colon))) {

					signalIcon.setVisibility(View.INVISIBLE);
					confirmButton.setClickable(true);
				} else {
					signalIcon.setImageDrawable(getResources().getDrawable(
							R.drawable.swingcard_disconnected));
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
	}

    /**
     * 从终端列表中找出QPOS02蓝牙终端，取其终端号和蓝牙地址后请求工作密钥
     * @param mapp
     */
	private void connectMatchingTerminal(final JSONArray mapp) {
		// The dialog stays up until the next showStatus call. Back can cancel it, but touching
		// outside cannot.
		progressDialog = ProgressDialog
				.show(this, "", getString(R.string.pos_connecting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		new Thread() {
			public void run() {
				// The first matching entry wins: termNo and macAddress are set and the thread
				// returns. The not-found status therefore appears only after every entry fails. An
				// entry missing a key throws JSONException, which is logged, and the loop moves
				// on.
				for (int i = 0; i < mapp.length(); i++) {
					try {
						// 遍历数据列表，找出符合条件的终端，获取终端号和蓝牙地址
						if (mapp.getJSONObject(i).get("terminalType").equals("1")
								&& mapp.getJSONObject(i).get("terminalCom")
										.equals("QPOS02")) {
							termNo = (String) mapp.getJSONObject(i).get("termNo");
							macAddress = (String) mapp.getJSONObject(i).get("macAddress");
							showStatus(getString(R.string.pos_init_wait));
							requestWorkingKey();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				showStatus(getString(R.string.none_blue_mac_address));
			}
		}.start();
	}

	/**
	 * 查询余额
	 *
	 * @param pinBlock
	 *            密码
	 */
	private void queryBalance(String pinBlock) {
		// The request is built from the PosData singleton, not this activity's fields, with nulls
		// replaced by empty strings. termNo and mediaType are passed as stored, and mac is always
		// empty.
		HashMap<String, String> terminalInfo = new HashMap<>();
		terminalInfo.put("termNo", PosData.getInstance().getTermNo());
		terminalInfo.put("termType",
				PosData.getInstance().getTermType() == null ? "" : PosData.getInstance().getTermType());
		terminalInfo.put("track", PosData.getInstance().getTrack() == null ? "" : PosData.getInstance()
				.getTrack());
		terminalInfo.put("pinblk", pinBlock);
		terminalInfo.put("random", PosData.getInstance().getRandom() == null ? "" : PosData.getInstance()
				.getRandom());
		terminalInfo.put("mediaType", PosData.getInstance().getMediaType());
		terminalInfo.put("period", PosData.getInstance().getPeriod() == null ? "" : PosData.getInstance()
				.getPeriod());
		terminalInfo.put("icdata", PosData.getInstance().getIcData() == null ? "" : PosData.getInstance()
				.getIcData());
		terminalInfo.put("crdnum", PosData.getInstance().getCrdNum() == null ? "" : PosData.getInstance()
				.getCrdNum());
		terminalInfo.put("mac", "");
		ApiClient.sendSignedRequest(context, JsonFileNames.py0003Json, terminalInfo,
				new ResultListener() {

					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onError(String msg) {
						// On network failure the shared failure handler runs first, then the
						// timeout message is shown.
						handleRequestFailure();
						showMessage(JHLMPOS_BluetoothBalanceActivity.this, getString(R.string.trade_overtime));
					}

					@Override
					public void onSuccess(JSONObject result) {
						try {
							// PosData is cleared once the response parses. The result page is built only
							// from the response, so the stored card data is not needed past this
							// point.
							CardBalance cardCheck = (new CardBalance(result)).process();
							PosData.getInstance().clear();
							Intent getCard = new Intent(context,
									ShowMsgActivity.class);
							getCard.setAction("ACTION_CARD_QUERY");
							// On success, code=true and the formatted balance plus 元 are sent. On
							// failure, PAY_FLAG=false and the server message are sent instead.
							if (cardCheck.isSuccess()) {
								getCard.putExtra("code", true);
								getCard.putExtra("msg",
										AmountFormatter.format(cardCheck.getBalance()) + "元");
							} else {
								getCard.putExtra("PAY_FLAG", false);
								getCard.putExtra("msg", cardCheck.getMessage());
							}
							startActivity(getCard);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
							showMessage(JHLMPOS_BluetoothBalanceActivity.this,
									getString(R.string.data_analytical_failure));
						}
					}

					@Override
					public void onFinish() {
						hideLoading();
					}
				});
	}

	private void initViews() {
		// Reads the amount saved in PosData by the earlier screen and shows it formatted.
		posData = PosData.getInstance();
		cashinAccount = PosData.getInstance().getAmount();
		accountText = (TextView) findViewById(R.id.cashin_account_text);
		accountText.setText(AmountFormatter.format(cashinAccount) + "元");
		statusText = (TextView) findViewById(R.id.cashin_show_msg_text);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
		resetText = titleBar.getTv_more();
		resetText.setText(getString(R.string.reset));
		resetText.setOnClickListener(this);
		backLayout = titleBar.getBtn_back();
		backLayout.setOnClickListener(this);
		nameText = titleBar.getTv_name();
		nameText.setText(getString(R.string.balance_enquiry));

		statusText.setText(getString(R.string.pos_init_wait));
		signalIcon = (ImageView) findViewById(R.id.signal_icon);
		confirmButton = (Button) findViewById(R.id.btn_comfirm);
		confirmButton.setOnClickListener(this);
		// Confirm starts unclickable. showStatus enables it once the card-number status appears.
		confirmButton.setClickable(false);
	}

	
	private void initPosSdk() {
		// The callback is registered before any connect so that connection and card events reach
		// posCallback.
		posSdk = CardReaderApi.getInstance(this);
		posSdk.setCallback(posCallback);
		posSdk.setDebug(true);
	}

	private void connectDevice() {
		new Thread(new Runnable() {
			@Override
			public void run() {
                android.util.Log.e("蓝牙刷卡", "开始连接设备....");
				showStatus(getString(R.string.start_connect_pos));
				// An empty macAddress shows the failure text. This happens, for example, when
				// reset is tapped before a terminal was found.
				if (!TextUtils.isEmpty(macAddress)) {
					posSdk.connectByAddress(macAddress);
				} else {
					showStatus(getString(R.string.pos_connect_fail_try_again));
				}
			}
		}).start();
	}

	// 请求终端工作密钥，解密后连接设备
	private void requestWorkingKey() {
		// Posted to the UI thread because connectMatchingTerminal calls this from its worker
		// thread. The key request always uses termType 02.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String,String> terminalInfo = new HashMap<>();
				terminalInfo.put("termNo",termNo);
				terminalInfo.put("termType","02");
				ApiClient.sendSignedRequest(JHLMPOS_BluetoothBalanceActivity.this, JsonFileNames.sg0002Json, terminalInfo,
						new ResultListener() {
							@Override
							public void onStart() {
								showLoading();
							}
							@Override
							public void onError(String msg) {
								showToast(msg);
							}
							@Override
							public void onSuccess(JSONObject result) {
								BasicResponse response;
								try {
									response = new BasicResponse(result).process();
								} catch (JSONException e) {
									e.printStackTrace();
									showToast(getString(R.string.data_analytical_failure));
									return;
								}
								if (response.isSuccess()) {
									// zpinkey comes from the response body (optString gives empty
									// if absent) and is decrypted with CryptoUtils and a fixed key
									// string. Only then does connectDevice run, so sign-in has a
									// key.
									workingKey = response.getBody().optString("zpinkey");
									workingKey = CryptoUtils.decrypt("YOUR_PIN_KEY_TRANSPORT_KEY", workingKey);
									connectDevice();
								} else {
									showToast(response.getMessage());
								}
							}
							@Override
							public void onFinish() {
								hideLoading();
							}
						});
			}
		});
	}

	private void saveSwipeData() {
		// Copies the card read into the PosData singleton that queryBalance reads later. tradeType
		// and termType are fixed at 02, and the track is joined with "|": track1 "ABC" gives
		// "ABC|". The final card-number status enables confirm.
		PosData.getInstance().setAmount(cashinAccount);
		PosData.getInstance().setCardNo(cardNo);
		PosData.getInstance().setTradeType("02");
		PosData.getInstance().setTermNo(termNo);
		PosData.getInstance().setTermType("02");
		PosData.getInstance().setTrack(track1 + "|" + track2);
		PosData.getInstance().setEncTrack(encTrack);
		PosData.getInstance().setMediaType(mediaType);
		PosData.getInstance().setExpiry(expiry);
		PosData.getInstance().setIcData(icData);
		PosData.getInstance().setPeriod(period);
		PosData.getInstance().setPinBlock(pinBlock);
		PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
		showStatus(getString(R.string.bankcard_no_colon) + cardNo);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swing_card);
		// queryTerminals runs last because its callbacks write to statusText and resetText, which
		// initViews assigns.
		initPosSdk();
		initViews();
		queryTerminals();
	}

	// 查询已绑定的终端列表
	public void queryTerminals() {
		// The terminal list request sends an empty parameter map.
		HashMap<String,String> terminalInfo = new HashMap<>();
		ApiClient.sendSignedRequest(this, JsonFileNames.te0002Json, terminalInfo,
				new ResultListener() {
					@Override
					public void onStart() {
						showLoading();
					}
					@Override
					public void onError(String msg) {
						handleRequestFailure();
						statusText.setText(getString(R.string.pos_connect_fail_net_invailable));
					}
					@Override
					public void onSuccess(JSONObject result) {
						try {
							BasicResponse responseData = new BasicResponse(result).process();
							if (responseData.isSuccess()) {
								JSONArray termList = responseData.getBody().getJSONArray("termList");
								// A non-empty list moves the search onto connectMatchingTerminal's
								// worker thread. An empty list disables reset and asks the user to
								// bind a device.
								if (termList.length() > 0) {
									// 在终端列表中查找可连接的蓝牙终端
									connectMatchingTerminal(termList);
								} else {
									// 终端列表为空，提示先绑定设备
									resetText.setEnabled(false);
									statusText.setText(getString(R.string.go_equp_bind));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							statusText.setText(getString(R.string.data_analytical_failure));
						}
					}
					@Override
					public void onFinish() {
						hideLoading();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the reader SDK instance when the activity is destroyed.
		if (posSdk != null) {
			posSdk.close();
		}
	}

	@Override
	public void onBackPressed() {
		// Clears the shared bindInProgress flag before closing, as the back button does too.
		BluetoothBindWaiter.bindInProgress = false;
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back:
			onBackPressed();
			break;
		// Reset reconnects to the stored macAddress without re-querying terminals or the working
		// key.
		case R.id.common_title_more: // 重新连接设备
			connectDevice();
            Log.e("---", getString(R.string.reset));
			break;
		case R.id.btn_comfirm: // 查询余额
			// A pin block containing sixteen F characters is replaced by sixteen N characters. Any
			// other value, including empty, is sent as is.
			if (pinBlock.contains("FFFFFFFFFFFFFFFF")) {
				pinBlock = "NNNNNNNNNNNNNNNN";
			}
			queryBalance(pinBlock);
			break;
		}
	}
}
