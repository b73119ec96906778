/*
 * Runs a form that binds a new bank card or replaces a bound one. The user enters or scans a card
 * number and looks up its issuing bank. They pick a province and city, then a sub-branch, from
 * dialogs filled by the server, enter a reserved mobile number and submit. Every server call goes
 * through ApiClient.sendSignedRequest, and its listener shows the loading dialog in onStart and
 * hides it in onFinish. Fields carry state between these steps: issuerNo and issuerCardNo record
 * which card the bank lookup was for, the province and city ids sit in the hints of their
 * TextViews, and the sub-branch pair is cleared whenever the location changes. The "action" extra
 * (default 1) selects the flow: 1 and 2 submit operType 1, any other value submits operType 2, and
 * 0 also prefills the old card.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.dialog.ShowMCCListDialog;
import com.lk.td.pay.dialog.ShowProvinceListDialog;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.ScanLauncher;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import dalravex.bankcard.DataCallBack;
import dalravex.bankcard.EXBankCardInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the click handler, the listener for both selection dialogs and
 * the scan callback, so every user step comes back into one of its methods.
 */
public class BindBankCardActivity extends BaseFragmentActivity implements View.OnClickListener, ShowMCCListDialog.OnMccSelectedListener, ShowProvinceListDialog.ProvinceSelectListener, DataCallBack {

    private CommonTitleBar  titleBar;
    private EditText cardNoEdit , mobileEdit;
    private TextView
            bankNameView, provinceView, cityView, subbankView;
    private Button nextButton;
    /**
     * Each action reads these values again from the views before using them, so they hold whatever
     * the last action read or the last callback set.
     */
    private String cardNo, mobileNo, provinceId, cityId, issuerNo, subbankId, subbankName;
    /**
     * Card number that the current issuerNo was fetched for; submitBankCard compares it with the
     * field so that a number edited after the lookup is not submitted with the wrong bank.
     */
    private String issuerCardNo;
    private ShowMCCListDialog subbankDialog;
    private ShowProvinceListDialog provinceDialog;
    private RelativeLayout recruitmentLayout;
    private ImageView     creditScanView;
    /**
     * Each province entry maps provName, provId and cityList, where cityList holds cityId,
     * cityName and provId maps; each sub-branch entry maps merNo and merName.
     */
    private ArrayList<HashMap<String, Object>> provinceList, subbankList = null;
    /**
     * Stays empty for new binds and is still sent as the oldCardNo parameter; in edit mode it
     * holds the card being replaced.
     */
    private String         oldCardNo     = "";
    /**
     * Built only when the "getlist" extra is true, from the extras N0, N1 and N2; a missing extra
     * adds a null entry.
     */
    private ArrayList<String>                 boundCardNos;
    ;

    /**
     * Both values come from intent extras in onCreate and, together with AppConfig.idcardImgExist,
     * decide where the user goes after a successful submit.
     */
    private boolean        isFirstBindCard      = false;
    private int            whiteCount;
    private static int     MIN_CARD_LENGTH      = 100;
    private static int     MAX_CARD_LENGTH      = 400;
    private CheckBox mCb;

     /**
      * Gates the duplicate-card check, since boundCardNos exists only when this is true.
      */
     boolean hasCardList;

    /**
     * Sends an empty parameter map to the sy0012Json endpoint and hands the reply to
     * loadProvinces, which fills and opens the province dialog.
     */
    private void loadRecruitment() {
        HashMap<String, String> param = new HashMap<String, String>();
        String url = JsonFileNames.sy0012Json;
        loadProvinces(url, param);
    }

