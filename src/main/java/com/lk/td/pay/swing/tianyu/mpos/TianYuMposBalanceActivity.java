/*
 * Runs a card balance enquiry on a Bluetooth card terminal and hands the card data to
 * CardBalanceConfirmActivity. The flow is a chain of callbacks: queryTerminals fetches the user's
 * terminals, and connectFromTermList picks the first TYMPOS entry. requestPinKey fetches a key for
 * it, and connectPos pairs with its MAC address, then posts message 4. The handler then starts
 * updatePinKeyAndConnect, and swipeCard runs the trade. The card fields read by swipeCard stay in
 * this instance's fields until saveTradeAndProceed copies them into the PosData singleton.
 * initPosManager must run before this chain so the static manager and its listener exist.
 */
package com.lk.td.pay.swing.tianyu.mpos;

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
import com.lk.td.pay.swing.tianyu.TianYuStatusListener;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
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

public class TianYuMposBalanceActivity extends BaseActivity implements
		View.OnClickListener {

	private String account;
	private TextView accountText;
	private TextView messageText;
	/**
	 * termNo and macAddress are filled from the chosen terminal entry on the search thread.
	 */
	private String termNo = "";
	private String macAddress = "";
	/**
	 * Built in requestPinKey from zpinkey followed by zpincv passed through StringUtils.truncate
	 * with 8, then loaded into the terminal by updatePinkey.
	 */
	private String pinKey;
	private LinearLayout backButton;// 返回
	private CommonTitleBar titleBar;
	private ProgressDialog progressDialog;
	/**
	 * Static and shared between instances; initPosManager sets it on each onCreate.
	 */
	private static MPosManager posManager;
	private static StatusListener statusListener;

	private final int tradeType = 4;
	/**
	 * The fields from here through icData are written by swipeCard and copied into PosData by
	 * saveTradeAndProceed.
	 */
	private String cardNum = "";
	private String encTrack2 = "";
	private String encTrack3 = "";
	private String expiryDate = "";
	private String randomNum = "";
	private String pinBlock = "";
	private String cardSeqNum = "";
	private String cardMode = "";
	private String icData = "";
	private PosData posData;

	/**
	 * While the terminal is connected, message 4 starts the key load and card read with the "open
	 * POS" label, and other message codes are ignored. When it is not connected, any message shows
	 * the connect-failure text instead.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (posManager.isConnected()) {
				BluetoothBindWaiter.bindInProgress = false;

				switch (msg.what) {
				case 4:
					updatePinKeyAndConnect(getString(R.string.open_pos));
					break;
				default:
					break;
				}

			} else {
				String msgStr = getString(R.string.connect_fail_non_mac);
				Toast.makeText(context, msgStr, Toast.LENGTH_LONG).show();
				messageText.setText(msgStr);
			}

			return false;
		}
	});

	/**
	 * The loop runs on a new thread. The first entry whose terminalType is "1" and terminalCom is
	 * "TYMPOS" wins, and the method returns after requestPinKey. An entry that throws
	 * JSONException is skipped. The values are compared with Object.equals, so a numeric 1 in the
	 * JSON would not match the string "1". Without a match, the status shows that no Bluetooth
	 * address was found.
	 */
	private void connectFromTermList(final JSONArray termList) {

		this.progressDialog = ProgressDialog.show(context, "",
				getString(R.string.pos_connecting));
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setCancelable(true);

		new Thread() {
			@Override
			public void run() {

				for (int i = 0; i < termList.length(); i++) {
					try {
						// 含有且包含终端软件类型的才能参与查找
						if (termList.getJSONObject(i).get("terminalType")
								.equals("1")
								&& termList.getJSONObject(i)
										.get("terminalCom").equals("TYMPOS")) {

							termNo = (String) termList.getJSONObject(i).get(
									"termNo");
							macAddress = (String) termList.getJSONObject(i).get(
									"macAddress");

							// showStatus also dismisses the "connecting" dialog opened above.
							showStatus(getString(R.string.pos_init_wait));

							requestPinKey();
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
	 * The status string is passed through to swipeCard, which only acts when it equals the
	 * open_pos text. When updatePinkey returns false, the flow stops with no message.
	 */
	private void updatePinKeyAndConnect(final String status) {

		new Thread() {
			@Override
			public void run() {

				if (!posManager.isConnected()) {

					showMessage(status, getString(R.string.pos_didnt_connect));
				} else {
					boolean realdyForDownKey = posManager
							.updatePinkey(pinKey);

					Logger2.printWithTag("updatePinkey", realdyForDownKey);
					if (realdyForDownKey) {
						swipeCard(status);
					}
				}

			}
		}.start();

	}

	/**
	 * Posts to the UI thread so worker threads can call it; it also closes the progress dialog if
	 * it is showing.
	 */
	private void showStatus(final String string) {

		TianYuMposBalanceActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageText.setText(string);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}
		});
	}

	private void showToast(final String string) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, string, Toast.LENGTH_LONG).show();
			}
		});

	}

	private void initViews() {
		posData = PosData.getInstance();
		posData.setPosType(PosData.POSTYPE.NORMAL);
		// "02" is the same term type sent with the key request and stored again in
		// saveTradeAndProceed.
		posData.setTermType("02");

		account = PosData.getInstance().getAccount();
		accountText = (TextView) findViewById(R.id.cashin_account_text);
		// The account amount is shown through AmountFormatter with the yuan suffix appended.
		accountText.setText(AmountFormatter.format(account) + "元");
		messageText = (TextView) findViewById(R.id.cashin_show_msg_text);
		findViewById(R.id.cashin_step_two_layout).setVisibility(View.INVISIBLE);
		titleBar = (CommonTitleBar) findViewById(R.id.titlebar_swing_ldcard);
		backButton = titleBar.getBtn_back();
		backButton.setOnClickListener(this);
		titleBar.setBackEnabled(this, true);
		titleBar.setTitle(getString(R.string.balance_enquiry));
	}

	private void initPosManager() {

		posManager = HKMPOSManager.getHkmposManager(getApplicationContext());

		statusListener = new TianYuStatusListener();

		posManager.setListener(getApplicationContext(), statusListener);

	}

	/**
	 * Called from the search thread, so the signed request is started from the UI thread. On
	 * success it builds pinKey and goes on to connectPos; a failed response or a network error
	 * goes to showError.
	 */
	private void requestPinKey() {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("termNo", termNo);
				params.put("termType", "02");

				ApiClient.sendSignedRequest(TianYuMposBalanceActivity.this,
						JsonFileNames.sg0002Json, params, new ResultListener() {

							@Override
							public void onSuccess(JSONObject response) {
								try {
									BasicResponse basicRes = new BasicResponse(
											response).process();

									if (basicRes.isSuccess()) {

										String zPinKey = basicRes.getBody()
												.optString("zpinkey");
										String zPinCv = StringUtils.truncate(
												basicRes.getBody().optString(
														"zpincv"), 8);

										pinKey = zPinKey + zPinCv;

										connectPos();

									} else {
										showError(basicRes.getMessage());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onStart() {
								showLoading();
							}

							@Override
							public void onFinish() {
								hideLoading();
							}

							@Override
							public void onError(String error) {
								dismissLoading();
								showError(error);
							}
						});
			}
		});

	}

	/**
	 * Connecting runs on a new thread. Only a true result from SetBlueToothAddress moves on, by
	 * posting message 4 to handler; otherwise the status shows the connect-failure text.
	 */
	private void connectPos() {
		showStatus(getString(R.string.start_connect_pos));

		try {
			new Thread() {
				@Override
				public void run() {
					super.run();

					if (posManager.isBTEnabled()) {
						if (posManager.SetBlueToothAddress(macAddress)) {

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
	 * Closes the terminal link before leaving. The track is stored as encTrack2 + "|" + encTrack3,
	 * so a card read in mode 02, with encTrack3 empty, gives "T2|".
	 */
	private void saveTradeAndProceed() {
		if (posManager.isConnected()) {
			posManager.Close();
			posManager.cancelBTDiscovery();
		}

		PosData.getInstance().setAccount(account);
		PosData.getInstance().setCardNum(cardNum);
		PosData.getInstance().setTradeType("02");
		PosData.getInstance().setTermNo(termNo);
		PosData.getInstance().setTermType("02");
		PosData.getInstance().setTrack(encTrack2 + "|" + encTrack3);
		PosData.getInstance().setRandomNum(randomNum);
		PosData.getInstance().setCardMode(cardMode);
		PosData.getInstance().setExpiryDate(expiryDate);
		PosData.getInstance().setCardSeqNum(cardSeqNum);
		PosData.getInstance().setIcData(icData);
		PosData.getInstance().setPinBlock(pinBlock);
		PosData.getInstance().setPosType(PosData.POSTYPE.NORMAL);
		goToCardConfirm();
	}

	private void goToCardConfirm() {
		Intent intent = new Intent(TianYuMposBalanceActivity.this,
				CardBalanceConfirmActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Called on the worker thread from updatePinKeyAndConnect, so doTrade can block while waiting
	 * for the card. A result of 0 means a card was read.
	 */
	void swipeCard(String btn) {
		String str = getString(R.string.pos_didnt_connect);

		if (btn.equals(getString(R.string.open_pos))) {

			showStatus(getString(R.string.pos_opened_please_swing));
			int result = posManager.doTrade(null, 1, "420",
					"5960100007150911154303420",
					60);
			if (result == 0) {

				Map<String, String> map = posManager.getCardInfo();

				cardNum = map.get("cardNum");
				expiryDate = map.get("expiryDate");

				randomNum = map.get("randomNum");
				icData = map.get("icData");
				pinBlock = posManager.getTradeResultCardPwd();
				String scode = map.get("serviceCode");
				if (scode != null) {
					boolean start2 = scode.startsWith("2");
					boolean start6 = scode.startsWith("6");
					// A service code starting with "2" or "6" is refused with a prompt to use the
					// IC card. Re-posting message 4 reloads the key and waits for another card.
					if (start2 | start6) {
						showToast("请使用IC卡进行交易");
						handler.sendEmptyMessage(4);
						return;
					}
				}
				// When icData is the all-F value, cardMode is "01": both tracks are kept and the
				// IC fields are cleared. Any other value gives "02", which keeps the card sequence
				// number and track 2 only.
				if (icData.equals("FFFFFFFFFFFFFFFFFFFFFFFF")) {
					cardMode = "01";
					encTrack2 = map.get("encTrack2");
					encTrack3 = map.get("encTrack3");
					icData = "";
					cardSeqNum = "";
				} else {
					cardMode = "02";
					cardSeqNum = map.get("cardSeqNum");
					encTrack2 = map.get("encTrack2");
					encTrack3 = "";
				}

				saveTradeAndProceed();

			} else {
				// Shows the non-zero doTrade result as the error code; the flow stops here until
				// the user acts.
				showStatus("刷卡操作失败" + "\n" + "错误码:" + result);
			}

		}
	}

	/**
	 * Sent with no parameters. A success with a non-empty termList starts the search, and an empty
	 * list asks the user to bind a device. A non-success response changes nothing on screen, while
	 * a network error shows the network-failure text.
	 */
	public void queryTerminals() {

		Map<String, String> params = new HashMap<String, String>();

		ApiClient.sendSignedRequest(TianYuMposBalanceActivity.this,
				JsonFileNames.te0002Json, params, new ResultListener() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							BasicResponse basicRes = new BasicResponse(response)
									.process();

							if (basicRes.isSuccess()) {
								JSONArray termList = basicRes.getBody()
										.getJSONArray("termList");

								if (termList.length() > 0) {
									connectFromTermList(termList);
								} else {
									messageText
											.setText(getString(R.string.go_equp_bind));
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onFinish() {

						hideLoading();
					}

					@Override
					public void onError(String error) {
						dismissLoading();
						messageText
								.setText(getString(R.string.pos_connect_fail_net_invailable));
					}
				});
	}

	@Override
	public void onBackPressed() {
		BluetoothBindWaiter.bindInProgress = false;
		// posManager is null-checked here because back can be pressed before initPosManager has
		// run.
		if (posManager != null && posManager.isConnected()) {
			posManager.Close();
			posManager.cancelBTDiscovery();
		}
		finish();
	}

	@Override
	public void onClick(View id) {
		switch (id.getId()) {
		case R.id.common_title_back:
			onBackPressed();
			break;
		case R.id.common_title_more:
			// Retries the connection with whatever termNo and macAddress the last search set.
			connectPos();
			Log.e("---", getString(R.string.reset));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swing_card);
		// The manager and listener must exist before queryTerminals starts the chain that uses
		// them.
		initPosManager();
		initViews();
		SystemUtils.enableBluetooth();
		queryTerminals();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
