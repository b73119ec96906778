/*
 * The QR image, the masked login and the session city and province are all filled in once in
 * onCreate from AppConfig and SessionHolder. The back button just finishes the activity, and
 * nothing is refreshed afterward.
 */
package com.lk.td.pay.activity.pay;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.lk.td.pay.activity.BaseActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.utils.QrCodeUtil;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.zxb.R;

/**
 * Shows a receiving QR code that encodes AppConfig.custId, together with the masked custLogin
 * and the session city and province.
 */
public class GatheringCodeActivity extends BaseActivity {


    final Handler handler = new Handler();
    private ImageView qrImageView;
    private int pendingCount = 0;

    private void initViews() {

        findViewById(R.id.gathering_code_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // findView is BaseActivity's lookup and is used here in place of findViewById.
        qrImageView = (ImageView) findView(R.id.activity_gathering_code_iv);
        TextView gathering_code_tv_mobile = (TextView) findView(R.id.gathering_code_tv_mobile);
        TextView gathering_code_tv_city = (TextView) findView(R.id.gathering_code_tv_city);
        TextView gathering_code_tv_province = (TextView) findView(R.id.gathering_code_tv_province);
        // The login is shown through maskPhoneNumber, while the QR code below encodes custId
        // rather than the login.
        gathering_code_tv_mobile.setText(StringUtils.maskPhoneNumber(AppConfig.custLogin));
        gathering_code_tv_city.setText(SessionHolder.getInstance().getSessionExtra());
        gathering_code_tv_province.setText(SessionHolder.getInstance().getSessionKey());
        // If QR encoding throws WriterException, the trace is printed and the image view keeps no
        // bitmap, while the text fields are already set.
        try {
            Bitmap qrCode = QrCodeUtil.createQrCode(AppConfig.custId);
            qrImageView.setImageBitmap(qrCode);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gathering_code);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