    /**
     * Turns the "province" array of the response into provinceList; onFinish then opens the
     * province dialog with it.
     */
    private void loadProvinces(final String url, HashMap<String, String> params) {
        ApiClient.sendSignedRequest(this, url, params, new ResultListener() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger2.logToFile(url, response);
                try {
                    BasicResponse basicResponse = new BasicResponse(
                            response).process();
                    if (basicResponse.isSuccess()) {
                        // A fresh list on each success, so the dialog never mixes the provinces of
                        // two responses.
                        provinceList = new ArrayList<HashMap<String, Object>>();
                        JSONArray provinces = basicResponse.getBody().getJSONArray(
                                "province");
                        ArrayList<HashMap<String, Object>> cityList = null;
                        for (int j = 0; j < provinces.length(); j++) {
                            HashMap<String, Object> tmpMap = new HashMap<String, Object>();
                            JSONObject tmpJson = provinces.getJSONObject(j);
                            JSONArray cityArra = tmpJson.getJSONArray("cityList");
                            if (cityArra != null) {
                                cityList = new ArrayList<HashMap<String, Object>>();
                                for (int k = 0; k < cityArra.length(); k++) {
                                    HashMap<String, Object> cityMap = new HashMap<String, Object>();
                                    cityMap.put("cityId", cityArra.getJSONObject(k)
                                            .get("cityId"));
                                    cityMap.put("cityName", cityArra.getJSONObject(k)
                                            .get("cityName"));
                                    cityMap.put("provId", cityArra.getJSONObject(k)
                                            .get("provId"));
                                    cityList.add(cityMap);
                                }
                            }
                            // The city list built in the inner loop is stored under "cityList" for
                            // each province; the dialog reports the chosen city through
                            // onProvinceSelected.
                            tmpMap.put("cityList", cityList);
                            tmpMap.put("provName", tmpJson.get("provName"));
                            tmpMap.put("provId", tmpJson.get("provId"));
                            provinceList.add(tmpMap);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                showRequestError();
            }

            // Runs after both success and error, so the dialog opens even when this request
            // failed. The list it shows may then be null, because submitBankCard's onStart sets
            // provinceList to null.
            @Override
            public void onFinish() {
                dismissLoadingDialog();
                provinceDialog.setData( getString(R.string.choose_city), provinceList);
                // Checking isAdded keeps a second tap from showing the same fragment twice.
                if (!provinceDialog.isAdded()) {
                    provinceDialog.show(getSupportFragmentManager(), "PROVINCE_DIALOG");
                }
            }

            @Override
            public void onStart() {
                showLoadingDialog();
            }
        });
    }

    /**
     * Sends operType 3 with the card number and issuer number to the same sy0008Json endpoint that
     * submitBankCard uses. On success it refreshes the stored user info, sets AppConfig.pageIndex
     * to 1, routes the user on and finishes.
     */
    private void confirmBindCard(String cardNo, String issuerNo) {
        // 确认绑卡
        HashMap<String, String> param2 = new HashMap<String, String>();
        param2.put("operType", "3");
        param2.put("cardNo", cardNo);
        param2.put("issno", issuerNo);
        ApiClient.sendSignedRequest(this, JsonFileNames.sy0008Json, param2,
                new ResultListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            BasicResponse basicResponse = new BasicResponse(
                                    response).process();
                            if (basicResponse.isSuccess()) {
                                ToastUtil.showShortSuccessToast(BindBankCardActivity.this,
                                        "操作成功");
                                MApplication.instance.setUserInfo(
                                        BindBankCardActivity.this, null);
                                AppConfig.pageIndex = 1;
                                // The AddMoneyActivity route is taken only when all three hold:
                                // this is the first bind, the whiteCount extra is 0, and
                                // AppConfig.idcardImgExist is exactly 1. Otherwise the user lands on
                                // MainTabActivity.
                                if (isFirstBindCard && whiteCount == 0 && AppConfig.idcardImgExist == 1) {
                                    startActivity(new Intent(BindBankCardActivity.this,AddMoneyActivity.class).putExtra("isfirstlogin", true));
                                } else {
                                    startActivity(new Intent(BindBankCardActivity.this,MainTabActivity.class));
                                }
                                finish();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        showRequestError();
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }
                });
    }

