/*
 * Builds full-screen translucent, untitled dialogs from fixed layouts: a two-button confirm
 * dialog, two one-button message dialogs and a loading dialog. Each method creates a fresh Dialog,
 * requests no title, sets a layout, then fills the title and message views and wires the buttons
 * by id. The confirm dialog is returned unshown, so the caller must show it. The other methods
 * call show themselves.
 */
package com.zaldalia.p27.un.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lk.td.pay.zxb.R;

public class MyDialog {

	public static Dialog showCustomMessageOkAndCancel(Context context, String pTitle, String pMsg, View.OnClickListener okListener) {
		final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

		// The no-title feature must be requested before content is added to the window, which is
		// why it comes before setContentView here.
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.activity_credit_card_check);
		((TextView) lDialog.findViewById(R.id.dialogTitle)).setText(pTitle);
		((TextView) lDialog.findViewById(R.id.dialogMessage)).setText(pMsg);
		Button ok = ((Button) lDialog.findViewById(R.id.btnLeft));
		ok.setText(R.string.ok);
		// The caller's listener is attached as is, not wrapped, so the dialog stays open after OK
		// unless that listener dismisses it.
		ok.setOnClickListener(okListener);

		Button cancel = ((Button) lDialog.findViewById(R.id.btnRight));
		cancel.setText(R.string.cancel);
		// Cancel only dismisses, and nothing is reported back to the caller.
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				lDialog.dismiss();
			}
		});
		return lDialog;
	}

	public static void showCustomMessageOK(Activity context, String pTitle, String pMsg) {
		final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.activity_credit_check);
		((TextView) lDialog.findViewById(R.id.dialogTitle)).setText(pTitle);
		((TextView) lDialog.findViewById(R.id.dialogMessage)).setText(pMsg);
		((Button) lDialog.findViewById(R.id.btnBottom)).setText(R.string.ok);
		((Button) lDialog.findViewById(R.id.btnBottom)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				lDialog.dismiss();
			}
		});

		// Any exception from show is printed and swallowed, so the caller gets no sign that the
		// dialog did not appear.
		try {
			lDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Dialog showCustomMessageOK(Activity context, String pTitle, String pMsg, View.OnClickListener okListener) {
		final Dialog lDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.activity_credit_check);
		((TextView) lDialog.findViewById(R.id.dialogTitle)).setText(pTitle);
		((TextView) lDialog.findViewById(R.id.dialogMessage)).setText(pMsg);
		((Button) lDialog.findViewById(R.id.btnBottom)).setText(R.string.ok);
		((Button) lDialog.findViewById(R.id.btnBottom)).setOnClickListener(okListener);

		try {
			lDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return lDialog;
	}

	public static Dialog showProgressDialog(Context context, String message) {
		final Dialog pd = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Unlike the other methods, this one shows the dialog before setting its layout; the
		// loading text view is looked up in that layout afterwards.
		pd.show();
		pd.setContentView(R.layout.activity_help);

		TextView tv_mess = (TextView) pd.findViewById(R.id.tvLoading);
		tv_mess.setText(message);

		return pd;
	}
}
