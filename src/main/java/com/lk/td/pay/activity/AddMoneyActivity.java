/*
 * Lets the user register a bank card against a name and ID number passed in by the caller, or
 * taken from AppConfig when absent, and then submit it to the server. A typed or scanned card
 * number must first be looked up by tapping the bank name. The lookup stores the issuer number
 * together with the card number it belongs to, and submitBankCard refuses to send unless the
 * current input still matches that card. After a successful submit, a first-login user goes to the
 * main tab screen and anyone else is offered a dialog to bind the card for quick pay. Both server
 * calls go through ApiClient.sendSignedRequest, with a loading indicator shown from start to
 * finish.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.AppConfigChecker;
import com.lk.td.pay.utils.AuthDialogUtil;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.utils.PatternChecker;
import com.lk.td.pay.utils.ScanLauncher;
import com.lk.td.pay.wedget.EditTextWithClear;
import com.lk.td.pay.zxb.R;

import dalravex.bankcard.DataCallBack;
import dalravex.bankcard.EXBankCardInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyActivity extends  BaseActivity implements DataCallBack {
    private Context context;
    private MApplication app;
    private Button backButton;
    private String userLevel;

    private EditTextWithClear cardNoInput;

    private EditTextWithClear phoneInput;
    private TextView bankNameView;
    private String phoneNo;
    private String cardNo;
    private String bankIssuerNo;
    private String issuerCardNo;

    private TextView custNameView;
    private String custName;
    private TextView idCardView;
    private String idCardNo;

    private ImageView scanButton;
    private boolean fromSwing;
    private boolean firstLogin;

    /**
     * Routes each click by view id; an id with no case here is ignored.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back: // 返回
                    finish();
                    break;
                case R.id.credit_scan:
                    startCardScan();
                    break;
                case R.id.tv_bank_name:
                    queryBankIssuer();
                    break;
                case R.id.btn_creditcheck_next:
                    submitBankCard();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmoney);
        context = this;
        app = (MApplication) getApplication();
        userLevel = getIntent().getStringExtra("USER_LEVEL");
        // These keys are read from getExtras(), so the starting Intent must carry an extras
        // bundle. A missing key leaves the string null or the flag false.
        custName = getIntent().getExtras().getString("custidName");
        idCardNo = getIntent().getExtras().getString("identifyNo");
        fromSwing = getIntent().getExtras().getBoolean("FROMSWING");
        firstLogin = getIntent().getExtras().getBoolean("isfirstlogin");

        // An empty or missing name or ID number falls back to the value held in AppConfig.
        if (TextUtils.isEmpty(custName)) {
            custName = AppConfig.custName;
        }
        if (TextUtils.isEmpty(idCardNo)) {
            idCardNo = AppConfig.idcardNo;
        }

        initViews();
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // On a first-login visit, Back also turns off auto login before the normal key handling
        // runs. Any other key, or Back on a later visit, is passed straight through.
        if(firstLogin && keyCode==KeyEvent.KEYCODE_BACK){
            MApplication.preferences.putBoolean("auto_login", false);
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Binds the views and wires the clicks. The name and ID fields are display-only and are filled
     * from custName and idCardNo, so onCreate must set those first.
     */
    private void initViews() {
        scanButton = (ImageView) findView(R.id.credit_scan);
        scanButton.setOnClickListener(clickListener);
        bankNameView = (TextView) findView(R.id.tv_bank_name);
        cardNoInput = (EditTextWithClear) findView(R.id.et_cno);
        phoneInput = (EditTextWithClear) findView(R.id.et_phone);
        bankNameView.setOnClickListener(clickListener);
        findViewById(R.id.btn_creditcheck_next).setOnClickListener(clickListener);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);

        custNameView = (TextView) findViewById(R.id.et_custidName);
        idCardView = (TextView) findViewById(R.id.et_idcard);

        custNameView.setText(custName);
        // The ID number is shown through StringUtils.maskMiddle with 4 and 4 rather than in full;
        // the unmasked idCardNo is the value that gets submitted.
        idCardView.setText(StringUtils.maskMiddle(idCardNo, 4, 4));
    }

    private void startCardScan() {
        // This activity is both the launcher context and the DataCallBack, so scan results arrive
        // in the onRec and onCameraDenied methods below.
        ScanLauncher.startBankCardScan(this, this);
    }

