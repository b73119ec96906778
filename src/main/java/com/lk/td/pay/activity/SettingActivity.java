/*
 * Settings menu that routes each row click by view id to the account, notice, feedback,
 * consultation dialog and about screens. It also shows the app version and a badge whose
 * visibility comes from stored flags. Logout asks for confirmation, then clears the stored login
 * state before returning to the login screen.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.toast.AppManager;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener {


  private View newBadgeView;
  private String versionName;
  private TextView versionTv;
  private CommonTitleBar titleBar;

  private void initViews() {
    titleBar = (CommonTitleBar) findViewById(R.id.titlebar_webview);
    titleBar.setTitleText(getString(R.string.setting));
    titleBar.bindBackButton(activity, true);
    newBadgeView = findViewById(R.id.setting_new);
    findViewById(R.id.setting_ll_account_safe).setOnClickListener(this);
    findViewById(R.id.setting_ll_notice).setOnClickListener(this);
    findViewById(R.id.setting_ll_feed).setOnClickListener(this);
    findViewById(R.id.setting_ll_custom_zixun).setOnClickListener(this);
    findViewById(R.id.setting_ll_about_us).setOnClickListener(this);
    findViewById(R.id.btn_logout).setOnClickListener(this);
    versionTv = (TextView) findViewById(R.id.setting_tv_version);
    versionTv = (TextView) findViewById(R.id.setting_tv_version);

    // This first visibility comes from merchant_icon_setting, but onResume runs right after
    // onCreate and overrides it from kefu_new, so kefu_new decides what is shown.
    if (MApplication.sharedPrefs.getBoolean("merchant_icon_setting", true)) {
      newBadgeView.setVisibility(View.VISIBLE);
    } else {
      newBadgeView.setVisibility(View.GONE);
    }

    showVersionName();
  }

  private void showVersionName() {
    PackageManager packageManager = activity.getPackageManager();
    PackageInfo packageInfo;
    try {
      // Flag 0 asks for no extra package details; only versionName is read.
      packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    versionTv.setText("V" + versionName);

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setting);
    initViews();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.setting_ll_account_safe:
        startActivity(new Intent(activity, AccountSafeActivity.class));
        break;
      case R.id.setting_ll_notice:
        startActivity(new Intent(activity, NoticeActivity.class));
        break;
      case R.id.setting_ll_feed:
        // Clearing kefu_new before leaving makes onResume hide the badge when the user comes back.
        MApplication.sharedPrefs.putBoolean("kefu_new", false);
        startActivity(new Intent(activity, FeedbackActivity.class));
        break;
      case R.id.setting_ll_custom_zixun:
        try {
          // Exceptions from showing the dialog are caught and logged, so the click does nothing
          // visible instead of crashing the screen.
          DialogUtils.showDeleteDialog(this);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case R.id.setting_ll_about_us:
        startActivity(new Intent(this, AboutActivity.class));
        break;
      case R.id.btn_logout:
        try {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(getString(R.string.prompt))
              .setMessage("确定要退出吗？")
              .setNegativeButton("取消", null)
              .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  logout();
                }
              });
          builder.show();
        } catch (Exception e) {
          e.printStackTrace();
          logout();
        }
    }
  }

  /**
   * Auto login is turned off and AppConfig and the session are cleared before LoginActivity
   * starts; then AppManager finishes the tracked activities.
   */
  private void logout() {
    MApplication.sharedPrefs.putBoolean("auto_login", false);
    AppConfig.reset();
    SessionHolder.clear();
    startActivity(new Intent(context, LoginActivity.class));
    AppManager.getInstance().finishAllActivities(context);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A missing key counts as true, so the badge shows until the feedback row has been opened
    // once.
    boolean bln = MApplication.sharedPrefs.getBoolean("kefu_new", true);
    if (newBadgeView != null) {
      if (bln) {
        newBadgeView.setVisibility(View.VISIBLE);
      } else {
        newBadgeView.setVisibility(View.GONE);
      }
    }
  }
}
