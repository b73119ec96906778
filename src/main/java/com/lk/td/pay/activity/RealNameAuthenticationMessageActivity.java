/*
 * Runs a real-name verification screen in four stages: scan the front of an ID card, scan the
 * back, pass a liveness check in a separate activity, then compare faces against the server. Scan
 * results arrive through the IDCardManager callbacks, fill the card panel, and set frontDone,
 * backDone, faceDone, ageOk and validDateOk. The next button needs all of these before it asks the
 * server for the failure count. The answers from the limit check, the face comparison and the
 * police-record comparison then pass through one Handler to checkSimilarity. That method chooses
 * one of three outcomes: upload the identity, forward to the next activity, or show a
 * low-similarity message.
 */
package com.lk.td.pay.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.livedetect.LiveDetectActivity;
import com.lk.td.pay.beans.AppConfig;
import com.lk.td.pay.beans.BasicResponse;
import com.lk.td.pay.callback.ResultCallback;
import com.lk.td.pay.golbal.JsonFileNames;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.http.ApiClient;
import com.lk.td.pay.http.IdentityChecker;
import com.lk.td.pay.http.ResultListener;
import com.lk.td.pay.toast.AppManager;
import com.lk.td.pay.toast.LocationHelper;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.AgeDateUtil;
import com.lk.td.pay.utils.DebouncedClickListener;
import com.lk.td.pay.utils.LivenessTipUtils;
import com.lk.td.pay.utils.Logger2;
import com.lk.td.pay.utils.ScanLauncher;
import com.lk.td.pay.utils.ScreenUtils;
import com.lk.td.pay.utils.StringUtils;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

import dalravex.engine.EngineManager;
import dalravex.exocrengine.EXIDCardResult;
import dalravex.idcard.IDCardManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IDCardManager.IDCallBack, so the ID-card scanner reports each scan through
 * onRecSuccess, onRecFailed, onRecCanceled and onCameraDenied.
 */
