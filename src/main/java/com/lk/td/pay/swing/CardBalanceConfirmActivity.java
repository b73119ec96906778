/*
 * Collects the PIN for a balance query on a card already read into the PosData singleton, encrypts
 * it and sends the query to the server. With a NORMAL reader, the PIN key is first fetched from
 * the server and the PIN is encrypted in software. With a NEWLAND reader, the PIN goes to the
 * device over Bluetooth on the NewlandExecutor thread, and the handler brings the hex result back.
 * Either path ends in queryBalance, which clears PosData on any response and shows the outcome in
 * ShowMsgActivity before finishing.
 */
package com.lk.td.pay.swing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.ShowMsgActivity;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.CardBalance;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.swing.newland.NewlandDeviceConnector;
import com.lk.td.pay.swing.newland.NewlandExecutor;
import com.lk.td.pay.swing.newland.SwingCardDevice;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.CryptoUtils;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.zxb.R;
import com.newland.mtype.module.common.pin.b_2;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询余额
 */
public class CardBalanceConfirmActivity extends BaseActivity {
	private TextView cardNoText;
	private EditText pwdEdit;
	/**
	 * Holds the typed PIN text; on the NORMAL path it is then overwritten with the encrypted
	 * block.
	 */
	private String pinBlock;
    private DecimalFormat moneyFormat;
	private Context context;
	/**
	 * Taken from the isNFC intent extra; when true, queryBalance adds an isNFC field to the
	 * request.
	 */
	private boolean isNfc = false;
	
	private ProgressDialog progressDialog;

	private SwingCardDevice newlandDevice = null;
	
