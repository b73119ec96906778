/*
 * Lets the customer ask for a blacklist on a bank card to be lifted by sending two camera photos,
 * one holding an ID card and one holding a bank card, with the card number and AppConfig.custId.
 * Both captures write to the same file; each photo is Base64-encoded in onActivityResult as soon
 * as it returns. The card number comes from the launching intent or from the audit list screen,
 * which also gives the audit id; the field is then locked. onResume swaps each thumbnail to its
 * finished image once its flag is set, and a successful submit clears the state and closes the
 * screen.
 */
package com.lk.td.pay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.AuditStatusBean;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.FileUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解锁黑名单
 */
public class UnlockBlackListActivity extends BaseActivity {
	private TextView nameView, idCardNoView, cardNoView;
	private ImageView idCardImageView, bankCardImageView;
	private Button confirmButton;
	/**
	 * photoPath is shared by both captures, so each capture overwrites the last one; the image has
	 * to be encoded in onActivityResult before the next capture starts.
	 */
	private String idCardPicPath, bankCardPicPath, cardNo, photoPath = FileUtils.storagePath + "black.jpg";
	private boolean bankCardDone, idCardDone;
	/**
	 * These request codes let onActivityResult tell the two photo captures apart.
	 */
	private final int bankCardRequestCode = 100, idCardRequestCode = 101;
	/**
	 * Request code for the audit list screen opened from the title bar.
	 */
	private final int auditRequestCode = 10001;
	/**
	 * Stays empty unless a record is picked from the audit list; it is sent as "id".
	 */
	private String auditId = "";

	private DebouncedClickListener clickListener = new DebouncedClickListener() {

		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
			case R.id.unlock_black_iv_hold_idcard:
				startCapture(idCardRequestCode);
				break;
			case R.id.unlock_black_iv_hold_bankcard:
				startCapture(bankCardRequestCode);
				break;
			case R.id.unlock_black_btn_comfirm:
				// Both fields hold Base64 text only after a capture succeeds, so an empty one
				// means its photo is still missing.
				if (TextUtils.isEmpty(idCardPicPath) | TextUtils.isEmpty(bankCardPicPath)) {
					ToastUtil.showShortToastOnUi(activity, getString(R.string.please_do_2_pic_photo));
					return;
				}
				String bankCardNo = cardNoView.getText().toString();
				if (StringUtils.isBlank(bankCardNo)) {
					ToastUtil.showShortToastOnUi(activity, getString(R.string.input_bankcard_no));
					return;
				}
				submitUnlock(bankCardNo);
				break;
			case R.id.common_title_more:
				Intent intent = new Intent(currentActivity, BlackCardAuditListActivity.class);
				startActivityForResult(intent, auditRequestCode);
				break;
			}
		}
	};

	/**
	 * The two picture fields hold Base64-encoded image text, not file paths, so the request
	 * carries the image data itself.
	 */
	private void submitUnlock(String cardNo2) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("cardNo", cardNo2);
		p.put("custId", AppConfig.custId);
		p.put("id", auditId);
		p.put("idCardHandheldPic", idCardPicPath);
		p.put("bankCardHandheldPic", bankCardPicPath);
		ApiClient.sendSignedRequest(this, JsonFileNames.rb0001Json, p, new ResultListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				Logger2.logToFile("UNLOCK_BLACKBANK", obj);
				try {
					// A JSONException from process() is handled through onRequestFailed, the same
					// as a network error.
					BasicResponse br = new BasicResponse(obj).process();
					if (br.isSuccess()) {
						ToastUtil.showLongCenteredToastOnUi(currentActivity, getString(R.string.have_committed));
						// State is cleared before finish so the finished thumbnails and encoded
						// images are not kept.
						resetState();
						finish();
					} else {
						ToastUtil.showShortToast(br.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onRequestFailed();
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
			public void onError(String message) {
				onRequestFailed();
			}
		});
	}

	/**
	 * The camera saves the full-size image to photoPath through EXTRA_OUTPUT; requestCode says
	 * which slot the result fills.
	 */
	private void startCapture(int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(new File(photoPath));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, requestCode);
	}

	private void initViews() {
		CommonTitleBar title = (CommonTitleBar) findViewById(R.id.titlebar_unlock_blacklist);
		title.attachActivity(this, true);
		title.getTv_more().setText(R.string.audit_state);
		title.showMore();
		title.getTv_more().setOnClickListener(clickListener);

		nameView = (TextView) findViewById(R.id.unlock_black_nema);
		idCardNoView = (TextView) findViewById(R.id.face_authentication_idcard);
		cardNoView = (TextView) findViewById(R.id.unlock_black_tv_cardno);
		idCardImageView = (ImageView) findViewById(R.id.unlock_black_iv_hold_idcard);
		bankCardImageView = (ImageView) findViewById(R.id.unlock_black_iv_hold_bankcard);
		confirmButton = (Button) findViewById(R.id.unlock_black_btn_comfirm);
		nameView.setText(AppConfig.custName);
		idCardNoView.setText(AppConfig.idcardNo);
		// A card number passed in the intent is shown and cannot be edited by touch; with none,
		// the user types it.
		if (!StringUtils.isBlank(cardNo)) {
			cardNoView.setText(cardNo);
			cardNoView.setFocusableInTouchMode(false);
		} else {
			cardNoView.setFocusableInTouchMode(true);
		}
		confirmButton.setOnClickListener(clickListener);
		idCardImageView.setOnClickListener(clickListener);
		bankCardImageView.setOnClickListener(clickListener);
	}

	/**
	 * Clears both images and both flags, so onResume stops showing the finished thumbnails.
	 */
	private void resetState() {
		idCardPicPath = "";
		bankCardPicPath = "";
		bankCardDone = false;
		idCardDone = false;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Cancelled results are ignored, so an earlier photo in that slot is kept.
		if (resultCode == Activity.RESULT_OK) {
			final String pathString = photoPath;
			if (requestCode == idCardRequestCode && resultCode == RESULT_OK) {
				idCardDone = true;
				idCardPicPath = FileUtils.encodeImageToBase64(pathString);
			} else if (requestCode == bankCardRequestCode && resultCode == RESULT_OK) {
				bankCardDone = true;
				bankCardPicPath = FileUtils.encodeImageToBase64(pathString);
			} else if (requestCode == auditRequestCode && resultCode == RESULT_OK) {
				// The card number is taken from getAuditor and the audit id from getComment; the
				// field is then locked so the number matches the chosen record.
				AuditStatusBean asb = (AuditStatusBean) data.getSerializableExtra("AuditStatusBean");
				cardNo = asb.getAuditor();
				auditId = asb.getComment();
				cardNoView.setText(cardNo);
				cardNoView.setFocusable(false);
				cardNoView.setFocusableInTouchMode(false);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock_black_list);
		// cardNo must be read before initViews, which uses it to decide whether the field is
		// editable.
		cardNo = getIntent().getStringExtra("cardNo");
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from the camera, onActivityResult runs before onResume, so the flags are
		// already set when the thumbnails are swapped.
		if (idCardDone)
			idCardImageView.setImageResource(R.drawable.black_bank_idcard_finish);
		if (bankCardDone)
			bankCardImageView.setImageResource(R.drawable.black_bank_card_finish);
	}
}