public class RealNameAuthenticationMessageActivity extends BaseFragmentActivity
        implements IDCardManager.IDCallBack {


    private ImageView ivIdCardFront;
    private ImageView ivIdCardBack;
    private ImageView ivFace;
    private Button btnNext;
    private ImageView ivIdCardFacade;
    //身份证头像
    private ImageView ivIdCardFace;
    /**
     * resultFacadeView and defaultView are shown one at a time: a successful scan shows the result
     * panel, and a back press or the confirm text restores the default view.
     */
    private View resultFacadeView;
    private View defaultView;
    /**
     * tvName and tvSex are reused: after a front scan they show name and sex, after a back scan
     * the issuing authority and the expiration date.
     */
    private TextView tvName;
    private TextView tvSex;
    private TextView tvRace;
    private TextView tvBirthday;
    private TextView tvAddress;
    private TextView tvNumber;
    private TextView tvNameLabel;
    private TextView tvSexLabel;
    private TextView versionText;
    private TextView tvConfirm;
    private LinearLayout llRace;
    private LinearLayout llBirthday;
    private LinearLayout llAddress;
    private LinearLayout llNumber;
    private View lineView4;
    private View lineView5;
    private View lineView6;
    private TextView tvAddressTitle;
    /**
     * etName replaces tvName while the user edits the name; its text is copied into custName only
     * when the panel is closed in onBackPressed.
     */
    private EditText etName;
    /**
     * The "renlian" preferences hold one scan counter per ID number, written by recordIdCardCount.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private LocationHelper locationHelper;
    private CommonTitleBar titleBar;
    /**
     * idCardResult holds the most recent scan, whether front or back.
     */
    private EXIDCardResult idCardResult;
    /**
     * cardFrontPortrait is a region cropped from the standardized front image; it is one of the
     * two bitmaps given to the comparison.
     */
    private Bitmap cardFrontPortrait;
    /**
     * facePortrait is decoded from the liveness result bytes in onActivityResult.
     */
    private Bitmap facePortrait;
    private int age; //账户所属人的年龄
    /**
     * lastBackPressTime holds the time of the last back press, so a second press within 2000 ms
     * can close the screen.
     */
    public long lastBackPressTime;
    /**
     * custName comes from the front scan and may be replaced by an edited name; idNumber is both
     * the preferences key and the number sent in every comparison and upload.
     */
    private String custName;
    private String idNumber;
    private String mobile;
    private String referrer;
    /**
     * province and city come from intent extras or from LocationHelper. address comes only from
     * the front scan. goNextStep and uploadIdentity both refuse to continue while any of the three
     * is empty.
     */
    private String province;  //省
    private String city;  //市
    private String address;  //身份证地址
    /**
     * The intent action sets the button label in initViews and the destination after a successful
     * upload. Both places call equals on it, so the launching intent must carry an action.
     */
    private String action;
    /**
     * requestParams collects compressed image strings under cardFront, cardBack and cardHandheld
     * as each capture succeeds. uploadIdentity then adds the identity and location fields and
     * sends the whole map.
     */
    private HashMap<String, String> requestParams;
    //身份证正面、反面、人脸是否采集完毕
    private boolean frontDone = false;
    private boolean backDone = false;
    private boolean faceDone = false;
    /**
     * entryType comes from the "id" extra (default 0) and picks the action passed on by
     * goNextStep. Only 0, 1 and 2 lead anywhere.
     */
    private int entryType;
    private final int CARD_TYPE_BACK = 2;
    private final int CARD_TYPE_FRONT = 1;
    /**
     * Message codes handled by handler; the code 1, sent by checkSimilarity, only hides progress.
     */
    private final int MSG_ID_SIMILARITY = 1111;
    private final int MSG_CHECK_LIMIT = 3333;
    private final int MSG_LIMIT_EXCEEDED = 4444;
    private final int MSG_FACE_SCORE = 2222;
    /**
     * These defaults apply until loadLimitConfig succeeds, and then the server values replace
     * them.
     */
    private double minScore = 0.50;
    private double maxScore = 0.75;
    /**
     * idSimilarity holds the police-record score and faceSimilarity the face-comparison score.
     * Both are rounded to two decimals and sent as percentages in the upload.
     */
    private double idSimilarity;
    private double faceSimilarity;
    /**
     * validDateOk is set by the back scan and ageOk by the front scan. Both must be true before
     * the limit check runs.
     */
    private boolean validDateOk = false;
    private boolean ageOk = false;
    /**
     * canSubmit blocks a second submission while a comparison or upload is running. Each capture
     * click sets it back to true, and so do several error paths.
     */
    private boolean canSubmit = true;
    /**
     * failCount stays -1 until the limit check answers; every failure path forces it to 3.
     */
    private int failCount = -1;
    /**
     * faceScoreValid is true when the face-comparison score is at least the threshold returned
     * with it.
     */
    private boolean faceScoreValid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name_authentication_message);
        // The camera permission is requested with request code 1 only when it is currently denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
        mobile = getIntent().getStringExtra("mobile");
        referrer = getIntent().getStringExtra("referrer");
        action = getIntent().getAction();
        province = getIntent().getStringExtra("province");
        city = getIntent().getStringExtra("city");
        prefs = getSharedPreferences("renlian", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // entryType is read before any click can reach goNextStep, which branches on it.
        entryType = getIntent().getIntExtra("id", 0);
        // initTitleBar must run before initViews, because initViews uses titleBar to set the skip
        // text.
        initTitleBar();
        initViews();
        //加载各类限制标准
        loadLimitConfig();
        requestParams = new HashMap<String, String>();
        // The recognition engine is initialized before any scan can be started from a click.
        EngineManager.getInstance().initEngine(this);
        // A location lookup starts here only when the extras lack city or province; onResume
        // starts one again every time anyway.
        if (TextUtils.isEmpty(city) || TextUtils.isEmpty(province)) {
            initAddressPicker();
        }
    }

    /**
     * Stops any running helper before creating a new one, so repeated calls from onResume never
     * leave two helpers running. The callback overwrites province and city and relabels the title,
     * but never touches address, which only the card scan sets.
     */
    private void initAddressPicker() {
        if (locationHelper != null) {
            locationHelper.stop();
        }
        locationHelper = new LocationHelper(this, new LocationHelper.LocationCallback() {
            @Override
            public void onLocated(String province, String city, String address) {
                RealNameAuthenticationMessageActivity.this.province = province;
                RealNameAuthenticationMessageActivity.this.city = city;
                tvAddressTitle.setText(RealNameAuthenticationMessageActivity.this.city + RealNameAuthenticationMessageActivity.this.province);
            }
        });
    }

    /**
     * The Handler is created while the activity is being constructed on the main thread, so every
     * message runs there, even when it was sent from a network callback. Returning false lets the
     * Handler's own empty handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_LIMIT_EXCEEDED:
                    //认证次数超限继续走流程
                    goNextStep();
                    break;
                case MSG_CHECK_LIMIT:  //check limit verification
                    // arg1 carries failsNum from the server. A value above 2 (for example 3, also
                    // forced on any failure) skips the comparison and goes straight to goNextStep;
                    // 0 to 2 runs the comparison.
                    if (msg.arg1 > 2) {
                        goNextStep();
                    } else {
                        showMessage(getString(R.string.comparing_wait));
                        showProgress();
                        canSubmit = false;
                        //图像比对
                        startCompare(facePortrait, cardFrontPortrait);
                    }
                    break;
                case MSG_FACE_SCORE:
                    //false or true
                    faceScoreValid = msg.arg1 >= 0;
                    //活体检测相似度
                    faceSimilarity = (double) msg.obj;
                    break;
                case MSG_ID_SIMILARITY:
                    // checkSimilarity uses faceScoreValid and faceSimilarity as the most recent
                    // MSG_FACE_SCORE left them.
                    idSimilarity = (double) msg.obj;
                    checkSimilarity();
                    break;
                case 1:
                    hideProgress();
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    //开启图像对比
    private void startCompare(Bitmap face, Bitmap cardFront) {
        showProgress();
        try {
            comparePhotos(face, cardFront);
        } catch (IOException e) {
            e.printStackTrace();
            showMessage(getString(R.string.photo_campare_failure_try_again));
            hideProgress();
            canSubmit = true;
        }
    }

    /**
     * Posts to the UI thread, so network callbacks on any thread can safely update versionText.
     */
    private void showMessage(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                versionText.setText(msg);
            }
        });

    }


    /**
     * Sends the name, ID number and bitmap for the police-record check. A usable score is rounded
     * to two decimals and posted as MSG_ID_SIMILARITY, which then triggers checkSimilarity. An
     * empty or "null" score ends the attempt and restores canSubmit.
     */
    private void comparePoliceRecord(final String userName, final String userIdCard, final Bitmap bitmap) throws IOException {

        IdentityChecker.checkPoliceInfo(RealNameAuthenticationMessageActivity.this,
                userName, userIdCard, bitmap, new ResultCallback() {
                    @Override
                    public void onError(String failInfo) {
                        showMessage(failInfo);
                        hideProgress();
                    }

                    @Override
                    public void onSuccess(String threshold, String score) {
                        if (!TextUtils.isEmpty(score) && !"null".equals(score)) {
                            double a = StringUtils.roundToTwoDecimals(score);

                            Message message = new Message();
                            message.obj = a;
                            message.what = MSG_ID_SIMILARITY;
                            handler.sendMessage(message);
                        } else {
                            showMessage(getString(R.string.police_compare_failure));
                            hideProgress();
                            canSubmit = true;
                        }
                    }

                });
    }

    /**
     * Starts the face comparison. On success it first starts the police check with the bitmap
     * given as this method's first argument, then posts the face score. Both results reach the
     * handler independently.
     */
    private void comparePhotos(final Bitmap cardPortrait, final Bitmap facePortrait) throws IOException {

        IdentityChecker.compareFaces(RealNameAuthenticationMessageActivity.this,
                cardPortrait, facePortrait, idNumber, new ResultCallback() {
                    @Override
                    public void onError(String failInfo) {

                        showMessage(getString(R.string.photo_campare_failure_try_again));
                        hideProgress();
                    }

                    @Override
                    public void onSuccess(String threshold, String score) {

                        try {

                            //跳转公安比对接口
                            comparePoliceRecord(custName, idNumber, cardPortrait);


                            // An empty or "null" score only shows a message. The police check
                            // started above still runs.
                            if (!TextUtils.isEmpty(score) && !"null".equals(score)) {

                                Double result = StringUtils.roundToTwoDecimals(score);

                                Double thresholdResult = StringUtils.roundToTwoDecimals(threshold);

                                Message message = new Message();
                                message.obj = result;
                                // The sign of compareTo becomes faceScoreValid in the handler;
                                // both values were rounded to two decimals first.
                                message.arg1 = result.compareTo(thresholdResult);
                                message.what = MSG_FACE_SCORE;
                                handler.sendMessage(message);

                            } else {
                                showMessage(getString(R.string.photo_campare_failure_try_again));
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            showMessage(getString(R.string.police_compare_failure));
                            hideProgress();
                            canSubmit = true;
                        }

                    }
                });

    }

    private void initTitleBar() {
        titleBar = (CommonTitleBar) findViewById(R.id.titlebar_realname);
        titleBar.setTitleText(getString(R.string.realname_authentication)).bindActivity(this, true);
        titleBar.getTv_more().setOnClickListener(clickListener);
        versionText = (TextView) findViewById(R.id.realname_tv_versionText);
        tvAddressTitle = (TextView) findViewById(R.id.realname__tv_address);
        // Shows the city and province passed in the extras; the location callback replaces this
        // text later.
        tvAddressTitle.setText(city + province);
    }

    private void initViews() {
        ivIdCardFront = (ImageView) findViewById(R.id.reg_pic_idcard_front);
        btnNext = (Button) findViewById(R.id.btn_bca_next);
        // "ACTION_NOT_REGISTER" relabels the button as step two and shows the skip text in the
        // title bar; "3" gives the button a fixed label. Any other action keeps the layout's
        // label.
        if (action.equals("ACTION_NOT_REGISTER")) {
            btnNext.setText(R.string.step_two);
            titleBar.getMoreTextView().setText(R.string.jump_out);
        } else if (action.equals("3")) {
            btnNext.setText("认证");
        }
        resultFacadeView = findViewById(R.id.idcard_rl_result_facade);
        defaultView = findViewById(R.id.idcard_ll_default);
        ivIdCardFace = (ImageView) findViewById(R.id.idcard_face);
        tvNameLabel = (TextView) findViewById(R.id.idcard_tv_name_label);
        tvSexLabel = (TextView) findViewById(R.id.idcard_tv_sex_label);
        tvName = (TextView) findViewById(R.id.idcard_tv_name);
        etName = (EditText) findViewById(R.id.idcard_et_name);
        tvName.setOnClickListener(clickListener);
        tvSex = (TextView) findViewById(R.id.idcard_tv_sex);
        tvRace = (TextView) findViewById(R.id.idcard_tv_race);
        tvBirthday = (TextView) findViewById(R.id.idcard_tv_birthday);
        tvAddress = (TextView) findViewById(R.id.idcard_tv_address);
        tvNumber = (TextView) findViewById(R.id.idcard_tv_number);
        llRace = (LinearLayout) findViewById(R.id.idcard_ll_race);
        llBirthday = (LinearLayout) findViewById(R.id.idcard_ll_birthday);
        llAddress = (LinearLayout) findViewById(R.id.idcard_ll_address);
        llNumber = (LinearLayout) findViewById(R.id.idcard_ll_number);
        lineView4 = findViewById(R.id.idcard_v_line4);
        lineView5 = findViewById(R.id.idcard_v_line5);
        lineView6 = findViewById(R.id.idcard_v_line6);
        ivIdCardBack = (ImageView) findViewById(R.id.reg_pic_idcard_back);
        ivIdCardFacade = (ImageView) findViewById(R.id.idcard_iv_facade);
        tvConfirm = (TextView) findViewById(R.id.idcard_tv_comfirm);
        ivFace = (ImageView) findViewById(R.id.reg_pic_face);
        tvConfirm.setOnClickListener(clickListener);
        ivIdCardFront.setOnClickListener(clickListener);
        ivFace.setOnClickListener(clickListener);
        btnNext.setOnClickListener(clickListener);
        ivIdCardBack.setOnClickListener(clickListener);
    }

    /**
     * Launches the liveness activity with its settings bundled under "comprehensive_set". The
     * action list and the timing values are passed as strings, exactly as written. Request code 1
     * matches the case handled in onActivityResult.
     */
    private void startLiveDetect() {
        Intent detectIntent = new Intent(RealNameAuthenticationMessageActivity.this, LiveDetectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isRandomable", true);
        bundle.putString("actions", "01279");
        bundle.putString("selectActionsNum", "3");
        bundle.putString("singleActionDectTime", "8");
        bundle.putBoolean("isWaterable", false);
        bundle.putBoolean("openSound", true);
        detectIntent.putExtra("comprehensive_set", bundle);
        startActivityForResult(detectIntent, 1);
    }

    /**
     * Hides progress first, since both the handler and checkSimilarity reach this method. It then
     * needs city, province and address, and address exists only after a front scan. entryType 0
     * passes mobile and isRegist with ACTION_NOT_REGISTER; 1 and 2 pass isRecertification with
     * ACTION_IS_REGISTER or ACTION_REGISTER_SIMPLE. Each branch calls finish, so back does not
     * return here.
     */
    private void goNextStep() {
        hideProgress();
        if (TextUtils.isEmpty(city) || TextUtils.isEmpty(province) || TextUtils.isEmpty(address)) {
            ToastUtil.showLongToast(getString(R.string.open_GPS));
            UmengReportUtil.reportEventWithSubname(RealNameAuthenticationMessageActivity.this, "gpsErro", "goNext");
            return;
        }
        if (entryType == 0) {
            startActivity(new Intent(RealNameAuthenticationMessageActivity.this, RealNameAuthenticationActivity.class)
                    .putExtra("custName", custName)
                    .putExtra("txtID", idNumber)
                    .putExtra("provId", province)
                    .putExtra("cityId", city)
                    .putExtra("mobile", mobile)
                    .putExtra("cityName", city)
                    .putExtra("provName", province)
                    .putExtra("cardAdd", address)
                    .putExtra("referrer", referrer)
                    .putExtra("isRegist", true)
                    .setAction("ACTION_NOT_REGISTER"));
            finish();
        } else if (entryType == 1) {
            startActivity(new Intent(RealNameAuthenticationMessageActivity.this, RealNameAuthenticationActivity.class)
                    .putExtra("custName", custName)
                    .putExtra("txtID", idNumber)
                    .putExtra("provId", province)
                    .putExtra("cityId", city)
                    .putExtra("cardAdd", address)
                    .putExtra("cityName", city)
                    .putExtra("provName", province)
                    .putExtra("referrer", referrer)
                    .putExtra("isRecertification", true)
                    .setAction("ACTION_IS_REGISTER"));
            finish();
        } else if (entryType == 2) {
            startActivity(new Intent(RealNameAuthenticationMessageActivity.this, RealNameAuthenticationActivity.class)
                    .putExtra("custName", custName)
                    .putExtra("txtID", idNumber)
                    .putExtra("provId", province)
                    .putExtra("cityId", city)
                    .putExtra("cardAdd", address)
                    .putExtra("referrer", referrer)
                    .putExtra("cityName", city)
                    .putExtra("provName", province)
                    .putExtra("isRecertification", true)
                    .setAction("ACTION_REGISTER_SIMPLE"));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1, the liveness activity, is handled. Any result other than RESULT_OK
        // returns without a message.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_OK:
                        Bundle data1 = data.getBundleExtra("result");
                        if (data1 != null) {
                            String error_move = data1.getString("mMove");
                            String error_rezion = data1.getString("mRezion");
                            boolean check_pass = data1.getBoolean("check_pass");
                            byte[] pic_result = data1.getByteArray("pic_result");

                            // The two failure reasons are checked before the success flag, so a
                            // result with a reason shows that reason even if check_pass is also
                            // set.
                            if (!StringUtils.isBlank(error_move)) {
                                versionText.setText(getString(R.string.face_fail_reason) + error_move + getString(R.string.try_again_dou));
                                return;
                            }
                            if (!StringUtils.isBlank(error_rezion)) {
                                LivenessTipUtils.showLivenessFailTip(versionText, error_rezion);
                                return;
                            }
                            // Success needs both the pass flag and the picture bytes. cardHandheld
                            // is added only when decoding produced a bitmap. The face icon itself
                            // changes in onResume, which runs after this method when control comes
                            // back from the liveness activity.
                            if (check_pass && pic_result != null) {
                                facePortrait = ScreenUtils.decodeByteArray(pic_result);
                                faceDone = true;
                                if (facePortrait != null) {
                                    requestParams.put("cardHandheld", ScreenUtils.compressBitmapToString(facePortrait));
                                }
                                versionText.setText(getString(R.string.jiance_finish));
                                return;
                            }
                            versionText.setText(R.string.pic_get_fail);
                        }
                        break;
                    default:
                        return;
                }
                break;
        }

    }

    /**
     * While the scan result panel is shown, back closes it instead of leaving the screen. A
     * non-empty edited name is saved into custName, the field is cleared, and tvName is shown
     * again. The confirm text and onKeyDown both route through here.
     */
    @Override
    public void onBackPressed() {
        if (resultFacadeView.getVisibility() == View.VISIBLE) {
            resultFacadeView.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.VISIBLE);
            etName.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(etName.getText().toString())) {
                custName = etName.getText().toString();
            }
            etName.setText("");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancelled and failed scans only update the status text; the done flags stay as they were.
     */
    @Override
    public void onRecCanceled(int arg0) {
        versionText.setText(R.string.scan_cancled);

    }


    @Override
    public void onRecFailed(int arg0, Bitmap arg1) {
        versionText.setText(R.string.scan_fail);
    }

    @Override
    public void onCameraDenied() {
    }

    /**
     * type 1 is a front scan and type 2 a back scan; any other type changes nothing.
     */
    @Override
    public void onRecSuccess(int arg0, EXIDCardResult idCardResult) {
        this.idCardResult = idCardResult;
        //识别正面
        if (this.idCardResult.type == 1) {  //识别正面成功
            Bitmap bitmap = this.idCardResult.stdCardIm;
            ivIdCardFacade.setImageBitmap(bitmap);
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            ivIdCardFace.setVisibility(View.VISIBLE);
            resultFacadeView.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.GONE);
            frontDone = true;
            tvNameLabel.setText(getString(R.string.name));
            tvSexLabel.setText(getString(R.string.sex));
            llRace.setVisibility(View.VISIBLE);
            llBirthday.setVisibility(View.VISIBLE);
            llAddress.setVisibility(View.VISIBLE);
            llNumber.setVisibility(View.VISIBLE);
            lineView4.setVisibility(View.VISIBLE);
            lineView5.setVisibility(View.VISIBLE);
            lineView6.setVisibility(View.VISIBLE);

            // Crops the portrait by fractions of the card image, using integer division. For an
            // 800x500 image the region starts at x=500 and y=71 and is 266 wide by 300 high,
            // ending at x=766 and y=371, inside the bitmap.
            cardFrontPortrait = Bitmap.createBitmap(bitmap, width / 8 * 5, height / 7, width / 3, height / 5 * 3);
            ivIdCardFace.setImageBitmap(cardFrontPortrait);
            custName = this.idCardResult.name;
            tvName.setText(custName);
            tvSex.setText(this.idCardResult.sex);
            tvRace.setText(this.idCardResult.nation);
            address = this.idCardResult.address;
            //获取出生日期
            tvBirthday.setText(this.idCardResult.birth);
            // Dashes are removed so the birth value fits the yyyyMMdd pattern. If parsing fails,
            // age becomes 0, which then fails the age check.
            String currentTime = this.idCardResult.birth.replace("-", "");
            try {
                age = AgeDateUtil.getAgeYears(new SimpleDateFormat("yyyyMMdd").parse(currentTime));
            } catch (ParseException e) {
                age = 0;
                e.printStackTrace();
            }
            // The age range is inclusive: 18 and 60 both pass, 17 and 61 do not.
            if (age >= 18 && age <= 60) {
                ageOk = true;
            } else {
                ageOk = false;
            }
            tvAddress.setText(address);
            tvNumber.setText(this.idCardResult.cardnum);
            //图像对比所需身份证号
            idNumber = this.idCardResult.cardnum;

            // Every successful front scan adds one to the counter for this ID number, including a
            // rescan of the same card.
            recordIdCardCount();
            tvName.setClickable(true);
            if (frontDone) {
                ivIdCardFront.setImageResource(R.drawable.reg_idcard_font_finish);
            }
            // The full standardized card image is uploaded as cardFront, not the cropped portrait.
            requestParams.put("cardFront", ScreenUtils.compressBitmapToString((bitmap)));

            //识别反面
        } else if (this.idCardResult.type == 2) {
            backDone = true;
            // Making tvName unclickable stops the issuing authority from being edited as if it
            // were the name.
            tvName.setClickable(false);
            Bitmap bitmap = this.idCardResult.stdCardIm;
            ivIdCardFacade.setImageBitmap(bitmap);
            if (etName.getVisibility() == View.VISIBLE) {
                etName.setVisibility(View.GONE);
                tvName.setVisibility(View.VISIBLE);
            }
            resultFacadeView.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.GONE);
            tvNameLabel.setText(getString(R.string.issuing_authority));
            tvSexLabel.setText(getString(R.string.expiration_date));
            llRace.setVisibility(View.INVISIBLE);
            llBirthday.setVisibility(View.INVISIBLE);
            llAddress.setVisibility(View.INVISIBLE);
            llNumber.setVisibility(View.INVISIBLE);
            lineView4.setVisibility(View.INVISIBLE);
            lineView5.setVisibility(View.INVISIBLE);
            lineView6.setVisibility(View.INVISIBLE);
            tvName.setText(this.idCardResult.office);
            tvSex.setText(this.idCardResult.validdate);
            // The validity text is split on "-" and the second part is the end date. If that part
            // contains 长期 the card passes. Otherwise the end date must come after today plus 30
            // days; an end date 20 days away fails.
            String[] valiDate = this.idCardResult.validdate.split("-");
            String currentTime = new SimpleDateFormat("yyyyMMdd").format(new Date());
            if (valiDate[1].contains("长期")){
                validDateOk = true;
            } else {
                try {
                    Calendar limit = Calendar.getInstance();
                    limit.add(Calendar.DAY_OF_MONTH, 30);
                    validDateOk = limit.getTime().before(new SimpleDateFormat("yyyyMMdd").parse(valiDate[1]));
                } catch (ParseException e) {
                    validDateOk = false;
                }
            }
            if (backDone) {
                ivIdCardBack.setImageResource(R.drawable.reg_idcard_back_finish);
            }
            requestParams.put("cardBack", ScreenUtils.compressBitmapToString((bitmap)));
        }
    }

    /**
     * The server sends minType and maxType as percentages, and each is divided by 100; for example
     * "60" becomes 0.60. Both branches compute the same thing. A response that is not a success
     * keeps the current thresholds.
     */
    private void loadLimitConfig() {
        HashMap<String, String> params = new HashMap<>();
        ApiClient.sendSignedRequest(this, JsonFileNames.sy0028Json, params, new ResultListener() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onError(String errorMsg) {
                handleRequestError();
            }

            @Override
            public void onSuccess(JSONObject dataJson) {
                try {
                    BasicResponse basicResponse = new BasicResponse(dataJson);
                    basicResponse = basicResponse.process();
                    if (basicResponse.isSuccess()) {
                        if (basicResponse.getBody().optString("minType").contains(".")) {
                            minScore = Double.parseDouble(basicResponse.getBody().optString("minType")) / 100;
                            maxScore = Double.parseDouble(basicResponse.getBody().optString("maxType")) / 100;
                        } else {
                            minScore = Double.parseDouble(basicResponse.getBody().optString("minType")) / 100;
                            maxScore = Double.parseDouble(basicResponse.getBody().optString("maxType")) / 100;
                        }
                    }

                } catch (JSONException e) {
                    showMessage(getString(R.string.interface_call_fails));
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                hideProgress();
            }
        });
    }

    /**
     * Reads, increments and commits synchronously, so the new count is stored before the method
     * returns. A new ID number starts from 0 and is stored as 1.
     */
    private void recordIdCardCount() {
        int count = prefs.getInt(idNumber, 0);
        prefsEditor = prefs.edit();
        prefsEditor.putInt(idNumber, count + 1);
        prefsEditor.commit();
    }

    /**
     * Asks the server how many verifications have failed for this ID number. A normal answer goes
     * to MSG_CHECK_LIMIT with the count. A network error, a response that is not a success, or a
     * JSON error each set failCount to 3 and post MSG_LIMIT_EXCEEDED, which moves on without any
     * comparison.
     */
    private int checkVerifyLimit() {
        HashMap<String, String> params = new HashMap<>();
        params.put("idnumber", idNumber);
        params.put("syspcType", "doupay");
        ApiClient.sendSignedRequest(this, JsonFileNames.sy0030Json, params, new ResultListener() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onError(String errorMsg) {
                handleRequestError();
                failCount = 3;
                handler.sendEmptyMessage(MSG_LIMIT_EXCEEDED);
            }

            @Override
            public void onSuccess(JSONObject dataJson) {
                Logger2.logToFile("LIMITIDCOUNT", dataJson);
                try {
                    BasicResponse basicResponse = new BasicResponse(dataJson);
                    basicResponse = basicResponse.process();
                    //result--JSONObject
                    JSONObject resultObject = basicResponse.getBody();
                    if (basicResponse.isSuccess()) {
                        // failsNum becomes msg.arg1, which the handler compares with 2.
                        failCount = Integer.parseInt(resultObject.optString("failsNum"));
                        Message msg = handler.obtainMessage();
                        msg.arg1 = failCount;
                        msg.what = MSG_CHECK_LIMIT;
                        handler.sendMessage(msg);
                    } else {
                        failCount = 3;
                        handler.sendEmptyMessage(MSG_LIMIT_EXCEEDED);
                    }
                } catch (JSONException e) {
                    failCount = 3;
                    handler.sendEmptyMessage(MSG_LIMIT_EXCEEDED);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                hideProgress();
            }
        });

        return failCount;
    }

    /**
     * Example with the default thresholds 0.50 and 0.75 and a valid face score: an ID score of
     * 0.80 uploads, 0.60 forwards through goNextStep, and 0.50 shows the low-similarity message,
     * because the middle band excludes both ends. An invalid face score always gives the message.
     * Every branch first posts code 1 to hide progress.
     */
    private void checkSimilarity() {
        if (faceScoreValid && idSimilarity >= maxScore) {
            handler.sendEmptyMessage(1);
            uploadIdentity();
        } else if (faceScoreValid && (idSimilarity > minScore && idSimilarity < maxScore)) {
            handler.sendEmptyMessage(1);
            goNextStep();
        } else {
            handler.sendEmptyMessage(1);
            showMessage(getString(R.string.similarity_low));
        }
    }

    //相似度值大于最大值时，上传身份认证相关信息
    private void uploadIdentity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (TextUtils.isEmpty(city) || TextUtils.isEmpty(province) || TextUtils.isEmpty(address)) {
                ToastUtil.showLongToast(getString(R.string.open_GPS));
                UmengReportUtil.reportEventWithSubname(RealNameAuthenticationMessageActivity.this, "gpsErro", "upload_face");
                return;
            }
                requestParams.put("custMobile", mobile);
                requestParams.put("custName", custName);
                requestParams.put("certificateType", "01");
                requestParams.put("certificateNo", idNumber);
                requestParams.put("isFace", "0");
                requestParams.put("facePrecent", "" + faceSimilarity);
                requestParams.put("idPrecent", "" + idSimilarity);
                requestParams.put("provinceId", province);
                requestParams.put("cityId", city);
                requestParams.put("addrDetail", address);

                ApiClient.sendSignedRequest(RealNameAuthenticationMessageActivity.this, JsonFileNames.sy0007Json, requestParams, new ResultListener() {
                    @Override
                    public void onStart() {
                        canSubmit = false;
                        showProgress();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        handleRequestError();
                    }

                    @Override
                    public void onSuccess(JSONObject dataJson) {
                        Logger2.logToFile("IDENTITY_CHECH", dataJson);
                        try {
                            BasicResponse basicResponse = new BasicResponse(dataJson);
                            basicResponse = basicResponse.process();
                            // On success idcardImgExist is set to 1, and the intent action picks
                            // what happens next. ACTION_IS_REGISTER clears the saved user, opens
                            // login and logs out. ACTION_REGISTER_SIMPLE opens AddMoneyActivity.
                            // ACTION_IS_POS just finishes. Any other action opens RegisterActivity
                            // with the mobile number, referrer and location.
                            if (basicResponse.isSuccess()) {
                                AppConfig.idcardImgExist = 1;
                                if (action.equals("ACTION_IS_REGISTER")) {
                                    ToastUtil.showShortSuccessToast((Context) RealNameAuthenticationMessageActivity.this, getString(R.string.have_committed));
                                    MApplication.saveUserInfo(RealNameAuthenticationMessageActivity.this, null);
                                    AppConfig.reset();
                                    startActivity(new Intent(RealNameAuthenticationMessageActivity.this, LoginActivity.class));
                                    AppManager.getInstance().logout((Context) RealNameAuthenticationMessageActivity.this);
                                } else if (action.equals("ACTION_REGISTER_SIMPLE")) {
                                    ToastUtil.showShortSuccessToast((Context) RealNameAuthenticationMessageActivity.this, getString(R.string.have_committed));
                                    startActivity(new Intent(BaseActivity.context, AddMoneyActivity.class)
                                            .putExtra("FROMSWING",true));
                                    finish();
                                } else if (action.equals("ACTION_IS_POS")) {
                                    ToastUtil.showShortSuccessToast((Context) RealNameAuthenticationMessageActivity.this, getString(R.string.have_committed));
                                    finish();
                                } else {
                                    ToastUtil.showShortSuccessToast((Context) RealNameAuthenticationMessageActivity.this, getString(R.string.have_committed));
                                    startActivity(new Intent(RealNameAuthenticationMessageActivity.this, RegisterActivity.class)
                                            .putExtra("mobile", mobile)
                                            .putExtra("referrer", referrer)
                                            .putExtra("cityName", city)
                                            .putExtra("provName", province));
                                    finish();
                                }

                            } else {
                                // When the response is not a success, the server's message is
                                // shown both as a toast and in the status text, but only if there
                                // is one.
                                if (!TextUtils.isEmpty(basicResponse.getMessage())) {
                                    ToastUtil.showShortToast(basicResponse.getMessage());
                                    versionText.setText(basicResponse.getMessage());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessage(getString(R.string.interface_call_fails));
                            canSubmit = true;
                        }
                    }

                    @Override
                    public void onFinish() {
                        hideProgress();
                    }
                });

            }
        });
    }

    //重写back键的功能
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (resultFacadeView.getVisibility() == View.VISIBLE) {
                onBackPressed();
                return true;
            }
            if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
                Toast.makeText(RealNameAuthenticationMessageActivity.this,
                        getString(R.string.again_out_recognition), Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                this.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Hiding progress here keeps a progress indicator from staying up while another activity,
        // such as the scanner, is in front.
        hideProgress();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Location restarts on every resume, so the values in the extras can be replaced by a
        // fresh lookup.
        initAddressPicker();
        if (faceDone) {
            ivFace.setImageResource(R.drawable.reg_face_finish);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper may still be null if it was never started, so it is checked before stop.
        if (locationHelper != null) {
            locationHelper.stop();
        }
    }

    /**
     * A single debounced listener serves every clickable view and switches on the view id.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.common_title_more:  //跳过
                    // Skipping opens the simple registration screen with id 0 and the current
                    // location, then closes this screen.
                    startActivity(new Intent(RealNameAuthenticationMessageActivity.this, SimpleRegistActivity.class)
                            .putExtra("mobile", mobile)
                            .putExtra("referrer", referrer)
                            .putExtra("id", 0)
                            .putExtra("city", city)
                            .putExtra("province", province));
                    finish();
                    break;

                case R.id.reg_pic_idcard_front:
                    // Starting any capture again makes submission possible again, even after an
                    // earlier attempt left canSubmit false.
                    canSubmit = true;
                    // The last argument picks the side to scan: true for the front, false for the
                    // back.
                    ScanLauncher.startIdCardScan(RealNameAuthenticationMessageActivity.this, BaseActivity.scanContext, true);
                    break;

                case R.id.reg_pic_idcard_back:
                    canSubmit = true;
                    ScanLauncher.startIdCardScan(RealNameAuthenticationMessageActivity.this, BaseActivity.scanContext, false);
                    break;


                case R.id.reg_pic_face:
                    try {
                        //识别人脸
                        canSubmit = true;
                        startLiveDetect();
                    } catch (Exception e) {
                        showMessage(getString(R.string.failed_face_recognition));
                    }
                    break;

                // The name can only be edited while tvName is clickable, which a front scan turns
                // on and a back scan turns off.
                case R.id.idcard_tv_name:
                    //进入名字修改界面
                    tvName.setVisibility(View.GONE);
                    etName.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(custName)) {
                        etName.setText(custName);
                    }
                    break;

                case R.id.idcard_tv_comfirm:
                    onBackPressed();
                    break;

                // The checks run in order: all three captures, then canSubmit, then city and
                // province, then card validity, then age. Only after all of them does
                // checkVerifyLimit start the server chain.
                case R.id.btn_bca_next:
                    //同时检测成功开始图像认证
                    if (frontDone && backDone && faceDone) {
                        //如果canSubmit为true
                        if (canSubmit) {
                            if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(province)) {
                                if (!validDateOk) {
                                    showMessage(getString(R.string.icard_validata));
                                } else if (!ageOk) {
                                    showMessage(getString(R.string.limit_date));
                                } else if (TextUtils.isEmpty(city) && TextUtils.isEmpty(province)) {
                                    ToastUtil.showLongToast(getString(R.string.open_GPS));
                                } else {
                                    //检查认证次数
                                    checkVerifyLimit();
                                }
                            } else {
                                ToastUtil.showLongToast(getString(R.string.open_GPS));
                                UmengReportUtil.reportEventWithSubname(RealNameAuthenticationMessageActivity.this, "gpsErro", "mBtnNext");
                            }

                        } else {
                            ToastUtil.showLongToast(getString(R.string.dont_double_click));
                        }
                    } else {
                        ToastUtil.showShortToast(getString(R.string.first_3_next));
                    }
                    break;


                default:
                    break;
            }
        }
    };


}
