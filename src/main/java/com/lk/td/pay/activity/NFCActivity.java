/*
 * Shows an image and a text received through Android Beam and supplies its own NDEF message for
 * beaming out. onCreate registers this activity for outgoing push messages and for push
 * completion, unless the device has no NFC adapter. When an NDEF_DISCOVERED intent is current,
 * onResume hands it to displayNdefMessage, which decodes the first record as a bitmap and the
 * second record as text. onNewIntent only stores the intent, so the display happens on the next
 * onResume.
 */
package com.lk.td.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.zxb.R;

public class NFCActivity extends Activity implements NfcAdapter.CreateNdefMessageCallback,
		NfcAdapter.OnNdefPushCompleteCallback {

	private NfcAdapter nfcAdapter;
	private TextView textView;
	private ImageView imageView;

	/**
	 * The Handler is created with the activity on the main thread, so handleMessage runs there;
	 * what 1 marks a completed push.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					Toast.makeText(getApplicationContext(), "Message sent!",
							Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	void displayNdefMessage(Intent intent) {
		// 读入第一个消息并转换为bitmap格式
		Parcelable[] rawMessages = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		// Nothing changes when there is no message or the message has fewer than two records. Both
		// records are required, even though each is shown on its own.
		if (rawMessages == null || rawMessages.length == 0
				|| !(rawMessages[0] instanceof NdefMessage)) {
			return;
		}
		NdefMessage msg = (NdefMessage) rawMessages[0];
		NdefRecord[] records = msg.getRecords();
		if (records == null || records.length < 2) {
			return;
		}
		byte[] imagePayload = records[0].getPayload();
		// decodeByteArray returns null for bytes that are not an image, and then the image view
		// keeps its previous content.
		Bitmap decoded = imagePayload == null ? null : BitmapFactory
				.decodeByteArray(imagePayload, 0, imagePayload.length);
		if (decoded != null) {
			// The decoded bitmap is copied into a mutable ARGB_8888 bitmap before it is displayed.
			Bitmap bmap = decoded.copy(Bitmap.Config.ARGB_8888, true);
			imageView.setImageBitmap(bmap);
		}
		// 读取第二条消息，获得文本
		byte[] textPayload = records[1].getPayload();
		if (textPayload != null) {
			// The bytes are turned into text with the platform default charset.
			textView.setText(new String(textPayload));
		}
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		String text = "873191953046300311600";
		byte[] bytes = text.getBytes();
		// The first byte of the string's bytes is replaced with 3. The result is wrapped as the
		// payload of a single well-known URI record.
		bytes[0] = (byte) 0x00000003;
		NdefRecord message = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI,
				null, bytes);
		return new NdefMessage(new NdefRecord[] { message });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc);
		textView = (TextView) findViewById(R.id.textView);
		imageView = (ImageView) findViewById(R.id.imageView);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// 检查 NFC 是否可用
		if (nfcAdapter == null) {
			// With no adapter, no callbacks are registered, so this screen can neither beam nor
			// report completion.
			textView.setText("NFC is not available on this device.");
			return;
		}
		// 为系统BEAM消息注册回调
		nfcAdapter.setNdefPushMessageCallback(this, this);
		// 为BEAM传送完成时的Toast注册回调
		nfcAdapter.setOnNdefPushCompleteCallback(this, this);
	}

	@Override
	public void onNdefPushComplete(NfcEvent event) {
		// A handler is needed to send messages to the activity when this
		// callback occurs, because it happens from a binder thread
		handler.obtainMessage(1).sendToTarget();
	}

	/** This handles the activity when it is already running */
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes getIntent in onResume return this newer intent.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 检查这条intent是否是 NDEF消息 如果有，处理它
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
			displayNdefMessage(getIntent());
	}

}
