/*
 * Shared dialogs for the app's screens. One progress dialog is held statically together with the
 * context that owns it. showProgress reuses it only while it is showing for that same context;
 * otherwise it dismisses it and creates a new one. Showing and dismissing run on the UI thread
 * when the context is an Activity. Every alert, confirmation and guide dialog goes through
 * showDialog, which builds a GenericDialog whose confirm button dismisses before running the
 * optional listener. The password check reads the stored login password from preferences and
 * accepts the typed text or its MD5 digest.
 */
package com.lk.td.pay.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lk.td.pay.activity.BindKuaiJieActivity;
import com.lk.td.pay.activity.SetPayPwdActivity;
import com.lk.td.pay.activity.SmallFreePwdActivity;
import com.lk.td.pay.callback.ActionCallback;
import com.lk.td.pay.dialog.GenericDialog;
import com.lk.td.pay.dialog.LoadingDialog;
import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.toast.ToastUtil;
import com.lk.td.pay.zxb.R;

/**
 * 公共对话框：提示、确认、进度、登录密码校验、图片说明，以及引导设置支付密码/绑定快捷卡/小额免密/客服电话
 */
public class DialogUtils {

	/**
	 * The one progress dialog; showProgress while it shows only changes its text.
	 */
	private static LoadingDialog progressDialog;
	/**
	 * Compared by identity, so a call from another screen replaces the dialog instead of writing
	 * its text into the dialog of the first screen.
	 */
	private static Context progressOwner;

	public interface CheckPwdCallback {
		void onVerified(boolean verified);
	}

	/* 进度框 */

	public static void showProgress(final Context context, CharSequence title, final CharSequence message) {
		// With an Activity the task is posted to its UI thread; with any other context it runs at
		// once on the caller's thread.
		runOnUi(context, new Runnable() {
			@Override
			public void run() {
				// E.g. screen A shows a dialog, then screen B calls: A's dialog is dismissed and B
				// gets a new one. A call from A while its dialog is showing only changes the text.
				if (progressDialog == null || !progressDialog.isShowing() || progressOwner != context) {
					dismissProgressNow();
					progressDialog = new LoadingDialog(context);
					progressOwner = context;
					// Back and outside taps cannot close it, so only dismissProgress does.
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
				((TextView) progressDialog.findViewById(R.id.tv_common_dialog_loading)).setText(message);
			}
		});
	}

	public static void dismissProgress(Context context) {
		runOnUi(context, new Runnable() {
			@Override
			public void run() {
				dismissProgressNow();
			}
		});
	}

	public static void dismiss(Context context) {
		dismissProgress(context);
	}

	/**
	 * Clears both fields even when nothing is showing, so the next showProgress always creates a
	 * fresh dialog.
	 */
	private static void dismissProgressNow() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		progressOwner = null;
	}

	/* 提示与确认 */

	public static void showAlert(Context context, CharSequence title, CharSequence message) {
		// Without a listener the dialog has one button, and that button only closes it.
		showDialog(context, title, message, context.getString(R.string.comfirm), null);
	}

	public static void showMessage(Activity activity, CharSequence message) {
		showAlert(activity, activity.getString(R.string.prompt), message);
	}

	public static void showApproveDialog(Context context, CharSequence message) {
		showAlert(context, context.getString(R.string.prompt), message);
	}

