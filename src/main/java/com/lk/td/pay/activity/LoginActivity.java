/*
 * Drives the login screen. It checks the phone number and the password, SMS code or face photo,
 * requires that location has supplied a province and city, and then posts a signed login request
 * through ApiClient. On success it copies account fields from the response into the static
 * AppConfig and into MApplication.preferences, then moves the user on through a chain: real-name
 * check, first top-up, bank card change dialog, bank card list query and account info fetch. The
 * fields loginMode, mobile and password are written before each request and read again in its
 * callbacks, and SessionHolder is filled by the location callback. onResume starts an automatic
 * login whenever the stored auto_login flag is true.
 */
package com.lk.td.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.githang.statusbar.StatusBarCompat;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.golbal.SessionHolder;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.LocationHelper;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AesCipherUtil;
import com.lk.td.pay.utils.AmountFormatter;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.FileUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.PatternChecker;
import com.lk.td.pay.utils.ScanLauncher;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.SystemUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.utils.ValidationCode;
import com.lk.td.pay.wedget.EditTextWithClear;
import com.lk.td.pay.zxb.R;
import com.pgyersdk.update.PgyUpdateManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the two mode tabs; every other button goes through
 * clickListener.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Phone number box, shared by every login mode and by the SMS code request.
     */
    private EditTextWithClear mobileInput;
    private EditTextWithClear passwordInput;

    /**
     * Image captcha for password mode; the SMS mode has its own pair, smsCaptchaInput and
     * smsCaptchaView.
     */
    private EditText captchaInput;
    private ValidationCode captchaView;
    private LocationHelper locationHelper;
    /**
     * Set from custTxAcbal in fetchAccountInfo; any non-zero value leads to the withdraw prompt
     * instead of the main tab.
     */
    private int balance;

    /**
     * SMS code button, whose text and enabled state are driven by sendSmsCode and
     * CodeCountDownTimer.
     */
    private Button getCodeButton;
    /**
     * Counts down on getCodeButton after a code has been sent, keeping it disabled until the time
     * runs out.
     */
    class CodeCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    The number of millis in the future from the
         *                          call to {@link #start()} until the
         *                          countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Callback fired on regular interval.
         *
         * @param millisUntilFinished The amount of time until finished.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59500 ms remaining shows as 59 followed by
            // the seconds label.
            getCodeButton.setText((millisUntilFinished / 1000) + getString(R.string.second));
            getCodeButton.setEnabled(false);
        }

        /**
         * Callback fired when the time is up.
         */
        @Override
        public void onFinish() {
            getCodeButton.setText(getString(R.string.get_again));
            getCodeButton.setEnabled(true);
        }

        /**
         * Cancels the timer held in the outer countDownTimer field, which is the instance this
         * method is called on from switchLoginMode, and restores the button's initial label.
         */
        public void resetGetCodeButton() {
            countDownTimer.cancel();
            getCodeButton.setText(getString(R.string.getCodeForLogin));
            getCodeButton.setEnabled(true);
        }
    }

    /**
     * Stays null until the first successful SMS send; each successful send stores a new 60-second
     * timer here.
     */
    private CodeCountDownTimer countDownTimer;

    /**
     * Shown when a successful login response carries oldCardNo. "Fix" opens BindBankCardActivity
     * with action 2; "close" continues the normal route through fetchAccountInfo(true).
     */
    private void showChangeBankCardDialog(final String oldCard) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The card number is masked by StringUtils before it is shown in the message.
        builder.setMessage("\n\t" + getString(R.string.this_card) + StringUtils.maskBankCard(oldCard) + getString(R.string.change_bankcard));
        builder.setNegativeButton(getString(R.string.fix), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(LoginActivity.this, BindBankCardActivity.class);
                intent.putExtra("action", 2);
                startActivity(intent);
            }
        });
        builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                fetchAccountInfo(true);
            }
        });

        AlertDialog dialog = builder.create();
        // Reads the window's current layout params and writes them back after setting the gravity,
        // so the dialog is centred horizontally.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER_HORIZONTAL);
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Builds the custPwd and location parameters for the chosen mode and sends login request
     * sy0003. Any failed check shows a toast and returns before a request is made. isAutoLogin
     * only matters in MODE_PASSWORD, where it takes the password from preferences and skips the
     * captcha. onResume passes false together with MODE_AUTO_LOGIN.
     */
    private void doLogin(final boolean isAutoLogin, final int loginMode) {
        HashMap<String, String> extraParams = new HashMap<>();

        if (loginMode == MODE_PASSWORD) {//使用账号密码登陆 登录
            //获取手机号 和密码
            mobile = mobileInput.getText().toString().trim();
            // Manual password login uses the typed text; the auto path decrypts the password
            // stored by an earlier password login.
            if (!isAutoLogin) {
                password = passwordInput.getText().toString().trim();
            } else {
                String key = "AES_KEY_PLACEHOLDER";
                password = AesCipherUtil.decrypt(key, MApplication.preferences.getString("loginPassWord", (String) null));
            }
            if (TextUtils.isEmpty(mobile)) {
                ToastUtil.showResToast(R.string.username_null);
                return;
            } else if (!PatternChecker.isMobile(mobile)) {
                ToastUtil.showShortToast(getString(R.string.input_right_mobile_no));
                return;
            }
            if (TextUtils.isEmpty(password)) {
                ToastUtil.showResToast(R.string.password_null);
                return;
            }
            // The image captcha is checked only for a manual login, so a stored-credential login
            // needs no user input.
            if (!isAutoLogin) {
                String inputCodeStr = captchaInput.getText().toString();
                boolean codeRight = captchaView.verify(inputCodeStr);
                if (!codeRight) {
                    ToastUtil.showShortToastOnUi(this, getString(R.string.image_verification_code_error));
                    return;
                }
            }
            extraParams.put("custPwd", password);
        } else if (loginMode == MODE_AUTO_LOGIN) {//自动登录
            //获取手机号 和密码
            mobile = MApplication.preferences.getString("userAccount", (String) null);
            if (TextUtils.isEmpty(mobile)) {
                ToastUtil.showResToast(R.string.username_null);
                return;
            }
            if (StringUtils.isBlank(MApplication.preferences.getString("loginPassWord"))) {
                ToastUtil.showResToast(R.string.password_save_null);
                return;
            }
            String key = "AES_KEY_PLACEHOLDER";
            password = AesCipherUtil.decrypt(key, MApplication.preferences.getString("loginPassWord", (String) null));
            // After an SMS login the server's custPwd is stored without encryption. If decryption
            // gives a blank result, the raw stored value is used instead, so both kinds of stored
            // password work here.
            password = StringUtils.isBlank(password) ? MApplication.preferences.getString("loginPassWord") : password;
            if (TextUtils.isEmpty(password)) {
                ToastUtil.showResToast(R.string.password_null);
                return;
            }
            extraParams.put("custPwd", password);
        } else if (loginMode == MODE_SMS) {//使用短信登陆  走这里
            //获取手机号
            String mobile2 = mobileInput.getText().toString().trim();
            //获取验证码
            password = messagePwdInput.getText().toString().trim();
            // Here the mobile field holds the number captured by onGetSmsCodeClicked when the code
            // was requested, or the user_mobile value loaded in initViews.
            if (TextUtils.isEmpty(mobile)) {
                Toast.makeText(this, getString(R.string.input_mobile), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            if (!PatternChecker.isMobile(mobile)) {
                ToastUtil.showShortToast(getString(R.string.input_right_mobile_no));
                return;
            }
            String inputCodeStr = smsCaptchaInput.getText().toString();
            if (StringUtils.isBlank(inputCodeStr)) {
                ToastUtil.showShortToastOnUi(this, getString(R.string.input_image_verification_code));
                return;
            }
            boolean codeRight = smsCaptchaView.verify(inputCodeStr);
            if (!codeRight) {
                ToastUtil.showShortToastOnUi(this, getString(R.string.image_verification_code_error));
                return;
            }

            if (StringUtils.isBlank(password)) {
                Toast.makeText(this, getString(R.string.inputSMSCode), Toast.LENGTH_SHORT).show();
                return;
            }
            // Rejects the login if the number in the box now differs from the one the SMS code was
            // requested for.
            if (!mobile.equals(mobile2)) {
                Toast.makeText(this, getString(R.string.input_mobile2), Toast.LENGTH_SHORT).show();
                return;
            }
            extraParams.put("custPwd", password);
        } else if (loginMode == MODE_FACE) {// 人脸登陆
            //获取手机号
            mobile = mobileInput.getText().toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                ToastUtil.showResToast(R.string.username_null);
                return;
            }
            // Face login sends an empty custPwd; the identity evidence is the watermark_face image
            // added below.
            extraParams.put("custPwd", "");

        }
        //账号变化时重置锁屏与人脸登录设置
        if (!mobile.equals(MApplication.preferences.getString("userAccount", ""))) {
            MApplication.preferences.putBoolean("lockstate", false);//解锁屏
            MApplication.preferences.putString("lockview", "");//手势
            MApplication.preferences.putBoolean("lockcanuse", true);//解锁屏
            MApplication.preferences.putBoolean("face_login", false);
        }
        //如果定位不为空 定位完全
        if (!StringUtils.isBlank(SessionHolder.getInstance().getSessionExtra()) && !StringUtils.isBlank(SessionHolder.getInstance().getSessionKey())) {
            // custMobile is read from the box again, not from the mobile field; in auto mode the
            // box holds userAccount set by initViews.
            extraParams.put("custMobile", mobileInput.getText().toString().trim());
            extraParams.put("province", SessionHolder.getInstance().getSessionKey());
            extraParams.put("city", SessionHolder.getInstance().getSessionExtra());
            extraParams.put("addrDetail", SessionHolder.getInstance().getSessionToken());//具体定位地址

            // MODE_AUTO_LOGIN matches no branch here, so its request carries no loginType.
            if (loginMode == MODE_PASSWORD) {
                extraParams.put("loginType", "LPWD");
            } else if (loginMode == MODE_SMS) {
                extraParams.put("loginType", "LCODE");
            } else if (loginMode == MODE_FACE) {
                extraParams.put("loginType", "LFACE");
                extraParams.put("watermark_face", faceImageBase64);
            }

            //请求登录接口，成功后根据账户状态跳转
            ApiClient.sendSignedRequest(LoginActivity.this, JsonFileNames.sy0003Json, extraParams, new ResultListener() {
                @Override
                public void onStart() {
                    if (currentActivity != null) {
                        showLoadingDialog();
                    }
                }

                @Override
                public void onError(String ex) {
                    Logger2.printWithTag("失败", ex);
                    ToastUtil.showLongToast(getString(R.string.net_erro));
                }

                @Override
                public void onSuccess(JSONObject json) {
                    // Records the mode of this request as soon as any response arrives, overriding
                    // a tab switch made while it was in flight.
                    LoginActivity.this.loginMode = loginMode;
                    Logger2.logToFile("LOGIN", json);
                    try {

                        JSONObject body = json.optJSONObject("REP_BODY");
                        //请求成功
                        if (body.getString("RSPCOD").equals("000000")) {
                            AppConfig.custName = body.optString("custName");//中文名字
                            AppConfig.custLogin = body.optString("custLogin");//登陆账号
                            AppConfig.idcardNo = body.optString("idcardNo");// 身份证号

                            AppConfig.cardStatus = body.optInt("cardStatus");
                            AppConfig.custStatus = body.optInt("custStatus"); //实名认证状态
                            AppConfig.idcardImgExist = body.optInt("idcardImgExist");

                            // 账号发生变化现清除账号信息
                            if (!AppConfig.custLogin.equals(mobile)) {
                                MApplication.preferences.clear();
                            }
                            // Only password mode stores an encrypted password. SMS mode stores the
                            // server's custPwd as is. SMS and face modes both clear lockcanusepwd,
                            // so initViews will not prefill the password box. Auto mode keeps the
                            // stored values.
                            if (loginMode == MODE_PASSWORD) {// 账号密码登录
                                AppConfig.isSmsLogin = false;
                                //存储密码在本地
                                String key = "AES_KEY_PLACEHOLDER";
                                MApplication.preferences.putString("loginPassWord", AesCipherUtil.encrypt(key, password));
                            } else if (loginMode == MODE_SMS) {// 短信登录
                                MApplication.preferences.putBoolean("lockcanusepwd", false);
                                MApplication.preferences.putString("loginPassWord", body.optString("custPwd"));
                                AppConfig.isSmsLogin = true;
                            } else if (loginMode == MODE_FACE) {
                                MApplication.preferences.putBoolean("lockcanusepwd", false);
                                AppConfig.isSmsLogin = false;
                            }
                            AppConfig.policeIdentifypic = body.optString("policeIdentifypic");
                            AppConfig.custId = body.optString("custId");
                            AppConfig.statusCode = body.optInt("merclass");
                            int whitecount = body.optInt("whiteCount");
                            AppConfig.whiteCount = whitecount;


                            // The SIGN value from the response head is kept in preferences under
                            // "key" for later signed requests.
                            JSONObject JsonReq_Head = json.optJSONObject("REP_HEAD");
                            String key = JsonReq_Head.optString("SIGN");
                            MApplication.preferences.putString("key", key);//签密值
                            MApplication.preferences.putString("custid", AppConfig.custId);//id
                            MApplication.preferences.putString("custmobile", AppConfig.custLogin);//账号
                            MApplication.preferences.putString("user_mobile", AppConfig.custLogin);

                            //设置登录成功
                            AppConfig.loaded = true;
                            MApplication.preferences.putString("userAccount", AppConfig.custLogin);
                            // Setting auto_login here makes every later onResume of this screen
                            // log in again with the stored credentials.
                            MApplication.preferences.putBoolean("auto_login", true);
                            //判断实名认证状态 跳转到实名认证页面
                            if (AppConfig.custStatus == 3) {
                                MApplication.init(LoginActivity.this, new MApplication.InitCallback() {
                                    @Override
                                    public void onInitFinished() {
                                        Intent intent = new Intent(LoginActivity.this, RealNameAuthenticationMessageActivity.class);
                                        intent.putExtra("isRecertification", true);
                                        intent.putExtra("id", 1);
                                        intent.setAction("ACTION_IS_REGISTER");
                                        startActivity(intent);
                                        String content = TextUtils.isEmpty(AppConfig.realNameFailMsg) ?
                                                getString(R.string.idcard_define_try_again) : AppConfig.realNameFailMsg;
                                        ToastUtil.showCustomToast(LoginActivity.this, "实名认证未通过 \n" + content);
                                        MApplication.preferences.putBoolean("auto_login", false);
                                    }
                                });

                            } else if (whitecount == 0 && AppConfig.statusCode >= 3) {
                                startActivity(new Intent(LoginActivity.this, AddMoneyActivity.class).putExtra("isfirstlogin", true));
                            } else if (!TextUtils.isEmpty(body.optString("oldCardNo"))) {
                                showChangeBankCardDialog(body.optString("oldCardNo"));
                            } else {
                                // This is the normal route: the bank card list decides whether the
                                // user must bind a card before continuing.
                                queryBankCardList(whitecount);
                            }


                        } else if (body.getString("RSPCOD").equals("000102")) {
                            int pwdSum = body.optInt("pwdSum");
                            showLoginErrorDialog(pwdSum);
                        } else if (body.getString("RSPCOD").equals("000101")) {
                            // 000101 passes 4, which falls into the dialog's default branch:
                            // account locked, with a reset-password button.
                            showLoginErrorDialog(4);
                        } else {
                            showMessage(body.optString("RSPMSG"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // 友盟 统计登录者id
                        MobclickAgent.onProfileSignIn(AppConfig.custLogin);
                        UmengReportUtil.reportEventWithSubname(LoginActivity.this,
                                "login", "登录");
                    }
                }

                @Override
                public void onFinish() {
                    if (currentActivity != null) {
                        dismissLoadingDialog();

                    }
                }
            });
        } else {//定位失败
            // When location is missing, the user is asked to turn on GPS and the failure is
            // reported to analytics instead of sending a request.
            ToastUtil.showShortToastOnUi(this, getString(R.string.open_GPS));
            UmengReportUtil.reportEventWithSubname(this, "gpsErro", getString(R.string.login));

        }
    }

    /**
     * 发送短信验证码
     *
     * @param mobile
     */
    private void sendSmsCode(String mobile) {
        // Sends request sy0001 for the given number with the fixed codeType "07"; the button
        // reflects sending, failure or the countdown.
        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("custMobile", mobile);
        extraParams.put("codeType", "07");
        ApiClient.sendSignedRequest(LoginActivity.this, JsonFileNames.sy0001Json, extraParams, new ResultListener() {
            @Override
            public void onStart() {
                // The button is disabled while the request is in flight, so it cannot be tapped
                // twice for the same send.
                getCodeButton.setText(getString(R.string.sending));
                getCodeButton.setEnabled(false);
            }

            @Override
            public void onError(String ex) {
                // A network error re-enables the button at once so the user can retry; no
                // countdown is started.
                getCodeButton.setText(getString(R.string.send_fail));
                getCodeButton.setEnabled(true);
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    BasicResponse basicResponse = new BasicResponse(result).process();
                    if (basicResponse.isSuccess()) {
                        getCodeButton.setText(getString(R.string.sended));
                        // Sixty seconds with one-second ticks; onTick disables the button and
                        // updates its label until onFinish re-enables it.
                        countDownTimer = new CodeCountDownTimer(60 * 1000, 1000);
                        countDownTimer.start();
                        ToastUtil.showShortToast(getString(R.string.sended));
                    } else {
                        getCodeButton.setText(getString(R.string.send_fail));
                        getCodeButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Tab headers and their underlines for the two modes; the selected tab's line is 0xff4894ec
     * and the other is transparent.
     */
    private View pwdSwitchTab;
    private View smsSwitchTab;
    private View pwdSwitchLine;
    private View smsSwitchLine;

    /**
     * 账号密码登录切换
     */
    private void switchLoginMode(int mode) {
        captchaInput.setText("");
        captchaView.refreshCode();
        smsCaptchaInput.setText("");
        smsCaptchaView.refreshCode();
        if (mode == MODE_PASSWORD) {
            loginMode = MODE_PASSWORD;
            pwdLoginLayout.setVisibility(View.VISIBLE);
            smsLoginLayout.setVisibility(View.GONE);
            smsLoginLayout.setVisibility(View.GONE);
            smsSwitchTab.setSelected(false);
            pwdSwitchTab.setSelected(true);
            pwdSwitchLine.setBackgroundColor(0xff4894ec);
            smsSwitchLine.setBackgroundColor(Color.TRANSPARENT);
        } else if (mode == MODE_SMS) {
            loginMode = MODE_SMS;
            // Entering SMS mode cancels any running countdown and restores the get-code button.
            if (countDownTimer != null) {
                countDownTimer.resetGetCodeButton();
            }
            pwdLoginLayout.setVisibility(View.GONE);
            smsLoginLayout.setVisibility(View.VISIBLE);
            // Makes sure the password/SMS container is visible in case the login-type dialog or
            // onResume had changed it.
            findViewById(R.id.activity_login_pwdview).setVisibility(View.VISIBLE);
            smsSwitchTab.setSelected(true);
            pwdSwitchTab.setSelected(false);
            pwdSwitchLine.setBackgroundColor(Color.TRANSPARENT);
            smsSwitchLine.setBackgroundColor(0xff4894ec);
        }
    }

    /**
     * Containers for the two modes, toggled by switchLoginMode; messagePwdInput holds the SMS code
     * used as the password.
     */
    private LinearLayout pwdLoginLayout;
    private LinearLayout smsLoginLayout;
    private EditTextWithClear messagePwdInput;

    /**
     * 短信登录的图形验证码
     */
    private ValidationCode smsCaptchaView;
    private EditText smsCaptchaInput;


    /**
     * Maps the server's wrong-password count to a message and buttons. For example, 1 offers
     * "forget password" (MobileVerifyActivity, action "1") or re-entry. 2 offers SMS login or
     * re-entry. 3 offers SMS login or "forget password". Any other value, including 4 from code
     * 000101, shows the locked message, whose button opens ResetLoginPWDActivity only when the
     * count is above 3.
     */
    private void showLoginErrorDialog(int pwdSum) {
        String errorInfo;
        String negativeText = "";
        String positiveText;
        for (Activity activity = LoginActivity.this; activity.getParent() != null; ) {
            activity = activity.getParent();
        }
        switch (pwdSum) {
            case 1:
                errorInfo = getString(R.string.pwdfirstwrong);
                negativeText = getString(R.string.forget_pwd_tip);
                positiveText = getString(R.string.inputagain);
                break;
            case 2:
                errorInfo = getString(R.string.pwdsecondwrong);
                negativeText = getString(R.string.login_msg);
                positiveText = getString(R.string.inputagain);
                break;
            case 3:
                errorInfo = getString(R.string.pwdfirstwrong);
                negativeText = getString(R.string.login_msg);
                positiveText = getString(R.string.forget_pwd_tip);
                break;
            default:
                errorInfo = getString(R.string.account_lock);
                positiveText = getString(R.string.reset_pwd);
                break;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setTitle(getResources().getString(R.string.wenxintishi));
            // The dialog cannot be dismissed with the back button, so the user must choose one of
            // its buttons.
            builder.setCancelable(false);
            builder.setMessage(errorInfo);
            // Only counts 1 to 3 set a negative label, so the locked case shows just the reset
            // button.
            if (!TextUtils.isEmpty(negativeText)) {
                builder.setNegativeButton(negativeText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final int errnum = pwdSum;
                                if (errnum == 1) {
                                    startActivity(new Intent(LoginActivity.this,
                                            MobileVerifyActivity.class).setAction("1"));
                                } else if (errnum == 2 || errnum == 3) {
                                    switchLoginMode(MODE_SMS);
                                } else {
                                    startActivity(new Intent(LoginActivity.this,
                                            MobileVerifyActivity.class).setAction("1"));
                                }
                                dialog.dismiss();
                                dialog.cancel();
                            }
                        });
            }
            builder.setPositiveButton(positiveText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final int errnum = pwdSum;
                            // A count of 0 or below uses the locked text but matches neither
                            // branch, so its button only closes the dialog.
                            if (errnum == 3) {
                                startActivity(new Intent(LoginActivity.this,
                                        MobileVerifyActivity.class).setAction("1"));
                            } else if (errnum > 3) {
                                startActivity(new Intent(LoginActivity.this,
                                        ResetLoginPWDActivity.class));
                            }
                            dialog.dismiss();
                            dialog.cancel();
                        }
                    });

            builder.create().show();

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Distinct codes for the login modes. Only the first three are selectable on screen;
     * MODE_AUTO_LOGIN is passed only from onResume.
     */
    private static final int MODE_PASSWORD = 10;
    private static final int MODE_SMS = 11;
    private static final int MODE_FACE = 12;//人脸登陆
    private static final int MODE_AUTO_LOGIN = 13;

    /**
     * Starts in password mode to match the tab state set up in initViews.
     */
    private int loginMode = MODE_PASSWORD;
    private String password;
    /**
     * Shared by initViews, onGetSmsCodeClicked and doLogin; in SMS mode doLogin compares it with
     * the current box text.
     */
    private String mobile = "";

    /**
     * The location callback stores province, city and detailed address in the SessionHolder
     * singleton, where doLogin and the register button read them.
     */
    private void initLocation() {
        locationHelper = new LocationHelper(this, new LocationHelper.LocationCallback() {
            @Override
            public void onLocated(String province, String city, String addrDetail) {
                SessionHolder sessionHolder = SessionHolder.getInstance();
                sessionHolder.setSessionKey(province);
                sessionHolder.setSessionExtra(city);
                sessionHolder.setSessionToken(addrDetail);
                System.out.println("GPS>>>" + sessionHolder.getSessionKey() + sessionHolder.getSessionExtra());
            }
        });
    }

    private void initViews() {
        // Seeds the mobile field from user_mobile, which the login success path writes.
        mobile = MApplication.preferences.getString("user_mobile", "");
        //手机号
        mobileInput = (EditTextWithClear) findViewById(R.id.et_login_username);


        try {
            ((TextView) findViewById(R.id.login_tv_version)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        captchaInput = (EditText) findViewById(R.id.verifycode);
        captchaView = (ValidationCode) findViewById(R.id.validationCode);
        // Prefills the phone box with the last successful account, which is also the account auto
        // login uses.
        mobileInput.setText(MApplication.preferences.getString("userAccount", (String) null));
        //登陆密码
        passwordInput = (EditTextWithClear) findViewById(R.id.et_login_pwd);
        // The decrypted password is prefilled only while lockcanusepwd is true; SMS and face
        // logins set it to false.
        if (MApplication.preferences.getBoolean("lockcanusepwd", false)) {
            String key = "AES_KEY_PLACEHOLDER";
            passwordInput.setText(
                    AesCipherUtil.decrypt(key, MApplication.preferences.getString("loginPassWord", (String) null)));

        }
        //登录按钮
        findViewById(R.id.btn_login).setOnClickListener(clickListener);
        //忘记密码
        findViewById(R.id.tv_forget_pwd).setOnClickListener(clickListener);
        //注册按钮
        findViewById(R.id.login_register).setOnClickListener(clickListener);

        findViewById(R.id.login_main_change_logtype).setOnClickListener(clickListener);

        pwdSwitchTab = findViewById(R.id.login_switch_tv_pwd);

        smsSwitchTab = findViewById(R.id.login_switch_tv_sms);

        pwdSwitchLine = findViewById(R.id.login_switch_line_pwd);

        smsSwitchLine = findViewById(R.id.login_switch_line_sms);

        // The initial tab look must match the default loginMode of MODE_PASSWORD.
        pwdSwitchTab.setSelected(true);
        smsSwitchTab.setSelected(false);

        pwdSwitchLine.setBackgroundColor(0xff4894ec);
        smsSwitchLine.setBackgroundColor(Color.TRANSPARENT);

        // The tabs go to this activity's onClick rather than the debounced clickListener used by
        // the other buttons.
        pwdSwitchTab.setOnClickListener(this);
        smsSwitchTab.setOnClickListener(this);
        pwdLoginLayout = (LinearLayout) findViewById(R.id.lll_psd_login);
        smsLoginLayout = (LinearLayout) findViewById(R.id.lll_message_login);
        messagePwdInput = (EditTextWithClear) findViewById(R.id.et_login_pwd_message);

        getCodeButton = (Button) findViewById(R.id.btn_mobile_verify_getverify);
        getCodeButton.setOnClickListener(clickListener);

        smsCaptchaView = (ValidationCode) findViewById(R.id.validationCode_message);
        smsCaptchaInput = (EditText) findViewById(R.id.verifycode_message);

        // Filters run in array order: spaces are first removed from any inserted text (pasting "1
        // 2 3" inserts "123"), then the length filter caps the number at 11 characters. Returning
        // null keeps the input unchanged.
        mobileInput.setFilters(new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int i, int i1, Spanned spanned, int i2, int i3) {
                        if (source.toString().contains(" ")) {
                            return source.toString().replace(" ", "");
                        } else {
                            return null;
                        }
                    }
                }, new InputFilter.LengthFilter(11)
        });
        // Caps the password at 15 characters, then turns an insertion that is exactly one space
        // into nothing; a pasted "a b" is accepted unchanged.
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15),
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int i, int i1, Spanned spanned, int i2, int i3) {
                        if (source.toString().equalsIgnoreCase(" ")) {
                            return source.toString().trim();
                        } else {
                            return null;
                        }
                    }
                }
        });
        // Creates the app storage directory from FileUtils.storagePath if it does not exist yet.
        File rootFile = new File(FileUtils.storagePath);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }

    }

    /**
     * Action "1" on MobileVerifyActivity is also used by the error dialog's forget-password
     * buttons; registration uses action "0".
     */
    private void gotoForgetPassword() {
        startActivity(new Intent(LoginActivity.this, MobileVerifyActivity.class).setAction("1"));
    }

    /**
     * Offered when the account has a non-zero balance. Cancel opens the main tab without finishing
     * this screen; withdraw opens AccountInfoActivity with action fromLogin and finishes the login
     * screen.
     */
    private void showWithdrawDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("\n\t" + getString(R.string.Manualwithdraw));
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
            }
        });
        builder.setPositiveButton(getString(R.string.withdraw), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(LoginActivity.this, AccountInfoActivity.class).setAction("fromLogin"));
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER_HORIZONTAL);
        window.setAttributes(lp);
        dialog.show();
    }

    /**
     * Shown when fetchAccountInfo sees faceFlag "0". Yes opens real-name verification with action
     * ACTION_IS_POS; no only closes the dialog and leaves the user on this screen.
     */
    private void showFaceRealNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("\n\t" + getString(R.string.do_pos_face_realname));
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(LoginActivity.this, RealNameAuthenticationMessageActivity.class);
                intent.putExtra("isRecertification", true);
                intent.putExtra("id", 1);
                intent.setAction("ACTION_IS_POS");
                startActivity(intent);
            }
        });

        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER_HORIZONTAL);
        window.setAttributes(lp);
        dialog.show();
    }


    /**
     * A bottom-aligned list with two entries, so which is 0 or 1. Entry 0 shows the password view
     * and hides the gesture view; entry 1 only closes the dialog.
     */
    private void showLoginTypeDialog() {
        final String[] stringItems = {"密码登录", "手势登录"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("请选择登录方式");
        builder.setItems(stringItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        findViewById(R.id.activity_login_gesview).setVisibility(View.GONE);
                        findViewById(R.id.activity_login_pwdview).setVisibility(View.VISIBLE);
                        dialog.dismiss();
                        break;
                    case 1:
                        if (findViewById(R.id.activity_login_gesview).getVisibility() == View.VISIBLE) {
                        } else {

                        }
                        dialog.dismiss();
                        break;
                    case 2:
						if(MApplication.preferences.getBoolean("face_login",false)){
							if (SystemUtils.isNetworkConnected(context)) {
								mobile = mobileInput.getText().toString().trim();
								if (StringUtils.isBlank(mobile) || PatternChecker.isMobile(mobile)) {
									if(MApplication.preferences.getBoolean("face_login",false)) {
										ScanLauncher.startLiveDetect(LoginActivity.this, faceRequestCode);
									}else{
										ToastUtil.showShortToastOnUi(LoginActivity.this, getString(R.string.none_face_authentication));
									}
								} else {
									ToastUtil.showShortToastOnUi(LoginActivity.this, getString(R.string.invalidateNumber));
								}
							} else {
								ToastUtil.showActivityToast(LoginActivity.this, getString(R.string.net_can_uese));
							}
						}else{
							ToastUtil.showShortToastOnUi(LoginActivity.this, getString(R.string.none_face_authentication));
						}

                        dialog.dismiss();
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Gravity must be set on the created dialog's window before show() for it to appear at the
        // bottom.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.show();
    }

    /**
     * Routes clicks by view id to the SMS code request, forgotten password, registration, login
     * and the login-type chooser.
     */
    private View.OnClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btn_mobile_verify_getverify://获取短信验证码
                    onGetSmsCodeClicked();
                    break;
                case R.id.tv_forget_pwd:
                    gotoForgetPassword();
                    break;
                case R.id.login_register:
                    // Registration passes the located city and province, which may be null if
                    // location has not reported yet.
                    startActivity(new Intent(LoginActivity.this, MobileVerifyActivity.class).putExtra
                            ("city", SessionHolder.getInstance().getSessionExtra()).putExtra("province", SessionHolder.getInstance().getSessionKey()).setAction("0"));
                    break;
                case R.id.btn_login:
                    // A login is attempted only with a network connection, always as a manual
                    // login in the current loginMode.
                    if (SystemUtils.isNetworkConnected(context)) {
                        doLogin(false, loginMode);
                    } else {
                        ToastUtil.showActivityToast(LoginActivity.this, getString(R.string.net_can_uese));
                    }
                    break;
                case R.id.login_main_change_logtype:
                    showLoginTypeDialog();
                    break;
            }
        }
    };

    /**
     * Checks the SMS image captcha before the number, then stores the number in the mobile field.
     * doLogin later compares that field with the box, so the code is bound to this number.
     */
    private void onGetSmsCodeClicked() {
        //获取验证码
        boolean inputCodeRight = smsCaptchaView.verify(smsCaptchaInput.getText().toString());
        if (!inputCodeRight) {
            ToastUtil.showShortToastOnUi(LoginActivity.this, getString(R.string.image_verification_code_error));
            return;
        }
        mobile = mobileInput.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(LoginActivity.this, getString(R.string.input_mobile), Toast.LENGTH_SHORT).show();
        } else if (!PatternChecker.isMobile(mobile)) {
            ToastUtil.showShortToast(getString(R.string.input_right_mobile_no));
        } else {
            sendSmsCode(mobile);
        }
    }

    /**
     * 登陆成功后查询绑定的银行卡
     */
    public void queryBankCardList(final int whiteCount) {
        HashMap<String, String> extraParams = new HashMap<>();

        ApiClient.sendSignedRequest(context, JsonFileNames.sy0015Json, extraParams, new ResultListener() {
            @Override
            public void onStart() {
                if (currentActivity != null){
                    showLoadingDialog();
                }
            }

            @Override
            public void onError(String ex) {
                // Request failures go to onRequestFailed; the login chain stops here.
                onRequestFailed();
            }

            @Override
            public void onSuccess(JSONObject resultParams) {
                Logger2.logToFile("GET_BANKCARD_LIST", resultParams);
                try {
                    BasicResponse basicResponse = new BasicResponse(resultParams).process();
                    if (basicResponse.isSuccess()) {
                        JSONArray bankcardlists = basicResponse.getBody().optJSONArray("bankCardList");
                        boolean needbindCard = false;
                        needbindCard = bankcardlists.length() == 0 ? true : false;
                        //需要绑定卡界面
                        needbindCard = needbindCard | AppConfig.statusCode == 1;
                        if (needbindCard) {

                        }
                        // isuseless ends true when the list is empty or no card has isuse == 1.
                        // For example, cards with isuse 0 and 1 give false, and a single card with
                        // isuse 0 gives true.
                        boolean isuseless = false;
                        if (bankcardlists.length() > 0) {
                            isuseless = true;
                            for (int i = 0; i < bankcardlists.length(); i++) {
                                if (bankcardlists.getJSONObject(i).optInt("isuse") == 1) {
                                    isuseless = false;
                                }
                            }
                        } else {
                            isuseless = true;
                        }
                        // Without a usable card the user must bind one first; whiteCount is passed
                        // along to the binding screen.
                        if (isuseless) {
                            Intent intent = new Intent(LoginActivity.this, BindBankCardActivity.class);
                            intent.putExtra("is_first_bindcard", true);
                            intent.putExtra("whiteCount", whiteCount);
                            startActivity(intent);
                        } else if (whiteCount == 0 && AppConfig.statusCode == 2 && AppConfig.idcardImgExist == 1) {//没有白名单次数并且身份证已上传
                            startActivity(new Intent(LoginActivity.this,
                                    AddMoneyActivity.class).putExtra("isfirstlogin",
                                    true));
                        } else {
                            fetchAccountInfo(true);
                        }
                    } else {
                        // A failed card query shows the server message when there is one;
                        // otherwise nothing visible happens apart from the loading dialog closing.
                        if (!TextUtils.isEmpty(basicResponse.getMessage())) {
                            ToastUtil.showShortToast(basicResponse.getMessage());
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                if (currentActivity != null){
                    dismissLoadingDialog();
                }
            }
        });
    }


    /**
     * Loads balance, cache lifetime and the payment password threshold from GET_USER_INFO, then
     * opens the main tab, the withdraw prompt or the face real-name dialog. When isAuto is false,
     * faceFlag is not consulted. Every call in this class passes true.
     */
    public void fetchAccountInfo(final boolean isAuto) {
        HashMap<String, String> extraParams = new HashMap<>();
        ApiClient.sendSignedRequest(LoginActivity.this, JsonFileNames.GET_USER_INFO, extraParams, new ResultListener() {
            @Override
            public void onStart() {
                if (currentActivity != null){
                    showLoadingDialog();
                }
            }

            @Override
            public void onError(String ex) {
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Logger2.logToFile("LoginG中ET_USER_INF", result);

                    BasicResponse basicResponse = new BasicResponse(result).process();
                    if (basicResponse.isSuccess()) {
                        // optInt falls back to 0 when the field is missing, which sends the user
                        // straight to the main tab.
                        balance = basicResponse.getBody().optInt("custTxAcbal");
                        AppConfig.cacheTtl = basicResponse.getBody().optInt("canUseDay", 0);
                        String payPwdMoney = basicResponse.getBody().optString("payPwdMoney");
                        int directCustStatus = basicResponse.getBody().optInt("directCustStatus", 0);
                        if (directCustStatus > 1) {
                            UmengReportUtil.reportEventWithSubname(currentActivity, "direct", currentActivity.getString(R.string.update_svip));
                        }
                        // A blank payPwdMoney gives 500; otherwise the amount is normalised by
                        // AmountFormatter before Double.parseDouble.
                        if (!StringUtils.isBlank(payPwdMoney)) {
                            AppConfig.payPwdMoney = Double.parseDouble(AmountFormatter.format(payPwdMoney));
                        } else {
                            AppConfig.payPwdMoney = 500;
                        }

                        if (isAuto) {
                            String faceFlag = basicResponse.getBody().optString("faceFlag");//0:需要更新
                            // faceFlag "0" asks for face real-name renewal instead of continuing;
                            // the balance check then waits until the user logs in again.
                            if (faceFlag.equals("0")) { // 返回结果是0，弹框让用户选择是否更新，选择更新跳转到RealNameAuthenticationMessageActivity。
                                showFaceRealNameDialog();
                            } else {
                                if (balance != 0) {
                                    showWithdrawDialog();
                                } else {
                                    startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
                                }
                            }
                        } else {
                            if (balance != 0) {
                                showWithdrawDialog();
                            } else {
                                startActivity(new Intent(LoginActivity.this, MainTabActivity.class));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                if (currentActivity != null){
                    dismissLoadingDialog();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // listJpgFiles is called again for the size check and for get(0), so the
                        // first file is taken from a fresh listing each time.
                        if (SystemUtils.listJpgFiles(picureDir) != null
                                && SystemUtils.listJpgFiles(picureDir).size() > 0) {
                            picturePath = picureDir + SystemUtils.listJpgFiles(picureDir).get(0);
                            Bitmap bitmap = SystemUtils.decodeBitmapFile(picturePath);
                            if (bitmap != null) {
                                faceImageBase64 = ScreenUtils.compressBitmapToString(bitmap);
                                doLogin(false, MODE_FACE);
                            }
                        }
                        break;
                }
                break;
        }
    }

    private String picturePath;
    /**
     * Set in onActivityResult and sent as watermark_face by doLogin in face mode.
     */
    private String faceImageBase64;
    private String picureDir = SystemUtils.livenessDir;
    /**
     * Request code for the liveness capture; onActivityResult matches on the literal 1, which
     * equals this value.
     */
    private int faceRequestCode = 1;

    /**
     * Switches between the password and SMS tabs; other ids reaching this listener are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_switch_tv_pwd:
                switchLoginMode(MODE_PASSWORD);
                break;
            case R.id.login_switch_tv_sms:
                switchLoginMode(MODE_SMS);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.setEnabled(false);
        // The layout must be set before initViews, whose findViewById calls need the inflated
        // views.
        setContentView(R.layout.activity_login);
        StatusBarCompat.setStatusBarColor(currentActivity, getResources().getColor(R.color.blue), true);
        // Location is started before the views are set up so that SessionHolder can be filled as
        // early as possible.
        initLocation();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending API requests and the SMS countdown so no callback touches this screen's
        // views after it is destroyed.
        ApiClient.cancelRequest();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // locationHelper is created in onCreate, so it is non-null here.
        locationHelper.stop();
        PgyUpdateManager.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // auto_login is set by every successful login except a failed real-name check, so
        // returning to this screen logs in again with the stored account and password.
        if (MApplication.preferences.getBoolean("auto_login", false)) {
            findViewById(R.id.activity_login_auto).setVisibility(View.GONE);
            findViewById(R.id.activity_login_pwdview).setVisibility(View.VISIBLE);
            doLogin(false, MODE_AUTO_LOGIN);
        }
    }
}
