/*
 * Lets the user turn face login on or off, with the checkbox mirroring the "face_login"
 * preference. Turning it on while the preference is false launches live detection, unless a
 * successful enrolment is already recorded for today. onActivityResult turns the returned picture
 * into a compressed string, and uploadFaceData sends it with the stored name, ID number and
 * reference picture. Only a successful response sets "face_login" and "savedate" and checks the
 * box; turning it off just clears the preference.
 */
package com.lk.td.pay.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AgeDateUtil;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.ScanLauncher;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFaceAuthenticationActivity extends BaseActivity implements
    CompoundButton.OnCheckedChangeListener {

  private CheckBox faceCheckBox;
  private boolean faceLoginEnabled;
  private String faceImageData;
  /**
   * Passed to ScanLauncher.startLiveDetect; nothing here changes it from 1.
   */
  private int faceDetectMode = 1;

  /**
   * On success, savedate records today's date as yyyy-MM-dd, and wasOpenedToday later reads it to
   * refuse a second enrolment on the same day.
   */
  private void uploadFaceData(String faceData) {
    HashMap<String, String> paramsMap = new HashMap<>();
    paramsMap.put("watermark_face", faceData);
    paramsMap.put("userName", AppConfig.custName);
    paramsMap.put("certNo", AppConfig.idcardNo);
    paramsMap.put("LFACE", AppConfig.policeIdentifypic);
    ApiClient.sendSignedRequest(SetFaceAuthenticationActivity.this, JsonFileNames.lf0001Json,
        paramsMap, new ResultListener() {
          @Override
          public void onFinish() {
            dismissLoadingDialog();
          }

          @Override
          public void onStart() {
            showLoadingDialog();
          }

          @Override
          public void onError(String error) {
            showNetworkError();
          }

          @Override
          public void onSuccess(JSONObject response) {
            Logger2.logToFile("SET_FACE_AUTNENTICATION", response);
            try {
              BasicResponse basicResponse = new BasicResponse(response).process();
              if (basicResponse.isSuccess()) {
                MApplication.sharedPrefs.putBoolean("face_login", true);
                String date =
                    new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
                MApplication.sharedPrefs.putString("savedate", date);
                // Checking the box re-enters onCheckedChanged, but face_login is already true by
                // then, so nothing more happens.
                faceCheckBox.setChecked(true);
                ToastUtil.showShortSuccessToast(SetFaceAuthenticationActivity.this, "人脸识别认证完成");
              } else {
                ToastUtil.showShortToast(basicResponse.getMessage());
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
  }

  /**
   * A ParseException from AgeDateUtil.isToday is logged and counts as not today, which lets
   * detection launch.
   */
  private boolean wasOpenedToday() {
    boolean isToday = false;
    try {
      isToday = AgeDateUtil.isToday(MApplication.sharedPrefs.getString("savedate"));
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return isToday;
  }

  private void initViews() {
    CommonTitleBar titlebar =
        (CommonTitleBar) findViewById(R.id.titlebar_set_face_authentication);
    titlebar.setTitleText(getString(R.string.set_face_authentication)).bindBackButton(this, true);
    faceCheckBox = (CheckBox) findViewById(R.id.face_setting_checkbox);
    refreshCheckState();
    faceCheckBox.setOnCheckedChangeListener(this);
  }

  /**
   * Called from initViews before the listener is attached, and again from onResume after it is
   * attached, so in onResume a change of state fires onCheckedChanged.
   */
  private void refreshCheckState() {
    faceLoginEnabled = MApplication.sharedPrefs.getBoolean("face_login", false);
    if (faceLoginEnabled) {
      this.faceCheckBox.setChecked(true);
    } else {
      this.faceCheckBox.setChecked(false);
    }
  }

  private void launchFaceDetect() {
    ScanLauncher.startLiveDetect(this, faceDetectMode);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only request code 1 with RESULT_OK is handled; any other result leaves the preference
    // untouched, and onResume then resets the box.
    switch (requestCode) {
      case 1:
        switch (resultCode) {
          case RESULT_OK:

            Bundle resBundle = intent.getBundleExtra("result");

            if (resBundle == null) {
              return;
            }

            String mMove = resBundle.getString("mMove");
            String mRezion = resBundle.getString("mRezion");
            // check_pass is only logged; the upload depends only on whether pic_result holds
            // bytes.
            boolean isLivePassed = resBundle.getBoolean("check_pass");
            final byte[] picByte = resBundle.getByteArray("pic_result");

            if (!StringUtils.isBlank(mMove)) {
              Logger2.printWithTag("move", mMove);
            }

            if (!StringUtils.isBlank(mRezion)) {
              Logger2.printWithTag("mRezion", mRezion);
              // A non-blank mRezion is also shown to the user as a short toast.
              Toast.makeText(getApplicationContext(), " mRezion = " + mRezion, Toast.LENGTH_SHORT)
                  .show();
            }
            Logger2.printWithTag("isLivePassed", isLivePassed);

            if (picByte != null) {
              Logger2.printWithTag("picbyte", picByte.length);
              Bitmap bitmap = ScreenUtils.decodeByteArray(picByte);
              // The decoded bitmap is recompressed to a string, kept in faceImageData and sent as
              // watermark_face.
              faceImageData = ScreenUtils.compressBitmapToString(bitmap);
              uploadFaceData(faceImageData);
            }

        }
        break;
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
    switch (compoundButton.getId()) {
      case R.id.face_setting_checkbox:
        if (checked) {
          if (!MApplication.sharedPrefs.getBoolean("face_login", false)) {
            // face login may only be switched on once per day
            if(wasOpenedToday()){
              // Unchecking here fires this listener again with checked false, which writes
              // face_login false, the value it already holds.
              faceCheckBox.setChecked(false);
              ToastUtil.showLongToastOnUi(this,
                  "每天只可打开一次!!");
            }else{
              launchFaceDetect();
            }

          }
        } else {
          // Unchecking writes face_login false directly; no request is made.
          MApplication.sharedPrefs.putBoolean("face_login", false);
        }
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_face_authentication);
    initViews();
  }

  /**
   * Example: after detection returns, onActivityResult runs before this. The upload starts, then
   * refreshCheckState unchecks the box because face_login is still false, and the later success
   * checks it again.
   */
  @Override
  protected void onResume() {
    refreshCheckState();
    super.onResume();
  }


}
