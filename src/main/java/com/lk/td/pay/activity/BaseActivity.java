/*
 * Base class for the app's screens. It records the screen just created or resumed in shared static
 * fields, registers each screen with MApplication, and owns one lazily created loading dialog.
 * Most public methods are aliases that lead into three paths: showLoadingDialog and
 * dismissLoadingDialog for the loading box, handleRequestError for a long network-error toast, and
 * showToast or the private showTipDialog for messages. Subclasses must call super in onCreate and
 * onResume so the static fields stay current. onDestroy dismisses the dialog and clears the fields
 * only when this screen is still the current one.
 */
package com.lk.td.pay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lk.td.pay.dialog.LoadingDialog;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.zxb.R;

/**
 * 界面基类：当前界面、加载框、提示信息
 */
public class BaseActivity extends FragmentActivity {
	/**
	 * 当前在前台的界面，在生命周期中更新；各界面以不同的名字使用它
	 */
	public static Activity currentActivity, sActivity, activity, topActivity, mActivity, _activity, BCAAState;
	/**
	 * This second group of aliases is also typed as Activity. setCurrent writes the same activity,
	 * or null, to every one of them, so reading any alias gives the same screen.
	 */
	public static Activity context, appContext, activityContext, currentContext, mContext, sContext, ctx,
			baseContext, scanContext;

	/**
	 * Created by the first showLoadingDialog call and then reused. There is one per screen
	 * instance, and it is never exposed through the static fields.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * One chained assignment sets every alias, so the aliases can never disagree. Passing null
	 * clears them all.
	 */
	private static void setCurrent(Activity a) {
		currentActivity = sActivity = activity = topActivity = mActivity = _activity = BCAAState = a;
		context = appContext = activityContext = currentContext = mContext = sContext = ctx = baseContext = scanContext = a;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here as well as in onResume, so a screen counts as current from creation, before it
		// first comes to the foreground.
		setCurrent(this);
		MApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns to the foreground, taking the fields back from
		// whichever screen set them last.
		setCurrent(this);
	}

	@Override
	protected void onDestroy() {
		// Dismissing before the window goes away avoids leaving a shown dialog attached to a
		// destroyed activity.
		dismissLoadingDialog();
		MApplication.getInstance().removeActivity(this);
		// Clears the fields only if no later screen has claimed them. For example, if A opens B
		// and B is created before A is destroyed, A's onDestroy leaves B as current.
		if (currentActivity == this) {
			setCurrent(null);
		}
		super.onDestroy();
	}

	/**
	 * The generic return type lets callers assign the result without writing a cast. A wrong
	 * target type fails with ClassCastException at the caller's assignment, not inside this
	 * method.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		return (T) findViewById(id);
	}

	/* 加载框 */

