/*
 * Captures a customer signature for a card payment and drives a chain of signed requests. The save
 * button compresses the pad bitmap to a string on a worker thread, and message 1 on messageHandler
 * starts createOrder. A successful order stores prdordNo and channelTip in PosData and posts
 * message 10, and uploadSignature then sends the string with that order number. After the upload,
 * a non-Bluetooth flow opens CashInConfirmActivity and finishes. A Bluetooth flow queries
 * merchants for the amount and card, then either submits the trade at once or shows the selection
 * dialog and submits from onMccSelected. submitTrade reads card and terminal data from the PosData
 * and SessionHolder singletons and hands the reply to CashInHandler.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lk.td.pay.activity.pay.CashInConfirmActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.beans.PosData;
import com.lk.td.pay.dialog.ShowMCCListDialog;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.signature.SignaturePad;
import com.lk.td.pay.toast.CashInHandler;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.zxb.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignaturePadActivity extends BaseActivity implements ShowMCCListDialog.OnMccSelectedListener {
    private Button clearButton;
    private Button saveButton;
    private TextView hintText;
    /**
     * From the "isBluetooth" extra, default false; it decides what happens after a successful
     * signature upload.
     */
    private boolean isBluetooth;
    private SignaturePad signaturePad;
    private boolean isSignatureEnabled = true;
    /**
     * First set from the body-level merNo of the route reply, then replaced by the merchant picked
     * in the dialog; submitTrade sends whichever is current.
     */
    private String merNo;
    /**
     * Set only by the route reply, so a trade submitted without that reply sends "0".
     */
    private int routeSwitch;
    private ShowMCCListDialog mccDialog;
    /**
     * Stays null until a route reply succeeds; null or empty means there is no merchant choice,
     * and the trade goes straight to submitTrade.
     */
    private ArrayList<HashMap<String, Object>> mccList = null;
    private boolean mccDialogShown = false;
    /**
     * Written by the worker thread in saveSignature and read by uploadSignature, which runs only
     * after the handler chain of messages 1 and 10.
     */
    private String signatureData;

    private void queryMccList(String payAmt, String cardNo) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("payAmt", payAmt);
        params.put("cardNo", cardNo);
        params.put("custId", AppConfig.custId);

        ApiClient.sendSignedRequest(this, JsonFileNames.route0001Json, params,
                new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onError(String msg) {
                        dismissLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger2.logToFile("TRADE_MCC_CHOOSE", response);
                        try {
                            final BasicResponse resp = new BasicResponse(response).process();
                            if (resp.isSuccess()) {
                                // The list is rebuilt only on a successful reply. If parsing fails
                                // after this line, it keeps only the items added before the
                                // failure; for example, a missing orgMerList leaves it empty,
                                // which leads to a direct submit.
                                mccList = new ArrayList<HashMap<String, Object>>();
                                JSONObject body = resp.getBody();
                                merNo = body.optString("merNo");
                                routeSwitch = body.optInt("routeSwitch");
                                JSONArray array = body.getJSONArray("orgMerList");
                                for (int i = 0; i < array.length(); i++) {
                                    final HashMap<String, Object> item = new HashMap<String, Object>();
                                    JSONObject jsonObj = array.getJSONObject(i);
                                    // This local merNo shadows the field, so each entry's merNo
                                    // goes only into the dialog data, not into the field.
                                    String merNo = jsonObj.optString("merNo");
                                    String merName = jsonObj.optString("merName");
                                    item.put("merNo", merNo);
                                    item.put("merName", merName);
                                    mccList.add(item);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        hideLoading();
                        // The choice between submitting and asking the user is made here on
                        // whatever mccList holds when the request finishes.
                        if (mccList == null || mccList.size() <= 0) {
                            submitTrade();
                        } else {
                            mccDialogShown = true;
                            mccDialog.setData(getString(R.string.get_mcc_detail), mccList);
                            // isAdded prevents showing the same dialog fragment a second time if
                            // it is already attached.
                            if (!mccDialog.isAdded()) {
                                mccDialog.show(getSupportFragmentManager(), "MCC_DIALOG");
                            }
                        }
                    }
                });
    }

    private void saveSignature() {
        // Loading is shown on the UI thread before the worker starts, and the bitmap is read and
        // compressed off the UI thread.
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = signaturePad.getSignatureBitmap();
                String compressToString = ScreenUtils.compressBitmapToString(bitmap);
                signatureData = compressToString;
                // Message 1 is handled on the thread that created messageHandler, so createOrder
                // runs there rather than on the worker thread.
                messageHandler.sendEmptyMessage(1);
            }
        }).start();
    }

    private void submitTrade() {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("prdordNo", PosData.getInstance().getPrdordNo());
        // payType is fixed at "02". Track, random, period, icdata and crdnum turn null into an
        // empty string, while the other PosData values are passed as returned.
        params.put("payType", "02");
        params.put("city", SessionHolder.getInstance().getCity());
        params.put("province", SessionHolder.getInstance().getProvince());
        params.put("rateType", PosData.getInstance().getRateType());
        params.put("termNo", PosData.getInstance().getTermNo());
        params.put("termType", PosData.getInstance().getTermType());
        params.put("payAmt", PosData.getInstance().getPayAmt());
        // firstPayAppStatus carries AppConfig.width converted to a string.
        params.put("firstPayAppStatus", AppConfig.width + "");
        params.put("channelTip", PosData.getInstance().getChannelTip());
        params.put("track", PosData.getInstance().getTrack() == null ? "" : PosData.getInstance().getTrack());
        params.put("pinblk", PosData.getInstance().getPinblk());
        params.put("random", PosData.getInstance().getRandom() == null ? "" : PosData.getInstance().getRandom());
        params.put("mediaType", PosData.getInstance().getMediaType());
        params.put("period", PosData.getInstance().getPeriod() == null ? "" : PosData.getInstance().getPeriod());
        params.put("icdata", PosData.getInstance().getIcdata() == null ? "" : PosData.getInstance().getIcdata());
        params.put("crdnum", PosData.getInstance().getCrdnum() == null ? "" : PosData.getInstance().getCrdnum());
        params.put("mac", "");
        params.put("merNo", merNo);
        // routeSwitch is sent as its decimal string, for example 1 becomes "1".
        params.put("routeSwitch", routeSwitch + "");

        ApiClient.sendSignedRequest(this, JsonFileNames.py0001Json, params, new ResultListener() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onError(String msg) {
                dismissLoading();
                showErrorDialog(SignaturePadActivity.this, msg);

            }

            @Override
            public void onSuccess(JSONObject response) {
                // The activity is passed twice, and the whole reply is handled by CashInHandler.
                CashInHandler.handleCashInResponse(SignaturePadActivity.this, SignaturePadActivity.this, response);
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }

    private void createOrder() {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("prdordType", "01");
        params.put("prdordAmt", PosData.getInstance().getPayAmt());
        params.put("cardNo", PosData.getInstance().getCardNo());
        params.put("city", SessionHolder.getInstance().getCity());
        params.put("province", SessionHolder.getInstance().getProvince());
        // Any directPrdStatus other than 0 is sent as "1"; for example 2 becomes "1".
        params.put("directPrdStatus", PosData.getInstance().getDirectPrdStatus() == 0 ? "0" : "1");
        ApiClient.sendSignedRequest(this, JsonFileNames.od0001Json, params,
                new ResultListener() {

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onError(String msg) {
                        dismissLoading();
                        if (!StringUtils.isBlank(msg)) {
                            showError(msg);
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger2.logToFile("CREATE_ORDER", response);
                        try {
                            final BasicResponse resp = new BasicResponse(response).process();
                            if (resp.isSuccess()) {
                                PosData.getInstance().setPrdordNo(resp.getBody().optString("prdordNo"));
                                PosData.getInstance().setChannelTip(resp.getBody().optString("channelTip"));
                                // Posting 10 makes uploadSignature run next, using the prdordNo
                                // stored just above.
                                messageHandler.sendEmptyMessage(10);
                            } else {
                                // A rejected order only hides loading here; no message is shown
                                // from this branch.
                                if (sActivity != null) {
                                    hideLoading();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse error shows a generic failure text instead of the server
                            // message.
                            showError(getString(R.string.interface_call_fails));
                        }
                    }

                    @Override
                    public void onFinish() {
                        hideLoading();
                    }
                });
    }

    /**
     * Only codes 1 (create order) and 10 (upload signature) do work; other codes are ignored, and
     * returning false lets the Handler process the message further.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    createOrder();
                    break;
                case 10:
                    uploadSignature();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private void uploadSignature() {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("prdordNo", PosData.getInstance().getPrdordNo());
        // content is the compressed signature string built in saveSignature.
        params.put("content", signatureData);

        ApiClient.sendSignedRequest(this, JsonFileNames.up0001Json, params,
                new ResultListener() {

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onError(String msg) {
                        dismissLoading();
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger2.logToFile("UPLOAD_SIGNTURE", response);
                        try {
                            final BasicResponse resp = new BasicResponse(response).process();
                            if (resp.isSuccess()) {
                                // Bluetooth payments go through merchant routing before the trade;
                                // the others continue on the confirmation screen.
                                if (isBluetooth) {
                                    queryMccList(PosData.getInstance().getPayAmt(), PosData.getInstance().getCardNo());
                                } else {
                                    startActivity(new Intent(
                                            SignaturePadActivity.this,
                                            CashInConfirmActivity.class));
                                    finish();
                                }
                            } else {
                                showError(resp.getMessage());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        hideLoading();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature_pad);
        isBluetooth = getIntent().getBooleanExtra("isBluetooth", false);
        hintText = (TextView) findViewById(R.id.signature_showText);
        hintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintText.setVisibility(View.GONE);
            }
        });
        signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // Save and clear are enabled, and turn blue, only after something has been drawn; clearing
        // disables both and shows the hint again.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);

                saveButton.setBackgroundResource(R.drawable.cust_shape_blue);
                clearButton.setBackgroundResource(R.drawable.cust_shape_blue);
                hintText.setVisibility(View.GONE);
            }

            @Override
            public void onCleared() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);

                saveButton.setBackgroundResource(R.drawable.selector_next_normal);
                clearButton.setBackgroundResource(R.drawable.selector_next_normal);
                hintText.setVisibility(View.VISIBLE);
            }
        });
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SystemUtils.isFastClick()) {
                    saveSignature();
                }
            }
        });
        clearButton = (Button) findViewById(R.id.clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });
        mccDialog = new ShowMCCListDialog();
        // newInstance registers this activity as the listener, replacing the instance created on
        // the line above.
        mccDialog = ShowMCCListDialog.newInstance(this);
    }

    @Override
    public void onMccSelected(String merNo, String merName) {
        mccDialog.dismiss();
        mccDialogShown = false;
        this.merNo = merNo;
        showLoading();
        submitTrade();
    }
}
