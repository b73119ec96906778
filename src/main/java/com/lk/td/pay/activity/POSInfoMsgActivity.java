/*
 * Collects a merchant's onboarding details for a POS terminal, checks them against the server and
 * submits them. onCreate reads the fix flag and then calls initViews, which binds the widgets and
 * routes taps through one debounced click listener. The next button runs queryAgent; when that
 * succeeds it runs validateForm, which calls submitApplication once every check passes. Form
 * values pass through static POSInBean fields, which also prefill the form in fix mode and hold
 * the chosen province and city. Each server call goes through ApiClient.sendSignedRequest with a
 * ResultListener that shows progress on start.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.POSInBean;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.callback.ActionCallback;
import com.lk.td.pay.dialog.ShowProvinceListDialog;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.PatternChecker;
import com.lk.td.pay.utils.FileUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代理商信息页
 */
public class POSInfoMsgActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, ShowProvinceListDialog.ProvinceSelectListener {

    private EditText etLegalName;  // 法人姓名
    private EditText etLegalPhone; // 法人手机号
    private EditText etLegalIdCard; // 法人身份证号

    private EditText etLegalPermit; // 法人营业执照
    private EditText etContactPhone;// 联系人电话
    private EditText etCompanyName; // 工商名称
    private TextView tvProxyCity;   // 省地
    private TextView tvLegalPermitStatus; // 营业执照校验结果
    private EditText etProxyAddress; // 工商地址

    private TextView tvTypeFirst;  // 商户类型
    private TextView tvTypeSecond; // 商户类型
    private CheckBox cbBusinessLicense; // 营业执照
    private String agentId;
    private String agentName;
    /**
     * Merchant type code, either "001" or "002", set by the two type views; the default "001"
     * matches tvTypeFirst being preselected in initViews.
     */
    private String countryFlag = "001";
    /**
     * Starts non-blank, so validateForm's factory check passes even when no lookup has run; a
     * failed lookup sets it to "" and blocks submission until a later lookup succeeds.
     */
    private String posFactoryName = "魔方";//默认魔方
    /**
     * Not reassigned in this class; it is sent as the issettlement parameter on submit.
     */
    private String settlementFlag = "1";  // 是否结算
    private EditText etTermNo;    // 机器编号
    private TextView tvTermFactory;     //POS机厂商名称
    private String termCom;
    private boolean fixMode;
    private CommonTitleBar titleBar;
    /**
     * The two request codes, 0 here and 1 for photos, tell onActivityResult whether a scan or a
     * camera capture is returning.
     */
    private int requestScanCode = 0;
    /**
     * Base64 text of the license photo, filled by loadLicensePhoto; validateForm refuses to submit
     * while it is blank.
     */
    private String licensePicId;

    private ImageView arrowIcon; // 展开按钮

    private CheckBox cbSettlementNo; // 不参与结算
    private View businessInfoLayout; // 营业信息层

    /**
     * Rebuilt on each successful province load and set to null on a network error; onFinish shows
     * the picker only when it holds at least one province.
     */
    private ArrayList<HashMap<String, Object>> provinceList = null;// 省地数据
    private ShowProvinceListDialog provinceDialog; // 选择省地弹窗
    /**
     * Set just before the camera starts and read back when the result arrives, because the camera
     * writes to this path and returns no image data.
     */
    private String photoPath;
    private int requestPhotoCode = 1;

