/*
 * Takes a payment amount, checks it, stores it on the shared PosData singleton, and then opens the
 * screen that the launching intent's action selects: a scan screen, a UnionPay, WeChat or Alipay
 * order screen, or a quick-pay mode. The action is read once in initViews, and the click handler
 * and onResume compare against it, so the activity must be started with one of the ACTION_
 * constants. For ACTION_CASH_IN_REWARD it instead requests a category list and shows it in
 * ShowSecondMCCDialog. When an item is picked, onCitySelected writes the city code and trade type
 * "4" to PosData and hands off to BindDeviceManager. In that mode the title bar's extra button
 * opens DeviceSelectActivity with the bound devices queried in onResume.
 */
package com.lk.td.pay.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.activity.DeviceSelectActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.dialog.ShowSecondMCCDialog;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.BindDeviceManager;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DecimalInputFilter;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity - 银联,微信,支付宝
 *
 */
public class UnionAndQRInputMoneyActivity extends BaseActivity implements ShowSecondMCCDialog.OnCitySelectedListener {
    /**
     * Action codes that the click handler compares with getIntent().getAction(). Callers such as
     * UnionAndQRPayActivity pass them through Intent.setAction.
     */
    public static String ACTION_UNION_SCAN = "10001";
    public static String ACTION_UNION_ORDER = "10002";
    public static String ACTION_WEIXIN_SCAN = "10003";
    public static String ACTION_WEIXIN_ORDER = "10004";
    public static String ACTION_ALIPAY_SCAN = "10005";
    public static String ACTION_ALIPAY_ORDER = "10006";
    public static String ACTION_QUICK_SCAN = "10007";
    public static String ACTION_QUICK_ORDER = "10008";
    public static String ACTION_QUICK_ORDER_ALT = "10009";
    public static String ACTION_CASH_IN_REWARD = "100010";
    private CommonTitleBar titleBar;
    private EditText amountInput;
    /**
     * action is fixed in initViews from the launching intent. amount holds the trimmed input text
     * from the last press of the confirm button.
     */
    private String action, amount;
    private ShowSecondMCCDialog mccDialog;
    /**
     * Filled in onResume only in reward mode and passed on unchanged to DeviceSelectActivity. It
     * stays null until then.
     */
    private ArrayList<String> deviceList; //可用设备列表

    /**
     * 展示所属行政区
     */
    private ArrayList<HashMap<String, Object>> mccList = null;
    /**
     * 防止重复点击listener
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.activity_qrcode_qr_btn:
                    // Trimmed so that surrounding spaces neither count as input nor reach the
                    // number parsing below.
                    amount = amountInput.getText().toString().trim();
                    if (TextUtils.isEmpty(amount)) {
                        ToastUtil.showShortToast(getString(R.string.input_amout));
                        return;
                    }
                    // Rejects zero and negative values. For example, "0.00" stops at the string
                    // test, and "0" fails the <= 0 test.
                    if (amount.equals("0.00") || Double.parseDouble(amount) <= 0) {
                        ToastUtil.showShortToast(getString(R.string.amount_cant_zero));
                        return;
                    } else if(Double.valueOf(amount) <= 15){
                        Toast.makeText(appContext, "消费金额应大于15元", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The amount is stored before any navigation because the next screens, for
                    // example UnionScanActivity, read it back from PosData rather than from an
                    // intent extra.
                    PosData.getInstance().setAmount(AmountFormatter.yuanToFen(amount));
                    // Only one branch runs per click. An action that matches none of the constants
                    // just shows an error toast, and nothing is started.
                    if (action.equals(ACTION_UNION_SCAN)) {
                        startActivity(new Intent(appContext, UnionScanActivity.class));
                    } else if (action.equals(ACTION_UNION_ORDER)) {
                        startActivity(new Intent(appContext, UnioncodeOrderActivity.class).setAction("UNION"));
                    } else if (action.equals(ACTION_WEIXIN_SCAN) | action.equals(ACTION_ALIPAY_SCAN)) {
                        startActivity(new Intent(appContext, QRscanActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    } else if (action.equals(ACTION_WEIXIN_ORDER)) {
                        startActivity(new Intent(appContext, QRcodeOrderActivity.class).setAction("WEIXIN"));
                    } else if (action.equals(ACTION_ALIPAY_ORDER)) {
                        startActivity(new Intent(appContext, QRcodeOrderActivity.class).setAction("ALIPAY"));
                    } else if (action.equals(ACTION_QUICK_SCAN)) {
                        startActivity(new Intent(appContext, QRQuickScanActivity.class));
                    } else if(action.equals(ACTION_QUICK_ORDER)) {
                        startActivity(new Intent(appContext, QRQuickOrderActivity.class).putExtra("QRQUICK_ORDER", QRQuickOrderActivity.PAYMENT_MODE));
                    } else if(action.equals(ACTION_QUICK_ORDER_ALT)) {
                        startActivity(new Intent(appContext, QRQuickOrderActivity.class).putExtra("QRQUICK_ORDER", QRQuickOrderActivity.GATHERING_MODE));
                    } else if(action.equals(ACTION_CASH_IN_REWARD)) {
                        // The reward flow does not navigate here. It continues asynchronously in
                        // loadMccList and then onCitySelected.
                        loadMccList();
                    } else {
                        ToastUtil.showShortToast(getString(R.string.code_200345));
                    }
                    break;
                // This button is registered only in reward mode (see initViews). The maxAmount ==
                // 0 toast is only a hint, and device selection opens either way.
                case R.id.common_title_more:
                    if (AppConfig.maxAmount == 0) {
                        ToastUtil.showShortToast(getString(R.string.please_bind_pos));
                    }
                    startActivity(new Intent(appContext, DeviceSelectActivity.class).putStringArrayListExtra("deviceList", deviceList));
                    break;
            }
        }
    };
    private void initViews() {
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_qr_order);
        titleBar.setBackButton(this, true);
        titleBar.setTitle(getString(R.string.qrcode));
        action = getIntent().getAction();
        amountInput = (EditText) findViewById(R.id.et_union_money);
        InputFilter[] filters = {new DecimalInputFilter()};
        amountInput.setFilters(filters);
        findViewById(R.id.activity_qrcode_qr_btn).setOnClickListener(clickListener);
        mccDialog = new ShowSecondMCCDialog();
        mccDialog = mccDialog.newInstance(this);

        //如果是商家奖励 则更改标题栏内容
        if (action.equals(ACTION_CASH_IN_REWARD)) {
            this.titleBar.setTitle(getString(R.string.input_cash_amout));
            titleBar.getTitleView().setText("奖励金");
            titleBar.getTv_more().setOnClickListener(clickListener); //-----添加设备选择监听
        }
    }

    /**
     * 初始化设备状态
     */
    private void initPosState() {
        // Marks the device as active on PosData before the swipe flow starts. By this point the
        // amount, city code and trade type are already stored there.
        PosData.getInstance().setActive(true);
        BindDeviceManager.getInstance(context).startSwingActivity();
    }

