/*
 * Runs a quick card payment screen that charges a bound bank card, either as an ordinary quick
 * payment or as a QR-code quick collection. onCreate first reads the intent and the shared PosData
 * amount in initData, which also starts the card-list request, then binds the views and sets
 * whether the password box shows. The card-list response, or a card picked in
 * KuaiJieBankListActivity, fills bankCardItem. Entering a full password stores its encrypted form
 * and shows the confirm button. Confirm checks the amount, password and card, then calls
 * submitQuickPay, which chains into querySalesSlip, or calls submitQuickGathering for the QR flow.
 */
package com.lk.td.pay.activity.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.IdcardCustPwdVerifyActivity;
import com.lk.td.pay.activity.KuaiJieBankListActivity;
import com.lk.td.pay.activity.PayStateActivity;
import com.lk.td.pay.activity.SalesSlipQuickActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BankCardItem;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.beans.QRQuickBean;
import com.lk.td.pay.beans.TradeBean;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DecimalInputFilter;
import com.lk.td.pay.utils.CryptoUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.SecurityPasswordEditText;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KuaiJiePayActivity extends BaseActivity {

    //标题栏
    private CommonTitleBar titleBar;
    /**
     * Amount string sent to the server; it may come from PosData, from the QR bean's code, or be
     * parsed from the edit box on confirm.
     */
    private String amount;
    /**
     * Encrypted form of the entered password, set only when the password box reports a complete
     * entry; it stays null until then.
     */
    private String payPwd;
    //银行卡号
    private TextView tvBankCard;
    //银行卡名称
    private TextView tvBankName;
    //忘记密码
    private TextView tvForgetPwd;
    //单笔限额
    private TextView tvLimit;
    //金额
    private EditText etAmount;
    //支付密码
    private SecurityPasswordEditText pwdEditText;
    /**
     * Whether confirm must refuse to submit without a password; initData sets it first and
     * AmountWatcher may change it as the amount is typed.
     */
    private boolean needPwd;
    //确认支付
    private View btnConfirm;
    /**
     * Chooses between the QR collection request and the plain quick-pay request on confirm.
     */
    private boolean isQrQuick;
    /**
     * Card used for payment; it stays null until the card list returns a default card or the user
     * picks one, and confirm refuses while it is null.
     */
    private BankCardItem bankCardItem;
    private QRQuickBean qrQuickBean;
    /**
     * Non-null only when no preset amount existed and the edit box was made editable, so the click
     * handler also uses it as an "amount is typed" flag.
     */
    private AmountWatcher amountWatcher;
    /**
     * @param show 是否显示密码输入
     */
    private void showPwdInput(boolean show) {
        // With the password box shown, the confirm button stays hidden until the password
        // listener's onComplete makes it visible again.
        if (show) {
            pwdEditText.setVisibility(View.VISIBLE);
            btnConfirm.setVisibility(View.GONE);
            tvForgetPwd.setVisibility(View.VISIBLE);
        } else {
            pwdEditText.setVisibility(View.GONE);
            btnConfirm.setVisibility(View.VISIBLE);
            tvForgetPwd.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // Both flags default to false when the launching intent lacks the extra.
        needPwd = getIntent().getBooleanExtra("needPWD", false);
        isQrQuick = getIntent().getBooleanExtra("isQRQUICK", false);
        amount = PosData.getInstance().getAmount();
        if (isQrQuick) {
            // The QR flow expects a QRQuickBean under "data"; getCode() is then called on it
            // without a null check.
            qrQuickBean = (QRQuickBean) getIntent().getSerializableExtra("data");
            // A non-blank code replaces the PosData amount as the amount to charge.
            if (!StringUtils.isBlank(qrQuickBean.getCode())) {
                amount = qrQuickBean.getCode();
            }
            if (!StringUtils.isBlank(amount)) {
                // A password is required only when the amount is strictly above AppConfig.payPwdMoney.
                // For example, with a payPwdMoney of 1000, "1000.00" needs no password and "1000.01"
                // does. This matches the strict comparison in AmountWatcher.
                needPwd = Double.valueOf(AmountFormatter.formatAmount(amount)) <= AppConfig.payPwdMoney ? false : true;
            }
        }
        // Starts the asynchronous card lookup whose callback fills bankCardItem and the card text
        // views.
        loadCardList();
    }

    private void initViews() {
        tvBankCard = (TextView) findViewById(R.id.kuaije_pay_tv_bankcard);
        tvLimit = (TextView) findViewById(R.id.kuaijie_pay_tv_limite);
        tvBankName = (TextView) findViewById(R.id.kuaije_pay_tv_bankname);
        etAmount = (EditText) findViewById(R.id.kuaije_pay_tv_amout);
        tvForgetPwd = (TextView) findViewById(R.id.kuaije_pay_tv_fogetpwd);
        pwdEditText = (SecurityPasswordEditText) findViewById(R.id.kuaijie_pay_security_tv);
        btnConfirm = findViewById(R.id.kuaijie_pay_btn_comfirm);
        findViewById(R.id.kuaije_pay_tv_bankcard_change).setOnClickListener(clickListener);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_kuaijie);
        titleBar.bindActivity(activity, true);
        tvForgetPwd.setOnClickListener(clickListener);
        btnConfirm.setOnClickListener(clickListener);
        // A blank amount means the user types it: the filter limits input to decimals and the
        // watcher toggles the password box. Otherwise the preset amount is shown formatted and
        // cannot be focused by touch.
        if (StringUtils.isBlank(amount)) {
            amountWatcher = new AmountWatcher();
            etAmount.setFocusableInTouchMode(true);
            etAmount.setFilters(new InputFilter[]{new DecimalInputFilter()});
            etAmount.addTextChangedListener(amountWatcher);
        } else {
            etAmount.setText(AmountFormatter.formatAmount(amount));
            etAmount.setFocusableInTouchMode(false);
        }
        // Registered last, after pwdEditText and btnConfirm are bound, because its callbacks
        // change the button's visibility.
        setPwdListener();
    }

    private void setPwdListener() {
        pwdEditText.setSecurityEditCompleListener(new SecurityPasswordEditText.PasswordCompleteListener() {
            @Override
            public void onComplete(String content) {
                // Only the encrypted value is kept; the plain digits are not stored in a field.
                payPwd = CryptoUtil.encrypt(content);
                btnConfirm.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDelete(String inputPassword) {
                // Removing a digit hides confirm again, so the user cannot submit while the
                // password is incomplete.
                btnConfirm.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 快捷交易接口
     */
    private void submitQuickPay() {
        // Sends the amount, the card holder data taken from bankCardItem and the encrypted
        // password.
        HashMap<String, String> param = new HashMap<String, String>();
        // This takes the amount field: the preset PosData amount, or the one parsed from the edit box.
        param.put("amount", amount);
        param.put("bankCardNo", bankCardItem.getCardNo());
        param.put("bankCardName", bankCardItem.getCardName());
        param.put("bankCardIdNo", bankCardItem.getIdCardNo());
        param.put("bankCardPhoneNo", bankCardItem.getPhoneNo());
        param.put("cvn2", bankCardItem.getCvn2());
        param.put("valiDate", bankCardItem.getValidDate());
        param.put("payPwd", payPwd);
        // directType is "1" when AppConfig.queryPage is positive (for example 2) and "0" when it
        // is zero or negative.
        if(AppConfig.queryPage>0){
            param.put("directType", "1");
        }else{
            param.put("directType", "0");
        }
        ApiClient.sendSignedRequest(this, JsonFileNames.quick0001Json, param, new ResultListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject json) {
                Logger2.logToFile("KUAIJIE_PAY", json);
                BasicResponse response = new BasicResponse(json);
                // A JSONException from process() is only printed; isSuccess() is still read on the
                // response afterwards.
                try {
                    response.process();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (response.isSuccess()) {
                    JSONObject body = response.getBody();
                    // A successful payment returns an order number, which is passed on to fetch
                    // the sales slip for that order.
                    querySalesSlip(body.optString("quickPayOrdno"));
                } else {
                    String msg = response.getMessage();

                    ToastUtil.showShortToast(msg);
                }

            }

            @Override
            public void onError(String message) {
                ToastUtil.showLongToast(getString(R.string.net_erro));
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });

    }

    /**
     * 查询小票 快捷交易
     */
    private void querySalesSlip(String orderNo) {
        // Looks up the slip for the order number from submitQuickPay; this request shows no
        // loading indicator.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("quickPayOrdno", orderNo);

        ApiClient.sendSignedRequest(this, JsonFileNames.quick0003Json, param,
                new ResultListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger2.logToFile("GetSalesSlip_KUAIJIE_ORDER", json);
                        BasicResponse response = new BasicResponse(json);
                        try {
                            response.process();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (response.isSuccess()) {
                            JSONObject body = response.getBody();
                            // Copies the order fields from the response into a TradeBean; the
                            // customer name comes from AppConfig, not from the response, and the
                            // signature receipt is left empty.
                            TradeBean bean = new TradeBean();
                            bean.setPrdNo(body.optString("quickPayOrdno"));// 交易号
                            bean.setTarnTime(body.optString("ordCreateTime"));
                            bean.setTranAmt(body.optString("amount"));// 交易金额
                            bean.setCustName(AppConfig.custName);
                            bean.setBankCardNo(body.optString("payBankNo"));
                            bean.setCustNo(body.optString("custId"));
                            bean.setTranState(body.optString("ordStatus"));
                            bean.setBusType(body.optString("orderType"));
                            bean.setPayReceipt("");// 签名
                            startActivity(new Intent(KuaiJiePayActivity.this,
                                    SalesSlipQuickActivity.class).putExtra("data", bean).putExtra("isTradeList", true));
                            finish();
                        } else {
                            ToastUtil.showShortToast(response.getMessage());
                            // The screen closes in every outcome of this request: success, server
                            // failure and network error.
                            finish();
                        }

                    }

                    @Override
                    public void onError(String message) {
                        showRequestError();
                        finish();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    /**
     * Debounced so a rapid double tap does not send two payment requests.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.kuaije_pay_tv_fogetpwd:
                    // The password reset screen is opened with firstSetting true and fromtrade
                    // false.
                    startActivity(new Intent(context, IdcardCustPwdVerifyActivity.class)
                            .putExtra("firstSetting", true).putExtra("fromtrade", false));
                    break;
                case R.id.kuaijie_pay_btn_comfirm:
                    // In the QR flow, or when the amount is typed, it is parsed into the amount field
                    // before the checks. The checks run in order: amount, then password, then card.
                    if (isQrQuick || amountWatcher != null) {
                        if (TextUtils.isEmpty(etAmount.getText().toString())) {
                            ToastUtil.showLongToastOnUi(activity, getString(R.string.pleae_input_amount));
                            return;
                        }
                        amount = AmountFormatter.parseAmount(etAmount.getText().toString());//判断金额输入
                    }
                    // needPwd starts from initData; AmountWatcher updates it along with which
                    // controls are visible.
                    if (needPwd && TextUtils.isEmpty(payPwd)) {
                        //判断是否需要密码
                        ToastUtil.showLongToastOnUi(activity, getString(R.string.input_pwd));
                        return;
                    }
                    if (bankCardItem == null) {
                        ToastUtil.showLongToastOnUi(activity, getString(R.string.please_choose_card));
                        return;
                    }
                    //判断是从二维码过来,需要特殊处理
                    if (!isQrQuick) {
                        //提交快捷支付
                        submitQuickPay();
                    } else {
                        // The QR bean's subtitle is passed as the payee id, together with the
                        // amount just parsed from the edit box.
                        submitQuickGathering(qrQuickBean.getSubtitle(), amount);
                    }
                    break;
                case R.id.kuaije_pay_tv_bankcard_change:
                    // Request code 0 is what onActivityResult checks when the chosen card comes
                    // back.
                    startActivityForResult(new Intent(context, KuaiJieBankListActivity.class).putExtra("fromTrade", true), 0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 快捷交易接口 二维码快捷收款
     */
    private void submitQuickGathering(final String payType, String amount) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("custIdS", payType);
        param.put("custIdF", AppConfig.custId);
        param.put("bankCardNo", bankCardItem.getCardNo());
        param.put("bankCardName", bankCardItem.getCardName());
        param.put("bankCardIdNo", bankCardItem.getIdCardNo());
        param.put("bankCardPhoneNo", bankCardItem.getPhoneNo());
        param.put("cvn2", bankCardItem.getCvn2());
        param.put("valiDate", bankCardItem.getValidDate());
        param.put("custMobile", AppConfig.custLogin);
        param.put("payPwd", payPwd);
        param.put("amount", amount);// 交易金额

        ApiClient.sendSignedRequest(this, JsonFileNames.qrs_quick0001Json,
                param, new ResultListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger2.logToFile("QRQUICK_GATHERING", json);
                        BasicResponse response = new BasicResponse(json);
                        try {
                            response.process();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (response.isSuccess()) {
                            QRQuickBean q=new QRQuickBean();
                            // The result screen receives a new QRQuickBean whose only set value is
                            // the image URL "01".
                            q.setImageUrl("01");
                            activity.startActivity(new Intent(activity, PayStateActivity.class)
                                    .putExtra("bean",q));
                            KuaiJiePayActivity.this.finish();
                        } else {
                            // On a server failure the message is shown and the screen stays open,
                            // so the user can retry.
                            ToastUtil.showShortToast(response.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        ToastUtil
                                .showLongToast(getString(R.string.net_erro));

                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    /**
     * 获取银行卡列表
     */
    public void loadCardList() {
        // The request carries no parameters beyond what sendSignedRequest adds itself.
        HashMap<String, String> param = new HashMap<String, String>();
        ApiClient.sendSignedRequest(this, JsonFileNames.quick0007Json, param,
                new ResultListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            BasicResponse response = new BasicResponse(json).process();
                            if (response.isSuccess()) {
                                JSONObject body = response.getBody();
                                JSONArray cardList = body.optJSONArray("cardList");
                                // The null check on cardList also covers a body without that
                                // array, leaving bankCardItem unchanged.
                                for (int i = 0; cardList != null && i < cardList.length(); i++) {
                                    JSONObject j = cardList.getJSONObject(i);
                                    int default1 = j.optInt("isDefault", 0);//默认卡
                                    // Only cards flagged isDefault 1 are used; if several are
                                    // flagged, the last one wins, and if none is, bankCardItem
                                    // stays as it was.
                                    if (default1 == 1) {
                                        bankCardItem = new BankCardItem();
                                        bankCardItem.setCardName(j.optString("cardName"));//持卡人姓名
                                        bankCardItem.setBankName(j.optString("bankName"));//银行名称
                                        bankCardItem.setIssno(j.optString("issno"));//银行代码
                                        bankCardItem.setCardNo(j.optString("cardNo"));//银行卡号
                                        bankCardItem.setCnapsCode(j.optString("cnapsCode"));//cnaps码
                                        // The issno value is stored both as issuer number and as
                                        // bank code.
                                        bankCardItem.setBankCode(j.optString("issno"));//银行代码
                                        bankCardItem.setPhoneNo(j.optString("cardPhoneNo"));//手机号
                                        bankCardItem.setCvn2(j.optString("cvn2"));//cvn2
                                        bankCardItem.setValidDate(j.optString("validate"));//validate
                                        bankCardItem.setIdCardNo(j.optString("cardIdNo"));//身份证号
                                        bankCardItem.setSingleLimit(AmountFormatter.formatAmount(j.optString("singleLimit")));//单笔限额
                                        bankCardItem.setDayLimit(AmountFormatter.formatAmount(j.optString("dayLimit")));//日限额
                                        // A cardType of "02" marks the card as a credit card.
                                        boolean carType="02".equals(j.optString("cardType"));
                                        bankCardItem.setCreditCard(carType);
                                        // The card number is shown through
                                        // StringUtils.maskBankCard rather than in full.
                                        tvBankCard.setText(StringUtils.maskBankCard(bankCardItem.getCardNo()));
                                        tvBankName.setText(bankCardItem.getBankName());
                                        tvLimit.setText(getString(R.string.single_limite) + bankCardItem.getSingleLimit() + getString(R.string.rmb_word) + getString(R.string.day_limite) + bankCardItem.getDayLimit() + getString(R.string.rmb_word));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error on one entry ends the loop, so later cards in the list
                            // are not examined.
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(String message) {
                      showRequestError();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    /**
     * Attached only when the amount is typed; it keeps needPwd and the password box in step with
     * the current amount.
     */
    private class AmountWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Empty or partial text such as "" or "." makes Double.valueOf throw; the catch
                // leaves visibility as it was. An amount equal to payPwdMoney hides the password box.
                if (Double.compare(Double.valueOf(s.toString()), AppConfig.payPwdMoney) > 0) {
                    needPwd = true;
                    showPwdInput(true);
                } else {
                    needPwd = false;
                    showPwdInput(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 银行卡切换返回操作
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // The card list screen returns the chosen card as a serializable "bankCardItem" extra,
            // which replaces any default card loaded earlier.
            bankCardItem = (BankCardItem) data.getExtras().getSerializable("bankCardItem");
            tvBankCard.setText(StringUtils.maskBankCard(bankCardItem.getCardNo()));
            tvBankName.setText(bankCardItem.getBankName());
            tvLimit.setText(getString(R.string.single_limite) + bankCardItem.getSingleLimit() + getString(R.string.rmb_word) + "," + getString(R.string.day_limite) + bankCardItem.getDayLimit() + getString(R.string.rmb_word));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kuai_jie_pay);
        // initData must run before initViews, since initViews checks whether an amount is already
        // set.
        initData();
        initViews();
        // Runs after the views are bound and uses needPwd as computed in initData, so a preset
        // amount above the limit opens with the password box shown.
        showPwdInput(needPwd);
    }

}
