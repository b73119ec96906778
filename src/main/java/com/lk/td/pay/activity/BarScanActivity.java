/*
 * Scans a POS serial code with the camera and decoding set up by BaseScanActivity, then returns
 * the decoded text to the caller as the resultString extra with RESULT_OK.
 */
package com.lk.td.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.Result;
import com.lk.td.pay.wedget.CommonTitleBar;
import com.lk.td.pay.zxb.R;

public class BarScanActivity extends BaseScanActivity {
    @Override
    public void handleDecode(Result result, Bitmap barcode) {
        String resultString = result.getText();
        if (resultString.equals("")) {
            Toast.makeText(this, getString(R.string.scan_fail), Toast.LENGTH_SHORT)
                    .show();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("resultString", resultString);
            Intent resultIntent = new Intent();
            resultIntent.putExtras(bundle);
            this.setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        // super.onCreate sets the layout and a generic title, so the title is overwritten here
        // afterwards.
        super.onCreate(icicle);
        CommonTitleBar commonTitleBar = (CommonTitleBar) findViewById(R.id.titlebar_qr_ac);
        commonTitleBar.setTitleText(getString(R.string.please_scan_pos_sn));
        commonTitleBar.setActivity(this, true);
    }
}