    /**
     * 初始化城市选择列表
     */
    private void loadMccList() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The session key and extra are sent as the province and city names for the category
        // lookup.
        params.put("provinceName", SessionHolder.getInstance().getSessionKey());
        params.put("cityName", SessionHolder.getInstance().getSessionExtra());
        ApiClient.sendSignedRequest(this, JsonFileNames.zy0001Json, params, new ResultListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onError(String error) {
                hideLoading();
                // Clears any earlier list so that onFinish does not reopen a stale dialog after a
                // failed request.
                UnionAndQRInputMoneyActivity.this.mccList = null;
            }

            @Override
            public void onSuccess(JSONObject response) {
                Logger2.logToFile("GET_PERFECT_BILL", response);
                try {
                    BasicResponse resp = new BasicResponse(response).process();
                    if (resp.isSuccess()) {
                        // A new list is built only when the response reports success; otherwise the old one is cleared.
                        mccList  = new ArrayList<>();
                        JSONObject body = resp.getBody();
                        // Each freeList entry becomes one top-level row: mccDetailName is stored
                        // as provName, countyId as provId, and its merZYMCCList as the nested
                        // cityList.
                        JSONArray freeList = body.getJSONArray("freeList");
                        ArrayList<HashMap<String, Object>> cityList = null;
                        for(int i = 0; i < freeList.length(); i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            JSONObject jObj = freeList.getJSONObject(i);
                            JSONArray merZYMCCList = jObj.getJSONArray("merZYMCCList");
                            if(merZYMCCList != null) {
                                cityList = new ArrayList<>();
                                for(int j = 0; j < merZYMCCList.length(); j++) {
                                    HashMap<String, Object> cityMap = new HashMap<>();
                                    // Each sub-entry stores merNo as cityId, merName as cityName
                                    // and countyId as provId, which are the keys kept for the
                                    // second level.
                                    cityMap.put("cityId", merZYMCCList.getJSONObject(j).get("merNo"));
                                    cityMap.put("cityName", merZYMCCList.getJSONObject(j).get("merName"));
                                    cityMap.put("provId", merZYMCCList.getJSONObject(j).get("countyId"));
                                    cityList.add(cityMap);
                                }
                            }
                            map.put("cityList", cityList);
                            map.put("provName", jObj.get("mccDetailName"));
                            map.put("provId", jObj.get("countyId"));
                            mccList.add(map);
                        }
                    } else {
                        // An unsuccessful response leaves nothing to show, so the dialog is
                        // skipped.
                        mccList = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                dismissLoading();
                // The dialog opens only when there is at least one row. The isAdded check keeps
                // the same fragment from being shown twice if the button is pressed while the
                // dialog is up.
                if(mccList != null && mccList.size() > 0) {
                    mccDialog.setData("请选择类别", mccList);
                    if(!mccDialog.isAdded()) mccDialog.show(getSupportFragmentManager(), "PROVINCE_DIALOG");
                }
            }
        });
    }

    /**
     * 展示所属行政区代理band方法
     */
    @Override
    public void onCitySelected(String provinceIndex, String cityIndex,
                               String distIndex, String realDistricId) {
        // Only realDistricId is kept. The three index arguments are logged and then dropped.
        mccDialog.dismiss();
        Logger2.printWithTag("ceshi", provinceIndex + cityIndex + distIndex + realDistricId);
        PosData.getInstance().setCityCode(realDistricId);
        PosData.getInstance().setTradeType("4");
        initPosState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unioninputmoney);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-queried on every resume, so after returning from DeviceSelectActivity the list and
        // the title bar view reflect the current bindings. The query is skipped outside reward
        // mode.
        if (titleBar.getTv_more() != null && action.equals(ACTION_CASH_IN_REWARD)) {
            deviceList = BindDeviceManager.getInstance(context).queryBindList(titleBar.getTv_more()); //查询绑定的设备
        }
    }
}
