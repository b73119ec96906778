/*
 * Interprets the JSON reply to a request and reacts to its result code in the UI. The constructor
 * only stores the reply. process() then takes the REP_BODY object, copies RSPCOD and RSPMSG into
 * fields, and reports the code to the analytics helper. It sets success only for "000000". Other
 * codes cause a side effect: a login screen or dialog for "888889", an automatic re-login for
 * "888888", a long toast with a string resource matched to the code, or a toast of the reply's own
 * RSPMSG for unlisted codes. Callers run process() before reading the getters.
 */
package com.lk.td.pay.beans;

import android.content.Context;
import android.content.Intent;

import com.lk.td.pay.activity.LoginActivity;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.utils.LoginHelper;
import com.lk.td.pay.utils.UmengReportUtil;
import com.lk.td.pay.wedget.MyDialogActivity;
import com.lk.td.pay.zxb.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can read and set the protected code and detail fields. process() returns the same
 * object it was called on, so a caller can chain the getters straight off it.
 */
public class BasicResponse implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form's identity from changing when members are
     * added or reordered, as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 7314798688932428397L;
    /**
     * Starts false and is only set to true inside process() when RSPCOD is exactly "000000". It
     * therefore stays false before process() runs, when REP_BODY is absent, and for every other
     * code, including the two login codes.
     */
    private boolean success = false;

    /**
     * Filled from RSPCOD by process(). It stays null before that call, and also when REP_BODY is
     * missing, because the early return happens before the assignment.
     */
    protected String code;
    /**
     * Nothing in this class writes detail, so getDetail() returns null unless a subclass assigns
     * it.
     */
    protected String detail;

    // 完整的请求返回参数
    private JSONObject response;

    /**
     * Holds the reply's RSPMSG text. For a code with no dedicated branch, this same text is shown
     * in the toast.
     */
    private String message;

    /**
     * The REP_BODY object, kept so callers can read the other fields of a successful reply through
     * getBody().
     */
    private JSONObject body;

    /**
     * Reassigned on every process() call rather than captured once. The screen current at
     * processing time, not at construction time, therefore hosts the toasts and started
     * activities.
     */
    private Context context = null;

    /**
     * Only stores the reference; no parsing or UI work happens here, so it is cheap to build on
     * any thread. A null response is accepted here, and process() then returns null.
     */
    public BasicResponse(JSONObject response) {
        this.response = response;
    }

    /**
     * Returns this whenever a reply object was given, whether or not the code means success, so
     * callers must check isSuccess(). It returns null only when the constructor received null. The
     * result handling is a single if/else chain on the RSPCOD string, and the first branch whose
     * literal equals the code wins.
     */
    public BasicResponse process() throws JSONException {

        // The context is resolved before any branch so that every toast branch below has one to
        // load its string from. The static appContext is the fallback when no current screen
        // context is registered.
        context = MApplication.getInstance().getCurrentContext();
        if (context == null) {
            context = MApplication.appContext;
        }
        // A null reply skips all parsing and UI work and jumps to the null return in the else
        // branch.
        if (response != null) {
            // optJSONObject gives null both when REP_BODY is absent and when it holds something
            // other than an object, such as a string. Both cases lead to the early return below.
            body = response.optJSONObject("REP_BODY");
            if (body == null) {
                // This early exit leaves success false and code and message null, and it shows no
                // toast. A reply without REP_BODY is therefore silent to the user.
                return this;
            }
            // optString returns an empty string instead of throwing when the key is absent. A
            // reply with REP_BODY but no RSPCOD gets code "" and falls through to the final else
            // branch.
            message = body.optString("RSPMSG");
            code = body.optString("RSPCOD");
            // The analytics call is wrapped on its own, so any exception from reporting is printed
            // and processing continues. The user still sees the toast or login handling below.
            try {
                // The report uses the application context, not the screen context resolved above.
                // It sends the key "rspcod" with the code and its message as the event value.
                UmengReportUtil.reportEventWithKeyValue(MApplication.getInstance().getApplicationContext(),"rspcod", body.optString("RSPCOD"), body.optString(
                        "RSPMSG"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Codes are compared as strings, not numbers, so leading zeros matter. "000000"
            // matches here, but a value such as "0" would not, and it would instead reach the
            // final else branch and toast its RSPMSG.
            if (body.optString("RSPCOD").equals("000000")) {
                success = true;
            } else if (body.optString("RSPCOD").equals("888889")) {
                // logged in on another device: go to login, or show a dialog on the current screen
                success = false;
                // The whole branch is guarded so that any failure while starting an activity or
                // loading strings falls back to a plain toast of the same message.
                try {
                    // The current context is fetched again here instead of reusing the value
                    // resolved at the top, which may already hold the fallback appContext. A null
                    // here picks the path that needs no screen.
                    context = MApplication.getInstance().getCurrentContext();
                    if (context == null) {
                        // Starting an activity from the application context requires
                        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK then empties the existing task, so
                        // the login screen becomes the only one and Back does not return to the
                        // previous screens.
                        MApplication.getInstance().getApplicationContext().startActivity(
                                new Intent(MApplication.getInstance().getApplicationContext(), LoginActivity.class).setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } else {
                        // With a screen available, a relogin analytics event is recorded first,
                        // and then the dialog activity is started. The dialog receives its title
                        // and text through the "title" and "msg" extras.
                        UmengReportUtil.reportEventWithSubname(context,"relogin", context.getString(R.string.login_other_device));
                        // No task flags are set here, so the dialog is pushed on top of the
                        // current screen's task. The login decision is left to whatever
                        // MyDialogActivity does with it.
                        context.startActivity(new Intent(context, MyDialogActivity.class).putExtra("title",
                                context.getString(R.string.account_safe_title)).putExtra("msg", context.getString(
                                R.string.login_other_device)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached only when something in the try block threw. It uses the application
                    // context so it does not depend on the context that may have caused the
                    // failure.
                    ToastUtil.showLongToast(MApplication.getInstance().getApplicationContext().getString(R.string.login_other_device));
                }
            } else if (body.optString("RSPCOD").equals("888888")) {
                // session expired: log in again with the stored password
                success = false;
                // As in the branch above, failures in the re-login attempt are caught and turned
                // into a toast instead of reaching the caller.
                try {
                    // The context is fetched again so that the login helper gets a screen context
                    // when one exists, and the application context otherwise.
                    context = MApplication.getInstance().getCurrentContext();
                    if (context == null) {
                        // The stored password is read with a null default. If "loginPassWord" was
                        // never saved, LoginHelper.login receives null as the password.
                        LoginHelper.login(MApplication.getInstance().getApplicationContext(), AppConfig.custLogin,
                                MApplication.preferences.getString("loginPassWord", (String) null));
                    } else {
                        // Same call as the other branch, with the same AppConfig.custLogin account
                        // and stored password, but passing the current screen context.
                        LoginHelper.login(context, AppConfig.custLogin,
                                MApplication.preferences.getString("loginPassWord", (String) null));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Shown only when the re-login call or the preference read threw.
                    ToastUtil.showLongToast(MApplication.getInstance().getApplicationContext().getString(R.string.long_time_no_do_relogin));
                }
            } else if (body.optString("RSPCOD").equals("900000")) {
                // From here down, each known code shows a long toast whose text comes from a
                // string resource loaded through the context chosen at the top. These branches
                // never change success, which stays false. For example, RSPCOD "900000" matches
                // this branch and shows R.string.code_900000, and process() still returns this.
                ToastUtil.showLongToast(context.getString(R.string.code_900000));
            } else if (body.optString("RSPCOD").equals("900001")) {
                ToastUtil.showLongToast(context.getString(R.string.code_900001));
            } else if (body.optString("RSPCOD").equals("900002")) {
                ToastUtil.showLongToast(context.getString(R.string.code_900002));
            } else if (body.optString("RSPCOD").equals("900003")) {
                ToastUtil.showLongToast(context.getString(R.string.code_900003));
            } else if (body.optString("RSPCOD").equals("900004")) {
                ToastUtil.showLongToast(context.getString(R.string.code_9000004));
            } else if (body.optString("RSPCOD").equals("900006")) {
                ToastUtil.showLongToast(context.getString(R.string.code_900006));
            } else if (body.optString("RSPCOD").equals("900005")) {
                ToastUtil.showLongToast(context.getString(R.string.code_900005));
            } else if (body.optString("RSPCOD").equals("000101")) {
                // The 0001xx codes follow the same pattern: an exact string match selects one
                // string resource, and nothing else about the object changes.
                ToastUtil.showLongToast(context.getString(R.string.code_000101));
            } else if (body.optString("RSPCOD").equals("000102")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000102));
            } else if (body.optString("RSPCOD").equals("000103")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000103));
            } else if (body.optString("RSPCOD").equals("000201")) {
                // The 0002xx codes are split across several places in the chain and are not in
                // numeric order. Adding a code means searching the whole chain, since a duplicate
                // literal placed further down would never be reached.
                ToastUtil.showLongToast(context.getString(R.string.code_000201));
            } else if (body.optString("RSPCOD").equals("000202")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000202));
            } else if (body.optString("RSPCOD").equals("000204")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000204));
            } else if (body.optString("RSPCOD").equals("000205")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000205));
            } else if (body.optString("RSPCOD").equals("000206")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000206));
            } else if (body.optString("RSPCOD").equals("000207")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000207));
            } else if (body.optString("RSPCOD").equals("000208")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000208));
            }
            else if (body.optString("RSPCOD").equals("000212")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000212));
            } else if (body.optString("RSPCOD").equals("000213")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000213));
            } else if (body.optString("RSPCOD").equals("000214")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000214));
            } else if (body.optString("RSPCOD").equals("000215")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000215));
            } else if (body.optString("RSPCOD").equals("000216")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000216));
            } else if (body.optString("RSPCOD").equals("000209")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000209));
            } else if (body.optString("RSPCOD").equals("000210")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000210));
            } else if (body.optString("RSPCOD").equals("000211")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000211));
            } else if (body.optString("RSPCOD").equals("000217")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000217));
            } else if (body.optString("RSPCOD").equals("000222")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000222));
            } else if (body.optString("RSPCOD").equals("000223")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000223));
            } else if (body.optString("RSPCOD").equals("000224")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000224));
            } else if (body.optString("RSPCOD").equals("000225")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000225));
            } else if (body.optString("RSPCOD").equals("000226")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000226));
            } else if (body.optString("RSPCOD").equals("000227")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000227));
            } else if (body.optString("RSPCOD").equals("000228")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000228));
            } else if (body.optString("RSPCOD").equals("000218")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000218));
            } else if (body.optString("RSPCOD").equals("000219")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000219));
            } else if (body.optString("RSPCOD").equals("000220")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000220));
            } else if (body.optString("RSPCOD").equals("001008")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001008));
            } else if (body.optString("RSPCOD").equals("000411")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000411));
            } else if (body.optString("RSPCOD").equals("000412")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000412));
            } else if (body.optString("RSPCOD").equals("000913")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000913));
            } else if (body.optString("RSPCOD").equals("000301")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000301));
            } else if (body.optString("RSPCOD").equals("000303")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000303));
            } else if (body.optString("RSPCOD").equals("000304")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000304));
            } else if (body.optString("RSPCOD").equals("000701")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000701));
            } else if (body.optString("RSPCOD").equals("000811")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000811));
            } else if (body.optString("RSPCOD").equals("000812")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000812));
            } else if (body.optString("RSPCOD").equals("000813")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000813));
            } else if (body.optString("RSPCOD").equals("000814")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000814));
            } else if (body.optString("RSPCOD").equals("000815")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000815));
            } else if (body.optString("RSPCOD").equals("000816")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000816));
            } else if (body.optString("RSPCOD").equals("000817")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000817));
            } else if (body.optString("RSPCOD").equals("001001")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001001));
            } else if (body.optString("RSPCOD").equals("001002")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001002));
            } else if (body.optString("RSPCOD").equals("001003")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001003));
            } else if (body.optString("RSPCOD").equals("001004")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001004));
            } else if (body.optString("RSPCOD").equals("001005")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001005));
            } else if (body.optString("RSPCOD").equals("001101")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001101));
            } else if (body.optString("RSPCOD").equals("001102")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001102));
            } else if (body.optString("RSPCOD").equals("001103")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001103));
            } else if (body.optString("RSPCOD").equals("001104")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001104));
            } else if (body.optString("RSPCOD").equals("001105")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001105));
            } else if (body.optString("RSPCOD").equals("001106")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001106));
            } else if (body.optString("RSPCOD").equals("001107")) {
                ToastUtil.showLongToast(context.getString(R.string.code_001107));
            } else if (body.optString("RSPCOD").equals("100101")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100101));
            } else if (body.optString("RSPCOD").equals("100201")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100201));
            } else if (body.optString("RSPCOD").equals("100202")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100202));
            } else if (body.optString("RSPCOD").equals("100203")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100203));
            } else if (body.optString("RSPCOD").equals("100208")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100208));
            } else if (body.optString("RSPCOD").equals("100209")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100209));
            } else if (body.optString("RSPCOD").equals("100205")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100205));
            } else if (body.optString("RSPCOD").equals("100301")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100301));
            } else if (body.optString("RSPCOD").equals("100302")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100302));
            } else if (body.optString("RSPCOD").equals("100303")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100303));
            } else if (body.optString("RSPCOD").equals("100401")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100401));
            } else if (body.optString("RSPCOD").equals("100402")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100402));
            } else if (body.optString("RSPCOD").equals("100501")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100501));
            } else if (body.optString("RSPCOD").equals("100502")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100502));
            } else if (body.optString("RSPCOD").equals("100099")) {
                // Unlike its neighbours, this code uses the shared trade_fail string rather than a
                // resource named after the code. Other codes that should show the same text can
                // point at the same resource.
                ToastUtil.showLongToast(context.getString(R.string.trade_fail));
            } else if (body.optString("RSPCOD").equals("100001")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100001));
            } else if (body.optString("RSPCOD").equals("100002")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100002));
            } else if (body.optString("RSPCOD").equals("100003")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100003));
            } else if (body.optString("RSPCOD").equals("100004")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100004));
            } else if (body.optString("RSPCOD").equals("100005")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100005));
            } else if (body.optString("RSPCOD").equals("100006")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100006));
            } else if (body.optString("RSPCOD").equals("100011")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100011));
            } else if (body.optString("RSPCOD").equals("100013")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100013));
            } else if (body.optString("RSPCOD").equals("100014")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100014));
            } else if (body.optString("RSPCOD").equals("100015")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100015));
            } else if (body.optString("RSPCOD").equals("100016")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100016));
            } else if (body.optString("RSPCOD").equals("100017")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100017));
            } else if (body.optString("RSPCOD").equals("100018")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100018));
            } else if (body.optString("RSPCOD").equals("100019")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100019));
            } else if (body.optString("RSPCOD").equals("100020")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100020));
            } else if (body.optString("RSPCOD").equals("100021")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100021));
            } else if (body.optString("RSPCOD").equals("100022")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100022));
            } else if (body.optString("RSPCOD").equals("100023")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100023));
            } else if (body.optString("RSPCOD").equals("100024")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100024));
            } else if (body.optString("RSPCOD").equals("100025")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100025));
            } else if (body.optString("RSPCOD").equals("100026")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100026));
            } else if (body.optString("RSPCOD").equals("100027")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100027));
            } else if (body.optString("RSPCOD").equals("100028")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100028));
            } else if (body.optString("RSPCOD").equals("100029")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100029));
            } else if (body.optString("RSPCOD").equals("100030")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100030));
            } else if (body.optString("RSPCOD").equals("100031")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100031));
            } else if (body.optString("RSPCOD").equals("100032")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100032));
            } else if (body.optString("RSPCOD").equals("100033")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100033));
            } else if (body.optString("RSPCOD").equals("100034")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100034));
            } else if (body.optString("RSPCOD").equals("100035")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100035));
            } else if (body.optString("RSPCOD").equals("100036")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100036));
            } else if (body.optString("RSPCOD").equals("100037")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100037));
            } else if (body.optString("RSPCOD").equals("100038")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100038));
            } else if (body.optString("RSPCOD").equals("100039")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100039));
            } else if (body.optString("RSPCOD").equals("100040")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100040));
            } else if (body.optString("RSPCOD").equals("100041")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100041));
            } else if (body.optString("RSPCOD").equals("100042")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100042));
            } else if (body.optString("RSPCOD").equals("100043")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100043));
            } else if (body.optString("RSPCOD").equals("100044")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100044));
            } else if (body.optString("RSPCOD").equals("100045")) {
                ToastUtil.showLongToast(context.getString(R.string.code_10045));
            } else if (body.optString("RSPCOD").equals("100050")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100050));
            } else if (body.optString("RSPCOD").equals("100051")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100051));
            } else if (body.optString("RSPCOD").equals("100053")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100053));
            } else if (body.optString("RSPCOD").equals("100054")) {
                ToastUtil.showLongToast(context.getString(R.string.code_10054));
            } else if (body.optString("RSPCOD").equals("100056")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100056));
            } else if (body.optString("RSPCOD").equals("100057")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100057));
            } else if (body.optString("RSPCOD").equals("100058")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100058));
            } else if (body.optString("RSPCOD").equals("100059")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100059));
            } else if (body.optString("RSPCOD").equals("100060")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100060));
            } else if (body.optString("RSPCOD").equals("100062")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100062));
            } else if (body.optString("RSPCOD").equals("100064")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100064));
            } else if (body.optString("RSPCOD").equals("100065")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100065));
            } else if (body.optString("RSPCOD").equals("100066")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100066));
            } else if (body.optString("RSPCOD").equals("100067")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100067));
            } else if (body.optString("RSPCOD").equals("100069")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100069));
            } else if (body.optString("RSPCOD").equals("100070")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100070));
            } else if (body.optString("RSPCOD").equals("100071")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100071));
            } else if (body.optString("RSPCOD").equals("100072")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100072));
            } else if (body.optString("RSPCOD").equals("100073")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100073));
            } else if (body.optString("RSPCOD").equals("100077")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100077));
            } else if (body.optString("RSPCOD").equals("100078")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100078));
            } else if (body.optString("RSPCOD").equals("100082")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100082));
            } else if (body.optString("RSPCOD").equals("100084")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100084));
            } else if (body.optString("RSPCOD").equals("100088")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100088));
            } else if (body.optString("RSPCOD").equals("100086")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100086));
            } else if (body.optString("RSPCOD").equals("100087")) {
                ToastUtil.showLongToast(context.getString(R.string.code_100087));
            } else if (body.optString("RSPCOD").equals("030001")) {
                ToastUtil.showLongToast(context.getString(R.string.code_030001));
            } else if (body.optString("RSPCOD").equals("030002")) {
                ToastUtil.showLongToast(context.getString(R.string.code_030002));
            } else if (body.optString("RSPCOD").equals("030003")) {
                ToastUtil.showLongToast(context.getString(R.string.code_030003));
            } else if (body.optString("RSPCOD").equals("030004")) {
                ToastUtil.showLongToast(context.getString(R.string.code_030004));
            } else if (body.optString("RSPCOD").equals("080001")) {
                ToastUtil.showLongToast(context.getString(R.string.code_080001));
            } else if (body.optString("RSPCOD").equals("080003")) {
                ToastUtil.showLongToast(context.getString(R.string.code_080003));
            } else if (body.optString("RSPCOD").equals("080004")) {
                ToastUtil.showLongToast(context.getString(R.string.code_080004));
            } else if (body.optString("RSPCOD").equals("080005")) {
                ToastUtil.showLongToast(context.getString(R.string.code_080005));
            } else if (body.optString("RSPCOD").equals("080006")) {
                ToastUtil.showLongToast(context.getString(R.string.code_080006));
            }

            else if (body.optString("RSPCOD").equals("060000")) {
                ToastUtil.showLongToast(context.getString(R.string.code_060000));
            } else if (body.optString("RSPCOD").equals("060001")) {
                ToastUtil.showLongToast(context.getString(R.string.code_0600001));
            } else if (body.optString("RSPCOD").equals("060002")) {
                ToastUtil.showLongToast(context.getString(R.string.code_060002));
            } else if (body.optString("RSPCOD").equals("060003")) {
                ToastUtil.showLongToast(context.getString(R.string.code_060003));
            } else if (body.optString("RSPCOD").equals("000821")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000821));
            } else if (body.optString("RSPCOD").equals("000822")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000822));
            } else if (body.optString("RSPCOD").equals("000823")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000823));
            } else if (body.optString("RSPCOD").equals("000825")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000825));
            } else if (body.optString("RSPCOD").equals("000826")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000826));
            } else if (body.optString("RSPCOD").equals("200313")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200313));
            } else if (body.optString("RSPCOD").equals("200314")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200314));
            } else if (body.optString("RSPCOD").equals("200334")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200334));
            } else if (body.optString("RSPCOD").equals("200345")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200345));
            } else if (body.optString("RSPCOD").equals("200338")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200338));
            } else if (body.optString("RSPCOD").equals("200340")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200340));
            } else if (body.optString("RSPCOD").equals("200343")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200343));
            } else if (body.optString("RSPCOD").equals("200351")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200351));
            } else if (body.optString("RSPCOD").equals("200354")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200354));
            } else if (body.optString("RSPCOD").equals("200355")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200355));
            } else if (body.optString("RSPCOD").equals("200359")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200358));
            } else if (body.optString("RSPCOD").equals("200361")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200361));
            } else if (body.optString("RSPCOD").equals("200362")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200362));
            } else if (body.optString("RSPCOD").equals("200365")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200365));
            } else if (body.optString("RSPCOD").equals("200368")) {
                // This code shares the trade_overtime string instead of having a resource named
                // after its digits.
                ToastUtil.showLongToast(context.getString(R.string.trade_overtime));
            } else if (body.optString("RSPCOD").equals("200375")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200375));
            } else if (body.optString("RSPCOD").equals("200398")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200398));
            } else if (body.optString("RSPCOD").equals("200399")) {
                ToastUtil.showLongToast(context.getString(R.string.code_200399));
            } else if (body.optString("RSPCOD").equals("2003A0")) {
                ToastUtil.showLongToast(context.getString(R.string.code_2003A0));
            } else if (body.optString("RSPCOD").equals("000299")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000299));
            } else if (body.optString("RSPCOD").equals("000230")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000230));
            } else if (body.optString("RSPCOD").equals("000231")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000231));
            } else if (body.optString("RSPCOD").equals("000232")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000232));
            } else if (body.optString("RSPCOD").equals("000233")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000233));
            } else if (body.optString("RSPCOD").equals("000234")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000234));
            } else if (body.optString("RSPCOD").equals("000235")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000235));
            } else if (body.optString("RSPCOD").equals("000236")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000236));
            } else if (body.optString("RSPCOD").equals("000237")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000237));
            } else if (body.optString("RSPCOD").equals("000238")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000238));
            } else if (body.optString("RSPCOD").equals("000240")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000240));
            } else if (body.optString("RSPCOD").equals("000242")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000242));
            } else if (body.optString("RSPCOD").equals("000243")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000243));
            } else if (body.optString("RSPCOD").equals("000337")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000337));
            } else if (body.optString("RSPCOD").equals("000253")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000253));
            } else if (body.optString("RSPCOD").equals("000244")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000244));
            } else if (body.optString("RSPCOD").equals("000245")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000245));
            } else if (body.optString("RSPCOD").equals("000246")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000246));
            } else if (body.optString("RSPCOD").equals("000247")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000247));
            } else if (body.optString("RSPCOD").equals("000248")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000248));
            } else if (body.optString("RSPCOD").equals("000249")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000249));
            } else if (body.optString("RSPCOD").equals("000250")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000250));
            } else if (body.optString("RSPCOD").equals("000254")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000254));
            } else if (body.optString("RSPCOD").equals("000255")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000255));
            } else if (body.optString("RSPCOD").equals("000256")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000256));
            } else if (body.optString("RSPCOD").equals("000257")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000257));
            } else if (body.optString("RSPCOD").equals("000258")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000258));
            } else if (body.optString("RSPCOD").equals("000260")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000260));
            } else if (body.optString("RSPCOD").equals("000261")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000261));
            } else if (body.optString("RSPCOD").equals("000262")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000262));
            } else if (body.optString("RSPCOD").equals("000263")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000263));
            } else if (body.optString("RSPCOD").equals("000264")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000264));
            } else if (body.optString("RSPCOD").equals("000267")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000267));
            } else if (body.optString("RSPCOD").equals("000268")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000268));
            } else if (body.optString("RSPCOD").equals("000269")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000269));
            } else if (body.optString("RSPCOD").equals("000271")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000271));
            } else if (body.optString("RSPCOD").equals("000273")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000273));
            } else if (body.optString("RSPCOD").equals("000274")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000274));
            } else if (body.optString("RSPCOD").equals("000275")) {
                ToastUtil.showLongToast(context.getString(R.string.code_000275));
            } else {
                ToastUtil.showLongToast(body.optString("RSPMSG"));
            }
        } else {
            // Returning null rather than this is how the caller learns that no reply object was
            // given. The caller must check for null before calling isSuccess() on the result.
            return null;
        }
        // Reached for every code once REP_BODY exists, success or failure, after any toast, dialog
        // or re-login has been started.
        return this;
    }

    /**
     * @return the code
     */
    public String getCode() {
        // Null before process(), and also when REP_BODY was missing. It is an empty string when
        // REP_BODY lacked RSPCOD.
        return code;
    }

    /**
     * @return the detail
     */
    public String getDetail() {
        // Only a subclass can give this a value, since process() never writes detail.
        return detail;
    }

    /**
     * @return the success
     */
    public boolean isSuccess() {
        // Meaningful only after process(). Before that call, and for every code other than
        // "000000", it returns false.
        return success;
    }

    public String getMessage() {
        // Holds RSPMSG after process(). It is null when REP_BODY was absent and an empty string
        // when the key was missing.
        return message;
    }

    /**
     * @return the body
     */
    public JSONObject getBody() {
        // Returns the stored object itself rather than a copy, so changes a caller makes to it are
        // seen by every later getBody() call on this instance.
        return body;
    }


}
