/*
 * Checks the login password before lock-pattern setup. The entered text is compared with the saved
 * login password decrypted from shared preferences. A match opens SettingLockActivity in
 * first-setting mode and closes this screen.
 */
package com.lk.td.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lk.td.pay.activity.unlock.SettingLockActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AesCipherUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

public class VerifyLoginActivity extends Activity {

    private EditText phoneEdit;
    private Button nextButton;

    private void initViews() {
        CommonTitleBar titleBar = findViewById(R.id.titlebar_verify_login);
        titleBar.setTitleText("验证登录密码").setBackButton(this, true);
        phoneEdit = findViewById(R.id.et_login_verify_phone);
        nextButton = findViewById(R.id.btn_login_verify_next_step);
        nextButton.setOnClickListener(new View.OnClickListener() {
            // Key handed to AesCipherUtil.decrypt. pwdenc holds the decrypted result of the latest
            // click.
            private String key = "AES_KEY_PLACEHOLDER";
            private String pwdenc;

            @Override
            public void onClick(View v) {
                // Empty input is ignored without any message.
                if (!TextUtils.isEmpty(phoneEdit.getText())) {
                    // The preference read defaults to null when nothing was saved. An empty
                    // decrypt result stops here with a toast asking the user to log in with
                    // account and password.
                    pwdenc = AesCipherUtil.decrypt(key, MApplication.sharedPrefs.getString("loginPassWord", (String) null));
                    if (TextUtils.isEmpty(pwdenc)) {
                        ToastUtil.show((Activity) VerifyLoginActivity.this, (CharSequence) "请用账号密码登录");
                        return;
                    }
                    // Exact, case-sensitive match. On a mismatch a toast reports a wrong password
                    // and the screen stays open.
                    if (phoneEdit.getText().toString().equals(pwdenc)) {
                        startActivity(new Intent(VerifyLoginActivity.this,
                                SettingLockActivity.class).putExtra("firstSetting", true));
                        finish();
                    } else {
                        ToastUtil.show((Activity) VerifyLoginActivity.this, (CharSequence) "密码错误");
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_login);
        initViews();
    }

}
