/*
 * Binds a bank card for quick payment: it looks up the card's issuer and type on the server, asks
 * for extra fields when needed, validates the form and submits it. onCreate reads an optional card
 * from the intent and builds the views; a passed card is prefilled, locked and queried at once.
 * Tapping the bank type field runs the same card-bin query, which fills the shared fields
 * bankName, cardType and needsCreditInfo. Confirm reads phone, cvn2 and validDate into fields and
 * blocks submission until the query has produced a non-empty bankName. Submission therefore has to
 * follow a successful query.
 */
package com.lk.td.pay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.KeyboardUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 绑定银行卡
 *
 */
public class BindKuaiJieActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Card handed in by the caller; null when the intent carries no such extra, in which case the
     * form starts empty and editable.
     */
    private BankCardItem selectedCard;
    private String cardNo;
    private String cardType;
    private String bankName;
    private String phone;
    private String cvn2;
    private String validDate;
    /**
     * Set only by a successful card-bin query. It decides both the confirm-time checks for
     * cvn2/validDate and whether those two values are sent.
     */
    private boolean needsCreditInfo = false;

    private CommonTitleBar titleBar;
    private TextView userNameText;
    private TextView idCardText;
    private EditText cardNumberEdit;
    private TextView bankTypeText;
    private EditText cvv2Edit;
    private EditText expiryDateEdit;
    private EditText phoneEdit;
    private View creditCardInfoLayout;

    /**
     * Reads the extra under the key "barkBean". It must run before initViews, which reads
     * selectedCard.
     */
    private void loadIntentBankCard() {
        selectedCard = (BankCardItem) this.getIntent().getSerializableExtra("barkBean");
    }

    private void initViews() {
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_kuaijie);
        titleBar.attachActivity(activity, true);

        userNameText = (TextView) findViewById(R.id.kuaije_addcard_tv_username);
        idCardText = (TextView) findViewById(R.id.kuaije_addcard_tv_idcard);
        cardNumberEdit = (EditText) findViewById(R.id.kuaije_addcard_tv_bankcard);
        bankTypeText = (TextView) findViewById(R.id.kuaije_addcard_tv_type);
        cvv2Edit = (EditText) findViewById(R.id.kuaije_addcard_tv_cvn2);
        expiryDateEdit = (EditText) findViewById(R.id.kuaije_addcard_tv_vailatedate);
        phoneEdit = (EditText) findViewById(R.id.kuaije_addcard_tv_phone);
        creditCardInfoLayout = findViewById(R.id.bind_kj_ll_credit_card_info);

        bankTypeText.setOnClickListener(this);
        findViewById(R.id.kuaije_addcard_btn_comfirm).setOnClickListener(this);
        findViewById(R.id.bind_kuiaijie_tv_help_cvv).setOnClickListener(this);
        findViewById(R.id.bind_kuiaijie_tv_help_date).setOnClickListener(this);

        // The name line shows AppConfig.custName and the ID line shows AppConfig.idcardNo. These are
        // the same values submitted as custName and idNo.
        userNameText.setText(AppConfig.custName);
        idCardText.setText(StringUtils.maskMiddle(AppConfig.idcardNo, 4, 4));

        if (selectedCard != null) {
            cardNumberEdit.setText(selectedCard.getCardNumber());
            phoneEdit.setText(selectedCard.getPhone());
            // Prefilled card number and phone are made non-focusable in touch mode so the user
            // cannot edit them by tapping.
            cardNumberEdit.setFocusableInTouchMode(false);
            phoneEdit.setFocusableInTouchMode(false);
            // Querying right away fills bankName and cardType, so confirm can pass without the
            // user tapping the bank type field.
            queryCardBin();
        }
    }

    /**
     * 发送查询银行卡bin信息给服务器
     */
    private void queryCardBin() {
        // The number is stored in cardNo here, and submitBindCard sends this stored value rather
        // than re-reading the edit box at confirm time.
        cardNo = cardNumberEdit.getText().toString();
        if (TextUtils.isEmpty(cardNo)) {
            Toast.makeText(this, R.string.bankcard_no_cant_none,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("cardNo", cardNo);
        ApiClient.sendSignedRequest(this, JsonFileNames.kb0001Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String errorInfo) {
                showRequestError();
            }

            @Override
            public void onSuccess(JSONObject respData) {
                Logger2.logToFile("BANKCARD_BIN", respData);
                try {
                    BasicResponse response = new BasicResponse(respData).process();
                    if (response.isSuccess()) {
                        JSONObject body = response.getBody();
                        // bankName is not sent anywhere; it only serves as the "query succeeded"
                        // gate checked on confirm.
                        bankName = body.optString("issno", "");
                        bankTypeText.setText(body.optString("issnam", ""));
                        cardType = body.optString("dcflag", "");

                        // Type "03" or "04" clears bankName, so confirm then stops at the
                        // please_get_bankname toast; needsCreditInfo and the layout visibility
                        // keep whatever they were before.
                        if ((cardType.equals("03") | cardType.equals("04"))) {
                            bankName = "";
                            ToastUtil
                                    .showShortToast(getString(R.string.unsupport_dai));
                        } else {
                            //如果是贷记卡就需要填写cvv2和有效期
                            needsCreditInfo = (cardType.equals("02"));

                            if (needsCreditInfo) {
                                creditCardInfoLayout.setVisibility(View.VISIBLE);
                            } else {
                                creditCardInfoLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // A failed lookup leaves bankName, cardType and needsCreditInfo as the
                        // previous query set them.
                        ToastUtil.showShortToast(response.getMessage());
                    }
                } catch (JSONException e) {
                    // A parse error is only printed; no toast is shown and the fields keep their
                    // earlier values.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * 提交绑定银行卡
     */
    private void submitBindCard() {
        // Values come from two sources: card fields set by the last card-bin query, and
        // phone/cvn2/validDate captured in onClick just before this call.
        HashMap<String, String> params = new HashMap<>();
        params.put("cardNo", cardNo);
        params.put("dcFlag", cardType);
        params.put("custName", AppConfig.custName);
        params.put("telephone", phone);
        params.put("idNo", AppConfig.idcardNo);

        // For non-credit cards cvn2 and validDate are left out even if the user typed something
        // into them.
        if (needsCreditInfo) {
            params.put("cvn2", cvn2);
            params.put("validDate", validDate);
        }

        ApiClient.sendSignedRequest(this, JsonFileNames.quick0002Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onError(String errorInfo) {
                showRequestError();
            }

            @Override
            public void onSuccess(JSONObject respData) {
                Logger2.logToFile("KUAIJIE_BIND_CARD", respData);
                try {
                    BasicResponse response = new BasicResponse(respData).process();
                    if (response.isSuccess()) {
                        ToastUtil.showSuccessToastWithDuration(
                                BindKuaiJieActivity.this,
                                getString(R.string.bind_finish), 3500);
                        // Records in the shared AppConfig that a quick card is now bound before
                        // the screen closes.
                        AppConfig.quickCardNum = 1;
                        finish();
                    } else {
                        ToastUtil.showShortToast(response.getMessage());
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kuaije_addcard_tv_type:
                // Locking the card number before the lookup keeps the queried number and the
                // displayed number the same.
                cardNumberEdit.setFocusableInTouchMode(false);
                cardNumberEdit.setFocusable(false);
                KeyboardUtil.hideKeyboard(cardNumberEdit, BindKuaiJieActivity.this);
                queryCardBin();
                break;
            case R.id.kuaije_addcard_btn_comfirm:
                // Read only for the emptiness check; the number actually submitted is cardNo from
                // the last query.
                String cardNumber = cardNumberEdit.getText().toString();
                phone = phoneEdit.getText().toString();
                cvn2 = cvv2Edit.getText().toString();
                validDate = expiryDateEdit.getText().toString();
                // Checks run in order and only the first failing one shows its toast. The CVV2 and
                // expiry checks apply only when needsCreditInfo is true.
                if (TextUtils.isEmpty(cardNumber)) {
                    ToastUtil.showLongToastOnUi(activity, getString(R.string.input_bankcard_no));
                } else if (TextUtils.isEmpty(bankName)) {
                    ToastUtil.showLongToastOnUi(activity, getString(R.string.please_get_bankname));
                } else if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showLongToastOnUi(activity, getString(R.string.input_mobile));
                } else if (needsCreditInfo && TextUtils.isEmpty(cvn2)) {
                    ToastUtil.showLongToastOnUi(activity, getString(R.string.please_input_cvv2));
                } else if (needsCreditInfo && TextUtils.isEmpty(validDate)) {
                    ToastUtil.showLongToastOnUi(activity, getString(R.string.input_vailatedate));
                } else {
                    submitBindCard();
                }

                break;

            case R.id.bind_kuiaijie_tv_help_cvv:
                // Both help entries open an image dialog showing where the value is printed on the
                // card.
                DialogUtils.showPhotoDialog(activity, R.drawable.dia_pic_cvv, true, null);
                break;
            case R.id.bind_kuiaijie_tv_help_date:
                DialogUtils.showPhotoDialog(activity, R.drawable.dia_pic_vailadate, true, null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_kuai_jie);
        loadIntentBankCard();
        initViews();
    }

}
