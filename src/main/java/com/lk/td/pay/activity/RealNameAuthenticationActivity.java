/*
 * Collects three ID-card photos (handheld, front, back) plus identity data passed in the Intent
 * and submits them for real-name certification. Each image tap calls openCamera with its own
 * request code. onActivityResult reads the captured file, or a chosen image when fromGallery is
 * set, stores it Base64-encoded in requestParams and flags that slot done. validateAndSubmit
 * checks the photos and then name, ID number and region before submitCertification adds the text
 * fields and sends everything. The Intent action decides where a successful submission leads.
 */
package com.lk.td.pay.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.FileUtils;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证界面
 */
public class RealNameAuthenticationActivity extends BaseFragmentActivity implements View.OnClickListener {

    private String referrer, mobile, action, email, provName, cityName;
    private MApplication app;
    private ImageView handheldImageView;
    private ImageView frontImageView;
    private ImageView backImageView;
    private String frontPath;
    private String backPath;
    private boolean frontUploaded, backUploaded, handheldUploaded;
    private Button nextButton;
    /**
     * The three request codes tell onActivityResult which slot a returned photo belongs to.
     */
    private final int requestHandheld = 100;
    private final int requestFront = 101;
    private final int requestBack = 102;
    private final int imageCountLimit = 2;
    private String handheldPath;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Every capture writes to this one file; each result is encoded as soon as it returns, so a
     * later shot overwriting the file does not affect earlier slots.
     */
    private String imagePath = FileUtils.storagePath + "pic.jpg";
    private boolean isRecertification = false;
    /**
     * Created once in onCreate; the image entries it gains in onActivityResult stay in it across
     * repeated submit attempts.
     */
    HashMap<String, String> requestParams = null;
    /**
     * openCamera clears this flag, so camera results are read from imagePath rather than from the
     * returned Intent.
     */
    private boolean fromGallery = false;
    private String passedCustName;
    private String certificateNo;
    private String provinceId;
    private String cityId;
    private String customerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_name_authentication);
        // getExtras() must be non-null here; mobile and referrer default to "", while the other
        // extras may be null and are checked later in validateAndSubmit.
        mobile = getIntent().getExtras().getString("mobile", "");
        referrer = getIntent().getExtras().getString("referrer", "");
        // The action must be set on the Intent, since it is compared with equals here and again on
        // a successful submission.
        action = getIntent().getAction();
        isRecertification = getIntent().getBooleanExtra("isRecertification", false);
        passedCustName = getIntent().getExtras().getString("custName");
        certificateNo = getIntent().getExtras().getString("txtID");
        email = getIntent().getExtras().getString("email");
        provinceId = getIntent().getExtras().getString("provId");
        cityId = getIntent().getExtras().getString("cityId");
        cityName = getIntent().getExtras().getString("cityName");
        provName = getIntent().getExtras().getString("provName");
        app = (MApplication) this.getApplication();
        screenWidth = app.getScreenWidth();
        screenHeight = app.getScreenHeight();
        frontImageView = (ImageView) findViewById(R.id.btn_bca_front);
        backImageView = (ImageView) findViewById(R.id.btn_bca_back);
        nextButton = (Button) findViewById(R.id.btn_bca_next);
        if (action.equals("ACTION_NOT_REGISTER")) {
            nextButton.setText(R.string.step_three);
        }
        handheldImageView = (ImageView) findViewById(R.id.btn_hold_bca_front);
        handheldImageView.setOnClickListener(this);
        frontImageView.setOnClickListener(this);
        backImageView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_realname);
        titleBar.setTitleText("实名认证").setBackAction(this, true);
        requestParams = new HashMap<String, String>();
    }


    private void showPicture(String path, ImageView image) {
        // Decodes a bitmap sampled to the view's current size, then pins the view's layout params
        // to that size so setting the bitmap does not resize it.
        Bitmap originBitmap = ScreenUtils.decodeSampledFile(path, image.getWidth(), image.getHeight());
        if (originBitmap != null) {
            image.setImageBitmap(originBitmap);
            image.setLayoutParams(new LinearLayout.LayoutParams(image.getWidth(), image.getHeight()));
        } else {
            ToastUtil.showLongToast(getString(R.string.pic_not_found));
        }
    }

    /**
     * Asks the camera app to write the full image to imagePath via EXTRA_OUTPUT; the request code
     * identifies the slot when the result returns.
     */
    private void openCamera(int requestCode) {
        fromGallery = false;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(imagePath);
        Uri uri = Uri.fromFile(file);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("orientation", 0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, requestCode);
    }


    /**
     * Checks run in a fixed order and only the first problem is reported, e.g. handheld and front
     * taken but back missing shows only the back-photo toast.
     */
    private void validateAndSubmit() {
        if (!handheldUploaded) {
            Toast.makeText(this, "请上传手持身份证照片", Toast.LENGTH_SHORT).show();
        } else if (!frontUploaded) {
            Toast.makeText(this, "请上传身份证正面照片", Toast.LENGTH_SHORT).show();
        } else if (!backUploaded) {
            Toast.makeText(this, "请上传身份证反面照片", Toast.LENGTH_SHORT).show();
        } else {
            // A null passed name falls back to AppConfig.custName. An empty passed name is not
            // replaced and fails the next check.
            customerName = passedCustName == null ? AppConfig.custName : passedCustName;
            if (TextUtils.isEmpty(customerName)) {
                Toast.makeText(this, "用户名不能为空!", Toast.LENGTH_SHORT).show();
            } else {
                if (TextUtils.isEmpty(certificateNo)) {
                    Toast.makeText(this, "身份证号不能为空!", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // A missing province or city id stops here, before any request is built.
                        if (TextUtils.isEmpty(provinceId) || TextUtils.isEmpty(cityId)) {
                            Toast.makeText(this, "行政区划不能为空!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    submitCertification();
                }
            }
        }
    }

    /**
     * Adds the text fields to the map that already holds the three Base64 images; certificateType
     * is fixed at "01" and email may be null.
     */
    private void submitCertification() {

        requestParams.put("custMobile", mobile);
        requestParams.put("custName", customerName);
        requestParams.put("certificateType", "01");
        requestParams.put("certificateNo", certificateNo);
        requestParams.put("userEmail", email);
        requestParams.put("provinceId", provinceId);
        requestParams.put("cityId", cityId);
        ApiClient.sendSignedRequest(this, JsonFileNames.sy0007Json, requestParams, new ResultListener() {
            @Override
            public void onStart() {
                showLoadingDialog();
            }

            @Override
            public void onSuccess(JSONObject resultJsonObject) {
                try {
                    BasicResponse basicResponse = new BasicResponse(resultJsonObject);
                    basicResponse = basicResponse.process();
                    if (basicResponse.isSuccess()) {
                        // ACTION_IS_REGISTER refreshes application data, sets custStatus to 1 and
                        // closes the screen.
                        if (action.equals("ACTION_IS_REGISTER")) {
                            ToastUtil.showShortSuccessToast(RealNameAuthenticationActivity.this, getString(R.string.have_committed));
                            MApplication.update(RealNameAuthenticationActivity.this, null);
                            AppConfig.custStatus = 1;
                            finish();
                        } else if (action.equals("ACTION_REGISTER_SIMPLE")) {
                            startActivity(
                                    new Intent(BaseActivity.BCAAState, AddMoneyActivity.class)
                                            .putExtra("FROMSWING", true)
                            );
                            AppConfig.idcardImgExist = 1;
                            finish();
                        } else {
                            // Any other action, such as ACTION_NOT_REGISTER, carries the mobile
                            // number, region names and referrer on to RegisterActivity.
                            ToastUtil.showShortSuccessToast(RealNameAuthenticationActivity.this, getString(R.string.have_committed));
                            startActivity(
                                    new Intent(RealNameAuthenticationActivity.this, RegisterActivity.class)
                                            .putExtra("mobile", mobile)
                                            .putExtra("cityName", cityName)
                                            .putExtra("provName", provName)
                                            .putExtra("referrer", referrer)
                            );
                            finish();
                        }
                    } else {
                        // An empty or blank server message is replaced by the generic
                        // submit-failed text.
                        if (!StringUtils.isBlank(basicResponse.getMessage())) {
                            ToastUtil.showShortToast(basicResponse.getMessage());
                        } else {
                            ToastUtil.showShortToast(getString(R.string.submit_fail_connect_custom));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
        });
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures are ignored, so a slot keeps its earlier photo and flag.
        if (resultCode == RESULT_OK) {
            String path = imagePath;
            if (fromGallery) {
                if (data == null) {
                    Toast.makeText(this, getString(R.string.pic_not_found), Toast.LENGTH_SHORT).show();
                    return;
                }
                Uri chooseImageUri = data.getData();
                // A content URI with an authority is resolved to a file path through the
                // MediaStore DATA column; a URI without one is treated as a plain file path.
                if (!TextUtils.isEmpty(chooseImageUri.getAuthority())) {
                    Cursor cursor = this.getContentResolver().query(chooseImageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (null == cursor) {
                        Toast.makeText(this, getString(R.string.pic_not_found), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    cursor.moveToFirst();
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    cursor.close();
                } else {
                    path = chooseImageUri.getPath();
                }
            }
            // Each slot stores its Base64 image under its own request key and sets its flag, which
            // validateAndSubmit later requires.
            if (requestCode == requestFront && resultCode == RESULT_OK) {
                frontPath = FileUtils.encodeImageToBase64(path);
                requestParams.put("cardFront", frontPath);
                showPicture(path, frontImageView);
                frontUploaded = true;
            } else if (requestCode == requestBack && resultCode == RESULT_OK) {
                showPicture(path, backImageView);
                backPath = FileUtils.encodeImageToBase64(path);
                requestParams.put("cardBack", backPath);
                backUploaded = true;
            } else if (requestCode == requestHandheld && resultCode == RESULT_OK) {
                handheldPath = FileUtils.encodeImageToBase64(path);
                requestParams.put("cardHandheld", handheldPath);
                handheldUploaded = true;
                showPicture(path, handheldImageView);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Routes the next button to validation and each of the three image views to the camera
        // with its slot's request code.
        switch (view.getId()) {
            case R.id.btn_bca_next:
                validateAndSubmit();
                break;
            case R.id.btn_hold_bca_front:
                openCamera(requestHandheld);
                break;
            case R.id.btn_bca_front:
                openCamera(requestFront);
                break;
            case R.id.btn_bca_back:
                openCamera(requestBack);
                break;
            default:
                break;
        }
    }


}
