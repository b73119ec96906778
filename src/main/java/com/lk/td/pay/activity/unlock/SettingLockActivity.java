/*
 * Records a gesture pattern, or changes an existing one, by comparing each drawn path on a
 * nine-point lock view with the pattern held in memory. loadSettings decrypts the stored pattern
 * and reads the enable flag and the intent extras, and initViews then installs a listener that
 * acts as a small state machine. In that state machine an empty gesturePassword captures a first
 * draw, and a match either saves the pattern (setting mode) or clears it to start setting a new
 * one (verify mode). When verifying, repeated mismatches disable the lock in shared preferences.
 */
package com.lk.td.pay.activity.unlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lk.td.pay.activity.MainTabActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AesCipherUtil;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.wedget.NinePointLockView;
import com.lk.td.pay.zxb.R;

import java.util.List;

/**
 * 设置锁屏的手势密码
 */
public class SettingLockActivity extends Activity {

    private NinePointLockView lockView;
    /**
     * Holds either the decrypted saved pattern or the first draw of a new pattern waiting for
     * confirmation; an empty value means the next draw is a first entry.
     */
    private String gesturePassword = "";
    /**
     * True means draws set a new pattern. False means the first match only verifies the old one
     * and then switches this to true.
     */
    private boolean firstSetting = true;
    private boolean fromLogin = false;
    /**
     * Read from "lockcanuse". Once false, every draw is rejected with the over-limit hint.
     */
    private boolean lockEnabled = true;
    /**
     * Counts mismatches for this screen only and is never reset, even after switching from verify
     * to setting mode.
     */
    private int errorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_lockview);
        TextView lockTextView = (TextView) findViewById(R.id.activity_setting_lock_tv);
        loadSettings();
        initViews(lockTextView);
    }

    private void loadSettings() {
        String lockViewPwd = MApplication.sharedPrefs.getString("lockview", (String) null);
        // The stored value is decrypted with the same key that is used for encryption when the
        // pattern is saved.
        gesturePassword = AesCipherUtil.decrypt("YOUR_LOCK_VIEW_KEY", lockViewPwd);
        lockEnabled = MApplication.sharedPrefs.getBoolean("lockcanuse", true);
        firstSetting = getIntent().getBooleanExtra("firstSetting", false);
        fromLogin = getIntent().getBooleanExtra("fromLogin", false);
    }

    private void initViews(final TextView hintView) {
        lockView = (NinePointLockView) findViewById(R.id.lock_item_lockview);
        // When opened from login the back button is hidden, so the user has to finish setting a
        // pattern.
        if (!fromLogin) {
            CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_setting_lockview);
            titleBar.setTitleText("设置手势密码").setBackButton(this, true);
        } else {
            CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_setting_lockview);
            titleBar.setTitleText("设置手势密码").hideBackButton();
        }

        if (TextUtils.isEmpty(gesturePassword)) {
            hintView.setText("请设置密码");
        } else {
            hintView.setText("请输入原密码");
        }
        lockView.setOnDrawLickPathListener(new NinePointLockView.OnDrawPathListener() {
            @Override
            public boolean onDrawPath(List<Integer> lockPaths) {
                boolean result = true;
                if (lockPaths != null) {
                    // Node indices are joined with no separator, so the path 1, 5, 9, 6 becomes
                    // "1596".
                    StringBuilder sb = new StringBuilder();
                    for (Integer i : lockPaths) {
                        sb.append(i);
                    }

                    if (lockEnabled) {
                        // With no stored pattern and firstSetting false, the confirming draw takes
                        // the verify branch, so the user is asked to enter the new pattern again.
                        if (TextUtils.isEmpty(gesturePassword)) {
                            hintView.setText("请在输入一次");
                            gesturePassword = sb.toString();
                            result = true;
                        } else if (!TextUtils.equals(gesturePassword, sb.toString())) {
                            hintView.setText("密码不一致请重新输入");
                            errorCount++;
                            if (!firstSetting) {
                                // Only in verify mode, on the fourth mismatch (errorCount 4 > 3),
                                // the lock is disabled and both flags are written to preferences.
                                if (errorCount > 3) {
                                    hintView.setText("密码错误超限,请找回密码");
                                    lockEnabled = false;
                                    MApplication.sharedPrefs.putBoolean("lockcanuse", false);
                                    MApplication.sharedPrefs.putBoolean("lockstate", true);

                                } else {
                                    hintView.setText("密码错误" + errorCount + "次");
                                }
                            } else {
                                // The first draw stays in gesturePassword, so the next draw is
                                // compared with it again.
                                hintView.setText("与上次密码不一致");
                            }
                            result = false;
                        } else {
                            if (firstSetting) {
                                MApplication.sharedPrefs.putBoolean("lockstate", true);
                                // The pattern is saved encrypted only after two matching draws in
                                // setting mode.
                                MApplication.sharedPrefs.putString("lockview", AesCipherUtil.encrypt("YOUR_LOCK_VIEW_KEY", gesturePassword));
                                ToastUtil.showLongToastOnUi(SettingLockActivity.this, "手势密码设置完成");

                                UmengReportUtil.reportEventWithSubname(SettingLockActivity.this, "gesLogin", "设置");
                                // Opening MainTabActivity only when fromLogin continues the login
                                // flow; otherwise finishing returns to the caller.
                                if (fromLogin) {
                                    SettingLockActivity.this.startActivity(new Intent(SettingLockActivity.this, MainTabActivity.class));
                                }
                                finish();
                            } else {
                                // Clearing the verified old pattern makes the next draw the first
                                // entry of the new pattern.
                                gesturePassword = "";
                                firstSetting = true;
                                hintView.setText("请输入新密码");
                            }
                            result = true;
                        }
                    } else {
                        hintView.setText("密码错误超限,请找回密码");
                        result = false;
                    }
                } else {
                    // A null path gets the hint to connect at least four points and is rejected.
                    hintView.setText("请至少连接4个点");
                    result = false;
                }
                return result;
            }
        });
    }
}