	/**
	 * The activity finishes when the message is closed.
	 */
	public static void showMessageAndFinish(final Activity activity, CharSequence message) {
		GenericDialog dialog = showDialog(activity, activity.getString(R.string.prompt), message,
				activity.getString(R.string.comfirm), null);
		// Back cannot close it; the button's dismiss then triggers the finish below.
		dialog.setCancelable(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.finish();
			}
		});
	}

	/**
	 * Confirm closes the dialog, then runs listener; cancel only closes it.
	 */
	public static void showConfirmDialog(Context context, CharSequence title, CharSequence message,
			DialogInterface.OnClickListener listener) {
		showDialog(context, title, message, context.getString(R.string.comfirm), listener);
	}

	/* 引导 */

	/**
	 * No pay password yet: "go set" opens its first setting; fromTrade goes with it, so that a
	 * payment carries on afterwards.
	 */
	public static void showSetPayPwdDialog(final Activity activity, final boolean fromTrade) {
		showDialog(activity, activity.getString(R.string.prompt), activity.getString(R.string.unset_pay_pwd),
				activity.getString(R.string.go_set), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, SetPayPwdActivity.class)
								.putExtra("firstSetting", true).putExtra("fromtrade", fromTrade));
					}
				});
	}

	public static void showBindKuaiJieDialog(final Context context) {
		showDialog(context, context.getString(R.string.prompt), context.getString(R.string.kuaijie_not_bind),
				context.getString(R.string.comfirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, BindKuaiJieActivity.class));
					}
				});
	}

	/**
	 * Shown before the first small-amount payment; it is shown once, and "go set" opens the
	 * small-amount password-free setting.
	 */
	public static void showFreePwdSettingDialog(final Context context) {
		// Cleared before showing, so the dialog is not offered again even if the user cancels.
		MApplication.prefs.putBoolean("isfirstSmallFree", false);
		showDialog(context, context.getString(R.string.prompt), context.getString(R.string.first_small_free_title),
				context.getString(R.string.go_set), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, SmallFreePwdActivity.class));
					}
				});
	}

	/**
	 * The customer service hotline; confirm opens the dialer with it.
	 */
	public static void showDeleteDialog(final Context context) {
		final String tel = context.getString(R.string.server_tel);
		showDialog(context, context.getString(R.string.customer_service_hotline), tel,
				context.getString(R.string.comfirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_DIAL only fills in the number in the dialer; the user still
						// places the call.
						context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
					}
				});
	}

	/**
	 * One button closes the dialog and runs listener (when given); a second one, cancel, only
	 * closes it.
	 */
	private static GenericDialog showDialog(Context context, CharSequence title, CharSequence message,
			CharSequence buttonText, final DialogInterface.OnClickListener listener) {
		DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		// Without a listener, confirm is the same close action as cancel.
		DialogInterface.OnClickListener confirm = close;
		if (listener != null) {
			confirm = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					listener.onClick(dialog, which);
				}
			};
		}
		// The cancel label is passed only when a listener is given; the third button's text and
		// action are null.
		GenericDialog dialog = GenericDialog.createWithThreeButtons(context, title, message, buttonText, confirm,
				listener == null ? null : context.getString(R.string.cancel), close, null, null);
		dialog.show();
		return dialog;
	}

	/* 登录密码校验 */

	/**
	 * Asks for the login password and compares it with the one stored at login, which is kept
	 * encrypted, or as the server's digest after an SMS login.
	 */
	public static void showCheckPwdDialog(final Activity activity, final CheckPwdCallback callback) {
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_edittext, null);
		final EditText pwdEdit = (EditText) view.findViewById(R.id.dialog_edittext_et);
		pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(activity).setTitle(R.string.input_login_pwd).setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leading and trailing spaces are dropped before the comparison.
						boolean verified = isLoginPassword(pwdEdit.getText().toString().trim());
						if (!verified) {
							ToastUtil.showShortToastOnUi(activity, activity.getString(R.string.pwd_wrong));
						}
						// Called with true or false after confirm; cancel closes the dialog
						// without calling it.
						callback.onVerified(verified);
					}
				}).show();
	}

	static boolean isLoginPassword(String typed) {
		// A missing stored value gives null, and the check fails.
		String stored = MApplication.preferences.getString("loginPassWord", (String) null);
		if (StringUtils.isBlank(typed) || StringUtils.isBlank(stored)) {
			return false;
		}
		String password = AesCipherUtil.decrypt("AES_KEY_PLACEHOLDER", stored);
		// When decryption yields nothing, the stored value is taken as it is, which covers a
		// digest stored after an SMS login.
		password = StringUtils.isBlank(password) ? stored : password;
		// Accepts a plain match or a digest match, e.g. typed "abc123" against a decrypted
		// "abc123", or MD5("abc123") against a stored digest.
		return typed.equals(password) || CryptoUtil.encrypt(typed).equals(password);
	}

	/* 图片说明 */

	/**
	 * Shows the picture; a tap on it closes the dialog and then runs callback (when given).
	 * With cancelable false only that tap closes it.
	 */
	public static void showPhotoDialog(Context context, int imageRes, boolean cancelable, final ActionCallback callback) {
		final Dialog dialog = new Dialog(context, R.style.BaseDialog);
		dialog.setContentView(R.layout.dialog_phote);
		ImageView imageView = (ImageView) dialog.findViewById(R.id.img_dialog_icon);
		imageView.setImageResource(imageRes);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (callback != null) {
					callback.onAction();
				}
			}
		});
		// One flag drives both back and outside taps, so with false only the tap on the picture
		// closes the dialog.
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
	}

	/**
	 * The Activity check decides the thread: only an Activity can post to the UI thread, so any
	 * other context runs the task inline.
	 */
	private static void runOnUi(Context context, Runnable task) {
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(task);
		} else {
			task.run();
		}
	}
}