    /**
     * One listener serves every tappable view and picks the action by view id; the debounced base
     * class makes rapid repeat taps count once.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.pos_info_iv_noscan:
                    startActivityForResult(new Intent(POSInfoMsgActivity.this, BarScanActivity.class), requestScanCode);  // 条码扫描页面
                    break;
                case R.id.tv_yingyezhizhao:  // 启动摄像头
                    takePhoto();
                    break;
                case R.id.btn_creditcheck_next:
                    // The serial must hold only characters accepted by matchesAny before the agent
                    // check is sent; validateForm checks it again later.
                    if (PatternChecker.matchesAny(etTermNo.getText().toString().trim())) {
                        queryAgent(etTermNo.getText().toString().trim());
                    } else {
                        ToastUtil.showShortToast("POS机具序列号仅支持数字和字母!");
                    }
                    break;
                case R.id.pos_info_msg_icon_shou: // 展开
                    // Toggles the business information section and flips the arrow to match, down
                    // when hidden and up when shown.
                    if (businessInfoLayout.getVisibility() == View.VISIBLE) {
                        businessInfoLayout.setVisibility(View.GONE);
                        arrowIcon.setImageResource(R.drawable.arrows_down);
                    } else {
                        arrowIcon.setImageResource(R.drawable.arrows_up);
                        businessInfoLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.type_checkbox_biao:
                    // Stores the type code and updates both views, so exactly one of them shows as
                    // selected.
                    countryFlag = "001";
                    tvTypeFirst.setSelected(true);
                    tvTypeSecond.setSelected(false);
                    break;
                case R.id.type_checkbox_you:
                    countryFlag = "002";
                    tvTypeFirst.setSelected(false);
                    tvTypeSecond.setSelected(true);
                    break;
                case R.id.et_input_proxy_city:  // 城市选择
                    loadProvinces();
                    break;
                case R.id.pos_in_et_term_factory:  // 去查POS机厂商
                    // The factory lookup runs only for a non-blank serial; the text is sent
                    // without trimming.
                    String term = etTermNo.getText().toString();
                    if (!StringUtils.isBlank(term)) {
                        queryTermFactory(term);
                    }
                    break;
            }
        }
    };

    /**
     * 获取POS机厂商名称
     */
    private void queryTermFactory(String termNo) {
        // Sends the serial to the pos0020 service. On a success response it copies termcomName
        // into posFactoryName and the factory label, using "" when the field is absent. On a
        // failure response it clears both, so validateForm will ask the user to fetch the factory
        // again. The same lookup also runs after a barcode scan and when the serial field's
        // keyboard action fires.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("terminalNo", termNo);
        ApiClient.sendSignedRequest(this, JsonFileNames.pos0020Json, param, new ResultListener() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onError(String message) {
                dismissProgress();
            }

            @Override
            public void onSuccess(JSONObject response) {
                Logger2.logToFile("GET_POS_FACTORY", response);
                try {
                    BasicResponse bres = new BasicResponse(response).process();
                    JSONObject body = bres.getBody();

                    if(bres.isSuccess()){
                        posFactoryName = body.optString("termcomName", "");
                        tvTermFactory.setText(posFactoryName);
                    }else{
                        posFactoryName = "";
                        tvTermFactory.setText(posFactoryName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissDialog();
            }
        });
    }

    /**
     * 验证是否越代理商绑定
     */
    private void queryAgent(String termNo) {
        // Looks up which agent owns the terminal through pos0005 and, on success, stores agentId,
        // the factory name and the factory code used on submit. If AppConfig.bankCode is set, it
        // must equal the returned agentId or binding is refused with a toast. If bankCode is
        // empty, validation runs directly. A failure response only gets logged, so the user sees
        // nothing beyond the progress dialog closing.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("termPhyNo", termNo);
        ApiClient.sendSignedRequest(this, JsonFileNames.pos0005Json, param, new ResultListener() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onError(String message) {
                dismissProgress();
            }

            @Override
            public void onSuccess(JSONObject response) {
                Logger2.logToFile("POSAGENT", response);
                try {
                    BasicResponse bres = new BasicResponse(response).process();
                    JSONObject body = bres.getBody();
                    if (bres.isSuccess()) {
                        agentId = body.optString("agentId");
                        agentName = body.optString("posTermcomName");
                        termCom = body.optString("trmCom");
                        // Keeps at most the first two characters, e.g. a four-character name becomes
                        // its first two. A shorter name is kept whole.
                        agentName = agentName.substring(0, Math.min(2, agentName.length()));
                        if (!TextUtils.isEmpty(AppConfig.bankCode)) {
                            if (AppConfig.bankCode.equals(agentId)) {
                                validateForm();
                            } else {
                                ToastUtil.showShortToast("不能跨代理商绑定");
                            }
                        } else {
                            validateForm();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissDialog();
            }
        });
    }

    /**
     * 加载营业执照照片
     */
    private void loadLicensePhoto(String licensePhotoPath) {
        // An empty path returns early and leaves the earlier photo in place. Otherwise the image
        // is read into licensePicId and the license checkbox is ticked to show a photo exists.
        if(TextUtils.isEmpty(licensePhotoPath))
            return;
        licensePicId = FileUtils.encodeImageToBase64(licensePhotoPath);
        cbBusinessLicense.setChecked(true);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Must run after setContentView, and after fixMode is set, because the fix-mode branch
        // below depends on it.
        this.etLegalName = (EditText) findViewById(R.id.et_input_legal_name);
        this.etLegalPhone = (EditText) findViewById(R.id.et_input_legal_phone);
        this.etLegalIdCard = (EditText) findViewById(R.id.et_input_legal_idcard);
        this.etLegalPermit = (EditText) findViewById(R.id.et_input_legal_permit);
        this.etContactPhone = (EditText) findViewById(R.id.et_pos_contact_phone);
        this.etCompanyName = (EditText) findViewById(R.id.et_input_pos_in_company_name);
        this.tvProxyCity = (TextView) findViewById(R.id.et_input_proxy_city);
        this.tvLegalPermitStatus = (TextView) findViewById(R.id.tv_legal_permit_status);
        this.etProxyAddress = (EditText) findViewById(R.id.et_input_proxy_contact_address);
        this.cbBusinessLicense = (CheckBox) findViewById(R.id.cb_yingyezhizhao);
        this.etTermNo = (EditText) findViewById(R.id.et_pos_term_no);
        this.cbSettlementNo = (CheckBox) findViewById(R.id.jiesuan_checkbox_no);
        this.tvTypeFirst = (TextView) findViewById(R.id.type_checkbox_biao);
        this.tvTypeSecond = (TextView) findViewById(R.id.type_checkbox_you);
        this.businessInfoLayout = findViewById(R.id.pos_info_msg_ll_yingyexinxi);
        this.tvTermFactory = (TextView) findViewById(R.id.pos_in_et_term_factory);

        // The "not settling" box is shown checked and locked, so the user cannot change it.
        cbSettlementNo.setChecked(true);
        cbSettlementNo.setClickable(false);

        // Preselects the first type, matching the countryFlag default of "001".
        tvTypeFirst.setSelected(true);
        tvTypeFirst.setOnClickListener(clickListener);
        tvTypeSecond.setOnClickListener(clickListener);

        // The legal person's name, phone and ID number are prefilled from the logged-in customer's
        // AppConfig values.
        etLegalName.setText(AppConfig.custName);
        etLegalPhone.setText(AppConfig.custLogin);
        etLegalIdCard.setText(AppConfig.idcardNo);
        etLegalPermit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checks the license number when the field loses focus; checkLicNo writes a status
                // text that validateForm later compares against.
                if (hasFocus == false) {
                    checkLicNo(); // 验证法人营业执照
                }
            }
        });
        tvTermFactory.setOnClickListener(clickListener);

        // 监听键盘(键盘结束事件)
        etTermNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Reacts to the send action or to Enter. A hardware Enter sends separate down and
                // up events, so only the up event starts the lookup and one key press queries
                // once. handled is still true for the down event, so the field consumes both.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // 软键盘动作不带按键事件时按抬起处理
                    switch (event == null ? KeyEvent.ACTION_UP : event.getAction()) {
                        case KeyEvent.ACTION_UP:
                            String term = etTermNo.getText().toString();
                            if (!StringUtils.isBlank(term)) {
                                queryTermFactory(term);
                            }
                            break;
                    }
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.btn_creditcheck_next).setOnClickListener(clickListener);
        findViewById(R.id.pos_info_iv_noscan).setOnClickListener(clickListener);
        findViewById(R.id.tv_yingyezhizhao).setOnClickListener(clickListener);

        arrowIcon = (ImageView) findViewById(R.id.pos_info_msg_icon_shou);
        arrowIcon.setOnClickListener(clickListener);
        tvProxyCity.setOnClickListener(clickListener);

        // 省地选择器弹窗
        new ShowProvinceListDialog();
        provinceDialog = ShowProvinceListDialog.newInstance(this);

        // Fix mode refills the form from the stored POSInBean values and shows the audit failure
        // reason returned by the server.
        if (fixMode) {
            findViewById(R.id.pos_info_msg_erro_ll).setVisibility(View.VISIBLE);
            etLegalPermit.setText(POSInBean.licNo);
            etContactPhone.setText(POSInBean.tel);
            etCompanyName.setText(POSInBean.licName);
            etProxyAddress.setText(POSInBean.address);
            countryFlag = POSInBean.countryFlag;
            agentId = POSInBean.agentId;
            etTermNo.setText(POSInBean.terminalNo); // POS机具序列号
            ((TextView) findViewById(R.id.pos_info_msg_erro)).setText(POSInBean.auditFailReason);

            // The non-short-circuit | evaluates all three tests, but the result is still "any is
            // non-blank". Then the business section opens and the type selection follows the
            // stored countryFlag: "001" selects the first view and any other value selects the
            // second.
            if (!StringUtils.isBlank(POSInBean.licNo) | !StringUtils.isBlank(POSInBean.tel) | !StringUtils.isBlank(POSInBean.licName)) {
                arrowIcon.setImageResource(R.drawable.arrows_up);
                businessInfoLayout.setVisibility(View.VISIBLE);
                if (countryFlag.equals("001")) {
                    tvTypeFirst.setSelected(true);
                    tvTypeSecond.setSelected(false);
                } else {
                    tvTypeFirst.setSelected(false);
                    tvTypeSecond.setSelected(true);
                }
            }
        }
    }