    /**
     * 根据银行卡号获取开户银行等信息
     */
    private void queryBankByCardNo() {
        // The number is read from the field at click time; an empty number or one starting with
        // the rejected prefix stops here with a toast and no request.
        cardNo = cardNoEdit.getText().toString();
        if (TextUtils.isEmpty(cardNo)) {
            Toast.makeText(this, getString(R.string.bankcard_no_cant_nome), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (cardNo.startsWith("622700")) {
                Toast.makeText(this, "此卡不可以绑定!", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The number is captured as a final local, so the callback records the number that was
        // actually queried even if the field is edited while the request is in flight.
        final String queriedCardNo = cardNo;
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("cardNo", cardNo);
        ApiClient.sendSignedRequest(this, JsonFileNames.kb0001Json, param,
                new ResultListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            BasicResponse basicResponse = new BasicResponse(
                                    response).process();
                            if (basicResponse.isSuccess()) {
                                JSONObject bankNode = basicResponse.getBody();
                                // optString falls back to "" when a key is missing, so a reply
                                // without issno leaves issuerNo empty rather than null.
                                issuerNo = bankNode.optString("issno", "");
                                issuerCardNo = queriedCardNo;
                                bankNameView.setText(bankNode.optString("issnam",
                                        ""));
                            } else {
                                // An unsuccessful reply clears the bank name, and with an empty
                                // bank name submitBankCard refuses to continue.
                                issuerNo = "";
                                bankNameView.setText("");
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // A failed lookup shows an error and clears the earlier bank name and issuerNo.
                    @Override
                    public void onError(String error) {
                        issuerNo = "";
                        bankNameView.setText("");
                        showRequestError();
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }
                });
    }

    /**
     * 获取开户支行
     */
    private void loadSubbanks() {
        // Sub-branches are looked up by province id, city id and bank name. All three must be
        // present, so the user has to pick a location and look up the bank first.
        cardNo = cardNoEdit.getText().toString();
        if (TextUtils.isEmpty(cardNo)) {
            Toast.makeText(this, getString(R.string.bankcard_no_cant_none), Toast.LENGTH_SHORT).show();
            return;
        }
        // The ids come from the view hints, where onProvinceSelected stores them; the visible text
        // holds only the names.
        provinceId = provinceView.getHint().toString();
        cityId = cityView.getHint().toString();
        if (TextUtils.isEmpty(provinceId) || TextUtils.isEmpty(cityId)) {
            Toast.makeText(this, getString(R.string.province_none), Toast.LENGTH_SHORT).show();
            return;
        }
        final String bankName = bankNameView.getText().toString();
        if (TextUtils.isEmpty(bankName)) {
            Toast.makeText(this, getString(R.string.choose_bank_open), Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("provinceId", provinceId);
        param.put("cityId", cityId);
        param.put("bankName", bankName);
        ApiClient.sendSignedRequest(this, JsonFileNames.GET_KAIHU_ZHIHANG, param,
                new ResultListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger2.logToFile("GET_KAIHU_ZHIHANG", response);
                        try {
                            BasicResponse basicResponse = new BasicResponse(
                                    response).process();
                            if (basicResponse.isSuccess()) {
                                // The keys merNo and merName match the arguments that
                                // ShowMCCListDialog passes back to onMccSelected.
                                subbankList = new ArrayList<HashMap<String, Object>>();
                                JSONArray subbanks = basicResponse.getBody().getJSONArray(
                                        "subbank");
                                if (subbanks.length() > 0) {
                                    for (int j = 0; j < subbanks.length(); j++) {
                                        HashMap<String, Object> tmpMap = new HashMap<String, Object>();
                                        JSONObject tmpJson = subbanks
                                                .getJSONObject(j);
                                        tmpMap.put("merNo", tmpJson.optString("subbankNo"));
                                        tmpMap.put("merName", tmpJson.optString("subbankName"));
                                        subbankList.add(tmpMap);
                                    }
                                } else {
                                    // When no branches come back the selection is cleared and a
                                    // message fills the view. Because subbankId and subbankName
                                    // are null, submitBankCard stops at the sub-branch check even
                                    // though the view shows text.
                                    subbankId = null;
                                    subbankName = null;
                                    subbankView.setText("未获取到开户支行");
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        showRequestError();
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                        // The dialog opens only for a non-empty list, so an empty reply shows just
                        // the message set in onSuccess.
                        if (subbankList != null && subbankList.size() > 0) {
                            subbankDialog.setData(getString(R.string.choose_bank_open_zhi),
                                    subbankList);
                            if (!subbankDialog.isAdded()) {
                                subbankDialog.show(getSupportFragmentManager(), "MCC_DIALOG");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }
                });
    }

    /**
     * Binds the views and click listeners, sets the scan button's visibility and creates both
     * dialogs. For action 0 it also prefills the card being replaced.
     */
    private void initViews() {
        mCb = (CheckBox)findViewById(R.id.add_bankcard_cb);
        bankNameView = (TextView) findViewById(R.id.tv_bank_name);
        bankNameView.setOnClickListener(this);
        cardNoEdit = (EditText) findViewById(R.id.et_cradNo);
        creditScanView = (ImageView) findViewById(R.id.credit_scan);
        creditScanView.setOnClickListener(this);
        
        
        // Actions 1 and 2 (with 1 as the default when the extra is absent) show the scan button;
        // every other value hides it.
        if (getIntent().getIntExtra("action", 1)==1) {
        	creditScanView.setVisibility(View.VISIBLE); 
		}else if (getIntent().getIntExtra("action", 1)==2) {
			creditScanView.setVisibility(View.VISIBLE); 
		}else {
			creditScanView.setVisibility(View.GONE); 
		}
        

        mobileEdit = (EditText) findViewById(R.id.et_mobileNo);
        // The mobile field accepts at most 11 characters; its format is checked only on submit.
        mobileEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
        provinceView = (TextView) findViewById(R.id.txt_province);
        subbankView = (TextView) findViewById(R.id.tv_bank_kaihu);
        cityView = (TextView) findViewById(R.id.txt_city);
        recruitmentLayout = (RelativeLayout) findViewById(R.id.recruitmentReLayout);
        nextButton = (Button) findViewById(R.id.btn_bca_next);
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_realname);
        nextButton.setOnClickListener(this);
        subbankView.setOnClickListener(this);
        recruitmentLayout.setOnClickListener(this);
        findViewById(R.id.common_title_back).setOnClickListener(this);
        titleBar.setActivity(this, true);
        titleBar.setTitle(getString(R.string.bind_bankcard));

        subbankDialog = new ShowMCCListDialog();
        // newInstance is called on a throwaway instance and its result replaces the field; passing
        // this makes selections arrive in onMccSelected and onProvinceSelected.
        subbankDialog = subbankDialog.newInstance(this);
        provinceDialog = new ShowProvinceListDialog();
        provinceDialog = provinceDialog.newInstance(this);

        // Edit mode prefills the card number, issuer number and bank name from the extras. Setting
        // issuerCardNo to the old number lets the submit check pass without a new lookup, and the
        // card field is locked.
        if (getIntent().getIntExtra("action", 1)==0) {
			Bundle bundle = getIntent().getExtras();
			oldCardNo = bundle.getString("cardNo");
			issuerNo = bundle.getString("issno");
			issuerCardNo = oldCardNo;
			cardNoEdit.setText(oldCardNo);
			bankNameView.setText(bundle.getString("issnam"));
			cardNoEdit.setEnabled(false);
		}

        if (isFirstBindCard) {
            ToastUtil.showShortToastOnUi(this, getString(R.string.please_bind_bankcard));
        }
    }

    /**
     * Validates in a fixed order, each failure showing a toast and returning, then posts the card
     * details to sy0008Json. The order is card number, bank lookup, mobile, location, sub-branch,
     * mobile format and duplicates.
     */
    private void submitBankCard() {

        // 验证数据
        try {
            cardNo = cardNoEdit.getText().toString();
            if (TextUtils.isEmpty(cardNo)) {
                Toast.makeText(this, getString(R.string.bankcard_no_cant_none), Toast.LENGTH_SHORT).show();
                return;
            } else if (cardNo.length() <= 15){
                Toast.makeText(this, getString(R.string.bankcard_cant_low_15), Toast.LENGTH_SHORT).show();
                return;
            }

            // The bank must have been looked up for this card number.
            TextView bankName = (TextView) findViewById(R.id.tv_bank_name);
            // For example, after a lookup for one number, changing a single digit makes cardNo
            // differ from issuerCardNo, so the user must tap the bank name again before
            // submitting.
            if(bankName.getText().length() == 0 || !cardNo.equals(issuerCardNo)) {
            	ToastUtil.showShortToast(getString(R.string.choose_bank_opening_bank));
            	return;
            }

            mobileNo = mobileEdit.getText().toString();
            if (TextUtils.isEmpty(mobileNo)) {
                Toast.makeText(this, getString(R.string.reserved_phone_number_cannot_be_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            // Empty hints mean no location was chosen through the province dialog.
            provinceId = provinceView.getHint().toString();
            cityId = cityView.getHint().toString();
            if (TextUtils.isEmpty(provinceId)
                    || TextUtils.isEmpty(cityId)) {
                Toast.makeText(this, getString(R.string.province_none), Toast.LENGTH_SHORT).show();
                return;
            }
            // These are set only by onMccSelected and cleared by onProvinceSelected, so the
            // sub-branch must be picked after the current city.
            if (TextUtils.isEmpty(subbankName)
                    || TextUtils.isEmpty(subbankId)) {
                Toast.makeText(this, getString(R.string.kaihuzhihang_none), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!StringUtils.isMobileNumber(mobileNo)) {
                Toast.makeText(this, getString(R.string.input_right_mobile),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Compares against at most the three card numbers passed in as N0, N1 and N2.
            if (hasCardList) {
                if (boundCardNos.contains(cardNo)) {
                    Toast.makeText(this, getString(R.string.bank_cant_repeat_bind), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } catch (Exception e) {
            // An exception thrown during validation is only printed, and execution falls through
            // to the request below.
            e.printStackTrace();
        }

        // 提交数据
        HashMap<String, String> param = new HashMap<String, String>();
        
		// Actions 1 and 2 send operType 1; every other action sends operType 2 along with
		// oldCardNo.
		if (getIntent().getIntExtra("action", 1)==1) {
			param.put("operType", "1");
		}else if (getIntent().getIntExtra("action", 1)==2){
			param.put("operType", "1");
		}else {
			param.put("operType", "2");
		}
		
        param.put("oldCardNo", oldCardNo);
        param.put("issno", issuerNo);
        param.put("cardNo", cardNo);
        param.put("mobileNo", mobileNo);
        // The card images and the CNAPS code are always sent as empty strings.
        param.put("cardFront", "");
        param.put("cardBack", "");
        param.put("provinceId", provinceId);
        param.put("cityId", cityId);
        param.put("cnapsCode", "");
        param.put("subbankName", subbankName);
        param.put("subbankId", subbankId);
        ApiClient.sendSignedRequest(this, JsonFileNames.sy0008Json, param,
                new ResultListener() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger2.logToFile("BANKCARD_EDIT", response);
                        try {
                            BasicResponse basicResponse = new BasicResponse(
                                    response).process();
                            if (basicResponse.isSuccess()) {
                                // Action 2 always continues to confirmBindCard. Otherwise the
                                // checkbox decides: unchecked, this branch does the same user-info
                                // refresh and routing as confirmBindCard but sends no operType 3
                                // request.
                                if (getIntent().getIntExtra("action", 1) == 2) {
                                    confirmBindCard(cardNo, issuerNo);
                                } else {
                                    if (mCb.isChecked()) {
                                        confirmBindCard(cardNo, issuerNo);
                                    } else {
                                        ToastUtil.showShortSuccessToast(BindBankCardActivity.this, getString(R.string.have_committed));
                                        MApplication.instance.setUserInfo(BindBankCardActivity.this, null);
                                        AppConfig.pageIndex = 1;
                                        if (isFirstBindCard && whiteCount == 0 && AppConfig.idcardImgExist == 1) {
                                            startActivity(new Intent(BindBankCardActivity.this, AddMoneyActivity.class).putExtra("isfirstlogin", true));
                                        } else {
                                            startActivity(new Intent(BindBankCardActivity.this, MainTabActivity.class));
                                        }
                                        finish();
                                    }
                                }

                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        showRequestError();
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onStart() {
                        // Clears the cached provinces when a submit starts; only loadProvinces
                        // fills the list again.
                        provinceList = null;
                        showLoadingDialog();
                    }
                });
    }

    private void scanBankCard() {
        // The scan result comes back through the DataCallBack methods at the end of the class,
        // with this activity as the callback.
        ScanLauncher.startBankCardScan(this, this);
    }

    /**
     * Only a dialog that is currently added is dismissed, and the field is then set to null.
     */
    private void dismissProvinceDialog() {
        if (provinceDialog != null && provinceDialog.isAdded()) {
            provinceDialog.dismiss();
            provinceDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The province dialog is closed before the default back handling finishes the activity.
        dismissProvinceDialog();
        super.onBackPressed();
    }

    @Override
    public void onClick(View arg0) {
        // Routes each registered view id to its step: scan, bank lookup, submit, province dialog,
        // sub-branch dialog or back.
        switch (arg0.getId()) {
            case R.id.credit_scan:
                scanBankCard();
                break;
            case R.id.tv_bank_name:
                queryBankByCardNo();
                break;
            case R.id.btn_bca_next:
                submitBankCard();
                break;
            case R.id.recruitmentReLayout:
                loadRecruitment();
                break;
            case R.id.tv_bank_kaihu:
                loadSubbanks();
                break;
            case R.id.common_title_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_bankcard);
        // The extras are read before initViews, because initViews uses isFirstBindCard to show the
        // first-bind prompt.
        isFirstBindCard = getIntent().getBooleanExtra("is_first_bindcard", false);
        whiteCount = getIntent().getIntExtra("whiteCount", 0);
        hasCardList = getIntent().getBooleanExtra("getlist",false);
        if(hasCardList){
            Intent intent = getIntent();
            boundCardNos = new ArrayList<String>();
            boundCardNos.add(intent.getStringExtra("N0"));
            boundCardNos.add(intent.getStringExtra("N1"));
            boundCardNos.add(intent.getStringExtra("N2"));
        }
        initViews();

    }

    /**
     * Names go into the visible text and ids into the hints, where loadSubbanks and submitBankCard
     * read them. The sub-branch is cleared because branches are fetched for a specific city.
     */
    @Override
    public void onProvinceSelected(String provName, String provId, String cityName, String cityId) {
        provinceDialog.dismiss();
        provinceView.setText(provName);
        provinceView.setHint(provId);
        cityView.setText(cityName);
        cityView.setHint(cityId);
        subbankId = null;
        subbankName = null;
        subbankView.setText("");
    }

    /**
     * Stores the chosen branch number and name that submitBankCard requires, and shows the name.
     */
    @Override
    public void onMccSelected(String merNo, String merName) {
        subbankDialog.dismiss();
        subbankId = merNo;
        subbankName = merName;
        subbankView.setText(merName);

    }
    /**
     * The camera-denied, failed and cancelled scan callbacks do nothing, so the card field keeps
     * its earlier contents.
     */
    @Override
    public void onCameraDenied() {
    }

    @Override
    public void onRecFailed(int arg0, Bitmap arg1) {

    }

    @Override
    public void onRecSuccess(int arg0, EXBankCardInfo arg1) {
        // Only the number field is filled; issuerNo and issuerCardNo stay as they were, so the
        // user must look up the bank for the scanned number before submitting.
        cardNoEdit.setText(arg1.strNumbers);
    }

    @Override
    public void onRecCanceled(int arg0) {

    }
}
