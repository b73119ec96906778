/*
 * Security settings menu in which five rows share one debounced click listener that opens login
 * password change, gesture settings, pay password setup, small-amount password-free settings or
 * face authentication. The pay password row is gated by AppConfig.debugMode, the special device
 * mode check and whether an app id is missing. Depending on those checks, it ends in an approval
 * prompt, ID card verification or the remember-password dialog.
 */
package com.lk.td.pay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AppConfigChecker;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.DialogUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

/**
 * 账号安全管理
 */
public class AccountSafeActivity extends BaseActivity {

    /**
     * One debounced listener serves all rows, switching on the view id; the login password screen
     * is opened with action 1 and the gesture screen with isSetting true.
     */
    private DebouncedClickListener safeClickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.account_safe_ll_pwd_set:
                    Intent intent = new Intent(activityContext, PwdReviseActivity.class).setAction("1");
                    startActivity(intent);
                    break;
                case R.id.account_safe_ll_ges_set:
                    startActivity(new Intent(activityContext, GesSettingActivity.class).putExtra("isSetting", true));
                    break;
                case R.id.account_safe_ll_pay_pwd:
                    // Pay password path: with debugMode false only a coming-soon toast is shown.
                    // Otherwise special device mode shows the approval dialog and an upgrade
                    // toast; a missing app id opens ID card verification with firstSetting true
                    // and fromtrade false; else the user is asked whether they remember the pay
                    // password.
                    if(AppConfig.debugMode){
                        if (!SystemUtils.isSpecialDeviceMode()) {
                            if(AppConfigChecker.isAppIdMissing()){
                                ToastUtil.showLongToastOnUi(activityContext, getString(R.string.unset_pay_pwd));
                                startActivity(new Intent(appContext, IdcardCustPwdVerifyActivity.class)
                                        .putExtra("firstSetting", true)
                                        .putExtra("fromtrade", false)
                                );
                            }else{
                                showSetPayPwdDialog();
                            }
                        }else{
                            DialogUtils.showApproveDialog(activityContext, getString(R.string.please_update_vip_approve));
                            ToastUtil.showLongToastOnUi(activityContext, getString(R.string.please_update_vip));
                        }
                    }else{
                        ToastUtil.showShortToastOnUi(AccountSafeActivity.this, getString(R.string.coming_soon));
                    }
                    break;
                case R.id.account_safe_ll_small_free_pwd:
                    // Small-amount password-free settings use the same special device mode gate as
                    // the pay password row, but without the debugMode or app id checks.
                    if (!SystemUtils.isSpecialDeviceMode()) {
                        startActivity(new Intent(AccountSafeActivity.this, SmallFreePwdActivity.class));
                    }else{
                        DialogUtils.showApproveDialog(activityContext, getString(R.string.please_update_vip_approve));
                        ToastUtil.showLongToastOnUi(activityContext, getString(R.string.please_update_vip));
                    }
                    break;
                case R.id.account_safe_face_authentication:
                    // Face authentication opens with no gate and no extras.
                    startActivity(new Intent(AccountSafeActivity.this, SetFaceAuthenticationActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_safe);
        initViews();
    }

    private void initViews() {
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.titlebar_pwd_setting);
        // The title bar supplies its own back button bound to this activity.
        titleBar.setTitleText(getString(R.string.account_safe)).setBackButton(this, true);
        // Each row has to be registered here; a row left out ignores taps even though the switch
        // handles its id.
        findViewById(R.id.account_safe_ll_pwd_set).setOnClickListener(safeClickListener);
        findViewById(R.id.account_safe_ll_ges_set).setOnClickListener(safeClickListener);
        findViewById(R.id.account_safe_ll_pay_pwd).setOnClickListener(safeClickListener);
        findViewById(R.id.account_safe_ll_small_free_pwd).setOnClickListener(safeClickListener);
        findViewById(R.id.account_safe_face_authentication).setOnClickListener(safeClickListener);
    }

    /**
     * 询问是否记得支付密码: 记得则进入设置支付密码, 否则进入身份证校验.
     */
    private void showSetPayPwdDialog() {

        // The message shows AppConfig.custLogin with phone masking applied. "Remember" opens
        // SetPayPwdActivity with firstSetting false. "Forgot" opens ID card verification without
        // extras.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.you_account_is) + StringUtils.maskPhoneNumber(AppConfig.custLogin) + getString(R.string.are_you_remember_pay_pwd))
                .setPositiveButton(R.string.remember, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(appContext, SetPayPwdActivity.class).putExtra("firstSetting", false));
                    }
                })
                .setNegativeButton(R.string.unremember, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(appContext, IdcardCustPwdVerifyActivity.class));
                    }
                })
                .show();
    }
}