    /**
     * Does nothing for an empty field and only warns when the number holds characters matchesAny
     * rejects. Otherwise it asks pos0016 to verify the number and sets the status label green with
     * the success text, or red with the failure text.
     */
    private void checkLicNo() {
        if (!TextUtils.isEmpty(etLegalPermit.getText().toString().trim())) {
            if (!PatternChecker.matchesAny(etLegalPermit.getText().toString().trim())) {
                ToastUtil.showShortToastOnUi(this, "法人营业执照仅支持数字和字母！");
                return;
            } else {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("licNo", etLegalPermit.getText().toString().trim());
                ApiClient.sendSignedRequest(this, JsonFileNames.pos0016Json, param, new ResultListener() {
                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onError(String message) {
                        dismissProgress();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger2.logToFile("CHECK_LIC_NO", response);
                        try {
                            // Reads the response code directly from REP_BODY instead of through
                            // BasicResponse. A missing REP_BODY throws JSONException, which is
                            // caught, so the status label keeps its earlier text.
                            String code = response.getJSONObject("REP_BODY").optString("RSPCOD");

                            // "000000" is the only code treated as a pass; validateForm later
                            // accepts the license only if this success string is showing.
                            if (code.equals("000000")) {
                                tvLegalPermitStatus.setText(getString(R.string.pos_checksuccess));
                                tvLegalPermitStatus.setTextColor(getResources().getColor(R.color.green));
                            } else {
                                tvLegalPermitStatus.setTextColor(getResources().getColor(R.color.red));
                                tvLegalPermitStatus.setText(getString(R.string.pos_checkfailed));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        dismissDialog();
                    }
                });
            }
        }
    }

    /**
     * 验证所有数据，如果合法上传数据
     */
    private void validateForm() {
        // Checks required fields in order: name, phone, phone format, province and city, ID
        // number, photo. The first failure shows a toast and stops, so only one problem is
        // reported at a time.
        if (TextUtils.isEmpty(etLegalName.getText().toString().trim())) {
            ToastUtil.showShortToastOnUi(this, getString(R.string.input_faren_name));
            return;
        }

        if (TextUtils.isEmpty(etLegalPhone.getText().toString().trim())) {
            ToastUtil.showShortToastOnUi(this, getString(R.string.hintInputfrphone));
            return;
        }

        if (!PatternChecker.isMobileNumber(etLegalPhone.getText().toString().trim())) {
            ToastUtil.showShortToast(getString(R.string.invalidateNumber));
            return;
        }

        // Province and city are read from POSInBean, which onProvinceSelected fills, not from the
        // city text view.
        if (StringUtils.isBlank(POSInBean.cityName) | StringUtils.isBlank(POSInBean.provinceName)) {
            ToastUtil.showShortToastOnUi(this, "请选择" + getString(R.string.input_proxy_city));
            return;
        }

        if (TextUtils.isEmpty(etLegalIdCard.getText().toString().trim())) {
            ToastUtil.showShortToastOnUi(this, getString(R.string.please_input_legal_idcard));
            return;
        }
        if (StringUtils.isBlank(licensePicId)) {
            ToastUtil.showShortToastOnUi(this, "请完成营业营业执照拍照");
            return;
        }

        // 以下非必填项，IF填写则验证数据合法性
        if (TextUtils.isEmpty(etLegalPermit.getText().toString().trim())) {
            etLegalPermit.setText("");
        } else {
            if (!PatternChecker.matchesAny(etLegalPermit.getText().toString().trim())) {
                ToastUtil.showShortToastOnUi(this, "法人营业执照仅支持数字和字母！");
                return;
            }

            // Outside fix mode the license is accepted only while the status label shows the
            // success string from checkLicNo; in fix mode this check is skipped.
            if (!fixMode) {
                if (!tvLegalPermitStatus.getText().toString().trim().equals(getString(R.string.pos_checksuccess))) {
                    ToastUtil.showShortToastOnUi(this, "法人营业执照校验失败，请重新输入！");
                    return;
                }
            }

            // An empty contact phone skips the company name, address and terminal checks entirely.
            if (TextUtils.isEmpty(etContactPhone.getText().toString().trim())) {
                etContactPhone.setText("");
            } else {
                if (TextUtils.isEmpty(etCompanyName.getText().toString().trim())) {
                    ToastUtil.showShortToastOnUi(this, getString(R.string.please_input_pos_gongshang));
                    return;
                }

                // Unlike the other checks, this one uses the untrimmed text, so an address of only
                // spaces counts as filled and goes on to the checks below.
                if (TextUtils.isEmpty(etProxyAddress.getText().toString())) {
                    etProxyAddress.setText("");
                } else {
                    if (TextUtils.isEmpty(countryFlag)) {
                        ToastUtil.showShortToastOnUi(this, getString(R.string.get_mcc_detail) + "类型");
                        return;
                    }

                    if (TextUtils.isEmpty(etTermNo.getText().toString().trim())) {
                        ToastUtil.showShortToast(getString(R.string.input_pos_sn));
                        return;
                    }

                    if (!PatternChecker.matchesAny(etTermNo.getText().toString().trim())) {
                        ToastUtil.showShortToast("POS机具序列号仅支持数字和字母!");
                        return;
                    }

                    // Fails only after a factory lookup returned a failure or no termcomName,
                    // because the field starts with a non-blank default.
                    if (StringUtils.isBlank(posFactoryName)) {
                        ToastUtil.showShortToastOnUi(this, "请点击获取POS机厂商");
                        return;
                    }

                    if (TextUtils.isEmpty(licensePicId)) {
                        ToastUtil.showShortToastOnUi(this, "请拍摄营业执照");
                        return;
                    }
                }
            }
        }

        // Reached only when no earlier check has returned.
        submitApplication();
    }

    /**
     * 提交申请
     */
    private void submitApplication() {
        // 将数据存入静态变量
        POSInBean.legalName = etLegalName.getText().toString().trim();
        // The fields are copied into POSInBean first because the request map below is built from
        // POSInBean. Province, city and mcc are not set here; they come from whatever values
        // POSInBean already holds.
        POSInBean.legalPhone = etLegalPhone.getText().toString().trim();
        POSInBean.legalIdNo = etLegalIdCard.getText().toString().trim();
        POSInBean.licNo = etLegalPermit.getText().toString().trim();
        POSInBean.tel = etContactPhone.getText().toString().trim();
        POSInBean.licName = etCompanyName.getText().toString().trim();
        POSInBean.address = etProxyAddress.getText().toString().trim();
        POSInBean.countryFlag = countryFlag;
        POSInBean.agentId = agentId;
        POSInBean.terminalCom = termCom;
        POSInBean.terminalNo = etTermNo.getText().toString().trim();
        POSInBean.isSettlement = settlementFlag;

        // auditStatus is always sent as "3". The license photo goes from this activity's field
        // rather than POSInBean.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("agentId", POSInBean.agentId);  //代理商编号
        param.put("auditStatus", "3");   // 审核状态
        param.put("custName", POSInBean.legalName);     // 法人姓名
        param.put("custLogin", AppConfig.custLogin);     // 商户登录账号
        param.put("legalIdentityNo", POSInBean.legalIdNo);   // 法人身份证号码
        param.put("licNo", POSInBean.licNo);    // 营业执照号
        param.put("licName", POSInBean.licName);  // 工商名称
        param.put("provinceName", POSInBean.provinceName); // 省
        param.put("cityName", POSInBean.cityName); // 市
        param.put("mcc", POSInBean.mcc);  // 商户类别码
        param.put("countryFlag", POSInBean.countryFlag);
        param.put("tel", POSInBean.tel);  // 联系电话号码
        param.put("moblieNo", POSInBean.legalPhone); // 法人手机号码
        param.put("address", POSInBean.address);  // 商户地址
        param.put("terminalNo", POSInBean.terminalNo);    // pos机编号
        param.put("terminalCom", POSInBean.terminalCom);  // POS机厂商
        param.put("issettlement", POSInBean.isSettlement);  // 是否结算
        param.put("businessLicensePicId", licensePicId);  // 营业执照照片

        ApiClient.sendSignedRequest(this, JsonFileNames.pos0009Json, param, new ResultListener() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onError(String message) {
                dismissProgress();
            }

            @Override
            public void onSuccess(JSONObject response) {
                Logger2.logToFile("POS_IN_QUCIKLY", response);
                try {
                    BasicResponse bres = new BasicResponse(response).process();
                    final JSONObject body = bres.getBody();
                    if (bres.isSuccess()) {
                        // A success response shows a blocking dialog. Only when the user acts on
                        // it is POSInBean cleared, the returned audit status stored, the main POS
                        // screen opened and this activity finished. A failure response produces no
                        // message from this listener, and any exception in this block is silently
                        // caught.
                        DialogUtils.showPhotoDialog(POSInfoMsgActivity.this, R.drawable.pos_dialog_pwd, false, new ActionCallback() {
                            @Override
                            public void onAction() {
                                POSInBean.clear();
                                AppConfig.auditStatus = body.optInt("auditStatus");
                                startActivity(new Intent(POSInfoMsgActivity.this, POSInfoMainActivity.class));
                                POSInfoMsgActivity.this.finish();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinish() {
                dismissDialog();
            }
        });
    }

    /**
     * 加载省份列表
     */
    private void loadProvinces() {
        // Requests the province tree with no parameters and turns it into maps for the picker.
        // Each province map holds provName, provId and cityList, and each city map holds cityId,
        // cityName and provId. The picker opens from onFinish, after the response has been parsed.
        HashMap<String, String> param = new HashMap<String, String>();
        ApiClient.sendSignedRequest(this, JsonFileNames.sy0012Json, param, new ResultListener() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onError(String message) {
                dismissProgress();
                provinceList = null;
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    BasicResponse bres = new BasicResponse(response).process();
                    if (bres.isSuccess()) {
                        // The list is assigned before parsing. If parsing throws on, say, the
                        // third province, the first two remain in the list and onFinish still
                        // shows them.
                        provinceList = new ArrayList<HashMap<String, Object>>();
                        JSONObject body = bres.getBody();
                        JSONArray arr = body.getJSONArray("province");
                        ArrayList<HashMap<String, Object>> cList = null;
                        for (int i = 0; i < arr.length(); i++) {
                            HashMap<String, Object> maps = new HashMap<String, Object>();
                            JSONObject item = arr.getJSONObject(i);
                            JSONArray array = item.getJSONArray("cityList");
                            if (array != null) {
                                cList = new ArrayList<HashMap<String, Object>>();
                                for (int j = 0; j < array.length(); j++) {
                                    HashMap<String, Object> cityMap = new HashMap<String, Object>();
                                    cityMap.put("cityId", array.getJSONObject(j).get("cityId"));
                                    cityMap.put("cityName", array.getJSONObject(j).get("cityName"));
                                    cityMap.put("provId", array.getJSONObject(j).get("provId"));
                                    cList.add(cityMap);
                                }
                            }
                            // cList is declared outside the loop and replaced for each province
                            // whose cityList array is present.
                            maps.put("cityList", cList);
                            maps.put("provName", item.get("provName"));
                            maps.put("provId", item.get("provId"));
                            provinceList.add(maps);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissDialog();
                // An empty or null list, after an error or a failure response, leaves the picker
                // closed without a message.
                if (provinceList != null && provinceList.size() > 0) {
                    provinceDialog.setData("请选择省份", provinceList);
                    // The isAdded check stops a second tap from showing the same dialog fragment
                    // again while it is already attached.
                    if (!provinceDialog.isAdded()) {
                        provinceDialog.show(POSInfoMsgActivity.this.getSupportFragmentManager(), "PROVINCE_DIALOG");
                    }
                }
            }
        });
    }

    /**
     * 调用系统相机拍照
     */
    private void takePhoto() {
        // Names the photo from a yyyyMMddHHmmss timestamp in FileUtils.storagePath, so two
        // captures in the same second share one path. The path is kept in photoPath for
        // onActivityResult.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestamp = timeStampFormat.format(new Date());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoPath = FileUtils.storagePath + timestamp + ".jpg";
        Uri imageUri = Uri.fromFile(new File(photoPath));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, requestPhotoCode);
    }

    /**
     * 弹窗点击事件
     */
    @Override
    public void onProvinceSelected(String provName, String provId, String cityName, String cityId) {
        // Stores "provId|cityId" in the text view's hint, passes the names to POSInBean for
        // validation and submit, and shows both names separated by two spaces.
        provinceDialog.dismiss();
        tvProxyCity.setHint(provId + "|" + cityId);
        POSInBean.cityName = cityName; //市
        POSInBean.provinceName = provName; //省
        tvProxyCity.setText(provName + "  " + cityName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A scan with RESULT_OK fills the serial field and looks up its factory at once. The photo
        // branch calls loadLicensePhoto with any result code. All other request codes show a
        // "photo not found" toast.
        if (requestCode == requestScanCode) {  // 条码扫描返回事件
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    etTermNo.setText(bundle.getString("resultString"));
                    queryTermFactory(bundle.getString("resultString"));
                }
            }
        } else if (requestCode == requestPhotoCode) {  // 照相事件
            loadLicensePhoto(photoPath);
        } else {
            ToastUtil.showLongToastOnUi(activity, "照片未找到");
        }
    }

    /**
     * Required by the spinner listener interface; both selection callbacks are empty.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both branches are empty, so a checked change has no effect here.
        switch (buttonView.getId()) {
            case R.id.jiesuan_checkbox_no:
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        // fixMode must be read before initViews runs, because initViews uses it to prefill the
        // form.
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_pos_info_msg);
        fixMode = getIntent().getBooleanExtra("fix", false);  //修复数据
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_input_info);
        titleBar.setActivity(this, true);
        titleBar.setTitleText(POSInfoMsgActivity.this.getString(R.string.jm_proxyInput));
        this.initViews();
    }
}
