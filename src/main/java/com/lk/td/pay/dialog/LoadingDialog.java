/*
 * Shows a full-screen loading dialog with no title bar, whose text is the application's waiting
 * string.
 */
package com.lk.td.pay.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.lk.td.pay.golbal.MApplication;
import com.lk.td.pay.zxb.R;

/**
 * 公共Loading dialog
 */
public class LoadingDialog extends Dialog {

    /**
     * Resolved from MApplication.context after super() and before initViews runs, so that context
     * must be set before any instance is built.
     */
    private String waitingText = MApplication.context.getString(R.string.waiting);

    private TextView loadingText;

    public LoadingDialog(Context context) {
        super(context, R.style.FullScreenDialogAct);
        initViews();
    }


    private void initViews() {
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_loading_dialog);
        loadingText = (TextView) findViewById(R.id.tv_common_dialog_loading);
        loadingText.setText(waitingText);
    }
}