/**
 * Looks up the issuing bank for the card number currently typed. On success it stores the issuer
 * number and shows the bank name, and on a server refusal it shows the server's message. A JSON
 * parse error is only printed and leaves any earlier lookup result in place.
 */
private void queryBankIssuer() {
    cardNo = cardNoInput.getText().toString();
    if (TextUtils.isEmpty(cardNo)) {
        Toast.makeText(AddMoneyActivity.this,
                R.string.bankcard_no_cant_none,
                Toast.LENGTH_SHORT).show();
        return;
    }
    // Captured before the request, so issuerCardNo records the number actually queried even if the
    // input is edited while the call is running.
    final String queriedCardNo = cardNo;
    Map<String, String> params = new HashMap<>();
    params.put("cardNo", cardNo);
    ApiClient.sendSignedRequest(this, JsonFileNames.kb0001Json, params,
            new ResultListener() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onError(String msg) {
                    showRequestError();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        BasicResponse basicResponse = new BasicResponse(response)
                                .process();
                        if (basicResponse.isSuccess()) {
                            JSONObject body = basicResponse.getBody();
                            bankIssuerNo = body.optString("issno", "");
                            // Pairing the issuer with its card number lets submitBankCard catch a
                            // card number changed after lookup. For example, look up A and then
                            // edit the field to B: cardNo becomes B, which differs from
                            // issuerCardNo A, so the submit is refused.
                            issuerCardNo = queriedCardNo;
                            bankNameView.setText(body.optString("issnam", ""));
                        } else {
                            ToastUtil.showShortToast(basicResponse.getMessage());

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

    /**
     * The checks run in a fixed order and each failure shows one toast and stops. The card must be
     * present, at least 14 characters long, looked up for this exact number, and followed by a
     * phone that is present and passes PatternChecker.isMobileNo. A 13-character number stops at
     * the second check; a 16-character one goes on.
     */
    private void submitBankCard() {
        cardNo = cardNoInput.getText().toString();

        if (TextUtils.isEmpty(cardNo) || cardNo.length() == 0) {
            cardNoInput.shake(5);
            ToastUtil.showShortToast(getString(R.string.please_input_bank_card_no));
            return;
        }
        if (cardNo.length() < 14) {
            ToastUtil.showShortToast(getString(R.string.bankcard_length_low));
            return;
        }
        // bankIssuerNo stays null until a lookup in queryBankIssuer succeeds, so the bank name
        // must be tapped first for this card number.
        if (bankIssuerNo == null || !cardNo.equals(issuerCardNo)) {
            ToastUtil.showShortToast(getString(R.string.choose_bank_opening_bank));
            return;
        }
        // Only the phone is trimmed. The card number is sent exactly as typed, so spaces count
        // toward its length and must also match issuerCardNo.
        phoneNo = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNo)) {
            ToastUtil.showShortToast(getString(R.string.input_mobile));
            return;
        }
        if (!PatternChecker.isMobileNo(phoneNo)) {
            phoneInput.shake(5);
            ToastUtil.showShortToast(getString(R.string.input_right_mobile));
            return;
        }
        // Name and ID come from the values set in onCreate and the issuer from the last successful
        // lookup; the remaining keys carry fixed literal values.
        Map<String, String> params = new HashMap<>();
        params.put("accNo", this.cardNo);
        params.put("realName", custName);
        params.put("idcardTyp", "01");
        params.put("idcardNo", idCardNo);
        params.put("mobileNo", phoneNo);
        params.put("upgrade", AppConfig.statusCode + "");
        params.put("custID", AppConfig.custId);
        params.put("issno", bankIssuerNo);
        params.put("terminaltype", "3");
        params.put("terminalid", app.getTerminalId());
        params.put("userip", app.getUserIp());
        params.put("cvv2", "");
        params.put("validthru", "");
        params.put("dcflag", "02");
        params.put("isTe", "02");
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(context.TELEPHONY_SERVICE);
        params.put("terminalid", telephonyManager.getDeviceId());

        ApiClient.sendSignedRequest(this, JsonFileNames.sy0020Json, params,
                new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onError(String msg) {
                        showRequestError();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            Logger2.logToFile("BANKCARDSAUTH_OLD",response);
                            BasicResponse basicResponse = new BasicResponse(
                                    response).process();
                            if (basicResponse.isSuccess()) {
                                // The result code tells the caller which flow started this screen:
                                // AuthDialogUtil.WHITE_CARD_REQUEST when FROMSWING was set,
                                // otherwise 110.
                                if (fromSwing) {
                                    setResult(AuthDialogUtil.WHITE_CARD_REQUEST);
                                } else {
                                    setResult(110);
                                }
                                // A first-login user skips the bind dialog and goes straight to
                                // MainTabActivity. This screen finishes so that Back does not
                                // return to it.
                                if(firstLogin){
                                    AppConfig.whiteCount=1;
                                    startActivity(new Intent(AddMoneyActivity.this,MainTabActivity.class));
                                    finish();
                                }else{
                                    // Only the card number and phone are carried into the bind
                                    // dialog, which may hand them on to BindKuaiJieActivity.
                                    BankCardItem barkBean=new BankCardItem();
                                    barkBean.setCardNo(cardNo);
                                    barkBean.setMobileNo(phoneNo);
                                    showBindDialog(basicResponse.getMessage(),barkBean);
                                }
                            } else {
                                // A missing RSPCOD is reported as an empty string.
                                UmengReportUtil.reportErrorMessage(context,"AddMoneyActivity","认证失败:"+basicResponse.getMessage()+basicResponse.getBody().optString("RSPCOD", ""));
                                // After the failure is reported, the user sees the server message
                                // and the form stays open for another try.
                                showErrorMessage(basicResponse.getMessage());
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

    /**
     * Camera denial, failed recognition and cancel all leave the form unchanged.
     */
    @Override
    public void onCameraDenied() {

    }

    @Override
    public void onRecFailed(int i, Bitmap bitmap) {
    }

    @Override
    public void onRecSuccess(int i, EXBankCardInfo exBankCardInfo) {
        // Only the card number field is filled. No lookup runs, so the bank name must still be
        // tapped before submitting.
        cardNoInput.setText(exBankCardInfo.strNumbers);
    }

    @Override
    public void onRecCanceled(int i) {

    }
/**
 * Shows a non-cancelable dialog titled with the server's message, so the user must pick a button,
 * and either button finishes this activity. Confirm opens BindKuaiJieActivity with the card unless
 * AppConfigChecker.isAppIdMissing() is true. In that case a long toast is shown and
 * IdcardCustPwdVerifyActivity opens with firstSetting true and fromtrade false.
 */
public void showBindDialog(String message, final BankCardItem barkBean) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(message);
		builder.setCancelable(false);
		builder.setMessage(R.string.bind_this_to_kuaijie);
		builder.setPositiveButton(getString(R.string.comfirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (!AppConfigChecker.isAppIdMissing()) {
							startActivity(new Intent(AddMoneyActivity.this,
									BindKuaiJieActivity.class).putExtra(
									"barkBean", barkBean));
                        } else {
                            ToastUtil.showLongToastOnUi(
                                    BaseActivity.appContext, getString(R.string.unset_pay_pwd_bind));
                            startActivity(new Intent(AddMoneyActivity.this.context,
									IdcardCustPwdVerifyActivity.class)
									.putExtra("firstSetting", true)
									.putExtra("fromtrade", false));
						}

						// Finishing after starting the next screen keeps this form out of the back
						// stack in both confirm branches.
						AddMoneyActivity.this.finish();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						AddMoneyActivity.this.finish();
					}
				});
		builder.create().show();
	}
}