	private DebouncedClickListener clickListener = new DebouncedClickListener() {
		
		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.balance_confirm_btn:
				pinBlock = pwdEdit.getText().toString().trim();
				PosData.POSTYPE t = PosData.getInstance().getPosType();
				// Only NORMAL and NEWLAND are handled, so any other type does nothing on confirm.
				switch (t) {
				case NORMAL:
					requestPinKey();

					break;
				case NEWLAND:
					handlePinByPosType(PosData.getInstance().getPinKey(), PosData.POSTYPE.NEWLAND);
					break;
				}
				break;

			}
		}
	};


	/**
	 * Receives the hex PIN from readNewlandPin's worker thread. Because it is built during field
	 * initialisation, it runs on the thread that created the activity. Every message is treated as
	 * carrying a String PIN.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			String pin = (String) msg.obj;
			queryBalance(pin);
			return false;
		}
	});

	/**
	 * PosData fields that are null are sent as empty strings, while termNo and mediaType are
	 * passed as they are; mac is always sent empty.
	 */
	private void queryBalance(String pin) {
		HashMap<String, String> entityMap = new HashMap<String, String>();
		entityMap.put("termNo", PosData.getInstance().getTermNo());
		entityMap.put("termType", PosData.getInstance().getTermType() == null ? "" : PosData.getInstance().getTermType());
		entityMap.put("track", PosData.getInstance().getTrack() == null ? "" : PosData.getInstance().getTrack());
		entityMap.put("pinblk",  pin);
		entityMap.put("random", PosData.getInstance().getRandom() == null ? "" : PosData.getInstance().getRandom());
		entityMap.put("mediaType", PosData.getInstance().getMediaType());
		entityMap.put("period", PosData.getInstance().getPeriod() == null ? "" : PosData.getInstance().getPeriod());
		entityMap.put("icdata", PosData.getInstance().getIcData() == null ? "" : PosData.getInstance().getIcData());
		entityMap.put("crdnum", PosData.getInstance().getCrdnum() == null ? "" : PosData.getInstance().getCrdnum());
		
		entityMap.put("mac", "");
		
		//NFC标识
		if(isNfc)
			entityMap.put("isNFC", "NFC");
		
		
		
		
		ApiClient.sendSignedRequest(context,
				JsonFileNames.py0003Json, entityMap, new ResultListener() {

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onError(String error) {
						handleRequestError();
						showMessageDialog(CardBalanceConfirmActivity.this,
								getString(R.string.trade_overtime));
					}

					@Override
					public void onSuccess(JSONObject body) {
						try {
							// PosData is cleared as soon as any response arrives, before parsing,
							// so the card data is gone even if parsing then fails.
							PosData.getInstance().clear();
							CardBalance cardBalance = new CardBalance(body)
									.process();

							Intent intent = new Intent(context,
									ShowMsgActivity.class);
							intent.setAction("ACTION_CARD_QUERY");
							// On success, the balance is formatted by AmountFormatter and suffixed
							// with the currency unit; otherwise the server message is shown. The
							// code extra is set only on success, and PAY_FLAG only on failure.
							if (cardBalance.isSuccess()) {
								intent.putExtra("code", true);
								
								String str = AmountFormatter.format(cardBalance.getBalance());
								intent.putExtra("msg", str
										+ "元");
							} else {
								intent.putExtra("PAY_FLAG",false);
								intent.putExtra("msg",cardBalance.getMessage());
							}
							startActivity(intent);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
							showMessageDialog(CardBalanceConfirmActivity.this,
									getString(R.string.data_analytical_failure));
						}
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

				});
	}
	/**
	 * An empty PIN is replaced by a fixed 16-character filler so encryption still gets input.
	 * zzKey is used only by the NORMAL branch, which encrypts with CryptoUtils against the card
	 * number and queries at once; the NEWLAND branch passes the PIN text to the device instead.
	 */
	private void handlePinByPosType(String zzKey, PosData.POSTYPE t) {
		if (TextUtils.isEmpty(pinBlock))
			pinBlock = "NNNNNNNNNNNNNNNN";
		switch (t) {
		case NORMAL:
			pinBlock = CryptoUtils.encryptPinBlock(
					"11111111111111110123456789ABCDEF", zzKey, PosData.getInstance().getCardNo(),
					pinBlock);
			queryBalance(pinBlock);
			break;
		
		case NEWLAND:

			readNewlandPin(PosData.getInstance().getDeviceAddress(), pinBlock);
			break;

		}
	}

	private void initViews() {
		cardNoText = (TextView) findViewById(R.id.cashin_card_no_text);
		pwdEdit = (EditText) findViewById(R.id.cash_bank_pwd_edit);
		cardNoText.setText(StringUtils.maskBankCard(PosData.getInstance().getCardNo()));
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.balance_confirm_btn).setOnClickListener(clickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_balance_confirm);
		context = this;
		moneyFormat=new DecimalFormat("0.00");
		isNfc = getIntent().getBooleanExtra("isNFC", false);
		initViews();

	}
	

	/**
	 * Asks the server for the terminal's PIN key with a fixed termType of "02", and feeds the
	 * returned zpinkey into the NORMAL branch. A missing zpinkey becomes an empty string through
	 * optString and is still used.
	 */
	private void requestPinKey() {
		final HashMap<String, String> entityMap = new HashMap<String, String>();
		entityMap.put("termNo", PosData.getInstance().getTermNo());
		entityMap.put("termType", "02");
		ApiClient.sendSignedRequest(this, JsonFileNames.sg0002Json, entityMap,
				new ResultListener() {

					@Override
					public void onStart() {
						showLoadingDialog();
					}

					@Override
					public void onSuccess(JSONObject body) {
						try {
							BasicResponse res = new BasicResponse(
									body).process();
							if (res.isSuccess()) {
								JSONObject body1 = res.getBody();
								String zpinkey = body1.optString("zpinkey");
								handlePinByPosType(zpinkey, PosData.POSTYPE.NORMAL);
							} else {
								showMessageDialog(CardBalanceConfirmActivity.this,
										res.getMessage());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showMessageDialog(CardBalanceConfirmActivity.this, "数据解析失败");
						}
					}

					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}

					@Override
					public void onError(String errorString) {
						handleRequestError();
						showMessageDialog(CardBalanceConfirmActivity.this, getString(R.string.net_overtime));
					}
				});

	}

	/**
	 * Shows a dialog that Back can cancel, then on the executor thread connects to the device at
	 * mac, opens it and has it encrypt the zpinkey argument against the card number. The bytes are
	 * hex-encoded and posted to handler. Any exception is only logged, so no query is sent and the
	 * dialog stays until the user cancels it.
	 */
	public void readNewlandPin(final String mac, final String zpinkey) {
		progressDialog = ProgressDialog.show(context, "", getString(R.string.pos_connecting));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);

		NewlandExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					NewlandDeviceConnector connector = new NewlandDeviceConnector(activityContext);
					newlandDevice = (connector.connect("com.newland.me.ME3xDriver", new com.newland.conn.bluetooth.DeviceAddress(mac)));
					newlandDevice.open();
					b_2 type = new b_2(2);
					byte[] encodePin = newlandDevice.encryptPin(type, zpinkey, PosData.getInstance().getCardNo());
					String pin = StringUtils.bytesToHex(encodePin);
					Message m = new Message();
					m.obj = pin;
					handler.sendMessage(m);
				} catch (Exception e) {
					Logger2.logError("e", e);
				}
			}
		});

	}

}
