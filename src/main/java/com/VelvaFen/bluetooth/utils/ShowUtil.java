/*
 * Static helpers that show centered toasts and simple alert dialogs; the last dialog from
 * showDialog is kept in a static field so that stopDialog can dismiss it later.
 */
package com.VelvaFen.bluetooth.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ShowUtil {
	private static AlertDialog.Builder diaBuilder ;
	private static AlertDialog create;
	public static void showToast(Context Context, String text, int length){
		Toast toast = Toast.makeText(Context, text, length);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static void showNetError(Context Context){
		Toast toast = Toast.makeText(Context, "当前网路不可用，请连接网络再试", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	public static void closeDialog(Dialog dialog){
		if(dialog != null){
			dialog.dismiss();
		}
	}
	public static AlertDialog showDialog(Activity context,String text){
		diaBuilder = new AlertDialog.Builder(context);
		create = diaBuilder.create();
		create.setMessage(text);
		create.show();
		return create;
	}
	public static void stopDialog(){
		// Dismisses only the dialog from the most recent showDialog call, which must have happened
		// before this.
		create.dismiss();
	}
}
