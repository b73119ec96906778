/*
 * Shows the user's QR code, or a form to open one with a code when none exists. onCreate calls
 * loadQrCode (qrt0002). A non-empty qrHttps switches to the manage layout, draws that link as a QR
 * bitmap and shows the returned qrPassword. The start button sends the typed code through openQR
 * (qrt0001). Its success handling draws the code the same way but shows the typed code. In both
 * paths, an empty qrHttps shows the open layout.
 */
package com.lk.td.pay.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.QrCodeUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenQRActivity extends BaseActivity implements View.OnClickListener{

    private View openLayout,manageLayout;

    private EditText passwordEditText;

    private ImageView qrImageView;

    private TextView numberText;

    /**
     * Set only by loadQrCode, from the qrHttps and qrPassword fields of the response body.
     */
    private String qrUrl,qrPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_qr);
        initViews();
        // The load starts only after initViews, because its callbacks set the visibility of the
        // views bound there.
        loadQrCode();
    }

    private void openQR(final String qrPassword){
        HashMap<String, String> params = new HashMap<String, String>();
        // The typed code is the only field this request adds.
        params.put("qrpassword", qrPassword);
        ApiClient.sendSignedRequest(this,
                JsonFileNames.qrt0001Json,
                params, new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger2.logToFile("openQR", json);
                        try {
                            final BasicResponse response = new BasicResponse(json)
                                    .process();
                            JSONObject body = response.getBody();
                            // When isSuccess is false, this callback changes no view and shows
                            // nothing of its own.
                            if (response.isSuccess()) {
                                // optString returns an empty string for a missing key, so a
                                // missing qrHttps and an empty one both lead to the open layout.
                                if(!TextUtils.isEmpty(body.optString("qrHttps"))){
                                    openLayout.setVisibility(View.GONE);
                                    manageLayout.setVisibility(View.VISIBLE);

                                    //生成二维码
                                    Bitmap zxingBitmap;
                                    try {
                                        // If createQrCode throws WriterException, the manage
                                        // layout is still shown but gets no new image, and a
                                        // failure tip appears.
                                        zxingBitmap = QrCodeUtil.createQrCode(body.optString("qrHttps"));
                                        qrImageView.setImageBitmap(zxingBitmap);
                                        // The parameter shadows the field.
                                        // qrPassword here is the code just entered.
                                        numberText.setText(qrPassword);
                                    } catch (WriterException e) {
                                        ToastUtil.showTip(OpenQRActivity.this, getString(R.string.qrcode_make_failed));
                                        e.printStackTrace();
                                    }
                                } else{
                                    openLayout.setVisibility(View.VISIBLE);
                                    manageLayout.setVisibility(View.GONE);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onError(String error) {
                        handleRequestError();
                    }
                });
    }

    private void initViews(){
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_openQR);
        titleBar.setBackAction(this,true);
        titleBar.setTitleText(getString(R.string.qrcode_manage));

        openLayout = findView(R.id.activity_qropen_ll_open);
        manageLayout = findView(R.id.activity_qropen_ll_manage);
        qrImageView = (ImageView)findView(R.id.activity_qropen_iv_qr);
        numberText = (TextView)findView(R.id.activity_qropen_tv_number);
        passwordEditText=(EditText)findView(R.id.activity_qropen_et);
        findView(R.id.activity_qropen_btn_start).setOnClickListener(this);
    }

    private void loadQrCode(){
        HashMap<String, String> params = new HashMap<String, String>();
        ApiClient.sendSignedRequest(this, JsonFileNames.qrt0002Json,
                params, new ResultListener() {
                    @Override
                    public void onStart() {
                        showLoadingDialog();
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger2.logToFile("openQR", json);
                        try {
                            final BasicResponse response = new BasicResponse(json)
                                    .process();
                            JSONObject body = response.getBody();
                            if (response.isSuccess()) {
                                // Both fields are stored even when qrHttps is empty and no code is
                                // drawn.
                                qrUrl = body.optString("qrHttps");
                                qrPassword = body.optString("qrPassword");
                                if(!TextUtils.isEmpty(body.optString("qrHttps"))){
                                    openLayout.setVisibility(View.GONE);
                                    manageLayout.setVisibility(View.VISIBLE);

                                    //生成二维码
                                    Bitmap zxingBitmap;
                                    try {
                                        zxingBitmap = QrCodeUtil.createQrCode(body.optString("qrHttps"));
                                        qrImageView.setImageBitmap(zxingBitmap);
                                        // This shows the qrPassword field from the response,
                                        // whereas openQR shows the code the user typed.
                                        numberText.setText(qrPassword);
                                    } catch (WriterException e) {
                                        ToastUtil.showTip(OpenQRActivity.this, "二维码生成失败");
                                        e.printStackTrace();
                                    }
                                } else{
                                    openLayout.setVisibility(View.VISIBLE);
                                    manageLayout.setVisibility(View.GONE);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onError(String error) {
                        handleRequestError();
                    }
                });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_qropen_btn_start:
                // An empty field shows the invite-code hint and sends nothing. The text is not
                // trimmed, so input of only spaces passes this check.
                if(!TextUtils.isEmpty(passwordEditText.getText().toString())){
                    openQR(passwordEditText.getText().toString());
                }else{
                    ToastUtil.showTip(this,getString(R.string.input_invite_code));
                }
                break;
        }
    }


}