	public void showLoadingDialog() {
		// A finishing activity should not show a new window, so the request is dropped silently.
		if (isFinishing()) {
			return;
		}
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		// Repeated calls show a single dialog. There is no count of open requests, so one dismiss
		// closes it even after several shows.
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void showLoading() {
		showLoadingDialog();
	}

	public void showProgress() {
		showLoadingDialog();
	}

	public void onRequestStart() {
		showLoadingDialog();
	}

	public void onStartLoad() {
		showLoadingDialog();
	}

	public void hideLoading() {
		dismissLoadingDialog();
	}

	public void dismissLoading() {
		dismissLoadingDialog();
	}

	public void dismissProgress() {
		dismissLoadingDialog();
	}

	public void stopLoading() {
		dismissLoadingDialog();
	}

	public void hideProgress() {
		dismissLoadingDialog();
	}

	public void dismissDialog() {
		dismissLoadingDialog();
	}

	public void hideLoadingDialog() {
		dismissLoadingDialog();
	}

	public void closeLoadingDialog() {
		dismissLoadingDialog();
	}

	public void cancelLoading() {
		dismissLoadingDialog();
	}

	public void closeLoading() {
		dismissLoadingDialog();
	}

	/**
	 * Closes a caller-supplied dialog as well as this screen's loading dialog. A null or hidden
	 * dialog is skipped.
	 */
	public void closeLoading(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dismissLoadingDialog();
	}

	public void progressDialogDismiss() {
		dismissLoadingDialog();
	}

	public void onFinishLoad() {
		dismissLoadingDialog();
	}

	public void onRequestFinish() {
		dismissLoadingDialog();
	}

	public void onFinishNetwork() {
		dismissLoadingDialog();
	}

	public void onFinish() {
		dismissLoadingDialog();
	}

	public void cancelRequest() {
		dismissLoadingDialog();
	}

	/* 请求失败 */

	public void handleRequestError() {
		// Shows a long toast with the generic net_erro string. It takes no message, so any error
		// text a caller holds is not shown. Every alias in this group ends here.
		ToastUtil.showLongToastOnUi(this, getString(R.string.net_erro));
	}

	public void showRequestError() {
		handleRequestError();
	}

	public void showNetworkError() {
		handleRequestError();
	}

	public void handleNetError() {
		handleRequestError();
	}

	public void onRequestFailed() {
		handleRequestError();
	}

	public void onRequestError() {
		handleRequestError();
	}

	public void showRequestFailed() {
		handleRequestError();
	}

	public void onNetError() {
		handleRequestError();
	}

	public void handleNetworkError() {
		handleRequestError();
	}

	public void handleRequestFailure() {
		handleRequestError();
	}

	public void onLoadError() {
		handleRequestError();
	}

	public void onNetworkError() {
		handleRequestError();
	}

	public void logoutOnError() {
		handleRequestError();
	}

	/* 提示信息 */

	public void showToast(CharSequence message) {
		// Short toast through ToastUtil's UI-thread variant. Each single-argument alias in this
		// group forwards here.
		ToastUtil.showShortToastOnUi(this, message);
	}

	public void showMessage(CharSequence message) {
		showToast(message);
	}

	public void showAlert(CharSequence message) {
		showToast(message);
	}

	public void showError(CharSequence message) {
		showToast(message);
	}

	public void showErrorMessage(CharSequence message) {
		showToast(message);
	}

	public void saveLoginInfo(CharSequence message) {
		showToast(message);
	}

	public void showMessageDialog(CharSequence message) {
		showMessageDialog(this, message);
	}

	/**
	 * The variants that take an owner let a caller show the dialog on another activity, for
	 * example one read from the static fields.
	 */
	public void showMessageDialog(Activity owner, CharSequence message) {
		showTipDialog(owner, null, message);
	}

	public void showErrorDialog(Activity owner, CharSequence message) {
		showTipDialog(owner, null, message);
	}

	public void showFailureMessage(Activity owner, CharSequence message) {
		showTipDialog(owner, null, message);
	}

	public void showErrorDialog(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void showMessage(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void showMessage(Activity owner, CharSequence message) {
		showTipDialog(owner, null, message);
	}

	public void showMessageDialog(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void showErrorMessage(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void showTipDialog(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void onPosNotConnected(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void showAlertDialog(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void showAlert(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void showTip(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void onCommandFailed(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	public void showOperationStatus(CharSequence title, CharSequence message) {
		showTipDialog(this, title, message);
	}

	/**
	 * Static, so it depends only on owner. It returns silently when owner is null or finishing;
	 * otherwise it posts to owner's UI thread, so any thread may call it. A null title leaves the
	 * dialog untitled, and the OK button only closes it.
	 */
	private static void showTipDialog(final Activity owner, final CharSequence title, final CharSequence message) {
		if (owner == null || owner.isFinishing()) {
			return;
		}
		owner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(owner).setTitle(title).setMessage(message)
						.setPositiveButton(R.string.ok, null).show();
			}
		});
	}
}
